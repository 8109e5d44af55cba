/*
 * Binds a list of alarm groups to rows of the alarm-info layout. Each row shows the sensor name,
 * the alarm time or time span, the gateway, a group/asset/test-point path, the representative
 * alarm and the threshold text. Read groups get a different title color, and expired lists are
 * drawn at reduced opacity. The delete button and the row body share one position-carrying
 * listener: a delete goes to the expired or recent fragment according to isExpiredData, while a
 * body tap marks the group read through the alarm manager and, for recent data only, opens the
 * sensor data page. The two static fragment fields are shared by all instances and are read only
 * when a row is clicked.
 */
package io.elvador.flirgwapp.ui.alarmNotifications;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmGroup;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmManager;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmSetup;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.ui.common.CustomImageButton;
import io.elvador.flirgwapp.util.StrUtil;

import java.util.List;

public class ListViewAlarmNotificationsAdapter extends BaseAdapter {

    private Context mContext ;
    List<FLIRSensorAlarmGroup> alarmGroupList;
    ViewHolder holder;
    /**
     * Fixed per adapter; it chooses which fragment receives deletions, whether a body tap opens
     * the sensor page, and whether rows are dimmed.
     */
    boolean isExpiredData = false ;
    /**
     * Static, so every adapter instance forwards to the same fragments; they must be assigned
     * before any row is clicked, or the click dereferences null.
     */
    static FragmentAlarmExpiredData fragmentAlarmExpiredData;
    static FragmentAlarmRecentData fragmentAlarmRecentData;



    public class ViewHolder {
        public TextView tvSensorName;
        public TextView tvDate;
        public TextView tvGatewayName;
        public TextView tvSensorLocation;
        public TextView tvAlarm;
        public TextView tvAlarmThreshold;
        public CustomImageButton btnDelete;
        public RelativeLayout layout;
    }

    public ListViewAlarmNotificationsAdapter (Context ctx, List<FLIRSensorAlarmGroup> alarmGroupList, boolean isExpiredData){
        this.alarmGroupList  = alarmGroupList;
        this.isExpiredData  = isExpiredData;
        this.mContext = ctx ;

    }

    @Override
    public int getCount() {
        return alarmGroupList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each instance keeps the row position captured at bind time and tells delete from body by
     * comparing the clicked view's id with the ids of the views in holder.
     */
    class clickListener implements View.OnClickListener{

        private int position;

        clickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == holder.btnDelete.getId()){
                if (isExpiredData){
                    // Remove from expired data
                    fragmentAlarmExpiredData.removeAlarmList(alarmGroupList.get(position));
                } else {
                    // Remove from recent data
                    fragmentAlarmRecentData.removeAlarmList(alarmGroupList.get(position));
                }
            } else if (viewId == holder.layout.getId()){
                // Navigate to the sensor data page
                FLIRSensorAlarmGroup alarmGroup = alarmGroupList.get(position);
                // The group is marked read for both expired and recent lists, before the
                // recent-only navigation below.
                FLIRSensorAlarmManager.instance().setRead(alarmGroup);
                if (!isExpiredData){
                    fragmentAlarmRecentData.showSensorDataPage(alarmGroup.getSensor(), alarmGroup.getStartTs(), position);
                }
            }

        }
    }
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A fresh row gets a new holder stored as its tag, and a recycled row reuses the holder
        // from its tag.
        if (view == null){
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.list_view_item_alarm_info,null);
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }
        // The views are looked up again on every bind, including recycled rows, so the holder
        // always refers to the current row's views.
        holder.tvSensorName = (TextView) view.findViewById(R.id.tvSensorName);
        holder.tvDate = (TextView) view.findViewById(R.id.tvDate);
        holder.tvGatewayName = (TextView) view.findViewById(R.id.tvGatewayName);
        holder.tvSensorLocation = (TextView) view.findViewById(R.id.tvSensorLocation);
        holder.tvAlarm = (TextView) view.findViewById(R.id.tvAlarm);
        holder.tvAlarmThreshold = (TextView) view.findViewById(R.id.tvAlarmThreshold);
        holder.btnDelete = (CustomImageButton) view.findViewById(R.id.btnDelete);
        holder.layout = (RelativeLayout) view.findViewById(R.id.layout);


        FLIRSensorAlarmGroup alarmGroup = alarmGroupList.get(position);
        FLIRVSensor sensor = alarmGroup.getSensor();

        String dateStr = StrUtil.formatDateTime(alarmGroup.getStartTime());
        // For a start timestamp of 100 and an end of 250, the row shows "start - end"; when the
        // two timestamps are equal, only the start time is shown.
        if (alarmGroup.getStartTs() != alarmGroup.getEndTs()){
            dateStr = dateStr + " - " + StrUtil.formatDateTime(alarmGroup.getEndTime());
        }

        if (alarmGroup.isRead()){
            holder.tvSensorName.setTextColor(AppSystem.getContext().getResources().getColor(R.color.isReadColor));
        } else {
            holder.tvSensorName.setTextColor(AppSystem.getContext().getResources().getColor(R.color.textTitleColor));
        }
        holder.tvSensorName.setText(sensor.getName());
        holder.tvDate.setText(dateStr);
        holder.tvGatewayName.setText(sensor.getGwName());
        holder.tvSensorLocation.setText(sensor.getGroupName() + "/" + sensor.getAssetName() + "/" + sensor.getTestPointName());
        holder.tvAlarm.setText(alarmGroup.getRepresentAlarm().toString());

        // The group's flag is passed to the alarm setup's toString to pick which threshold is
        // rendered after the thresholdPre prefix.
        int flag = alarmGroup.getFlag();
        FLIRSensorAlarmSetup alarmSetup = alarmGroup.getAlarmSetup();
        String alarmThreshold = AppSystem.getContext().getString(R.string.thresholdPre) + alarmSetup.toString(flag);
        holder.tvAlarmThreshold.setText(alarmThreshold);

        // New listeners are attached on every bind so a recycled row reports its current position
        // rather than the one it had before.
        holder.btnDelete.setOnClickListener(new clickListener(position));
        holder.layout.setOnClickListener(new clickListener(position));
        // Alpha is written on every bind: 0.6 for expired lists and 1 for recent ones.
        if (isExpiredData){
            view.setAlpha(0.6f);
        } else {
            view.setAlpha(1f);
        }
        return view;
    }

    /**
     * Decimal places depend on magnitude: 12.345 gives "12.3", 10 and 0.5 give "10.00" and "0.50",
     * 0.0005 gives "0.0005", and 0.00001 falls through to String.valueOf as "1.0E-5". Negative
     * inputs fail every test, so -5 becomes "-5.0". String.format uses the default locale's
     * decimal separator.
     */
    static String toString(double val){
        if (val > 10){
            return String.format("%.01f", val);
        }
        double d2 = val * 100;
        if (d2 > 1){
            return String.format("%.02f", val);
        }
        d2 = val * 10000 ;
        if (d2 > 1){
            return String.format("%.04f", val);
        }

        return String.valueOf(val);
    }

}
