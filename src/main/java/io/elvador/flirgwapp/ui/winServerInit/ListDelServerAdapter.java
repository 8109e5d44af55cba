/*
 * Lists servers by name with a check icon per row, for picking several at once. Clicking a row
 * toggles its position in pickIndexList, redraws just that row and passes the whole list to the
 * owning activity.
 */
package io.elvador.flirgwapp.ui.winServerInit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRWinServer;

import java.util.ArrayList;
import java.util.List;

public class ListDelServerAdapter extends BaseAdapter {
    private Context mContext;
    WinServerDelActivity activity;
    List<FLIRWinServer> serverList;
    /**
     * Holds row positions, not server objects, so entries refer to rows by index in serverList;
     * the same list instance is handed to the activity on every change.
     */
    ArrayList<Integer> pickIndexList = new ArrayList<>();

    public ListDelServerAdapter(WinServerDelActivity activity, Context context, List<FLIRWinServer> serverList){
        this.activity = activity;
        mContext = context;
        this.serverList = serverList;
    }

    @Override
    public int getCount() {
        return serverList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = View.inflate(mContext, R.layout.list_view_item_one_line_next,null);
        }

        // Rows are recycled, so the icons and name are set on every bind and the click listener is
        // replaced to capture the current position.
        updateUi(position, convertView);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(position, v);
            }
        });

        return convertView;
    }

    private void onViewClicked(final int position, View v)
    {
        if (pickIndexList.contains(position))
        {
            // Integer.valueOf makes remove match by value; remove(int) would delete the element at
            // that index instead.
            pickIndexList.remove(Integer.valueOf(position));
        } else {
            pickIndexList.add(position);
        }

        // Only the clicked row is redrawn; other rows keep their state because updateUi reads
        // pickIndexList.
        updateUi(position, v);

        activity.itemPickChanged(pickIndexList);
    }

    private void updateUi(final int position, View v)
    {
        TextView tvName = v.findViewById(R.id.tvData);
        ImageView imageView = v.findViewById(R.id.imageView);
        ImageView ivPic = v.findViewById(R.id.ivPic);
        ivPic.setImageResource(R.drawable.winserver_icon);

        tvName.setText(serverList.get(position).getName());

        if (pickIndexList.contains(position)) {
            imageView.setImageResource(R.drawable.check_box_icon);
        } else {
            imageView.setImageResource(R.drawable.check_off_icon);
        }
    }
}
