/*
 * Shows the standalone-mode gateways in a list. Building the view starts a historical data fetch
 * on each gateway, binds the list to a gateway adapter and sizes the ListView through
 * ScrollViewDynamicHeight. updateAdapter redraws the same list without fetching it again.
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

public class FragmentAllSensorsStandAlone extends Fragment {
    View view;
    ListView gatewayListView;
    ListViewGatewayListAdapter adapter;
    Activity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_all_sensors_stand_alone, container, false);
        gatewayListView = (ListView) view.findViewById(R.id.listView);
        List<FLIRGateway> allGatewayList = AppSystem.getStandAloneModeControl().getAllGatewayList();
        // The fetch is started every time the view is created, including when the fragment's view
        // is rebuilt.
        for (FLIRGateway gateway: allGatewayList) {
            gateway.startFetchStandaloneHisData();
        }
        adapter = new ListViewGatewayListAdapter(view.getContext(), allGatewayList, activity);
        gatewayListView.setAdapter(adapter);
        ScrollViewDynamicHeight.setDynamicHeight(gatewayListView);
        return view;
    }

    /**
     * The adapter keeps the list reference from onCreateView, so only changes made inside that
     * list object appear; both fields are null-checked because this can run before the view
     * exists.
     */
    public void updateAdapter(){
        if (adapter != null) adapter.notifyDataSetChanged();
        if (gatewayListView != null) gatewayListView.requestLayout();
    }
}
