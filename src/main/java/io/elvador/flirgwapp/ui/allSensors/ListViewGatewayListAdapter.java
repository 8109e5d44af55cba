/*
 * Lists gateways, each row showing the gateway name with its sensor count above a nested ListView.
 * Every bind creates a new ListViewSensorAdapter over that gateway's sensors and sizes the nested
 * list with ScrollViewDynamicHeight. The host activity is passed down so sensor rows can start
 * activities for a result.
 */
package io.elvador.flirgwapp.ui.allSensors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.ui.common.ScrollViewDynamicHeight;
import io.elvador.flirgwapp.ui.showGateway.ShowSensorDataActivity;

import java.util.List;

public class ListViewGatewayListAdapter extends BaseAdapter {

    private Context mContext;
    private Activity activity;
    public List<FLIRGateway> gatewayList ;
    /**
     * Overwritten on every getView call, so it holds the sensors of the most recently bound
     * gateway, and showSensorData indexes into that list.
     */
    private List<FLIRVSensor> sensorList ;
    ViewHolder holder;


    public ListViewGatewayListAdapter (Context context, List<FLIRGateway> gatewayList, Activity activity){
        this.gatewayList = gatewayList;
        this.mContext = context;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return gatewayList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null){
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.list_view_item_one_list_view, null);
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }
        holder.tvGatewayName = (TextView) view.findViewById(R.id.tvGatewayName);
        holder.listView = (ListView) view.findViewById(R.id.listView);

        FLIRGateway gateway = gatewayList.get(i);
        sensorList = gateway.getSensorList();
        // A gateway named GW1 with three sensors is shown as "GW1 (3)".
        holder.tvGatewayName.setText( gateway.getName() + " ("+ sensorList.size() +")" );
        // Adapter for each list view
        ListViewSensorAdapter adapter = new ListViewSensorAdapter(mContext, sensorList, activity);
        holder.listView.setAdapter(adapter);
        // The nested list's height is set after its adapter so that all sensor rows are measured
        // inside the outer row.
        ScrollViewDynamicHeight.setDynamicHeight(holder.listView);

        return view ;
    }

    public class ViewHolder {
        public TextView tvGatewayName;
        public ListView listView;
    }

    private AdapterView.OnItemClickListener onClickListView = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showSensorData(position);
        }
    };

    /**
     * The static isRealTimeAlarm flag and the sensor are set on ShowSensorDataActivity before it
     * starts, and it is launched through the host activity with request code 0.
     */
    private void showSensorData(int position) {
        ShowSensorDataActivity.isRealTimeAlarm = false;
        ShowSensorDataActivity.init(sensorList.get(position));
        Intent intent = new Intent(mContext, ShowSensorDataActivity.class);
        activity.startActivityForResult(intent,0);

    }
}
