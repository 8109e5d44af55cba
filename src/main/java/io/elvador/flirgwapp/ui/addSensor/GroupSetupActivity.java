/*
 * Lists the groups that the sensor being added can join and lets the user pick one or create one.
 * The editing sensor and the group list come from the AddSensorManager singleton. mData holds just
 * the group names in the same order and is what the ListNextAdapter shows, so a row position
 * indexes both lists. Picking a row sets the manager's current group and the sensor's group name,
 * then opens AssetSetupActivity. The add button opens an EditTextDialog that feeds addGroup. The
 * highlight follows the sensor's group name and is recomputed on each resume.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRGroup;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.modeControl.AddSensorManager;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.addGateway.ListNextAdapter;
import io.elvador.flirgwapp.ui.common.EditTextDialog;
import io.elvador.flirgwapp.ui.common.ScrollViewDynamicHeight;
import io.elvador.flirgwapp.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupSetupActivity extends BaseActivity {
    ListView listView;
    TextView tvSensorName;
    TextView tvNoList;
    ListNextAdapter adapter;
    private List<FLIRGroup> groupList;
    FLIRVSensor sensor;

    /**
     * addGroup clears and refills this list in place rather than replacing it, so the object
     * handed to the adapter is the one that gets updated.
     */
    private List<String> mData = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_setup);

        sensor = AddSensorManager.instance().getEditingSensor();

        listView = (ListView) findViewById(R.id.listView);
        tvNoList = (TextView) findViewById(R.id.tvNoList);
        tvSensorName = (TextView) findViewById(R.id.tvSensorName);
        groupList = AddSensorManager.instance().getCurGroupList();

        for (FLIRGroup group : groupList) {
            mData.add(group.getName());
        }

        adapter = new ListNextAdapter(this, mData, R.drawable.group_icon);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onClickListView);

        updateListView();
        setCurItem();

        tvSensorName.setText(sensor.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputes the highlight each time the screen comes back to the front, because
        // showAssetSetup changes the sensor's group name before leaving.
        setCurItem();
    }

    private AdapterView.OnItemClickListener onClickListView = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            showAssetSetup(position);
        }
    };


    private void showAssetSetup(int position) {

        // Both values are set before the launch, because AssetSetupActivity reads the sensor's
        // group name for its header in onCreate.
        AddSensorManager.instance().setCurGroup(groupList.get(position));
        sensor.setGroupName(groupList.get(position).getName());

        Intent intent = new Intent(this, AssetSetupActivity.class);
        startActivityForResult(intent, 0);
    }


    public void addGroup(String name) {
        if (!StrUtil.isValid(name)) {
            return;
        }
        AddSensorManager.instance().addGroup(name);
        // Invalid names return above and leave the list untouched. Otherwise the names are rebuilt
        // from the refetched list and the view height is recomputed so the new row fits.
        groupList = AddSensorManager.instance().getCurGroupList();
        mData.clear();
        for (FLIRGroup group : groupList) {
            mData.add(group.getName());
        }
        adapter.notifyDataSetChanged();
        ScrollViewDynamicHeight.setDynamicHeight(listView);

        updateListView();

    }

    private void updateListView() {
        if (mData.size() == 0) {
            tvNoList.setVisibility(View.VISIBLE);
        } else {
            tvNoList.setVisibility(View.GONE);
        }
    }


    private void setCurItem() {
        int clickedPosition = -1;
        // Matches by name. The last of several equal names wins, and -1 is passed on when none
        // matches.
        for (int i = 0; i < groupList.size(); i++) {
            if (groupList.get(i).getName().equals(sensor.getGroupName())){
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

    public void onAddGroupClicked(View view) {

        final EditTextDialog myDialog = new EditTextDialog(this);

        myDialog.setTitle(R.string.enterGroupName);
        myDialog.setMessage(R.string.groupName);
        myDialog.setName("");

        myDialog.setPositiveOnclickListener(R.string.NEXT, new EditTextDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                // The group is added before the dialog closes. A name that StrUtil.isValid rejects
                // adds nothing, but the dialog still closes. The dialog always starts with an
                // empty name.
                addGroup(myDialog.getName());
                myDialog.dismiss();
            }
        });
        myDialog.setNegativeOnclickListener(R.string.cancel, new EditTextDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                myDialog.dismiss();
            }
        });
        myDialog.show();

    }

}
