/*
 * Lists the names of sensors that failed to install. Each row has a delete button that asks the
 * owning SensorInstallFailActivity to show its dialog for that row's position. The activity is
 * passed to the constructor alongside the context used to inflate rows.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.common.CustomImageButton;

import java.util.List;

public class ListViewInstallFailAdapter extends BaseAdapter {
    private List<String> sensorName;
    private List<String> configureStatus;
    ViewHolder holder;
    private Context mContext;
    SensorInstallFailActivity sensorInstallFailActivity;

    public ListViewInstallFailAdapter(SensorInstallFailActivity sensorInstallFailActivity, Context mContext, List<String> sensorName) {
        this.sensorInstallFailActivity = sensorInstallFailActivity;
        this.sensorName = sensorName;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return sensorName.size();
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
            convertView = View.inflate(mContext, R.layout.list_view_item_two_view_fail, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.btnDelete = (CustomImageButton) convertView.findViewById(R.id.btnDelete);
        holder.tvSensorName = (TextView) convertView.findViewById(R.id.tvSensorName);

        holder.tvSensorName.setText(sensorName.get(position));

        // A new listener on each bind keeps the position of the row now shown, so a recycled view
        // reports its current row.
        holder.btnDelete.setOnClickListener(new clickListener(position));

        return convertView;
    }

    class clickListener implements View.OnClickListener {
        private int position;
        clickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Every row comes from the same layout, so the delete button ID read through the
            // last-bound holder equals the ID of the tapped row's button.
            if (id == holder.btnDelete.getId()) {
                // The dialog shown belongs to the activity; this adapter removes nothing itself.
                sensorInstallFailActivity.showNormalDialog(position);
            }
        }
    }

    public class ViewHolder {
        public TextView tvSensorName;
        public CustomImageButton btnDelete;
    }
}
