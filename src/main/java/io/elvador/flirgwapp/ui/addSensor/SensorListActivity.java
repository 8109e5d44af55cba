/*
 * Lets the user choose which sensors to install from those a background search has found but not
 * yet connected. The search runs through AddSensorManager: onResume starts it and onPause stops
 * it, and each callback rebuilds the name and signal lists the adapter shows. A SparseBooleanArray
 * shared with the adapter holds the checked state, keyed by row position, and row taps toggle it.
 * Continue collects the checked sensors, hands them to AddSensorManager and opens the test point
 * instruction screen. A spacer view keeps the button at the bottom.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.modeControl.AddSensorManager;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.common.OneButtonDialog;
import io.elvador.flirgwapp.ui.common.PixelUtil;
import io.elvador.flirgwapp.ui.common.ScrollViewDynamicHeight;

import java.util.ArrayList;
import java.util.List;

public class SensorListActivity extends BaseActivity {
    RelativeLayout topLayout;
    TextView tvContent;
    View divider;
    View transparentView;
    Button btnAddGateway;
    ListView listView;
    ListViewCheckBoxAdapter adapter;

    /**
     * Parallel lists: index i in mData, mSignal and sensorList describes the same sensor.
     */
    private List<String> mData = new ArrayList<>();
    private List<Integer> mSignal = new ArrayList<>();
    List<FLIRVSensor> sensorList = new ArrayList<>();
    /**
     * Maps row position to its checked flag; a position with no entry reads as false.
     */
    SparseBooleanArray stateCheckedMap = new SparseBooleanArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_list);
        topLayout = findViewById(R.id.topLayout);
        tvContent = findViewById(R.id.tvContent);
        divider = findViewById(R.id.view1);
        transparentView = findViewById(R.id.transparentView);
        btnAddGateway = findViewById(R.id.btnAddGateway);
        listView = findViewById(R.id.listView);

        adapter = new ListViewCheckBoxAdapter(this,mData,mSignal,stateCheckedMap);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onClickListView);
        ScrollViewDynamicHeight.setDynamicHeight(listView);

        updateScrollView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarted on every resume and stopped in onPause, so results only arrive while the
        // screen is visible.
        AddSensorManager.instance().searchUnConnectSensor(new GeneralOnDone() {
            @Override
            public void onDone(Object result, int code, Object data) {
                // The old count is taken before the list is replaced, so only rows beyond it are
                // reset below and earlier positions keep their checks. Example: 3 sensors before
                // and 5 now sets positions 3 and 4 to false and leaves 0 to 2 untouched.
                int size = sensorList.size();
                sensorList = AddSensorManager.instance().getUnConnectSensorList();

                mData.clear();
                mSignal.clear();
                for(FLIRVSensor s : sensorList){
                    mData.add(s.getName());
                    mSignal.add(s.getSignal());
                }

                // newly found sensors start unchecked
                for(int i = size; i < mData.size(); i++){
                    stateCheckedMap.put(i, false);
                }

                // Points the adapter at the refilled lists and the shared map before it is
                // notified.
                adapter.data = mData;
                adapter.signal = mSignal;
                adapter.stateCheckedMap = stateCheckedMap;
                adapter.notifyDataSetChanged();
                ScrollViewDynamicHeight.setDynamicHeight(listView);
                updateScrollView();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        AddSensorManager.instance().stopSearchUnConnectSensor();
    }

    private AdapterView.OnItemClickListener onClickListView = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            updateCheckBoxStatus(view, i);
        }
    };

    /**
     * The row's ViewHolder is read from the view's tag. The new state goes to both the ListView
     * and stateCheckedMap, and notifyDataSetChanged redraws the rows.
     */
    private void updateCheckBoxStatus(View view, int i){
        ListViewCheckBoxAdapter.ViewHolder holder = (ListViewCheckBoxAdapter.ViewHolder) view.getTag();
        holder.checkBox.toggle();
        listView.setItemChecked(i, holder.checkBox.isChecked());
        stateCheckedMap.put(i, holder.checkBox.isChecked());
        adapter.notifyDataSetChanged();
    }

    /**
     * Waits until tvContent has a height, then subtracts the divider, not a list margin. Example:
     * screen 1800, top 150, text 300, divider 2, button 120 with margins 20 and 20 leave 1188; a
     * 400 list gets a 788 spacer.
     */
    private void updateScrollView() {
        if (tvContent.getHeight() == 0) {
            tvContent.post(new Runnable() {
                @Override
                public void run() {
                    updateScrollView();
                }
            });
            return;
        }
        RelativeLayout.LayoutParams lpButton = (RelativeLayout.LayoutParams) btnAddGateway.getLayoutParams();
        RelativeLayout.LayoutParams lpView = (RelativeLayout.LayoutParams) transparentView.getLayoutParams();

        int totalHeight = PixelUtil.getScreenHeight(this) - topLayout.getHeight() - tvContent.getHeight() - divider.getHeight()
                - btnAddGateway.getHeight() - (lpButton.topMargin + lpButton.bottomMargin);
        int listHeight = ScrollViewDynamicHeight.getListViewTotalHeight();
        if (totalHeight > listHeight) {
            if (listHeight < 0) {
                listHeight = 0;
            }
            lpView.height = totalHeight - listHeight;
        } else {
            lpView.height = 0;
        }

        transparentView.setLayoutParams(lpView);
        transparentView.requestLayout();
    }

    public void showOneButtonDialog(){
        final OneButtonDialog myDialog = new OneButtonDialog(this);
        myDialog.setTitle(R.string.selectSensorWarn);
        myDialog.setPositiveOnclickListener(R.string.ok, new OneButtonDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                myDialog.dismiss();
            }
        });

        myDialog.show();
    }

    @Override
    public void onBackClicked(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 100013 (a failed install) stops here and never reaches BaseActivity.
        if (resultCode == UiResult.BACK_SENSOR_ADD_FAILED) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Walks sensorList by index and keeps each sensor whose position is checked; if none is
     * checked, it shows the warning dialog and stays on this screen.
     */
    public void onContinueClicked(View view) {
        List<FLIRVSensor> list = new ArrayList<>();
        for(int i = 0; i < sensorList.size(); i ++){
            if(stateCheckedMap.get(i)){
                list.add(sensorList.get(i));
            }
        }
        if(list.size() == 0){
            showOneButtonDialog();
            return;
        }
        // The selection is handed over before the next screen starts.
        AddSensorManager.instance().addInstallSensorList(list);
        startActivityForResult(new Intent(this, AssetTestPointInstructionActivity.class), 0);
    }
}
