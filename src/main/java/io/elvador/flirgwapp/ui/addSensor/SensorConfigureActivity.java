/*
 * Lists the sensors waiting to be installed and lets the user delete one or open group setup for
 * it. The install button appears once every modified sensor has a group and asset name. Rows come
 * from a new list filled with AddSensorManager's pending entries, so a deletion updates both that
 * list and the manager. After the list changes, its height is recomputed and a transparent spacer
 * is sized to fill the leftover screen height. Installing calls AddSensorManager.installSensors,
 * then either finishes with a failure result or passes the sensor list to
 * SensorVerifyInstallation.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.modeControl.AddSensorManager;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.common.CommonUiUtil;
import io.elvador.flirgwapp.ui.common.MyDialog;
import io.elvador.flirgwapp.ui.common.PixelUtil;
import io.elvador.flirgwapp.ui.common.ScrollViewDynamicHeight;
import io.elvador.flirgwapp.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

public class SensorConfigureActivity extends BaseActivity {

    RelativeLayout topLayout;
    TextView tvContent;
    ListView listView;
    TextView tvNoList;
    View transparentView;

    Button btnInstall;
    Button btnSearchAgain;

    MyDialog myDialog;
    ListViewSensorConfigAdapter adapter;
    /**
     * Backing list shared with the adapter. onCreate fills it by copying the manager's entries
     * into this new list.
     */
    private List<FLIRVSensor> allSensors = new ArrayList<FLIRVSensor>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_configure);
        
        topLayout = (RelativeLayout) findViewById(R.id.topLayout);
        tvContent = (TextView) findViewById(R.id.tvContent);
        listView = (ListView) findViewById(R.id.listView);
        tvNoList = (TextView) findViewById(R.id.tvNoList);
        transparentView = findViewById(R.id.transparentView);
        btnInstall = (Button) findViewById(R.id.btnInstall);
        btnSearchAgain = (Button) findViewById(R.id.btnSearchAgain);

        allSensors.addAll(AddSensorManager.instance().needInstallSensorList());
        
        adapter = new ListViewSensorConfigAdapter(this, this, allSensors);
        listView.setAdapter(adapter);
        listView.setFocusable(false);

        // Sizes the list to its content before updateScrollView asks ScrollViewDynamicHeight for
        // the total list height.
        ScrollViewDynamicHeight.setDynamicHeight(listView);

        updateButtonDisplay();
        updateScrollView();
    }

    public void showDeleteDialog(final int position){
        // The sensor object is captured here so the confirm handler can also remove that same
        // object from the manager.
        final FLIRVSensor sensor = allSensors.get(position);

        myDialog = new MyDialog(this);
        myDialog.setTitle("");
        String msg = getString(R.string.Delete) + " " + sensor.getName() + "?";
        myDialog.setMessage(msg);
        myDialog.setPositiveOnclickListener(R.string.Delete, new MyDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                // allSensors holds its own references, so the manager's list is updated
                // separately. The index-based removal comes first and also refreshes the list and
                // the spacer.
                removeItem(position);

                AddSensorManager.instance().removeSensor(sensor);
                allSensors.remove(sensor);

                myDialog.dismiss();

                updateButtonDisplay();
            }
        });
        myDialog.setNegativeOnclickListener(R.string.cancel, new MyDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }

    /**
     * Removes the entry by index, then refreshes the adapter, list height, empty-list message,
     * install button and spacer. setDynamicHeight runs before updateScrollView, so the spacer is
     * computed from the new list height.
     */
    public void removeItem(int position){
        allSensors.remove(position);
        adapter.notifyDataSetChanged();

        ScrollViewDynamicHeight.setDynamicHeight(listView);

        updateListView(allSensors.size());

        updateButtonDisplay();

        updateScrollView();
    }

    public void showGroupSetup(int position){
        FLIRVSensor sensor = allSensors.get(position);
        // The intent carries no extras, so the sensor reaches GroupSetupActivity through the
        // manager's editing slot.
        AddSensorManager.instance().setEditingSensor(sensor);

        Intent intent = new Intent(this, GroupSetupActivity.class);
        startActivityForResult(intent, 0);
    }

    private void updateListView(int size){
        // The no-list message appears only when every row has been removed.
        if(size == 0){
            tvNoList.setVisibility(View.VISIBLE);
        }else{
            tvNoList.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the manager's modified list, not allSensors. The install button shows only when that
     * list is non-empty and every entry has valid group and asset names. For example, with three
     * sensors where the second lacks an asset name, the loop breaks at index 1 and the button
     * stays hidden.
     */
    private void updateButtonDisplay(){
        List<FLIRVSensor> modifySensors = AddSensorManager.instance().getModifySensorList();
        
        if(modifySensors.size() == 0){
            btnInstall.setVisibility(View.GONE);
            return;
        }
        
        boolean needConfigure = false;
        for(int i = 0; i < modifySensors.size(); i++){
            FLIRVSensor sensor = modifySensors.get(i);
            if(! StrUtil.isValid(sensor.getGroupName()) || ! StrUtil.isValid(sensor.getAssetName())){
                needConfigure = true;
                break;
            }
        }

        if(needConfigure){
            btnInstall.setVisibility(View.GONE);
        }else{
            btnInstall.setVisibility(View.VISIBLE);
        }
    }

    private void updateScrollView(){
        // Before the first layout pass, view heights read as 0. The method therefore reposts
        // itself to the view's queue and retries until tvContent has been measured.
        if(tvContent.getHeight() == 0){
            tvContent.post(new Runnable() {
                @Override
                public void run() {
                    updateScrollView();
                }
            });

            return;
        }

        RelativeLayout.LayoutParams listViewLp = (RelativeLayout.LayoutParams)listView.getLayoutParams();
        RelativeLayout.LayoutParams installLp = (RelativeLayout.LayoutParams)btnInstall.getLayoutParams();
        RelativeLayout.LayoutParams transLp = (RelativeLayout.LayoutParams)transparentView.getLayoutParams();
        int screenHeight = PixelUtil.getScreenHeight(this);
        // Height taken by everything except the list and the spacer: the header, the text, the
        // list's top margin, and the install button with its margins.
        int needHeight = topLayout.getHeight() + tvContent.getHeight() + listViewLp.topMargin + btnInstall.getHeight() + installLp.topMargin + installLp.bottomMargin;
        int surplusHeight = screenHeight - needHeight;
        int listViewHeight = ScrollViewDynamicHeight.getListViewTotalHeight();
        // The spacer fills whatever the list leaves. For example, a 1920 screen minus 600 needed
        // gives 1320, and an 800 list then gets a 520 spacer. A list taller than the surplus gets
        // a spacer of 0, and a negative list height counts as 0, so the spacer takes the whole
        // surplus.
        if(surplusHeight > listViewHeight){
            if(listViewHeight < 0){
                listViewHeight = 0;
            }
            transLp.height = surplusHeight - listViewHeight;
        }else{
            transLp.height = 0;
        }

        transparentView.setLayoutParams(transLp);
        transparentView.requestLayout();
    }
    
    // UI event

    @Override
    public void onBackClicked(View v) {
        finish();
    }

    public void onInstallClicked(View v){
        final ProgressDialog waitingDlg = CommonUiUtil.showWaitingView(this, R.string.installingSensor);
        AddSensorManager.instance().installSensors(new AddSensorManager.InstallSensorOnDone() {
            @Override
            public void installResult(int result, List<FLIRVSensor> success, List<FLIRVSensor> failure) {
                // The waiting dialog is closed before either outcome is shown.
                waitingDlg.dismiss();
                // Any failure, even alongside successes, or a failed reconnect shows the error and
                // finishes with result code 100013.
                if(result < 0 || failure.size() > 0){
                    CommonUiUtil.showAlertDlg(SensorConfigureActivity.this, R.string.msgInstallFailed, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(UiResult.BACK_SENSOR_ADD_FAILED);
                            finish();
                        }
                    });
                }else{
                    List<String> names = new ArrayList<String>();
                    for (FLIRVSensor s : success){
                        names.add(s.getName());
                    }

                    // The list is handed over through a static setter, so it has to be set before
                    // the verification screen starts.
                    SensorVerifyInstallation.setInstallSensor(allSensors);
                    Intent intent = new Intent(SensorConfigureActivity.this, SensorVerifyInstallation.class);
                    startActivityForResult(intent,0);
                }
            }
        });
    }

    public void onSearchAgainClicked(View v){
        // Opens the connect screen to search for sensors again. This activity is not finished, so
        // it stays in the back stack.
        Intent intent = new Intent(this, SensorConnectActivity.class);
        startActivityForResult(intent, 0);
    }
}
