/*
 * Binds each sensor in the supplied list to a row of the sensor-configuration screen and sends row
 * button taps back to the owning SensorConfigureActivity. A row counts as configured when both its
 * group and asset names pass StrUtil.isValid. Configured and unconfigured rows get different
 * borders, text colours, battery icons and buttons. The adapter keeps the caller's list itself, so
 * the activity must call notifyDataSetChanged after changing it. Click handling reads the holder
 * field that getView assigned most recently.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.ui.common.CustomImageButton;
import io.elvador.flirgwapp.util.StrUtil;

import java.util.List;

public class ListViewSensorConfigAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Holder of the row bound most recently. It is shared by all rows, and clickListener reads it
     * to compare view ids.
     */
    ViewHolder holder;
    private List<FLIRVSensor> sensorList;
    SensorConfigureActivity sensorConfigureActivity;

    public class ViewHolder {
        public TextView tvSensorName;

        public CustomImageButton btnEdit;
        public CustomImageButton btnDelete;

        public ImageView ivBattery;
        public TextView tvBatteryPower;

        public TextView tvAcceleration;

        public TextView btnConfigureStatus;

        public View viewLine;

        public View viewConfigureStatus;
    }

    public ListViewSensorConfigAdapter(SensorConfigureActivity activity, Context context, List<FLIRVSensor> itemBeans){
        this.sensorConfigureActivity = activity;
        // Keeps a reference to the caller's list rather than a copy, so removals made by
        // SensorConfigureActivity appear after notifyDataSetChanged.
        this.sensorList = itemBeans;
        this.mContext = activity.getBaseContext();
    }

    @Override
    public int getCount() {
        return sensorList.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its holder as its tag. A new row is inflated and tagged
        // so that later calls can reuse it.
        if (convertView==null){
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.list_view_item_two_view_sensor_configure, null);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvSensorName = (TextView) convertView.findViewById(R.id.tvSensorName);
        holder.btnEdit = (CustomImageButton) convertView.findViewById(R.id.btnEdit);
        holder.btnDelete = (CustomImageButton) convertView.findViewById(R.id.btnDelete);
        holder.ivBattery = (ImageView) convertView.findViewById(R.id.ivBattery);
        holder.tvBatteryPower = (TextView) convertView.findViewById(R.id.tvBatteryPower);
        holder.tvAcceleration = (TextView) convertView.findViewById(R.id.tvAcceleration);
        holder.btnConfigureStatus = (TextView)convertView.findViewById(R.id.btnConfigureStatus);

        FLIRVSensor bean = sensorList.get(position);
        holder.tvSensorName.setText(bean.getName());

        // Each bind gives the row new listeners that capture its current position. These replace
        // any listeners left from the row's earlier use at another position.
        holder.btnDelete.setOnClickListener(new clickListener(position));
        holder.btnEdit.setOnClickListener(new clickListener(position));
        holder.btnConfigureStatus.setOnClickListener(new clickListener(position));

        // Battery thresholds: 70 and above shows the full icon, 20 to 69 the partial icon, and
        // below 20 the empty icon. For example, power 45 picks battery_black_1_icon.
        int power = bean.getPower();

        // A row is configured only when both the group name and the asset name are valid. If
        // either is missing, the row takes the blue needs-configuration style.
        if(StrUtil.isValid(bean.getGroupName()) && StrUtil.isValid(bean.getAssetName())) {
            convertView.setBackgroundResource(R.drawable.border_sensor_config);

            holder.tvSensorName.setTextColor(AppSystem.getContext().getResources().getColor(R.color.tabBarColor));

            holder.btnEdit.setVisibility(View.VISIBLE);
            holder.btnDelete.setImageResource(R.drawable.del_black_icon);

            if(power >= 70){
                holder.ivBattery.setImageResource(R.drawable.battery_black_icon);
            }else if(power >= 20){
                holder.ivBattery.setImageResource(R.drawable.battery_black_1_icon);
            }else{
                holder.ivBattery.setImageResource(R.drawable.battery_black_0_icon);
            }

            holder.tvBatteryPower.setTextColor(AppSystem.getContext().getResources().getColor(R.color.tabBarColor));
            
            holder.tvAcceleration.setBackgroundResource(R.color.backgroundColor);

            // Both branches set the visibility of the edit button and the status button, because a
            // recycled row keeps whatever state its previous position left.
            holder.btnConfigureStatus.setVisibility(View.GONE);
        }else{
            convertView.setBackgroundResource(R.drawable.border_sensor_config_blue);

            holder.tvSensorName.setTextColor(AppSystem.getContext().getResources().getColor(R.color.textTitleColor));
            
            // INVISIBLE keeps the edit button's space in the layout, while the status button uses
            // GONE and gives up its space.
            holder.btnEdit.setVisibility(View.INVISIBLE);

            if(power >= 70){
                holder.ivBattery.setImageResource(R.drawable.battery_white_icon);
            }else if(power >= 20){
                holder.ivBattery.setImageResource(R.drawable.battery_white_1_icon);
            }else{
                holder.ivBattery.setImageResource(R.drawable.battery_white_0_icon);
            }

            holder.tvBatteryPower.setTextColor(AppSystem.getContext().getResources().getColor(R.color.textTitleColor));
            
            holder.tvAcceleration.setBackgroundResource(R.color.backgroundColor);

            holder.btnConfigureStatus.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Routes a tap by the id of the tapped view. The ids come from the last bound holder, which
     * still matches because every row inflates the same layout. Edit and the configure-status
     * button both open group setup for the captured position, and delete asks the activity for
     * confirmation.
     */
    class clickListener implements View.OnClickListener {
        private int position;

        clickListener(int position){
            this.position=position;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == holder.btnDelete.getId()){
                sensorConfigureActivity.showDeleteDialog(position);
            }else if(id == holder.btnEdit.getId()){
                sensorConfigureActivity.showGroupSetup(position);
            }else if(id == holder.btnConfigureStatus.getId()) {
                sensorConfigureActivity.showGroupSetup(position);
            }
        }
    }

}
