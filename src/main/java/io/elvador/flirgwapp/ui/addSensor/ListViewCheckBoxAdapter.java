/*
 * Binds a list of labels to rows that each have a signal icon and a check box. The checked state
 * for each position is read from a SparseBooleanArray that the caller owns and passes in. The data
 * and signal lists are parallel: a row position indexes both, and the row count comes from data.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.elvador.flirgwapp.R;

import java.util.List;

public class ListViewCheckBoxAdapter extends BaseAdapter {

    public Context mContext;
    public List<String> data;
    public List<Integer> signal;
    ViewHolder holder;
    /**
     * Public and shared with the caller. A position with no entry reads as false, so its box shows
     * unchecked.
     */
    public SparseBooleanArray stateCheckedMap;

    public ListViewCheckBoxAdapter(Context mContext, List<String> data, List<Integer> signal, SparseBooleanArray stateCheckedMap) {
        this.data = data;
        this.signal = signal;
        this.stateCheckedMap = stateCheckedMap;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return data.size();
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
            convertView = View.inflate(mContext, R.layout.list_view_item_one_line_checkbox, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.ivSignal = (ImageView) convertView.findViewById(R.id.ivSignal);
        holder.mTvData = (TextView) convertView.findViewById(R.id.tvData);
        holder.checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.checkBox);
        // Maps the signal value to five icons using upper bounds of 20, 40, 60 and 80. For
        // example, 20 shows wifi_0_icon, 21 and 40 show wifi_1_icon, 75 shows wifi_3_icon, and
        // anything above 80, such as 95, shows wifi_4_icon. A value of 0 or below also gets
        // wifi_0_icon.
        if (signal.get(position) <= 20) {
            holder.ivSignal.setImageResource(R.drawable.wifi_0_icon);
        } else if (signal.get(position) <= 40) {
            holder.ivSignal.setImageResource(R.drawable.wifi_1_icon);
        } else if (signal.get(position) <= 60) {
            holder.ivSignal.setImageResource(R.drawable.wifi_2_icon);
        } else if (signal.get(position) <= 80) {
            holder.ivSignal.setImageResource(R.drawable.wifi_3_icon);
        } else {
            holder.ivSignal.setImageResource(R.drawable.wifi_4_icon);
        }

        holder.mTvData.setText(data.get(position));
        // Set on every bind, so a recycled row never keeps the check state of the row it showed
        // before.
        holder.checkBox.setChecked(stateCheckedMap.get(position));



        return convertView;
    }

    public class ViewHolder {
        public AppCompatCheckBox checkBox;
        public ImageView ivSignal;
        public TextView mTvData;
    }
}
