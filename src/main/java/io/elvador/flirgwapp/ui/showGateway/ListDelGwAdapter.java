/*
 * Shows gateways as rows with a name, a fixed gateway icon and a check box, and tracks which rows
 * the user has ticked. A click toggles the row's position in pickIndexList, redraws that row and
 * passes the list to the owning DeleteGatewayActivity, so selection is kept by position, not by
 * gateway object.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRGateway;

import java.util.ArrayList;
import java.util.List;

public class ListDelGwAdapter extends BaseAdapter {
    private Context mContext;
    DeleteGatewayActivity activity;
    List<FLIRGateway> gatewayList;
    /**
     * Positions of ticked rows; each position appears at most once, because a click removes it
     * when present and adds it otherwise.
     */
    ArrayList<Integer> pickIndexList = new ArrayList<Integer>();
    public ListDelGwAdapter(DeleteGatewayActivity activity, Context mContext, List<FLIRGateway> gwList) {
        this.activity = activity;
        this.mContext = mContext;
        this.gatewayList = gwList;
    }

    @Override
    public int getCount() {
        return gatewayList.size();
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
            convertView = View.inflate(mContext, R.layout.list_view_item_one_line_next, null);
        }
        // Rows are recycled, so the check box state is set from pickIndexList on every bind rather
        // than kept in the view.
        updateUi(position,convertView);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(position, v);
            }
        });
        return convertView;
    }

    private void onViewClicked(int position, View v){
        // The Integer cast picks remove(Object) over remove(int index); without it, clicking
        // ticked position 3 would remove the element at index 3 instead of the value 3.
        if (pickIndexList.contains(position))
            pickIndexList.remove((Integer)position);
        else
            pickIndexList.add(position);
        updateUi(position,v);
        activity.itemPickChanged(pickIndexList);
    }

    private void updateUi(int position, View convertView){
        TextView tvData = (TextView)convertView.findViewById(R.id.tvData);
        ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
        ImageView ivPic = (ImageView)convertView.findViewById(R.id.ivPic);
        ivPic.setImageResource(R.drawable.gateway_icon);
        tvData.setText(gatewayList.get(position).getName());

        if (pickIndexList.contains(position))
            imageView.setImageResource(R.drawable.check_box_icon);
        else
            imageView.setImageResource(R.drawable.check_off_icon);

    }

}
