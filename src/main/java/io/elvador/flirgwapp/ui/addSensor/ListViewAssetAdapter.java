/*
 * Binds FLIRAsset entries to three-line rows showing name, type and formatted modify date, and
 * highlights the row at clickedPosition. The owning activity sets that position through setCurItem
 * and then calls notifyDataSetChanged to redraw.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRAsset;
import io.elvador.flirgwapp.util.StrUtil;

import java.util.List;

public class ListViewAssetAdapter extends BaseAdapter {

    private List<FLIRAsset> assetList;
    ViewHolder holder;
    private Context mContext;
    /**
     * -1 matches no position, so no row is highlighted until setCurItem gives a valid index.
     */
    int clickedPosition = -1;

    public ListViewAssetAdapter(Context mContext, List<FLIRAsset> assetList) {
        this.mContext = mContext;
        this.assetList = assetList;
    }

    @Override
    public int getCount() {
        return assetList.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.list_view_item_three_line_asset, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
        holder.tvAssetName = (TextView) convertView.findViewById(R.id.tvAssetName);
        holder.tvAssetType = (TextView) convertView.findViewById(R.id.tvAssetType);
        holder.tvChangeDate = (TextView) convertView.findViewById(R.id.tvChangeDate);

        if (clickedPosition == position) {
            holder.layout.setBackgroundResource(R.color.listViewItemBackground);
        } else {
            // The background must be cleared because a recycled view may still carry the highlight
            // of the row it showed before.
            holder.layout.setBackground(null);
        }

        FLIRAsset asset = assetList.get(position);
        holder.tvAssetName.setText(asset.getName());
        holder.tvAssetType.setText(asset.getType());

        String date = StrUtil.formatDate(asset.getModifyDate());
        // The label is the lastStatusChange string resource, followed by a colon, a space and the
        // date that StrUtil formats.
        holder.tvChangeDate.setText(mContext.getString(R.string.lastStatusChange) + ": " + date);

        return convertView;
    }


    public class ViewHolder {
        public RelativeLayout layout;
        public TextView tvAssetName;
        public TextView tvAssetType;
        public TextView tvChangeDate;
    }

    public void setCurItem(int clickedPosition) {
        // Only stores the index; nothing redraws until notifyDataSetChanged is called.
        this.clickedPosition = clickedPosition;
    }
}
