/*
 * Shows the gateways of the local server mode control in a list, built when the view is created
 * and sized through ScrollViewDynamicHeight. Unlike the standalone tab, no data fetch is started
 * here. updateAdapter fetches the gateway list again before redrawing.
 */
package io.elvador.flirgwapp.ui.allSensors;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.ui.common.ScrollViewDynamicHeight;

import java.util.List;

public class FragmentAllSensorsWinServer extends Fragment {
    View view;
    ListView gatewayListView;
    ListViewGatewayListAdapter adapter;
    Activity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_all_sensors_win_server,container,false);
        gatewayListView = (ListView) view.findViewById(R.id.listView);
        List<FLIRGateway> gatewayLists = AppSystem.getWinServerModeControl().getAllGatewayList();
        adapter = new ListViewGatewayListAdapter(view.getContext(), gatewayLists, activity);
        gatewayListView.setAdapter(adapter);

        ScrollViewDynamicHeight.setDynamicHeight(gatewayListView);
        return view ;
    }

    /**
     * The adapter's public gatewayList is reassigned to whatever list the control returns now,
     * then the list is notified and laid out again; both fields are null-checked because this can
     * run before the view exists.
     */
    public void updateAdapter(){
        if (adapter != null) {
            adapter.gatewayList = AppSystem.getWinServerModeControl().getAllGatewayList();
            adapter.notifyDataSetChanged();
        }
        if (gatewayListView != null) gatewayListView.requestLayout();
    }
}
