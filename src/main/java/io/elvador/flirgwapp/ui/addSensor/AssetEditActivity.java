/*
 * Shows the assets from AddSensorManager's current asset list, highlights the one whose name
 * matches the edited sensor's asset name, and assigns the asset the user taps to that sensor
 * before closing with the EDIT_ASSET result. New assets come from DialogAddAsset and are stored
 * through AddSensorManager, after which the list is re-read and redrawn. The sensor being edited
 * is passed in through the static sensor field, which must be set before this screen starts,
 * because onCreate dereferences it.
 */
package io.elvador.flirgwapp.ui.addSensor;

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
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.common.DialogAddAsset;
import io.elvador.flirgwapp.ui.common.ScrollViewDynamicHeight;
import io.elvador.flirgwapp.util.StrUtil;

import java.util.List;

public class AssetEditActivity extends BaseActivity {

    TextView tvTitle;
    TextView tvNoList;
    ListView listView;

    private List<FLIRAsset> assetList;

    ListViewAssetAdapter adapter;

    public static FLIRVSensor sensor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_asset_edit);

        assetList = AddSensorManager.instance().getCurAssetList();

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvNoList = (TextView) findViewById(R.id.tvNoList);
        listView = (ListView) findViewById(R.id.listView);

        // update ui

        tvTitle.setText(sensor.getName());

        // init data

        adapter = new ListViewAssetAdapter(this, assetList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onClickListView);

        updateListView();

        setCurItem();
    }

    /**
     * Does nothing when StrUtil.isValid rejects the name; otherwise the manager stores the asset
     * and the current list is fetched again.
     */
    public void addAsset(String assetName, String type, FLIRISOStandard standard) {
        if (!StrUtil.isValid(assetName))
            return;

        AddSensorManager.instance().addAsset(assetName, type, standard);
        assetList = AddSensorManager.instance().getCurAssetList();
        adapter.notifyDataSetChanged();
        ScrollViewDynamicHeight.setDynamicHeight(listView);

        updateListView();
    }

    private void updateListView() {
        if (assetList.size() == 0)
            tvNoList.setVisibility(View.VISIBLE);
        else
            tvNoList.setVisibility(View.GONE);
    }

    /**
     * Marks the matching row, or -1 when no asset name matches; if several names match, the last
     * one is marked.
     */
    private void setCurItem() {
        int curIdx = -1;
        for (int i = 0; i < assetList.size(); i++) {
            if (assetList.get(i).getName().equals(sensor.getAssetName()))
                curIdx = i;
        }
        adapter.setCurItem(curIdx);
        adapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener onClickListView = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // i indexes assetList directly, so it relies on the adapter showing the assets in the
            // same order.
            sensor.setAsset(assetList.get(i));
            setResult(UiResult.EDIT_ASSET);
            finish();
        }
    };

    /**
     * handle back button
     */
    @Override
    public void onBackClicked(View view) {
        finish();
    }

    /**
     * add asset button click event
     */
    public void onAddAssetClicked(View view) {

        final DialogAddAsset myDialog = new DialogAddAsset();
        myDialog.setPositiveOnclickListener(new DialogAddAsset.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                String assetName = myDialog.getAssetName();
                String type = myDialog.getType();
                FLIRISOStandard standard = myDialog.getISOStandard();
                // The dialog's values are read before it is dismissed, and the asset is added only
                // after that.
                myDialog.dismiss();
                addAsset(assetName, type, standard);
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
