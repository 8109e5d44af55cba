/*
 * Lists the group names of the gateway in the static field, which the caller must set before
 * starting this screen. Tapping a group hands the gateway and that group to AssetListActivity
 * through its static fields and starts it for a result. The name list is rebuilt on create, on
 * resume and after a deletion result, and when a deletion leaves the gateway with no groups the
 * screen closes and passes the same result code up.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRGroup;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.addGateway.ListNextAdapter;

import java.util.ArrayList;
import java.util.List;

public class MonitoringListActivity extends BaseActivity {
    static FLIRGateway gateway;
    private List<FLIRGroup> groupList;
    /**
     * The adapter holds this list instance, so initView clears and refills it instead of assigning
     * a new list.
     */
    private List<String> mData = new ArrayList<String>();
    ListView listView;
    TextView tvTitle;
    ListNextAdapter adapter;
    private AdapterView.OnItemClickListener onClickListView = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showAssetList(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitoring_list);
        listView =  findViewById(R.id.listView);
        tvTitle =  findViewById(R.id.tvTitle);
        initView();
        adapter = new ListNextAdapter(this, mData, R.drawable.group_icon);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onClickListView);
    }

    @Override
    public void onResume() {
        super.onResume();
        initView();
    }

    /**
     * In onCreate this runs before the adapter exists, so the null check skips the refresh then;
     * on resume and after results the adapter is notified.
     */
    private void initView() {
        tvTitle.setText(gateway.getName());
        groupList = gateway.getGroupList();
        mData.clear();
        for (FLIRGroup group: groupList) {
            mData.add(group.getName());
        }
        if (adapter != null) {
            //notify the listView
            adapter.notifyDataSetChanged();
        }
    }

    private void showAssetList(int position) {
        AssetListActivity.gateway = gateway;
        // The position indexes groupList directly, which lines up with mData because initView
        // fills both in the same order.
        AssetListActivity.group= groupList.get(position);
        Intent intent = new Intent(this, AssetListActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For these result codes, an empty group list also closes this screen and passes the
        // same code up. Otherwise the list is reloaded.
        if (resultCode == UiResult.DELETE_SENSOR || resultCode == UiResult.DELETE_GROUP || resultCode == UiResult.DELETE_ASSET) {

            // if gateway has no group, finish current activity
            if (gateway.getGroupList().size() == 0) {
                setResult(resultCode);
                finish();
            } else {
                initView();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
