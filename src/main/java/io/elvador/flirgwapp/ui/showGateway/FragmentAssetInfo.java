/*
 * Fragment that shows one asset's name, type, modified date and gateway/group location above a
 * list of its sensors. Its data comes from the static fields asset, gateway and group, which must
 * be assigned before the view is created. The sensor list's height is set from its measured rows
 * so every row is laid out at once. The adapter receives this fragment, and showTestPointPage and
 * showAlarmPage pass the chosen sensor to the editing activity through that activity's static
 * field before starting it.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRAsset;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRGroup;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.ui.addSensor.AlarmEditActivity;
import io.elvador.flirgwapp.ui.addSensor.TestPointEditActivity;
import io.elvador.flirgwapp.util.StrUtil;

import java.util.List;

public class FragmentAssetInfo extends Fragment {

    View view;

    ListView listView;
    TextView tvLocation;
    TextView tvAssetType;
    TextView tvDate;
    /**
     * Static so that resetAssetName can update the title without an instance; it holds the label
     * of the most recently created view.
     */
    static TextView tvAssetName;
    static FLIRAsset asset;
    static FLIRGateway gateway;

    static FLIRGroup group;

    ListSensorInfoAdapter adapter;
    private List<FLIRVSensor> sensorList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_asset_info, container, false);

        listView = (ListView) view.findViewById(R.id.listView);

        tvLocation = (TextView) view.findViewById(R.id.tvLocation);
        tvAssetName = (TextView) view.findViewById(R.id.tvAssetName);
        tvAssetType = (TextView) view.findViewById(R.id.tvType1);
        tvDate = (TextView) view.findViewById(R.id.tvDate);

        // Read once at creation; unlike the asset fields, the location is not refreshed in
        // onResume.
        String sLocation = gateway.getName() + "/" + group.getName();
        tvLocation.setText(sLocation);

        // Runs before the adapter exists, so the adapter refresh in initView is skipped on this
        // call.
        initView();

        sensorList = asset.getSensorList();

        adapter = new ListSensorInfoAdapter(this, sensorList);
        listView.setAdapter(adapter);
        int totalHeight = 0;
        // Each row is inflated and measured with unspecified specs, and the total plus dividers
        // becomes the list height, e.g. 3 rows of 60 px with 1 px dividers give 182 px.
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0));
        listView.setLayoutParams(params);
        listView.setFocusable(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes name, type and date when the fragment comes back, for instance after an
        // editing activity.
        initView();
    }

    private void initView() {

        tvAssetName.setText(asset.getName());
        tvAssetType.setText(asset.getType());

        String s= StrUtil.formatDate(asset.getModifyDate());
        tvDate.setText(s);

        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    public static void resetAssetName() {
        tvAssetName.setText(asset.getName());
    }

    public  void showTestPointPage(int ndx) {
        // The target activity reads its sensor from this static field, so the field must be set
        // before the activity starts; both pages use request code 0.
        TestPointEditActivity.sensor =  sensorList.get(ndx);
        startActivityForResult(new Intent(view.getContext(),TestPointEditActivity.class),0);
    }

    public  void showAlarmPage(int ndx) {
        AlarmEditActivity.sensor =  sensorList.get(ndx);
        startActivityForResult(new Intent(view.getContext(), AlarmEditActivity.class),0);
    }
}
