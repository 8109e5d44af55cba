/*
 * Lists the sensors just installed on a gateway and leads on to the all-sensors screen. The list
 * comes from the static sensorList, which setInstallSensor fills before launch and which is passed
 * straight to the adapter. The heading names the first sensor's gateway and uses a singular or
 * plural string by count; an empty list keeps the layout's text. The hardware back key closes the
 * screen with SENSOR_FINISH_INSTALL, while the on-screen back does nothing.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.allSensors.AllSensorsActivity;
import io.elvador.flirgwapp.ui.common.PixelUtil;
import io.elvador.flirgwapp.ui.common.ScrollViewDynamicHeight;

import java.util.ArrayList;
import java.util.List;

public class SensorVerifyInstallation extends BaseActivity {
    RelativeLayout topLayout;
    TextView tvContent;
    View transparentView;
    Button btnFinish;
    ListView listView;
    ListViewSensorInfoAdapter adapter;

    /**
     * The initial empty list keeps onCreate from failing if setInstallSensor was never called.
     */
    static List<FLIRVSensor> sensorList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_verify_installation);
        topLayout = findViewById(R.id.topLayout);
        tvContent = findViewById(R.id.tvContent);
        transparentView = findViewById(R.id.transparentView);
        btnFinish = findViewById(R.id.btnFinish);
        listView = findViewById(R.id.listView);


        if(sensorList.size() > 0){
            String gatewayName = sensorList.get(0).getGwName();
            // One sensor uses listInstallSensor and any larger count uses listInstallSensors; both
            // are formatted with the gateway name.
            if(sensorList.size() == 1){
                tvContent.setText(getString(R.string.listInstallSensor,gatewayName));
            }else{
                tvContent.setText(getString(R.string.listInstallSensors,gatewayName));
            }
        }

        adapter = new ListViewSensorInfoAdapter(this,this,sensorList);
        listView.setAdapter(adapter);
        listView.setFocusable(false);

        ScrollViewDynamicHeight.setDynamicHeight(listView);
        updateScrollView();

    }
    static void setInstallSensor(List<FLIRVSensor> list){
        sensorList = list;
    }
    /**
     * Spacer is screen minus top bar, text, list top margin, button and its margins, less the list
     * height, and never below zero; it reposts itself until tvContent has a height.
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
        RelativeLayout.LayoutParams lpListView = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        RelativeLayout.LayoutParams lpButton = (RelativeLayout.LayoutParams) btnFinish.getLayoutParams();
        RelativeLayout.LayoutParams lpView = (RelativeLayout.LayoutParams) transparentView.getLayoutParams();
        int totalHeight = PixelUtil.getScreenHeight(this) - topLayout.getHeight() - tvContent.getHeight() - lpListView.topMargin
                - btnFinish.getHeight() - (lpButton.topMargin + lpButton.bottomMargin);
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
    /**
     * Re-measures the list and the spacer, for use after the list's contents change.
     */
    public void updateListView(){
        ScrollViewDynamicHeight.setDynamicHeight(listView);
        updateScrollView();
    }

    /**
     * Left empty so the on-screen back control does not leave this screen.
     */
    @Override
    public void onBackClicked(View view) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the caller receives SENSOR_FINISH_INSTALL instead of a cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(UiResult.SENSOR_FINISH_INSTALL);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onFinishClicked(View view) {
        // Set before startActivityForResult, so the flag is already true when the new activity is
        // created.
        AllSensorsActivity.isFinishInstall = true;
        startActivityForResult(new Intent(this, AllSensorsActivity.class), 0);
    }
}
