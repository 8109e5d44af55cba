/*
 * Lists sensors with name, test point name, an image and a count of configured alarm measures.
 * Each row has two tappable layouts that open FragmentAssetInfo's test point or alarm page for the
 * row position. getView stores the current row's holder and sensor in fields, and countAlarmNumber
 * and initImageView read those fields, so they give correct results only right after getView sets
 * them.
 */
package io.elvador.flirgwapp.ui.showGateway;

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

public class ListSensorInfoAdapter extends BaseAdapter {
    private Context mContext;
    private List<FLIRVSensor> sensorList;

    /**
     * The clicked view's id is compared with the ids of layout1 and layout2; those ids come from
     * the row layout and are the same in every row, so whichever holder the field holds still
     * tells the two buttons apart, while the stored position says which sensor.
     */
    class clickListener implements View.OnClickListener {
        private int position;

        clickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            int id = v.getId();
            if (id == holder.btnTestPoint.getId()) {
                fragmentAssetInfo.showTestPointPage(position);
            }

            if (id == holder.btnAlarm.getId()) {
                fragmentAssetInfo.showAlarmPage(position);
            }
        }
    }


    private ViewHolder holder;
    private FLIRVSensor sensor;
    private FragmentAssetInfo fragmentAssetInfo;


    public ListSensorInfoAdapter(FragmentAssetInfo fragmentAssetInfo, List<FLIRVSensor> list) {
        sensorList = list;
        this.fragmentAssetInfo = fragmentAssetInfo;
        mContext = fragmentAssetInfo.getContext();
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

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.list_view_item_three_view_sensor_info, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Views are looked up again even for a recycled row, and both listeners are replaced on
        // every bind so a reused row reports its new position.
        holder.tvSensorName = (TextView) convertView.findViewById(R.id.tvSensorName);
        holder.img = (ImageView)convertView.findViewById(R.id.img);
        holder.tvTestPointName = (TextView) convertView.findViewById(R.id.tvTestPointName);
        holder.mTvNumber = (TextView) convertView.findViewById(R.id.tvAlarmNumber);
        holder.btnTestPoint = (RelativeLayout) convertView.findViewById(R.id.layout1);
        holder.btnAlarm = (RelativeLayout) convertView.findViewById(R.id.layout2);

        sensor = sensorList.get(position);
        holder.tvSensorName.setText(sensor.getName());
        holder.tvTestPointName.setText(sensor.getTestPointName());
        holder.mTvNumber.setText(String.valueOf(countAlarmNumber()));
        holder.btnTestPoint.setOnClickListener(new clickListener(position));
        holder.btnAlarm.setOnClickListener(new clickListener(position));

        initImageView();
        return convertView;
    }

    /**
     * Counts one alarm per measure (X, Y and Z acceleration, temperature) with a max or min limit
     * set, so the result is 0 to 4; for example only AccXMax and TempMin set gives 2.
     */
    private int countAlarmNumber(){
        int num = 0;
        FLIRSensorAlarmSetup alarm = sensor.getAlarmSetup();
        if(alarm.getAccXMax()!=null || alarm.getAccXMin()!=null)
            num++;
        if(alarm.getAccYMax()!=null || alarm.getAccYMin()!=null)
            num++;
        if(alarm.getAccZMax()!=null || alarm.getAccZMin()!=null)
            num++;
        if(alarm.getTempMax()!=null || alarm.getTempMin()!=null)
            num++;
        return num;

    }

    /**Init image view
     *
     */
    private void initImageView(){
        // The else branch matters for recycled rows, which could otherwise keep showing the
        // previous sensor's bitmap.
        if (sensor.getImage()!=null) {
            holder.img.setImageBitmap(sensor.getImage());
        } else {
            holder.img.setImageResource(R.drawable.pic_icon);
        }
    }

    public class ViewHolder {
        public TextView tvSensorName;
        public ImageView img;
        public TextView tvTestPointName;
        public RelativeLayout btnTestPoint;
        public RelativeLayout btnAlarm;
        public TextView mTvNumber;
    }

}
