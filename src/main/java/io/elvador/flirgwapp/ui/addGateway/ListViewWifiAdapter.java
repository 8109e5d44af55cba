/*
 * Adapts the Wi-Fi scan results held in AddGatewayManager.WifiScanInfo objects into rows showing
 * the SSID and a signal icon. Recycled row views are reused through a ViewHolder kept in the view
 * tag, and the icon is picked from one of three tiers of signalStrength.
 */
package io.elvador.flirgwapp.ui.addGateway;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.modeControl.AddGatewayManager;

import java.util.List;

public class ListViewWifiAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Holds the caller's list reference, so changes to that list appear after
     * notifyDataSetChanged.
     */
    List<AddGatewayManager.WifiScanInfo> infoList;
    ViewHolder holder;

    public ListViewWifiAdapter(Context _context, List<AddGatewayManager.WifiScanInfo> _data) {
        infoList = _data;
        this.mContext = _context;
    }

    @Override
    public int getCount() {
        return infoList.size();
    }


    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.list_view_item_one_line_wifi, null);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.mTvData = (TextView) view.findViewById(R.id.tvData);
        holder.ivWifi = (ImageView) view.findViewById(R.id.ivWifi);

        AddGatewayManager.WifiScanInfo curData = infoList.get(position);

        holder.mTvData.setText(curData.ssid);

        // Thresholds are strict: 70 gets the full icon, 65 the middle one, 41 the middle one, and
        // 40 or lower the weakest one.
        if(curData.signalStrength > 65)
        {
            holder.ivWifi.setImageResource(R.drawable.wifi_icon);
        }
        else if(curData.signalStrength > 40)
        {
            holder.ivWifi.setImageResource(R.drawable.wifi_s_2_icon);
        }
        else
        {
            holder.ivWifi.setImageResource(R.drawable.wifi_s_1_icon);
        }

        return view;
    }

    public class ViewHolder {
        public TextView mTvData;
        public ImageView ivWifi;
    }

}
