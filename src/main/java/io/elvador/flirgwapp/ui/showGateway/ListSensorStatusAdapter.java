/*
 * Lists sensors by name with a round health badge whose text and fill color come from
 * SensorHealth, worked out from each sensor and its current data. setData swaps in a new list and
 * redraws the rows.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.dataModel.SensorHealth;

import java.util.List;

class ListSensorStatusAdapter extends BaseAdapter {
    private Context mContext;
    List<FLIRVSensor> sensorList;

    public ListSensorStatusAdapter(Context context, List<FLIRVSensor> sensorList) {
        mContext = context;
        this.sensorList = sensorList;
    }

    public void setData(List<FLIRVSensor> list)
    {
        sensorList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list, which the constructor or setData may receive, shows as an empty list rather
        // than failing.
        return sensorList == null ? 0 : sensorList.size();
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
            convertView = View.inflate(mContext, R.layout.list_view_item_sensor_status, null);
        }

        FLIRVSensor sensor = sensorList.get(position);
        TextView tvData = (TextView) convertView.findViewById(R.id.tvData);
        TextView tvHealth = (TextView) convertView.findViewById(R.id.tvHealth);

        tvHealth.setBackgroundResource(R.drawable.round_view);

        SensorHealth.STATUS stat = SensorHealth.toStatus(sensor, sensor.getCurrentData());
        tvHealth.setText(SensorHealth.toDisplayString(stat));
        // mutate gives this badge its own drawable state, so setting the color does not recolor
        // other views drawn from the same round_view resource. toDisplayColor must return a string
        // Color.parseColor accepts, such as "#RRGGBB", or parseColor throws.
        GradientDrawable gd = (GradientDrawable) tvHealth.getBackground().mutate();
        gd.setColor(Color.parseColor(SensorHealth.toDisplayColor(stat)));

        tvData.setText(sensor.getName());

        return convertView;
    }

    int clickedPosition = -1;

    public void setCurItem(int position) {
        clickedPosition = position;
    }
}
