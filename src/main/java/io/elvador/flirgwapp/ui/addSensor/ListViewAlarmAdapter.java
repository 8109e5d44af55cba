/*
 * Adapts two parallel string lists, types and values, to alarm rows that each carry a delete
 * button and an edit button. isFirstSet routes a button tap to one of two activities held in
 * static fields: AlarmSetupActivity when true and AlarmEditActivity when false. The tap calls
 * removeAlarm or editAlarmType with the row position.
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

public class ListViewAlarmAdapter extends BaseAdapter {
    List<String> type;
    List<String> data;
    ViewHolder holder;
    private Context mContext;
    private boolean isFirstSet;

    /**
     * These are set from outside. The one that isFirstSet selects must be assigned before any
     * button in a row is tapped.
     */
    static AlarmSetupActivity alarmSetupActivity;
    static AlarmEditActivity alarmEditActivity;


    public ListViewAlarmAdapter(Context mContext, List<String> type, List<String> data, boolean isFirstSet) {
        this.type = type;
        this.data = data;
        this.isFirstSet = isFirstSet;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        // The row count comes from type, so data needs at least as many entries, or binding throws
        // IndexOutOfBoundsException.
        return type.size();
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
            convertView = View.inflate(mContext, R.layout.list_view_item_two_view_alarm, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvType = (TextView) convertView.findViewById(R.id.tv);
        holder.mTvData = (TextView) convertView.findViewById(R.id.tvAlarm);
        holder.btnDelete = (CustomImageButton) convertView.findViewById(R.id.btnDelete);
        holder.btnEdit = (CustomImageButton) convertView.findViewById(R.id.btnEdit);


        holder.tvType.setText(type.get(position));
        holder.mTvData.setText(data.get(position));

        // A fresh listener on each bind captures this row's position, so a recycled view always
        // reports the position it now shows.
        holder.btnDelete.setOnClickListener(new clickListener(position));
        holder.btnEdit.setOnClickListener(new clickListener(position));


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
            // Compares view IDs. Every row is inflated from the same layout, so the IDs read
            // through the last-bound holder match the buttons of any row.
            if (id == holder.btnDelete.getId()) {
                if (isFirstSet) {
                    alarmSetupActivity.removeAlarm(position);
                } else {
                    alarmEditActivity.removeAlarm(position);
                }
            } else if (id == holder.btnEdit.getId()) {
                if (isFirstSet) {
                    alarmSetupActivity.editAlarmType(position);
                } else {
                    alarmEditActivity.editAlarmType(position);
                }
            }
        }
    }

    public class ViewHolder {
        public TextView tvType;
        public TextView mTvData;
        public CustomImageButton btnDelete;
        public CustomImageButton btnEdit;
    }
}
