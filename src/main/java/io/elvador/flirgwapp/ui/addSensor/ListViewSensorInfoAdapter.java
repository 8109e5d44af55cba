/*
 * Binds each sensor to an expandable row on the installation-verification screen. A row shows the
 * name, a "group/asset" location, the test point, an image, the battery level and a count of alarm
 * kinds that have limits. One boolean per position records whether the row's detail section is
 * expanded, and tapping the down or up control flips it and redraws the list. getView stores the
 * current sensor and holder in fields, and countAlarmNumber and initImageView read those fields,
 * so both helpers rely on being called from getView after the fields are set.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmSetup;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;

import java.util.List;

public class ListViewSensorInfoAdapter extends BaseAdapter {
    private Context mContext;
    ViewHolder holder;
    private List<FLIRVSensor> sensorList;
    /**
     * One expanded flag per position, sized from the list at construction. Java starts every entry
     * as false, so every row begins collapsed.
     */
    private boolean[] isShowSensorInfo;
    SensorVerifyInstallation sensorVerifyInstallation;
    /**
     * Sensor of the row currently being bound. getView sets it, and the two private helpers read
     * it.
     */
    private FLIRVSensor sensor;

    public class ViewHolder {
        public TextView tvSensorName;
        public TextView tvLocation;
        public TextView tvTestPointName;
        public TextView tvAlarmNumber;

        public ImageView img;
        public ImageView ivBattery;

        public RelativeLayout icoDownLayout;
        public RelativeLayout icoUpLayout;
        public RelativeLayout sensorInfoLayout;
    }

    public ListViewSensorInfoAdapter(SensorVerifyInstallation sensorVerifyInstallation, Context context, List<FLIRVSensor> itemBeans){
        this.sensorVerifyInstallation = sensorVerifyInstallation;
        this.sensorList = itemBeans;
        this.mContext = context;
        isShowSensorInfo= new boolean[itemBeans.size()];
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
        // A recycled row brings its holder as its tag, and a new row is inflated and tagged so
        // later binds can reuse it.
        if (convertView==null){
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.list_view_item_four_view_sensor_info, null);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvSensorName = (TextView) convertView.findViewById(R.id.tvSensorName);
        holder.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
        holder.tvTestPointName = (TextView) convertView.findViewById(R.id.tvTestPoint1);
        holder.img = (ImageView) convertView.findViewById(R.id.img);
        holder.tvAlarmNumber = (TextView) convertView.findViewById(R.id.tvAlarmNumber);

        holder.icoDownLayout = (RelativeLayout) convertView.findViewById(R.id.icoDownLayout);
        holder.icoUpLayout = (RelativeLayout) convertView.findViewById(R.id.icoUpLayout);
        holder.sensorInfoLayout = (RelativeLayout)convertView.findViewById(R.id.sensorInfoLayout);

        holder.ivBattery = (ImageView) convertView.findViewById(R.id.ivBattery);


        sensor = sensorList.get(position);
        holder.tvSensorName.setText(sensor.getName());
        holder.tvLocation.setText(sensor.getGroupName() + "/" + sensor.getAssetName());
        holder.tvTestPointName.setText(sensor.getTestPointName());

        // Must come after sensor is assigned above, because countAlarmNumber reads that field and
        // not a parameter.
        int alarmNumber = countAlarmNumber();
        holder.tvAlarmNumber.setText(String.valueOf(alarmNumber));

        int power = sensor.getPower();
        // Same thresholds as the configure screen: 70 and above is full, 20 to 69 partial, and
        // under 20 empty. For example, power 19 picks battery_black_0_icon.
        if(power >= 70){
            holder.ivBattery.setImageResource(R.drawable.battery_black_icon);
        }else if(power >= 20){
            holder.ivBattery.setImageResource(R.drawable.battery_black_1_icon);
        }else{
            holder.ivBattery.setImageResource(R.drawable.battery_black_0_icon);
        }

        holder.icoDownLayout.setOnClickListener(new clickListener(position));
        holder.icoUpLayout.setOnClickListener(new clickListener(position));

        initImageView();

        // Expanded rows hide the down control and show the detail section, and collapsed rows do
        // the reverse. Both states are set on every bind because the view may be recycled from
        // another position.
        if (isShowSensorInfo[position]) {
            holder.icoDownLayout.setVisibility(View.GONE);
            holder.sensorInfoLayout.setVisibility(View.VISIBLE);
        }else{
            holder.icoDownLayout.setVisibility(View.VISIBLE);
            holder.sensorInfoLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Counts alarm kinds, not limits. X, Y and Z acceleration and temperature each add one when at
     * least one of their max or min is non-null, so the result runs from 0 to 4. For example,
     * AccXMax and AccXMin set plus TempMin set gives 2.
     */
    private int countAlarmNumber(){
        int alarmNumber = 0;
        FLIRSensorAlarmSetup alarmSetup = sensor.getAlarmSetup();
        if(alarmSetup.getAccXMax() != null || alarmSetup.getAccXMin() != null){
            alarmNumber++;
        }

        if(alarmSetup.getAccYMax() != null || alarmSetup.getAccYMin() != null){
            alarmNumber++;
        }

        if(alarmSetup.getAccZMax() != null || alarmSetup.getAccZMin() != null){
            alarmNumber++;
        }

        if(alarmSetup.getTempMax() != null || alarmSetup.getTempMin() != null){
            alarmNumber++;
        }

        return alarmNumber;
    }

    /**
     * Shows the sensor's own bitmap when it has one and the pic_icon placeholder otherwise, so a
     * recycled row never keeps another sensor's picture.
     */
    private void initImageView(){
        if(sensor.getImage() != null) {
            holder.img.setImageBitmap(sensor.getImage());
        }else{
            holder.img.setImageResource(R.drawable.pic_icon);
        }
    }

    class clickListener implements View.OnClickListener {
        private int position;
        clickListener(int position){
            this.position=position;
        }
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Compares against ids from the last bound holder. Every row shares one layout, so
            // these ids match whichever row was tapped.
            if(id == holder.icoDownLayout.getId()){
                isShowSensorInfo[position]=true;
            } else if(id == holder.icoUpLayout.getId()){
                isShowSensorInfo[position]=false;
            }
            // The redraw lets getView apply the new flag before the owning screen's updateListView
            // runs.
            notifyDataSetChanged();
            sensorVerifyInstallation.updateListView();
        }
    }

}
