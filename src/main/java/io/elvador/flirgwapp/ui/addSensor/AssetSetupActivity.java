/*
 * Shows the asset list of the sensor being added and lets the user pick an asset or add a new one.
 * onCreate takes the asset list and the editing sensor from the AddSensorManager singleton. It
 * fills the header with the sensor's name and group, and highlights the asset whose name matches
 * the sensor's asset name. Tapping a row stores that asset on the sensor and opens
 * TestPointSetupActivity. The add button opens DialogAddAsset, whose positive button feeds
 * addAsset. The highlight is recomputed on every resume, so a choice made before leaving shows up
 * on return.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRAsset;
import io.elvador.flirgwapp.dataModel.FLIRISOStandard;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.modeControl.AddSensorManager;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.common.DialogAddAsset;
import io.elvador.flirgwapp.ui.common.ScrollViewDynamicHeight;
import io.elvador.flirgwapp.util.StrUtil;

import java.util.List;

public class AssetSetupActivity extends BaseActivity {

    ListView listView;
    TextView tvSensorName;
    TextView tvGroupName;
    TextView tvNoList;
    ListViewAssetAdapter adapter;
    private List<FLIRAsset> assetList;
    FLIRVSensor sensor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_setup);

        // Both values come from the shared manager, so the manager must already hold an editing
        // sensor, because sensor is dereferenced just below.
        assetList = AddSensorManager.instance().getCurAssetList();
        sensor = AddSensorManager.instance().getEditingSensor();

        listView = (ListView) findViewById(R.id.listView);
        tvSensorName = (TextView) findViewById(R.id.tvSensorName);
        tvGroupName = (TextView) findViewById(R.id.tvGroupName);
        tvNoList = (TextView) findViewById(R.id.tvNoList);

        tvSensorName.setText(sensor.getName());
        tvGroupName.setText(sensor.getGroupName());

        adapter = new ListViewAssetAdapter(this, assetList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onClickListView);
        updateListView();
        setCurItem();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each return from the test point screen. On first start it runs again right after
        // onCreate's own call, with the same result.
        setCurItem();
    }



    private AdapterView.OnItemClickListener onClickListView = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            showTestPointSetup(position);
        }
    };

    private void showTestPointSetup(int position) {

        // The asset is set on the shared sensor before the next screen starts. The sensor is
        // handed over through a static field rather than through the Intent.
        sensor.setAsset(assetList.get(position));
        TestPointSetupActivity.sensor = sensor;

        Intent intent = new Intent(this, TestPointSetupActivity.class);
        startActivityForResult(intent, 0);
    }

    public void addAsset(String name, String type, FLIRISOStandard standard) {
        if (!StrUtil.isValid(name)) {
            return;
        }
        // Once the manager has added the asset, the list is fetched again, the adapter is
        // refreshed and the ListView height is recomputed so the new row fits.
        AddSensorManager.instance().addAsset(name, type, standard);
        assetList = AddSensorManager.instance().getCurAssetList();
        adapter.notifyDataSetChanged();
        ScrollViewDynamicHeight.setDynamicHeight(listView);

        updateListView();

    }

    private void updateListView() {
        if (assetList.size() == 0) {
            tvNoList.setVisibility(View.VISIBLE);
        } else {
            tvNoList.setVisibility(View.GONE);
        }
    }

    private void setCurItem() {
        int clickedPosition = -1;
        for (int i = 0; i < assetList.size(); i++) {
            // Only names are compared. If several assets share the sensor's asset name, the last
            // one wins. With no match, -1 reaches the adapter, and no row is highlighted.
            if (assetList.get(i).getName().equals(sensor.getAssetName())) {
                clickedPosition = i;
            }
        }
        adapter.setCurItem(clickedPosition);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackClicked(View view) {
        finish();
    }

    public void onAddAssetClicked(View view) {

        final DialogAddAsset myDialog = new DialogAddAsset();
        myDialog.setPositiveOnclickListener(new DialogAddAsset.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                String assetName = myDialog.getAssetName();
                String type = myDialog.getType();
                FLIRISOStandard isoStandard = myDialog.getISOStandard();
                // The dialog is closed before its values are used. A name that StrUtil.isValid
                // rejects makes addAsset return without adding anything.
                myDialog.dismiss();
                addAsset(assetName, type, isoStandard);
            }
        });
        myDialog.setNegativeOnclickListener(new DialogAddAsset.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                myDialog.dismiss();
            }
        });
        myDialog.show(getSupportFragmentManager(), "DialogAddAsset");

    }

}
