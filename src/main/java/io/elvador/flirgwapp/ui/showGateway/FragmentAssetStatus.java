/*
 * Fragment that lists the sensors of the static asset with their status and opens
 * ShowSensorDataActivity for the tapped sensor. The asset must be assigned before the fragment
 * resumes. The adapter is created in onCreateView with whatever sensorList holds at that point,
 * and onResume reloads the list from the asset, so each return to the fragment shows current data.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRAsset;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;

import java.util.List;

public class FragmentAssetStatus extends Fragment {

    View view;

    ListView listView;
    static FLIRAsset asset;

    ListSensorStatusAdapter adapter;

    private List<FLIRVSensor> sensorList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_asset_status, container, false);

        listView = (ListView) view.findViewById(R.id.listView);

        // sensorList may still be null at first creation; the real data arrives in onResume.
        adapter = new ListSensorStatusAdapter(view.getContext(),sensorList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onClickListView);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        sensorList = asset.getSensorList();
        adapter.setData(sensorList);
        adapter.notifyDataSetChanged();

    }

    private AdapterView.OnItemClickListener onClickListView = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int ndx, long l) {
            showSensorData(ndx);
        }
    };


    private void showSensorData(int ndx) {

        // The selection reaches the activity through its static flag and init, so both are set
        // before the activity starts.
        ShowSensorDataActivity.isRealTimeAlarm = false;

        ShowSensorDataActivity.init(sensorList.get(ndx));
        startActivityForResult(new Intent(view.getContext(),ShowSensorDataActivity.class),0);
    }

}
