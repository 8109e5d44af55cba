/*
 * Shows the sensors whose installation failed, lets the user remove individual ones, and tells the
 * caller whether to retry or quit. The caller hands the sensor list over through the static
 * setFailedSensors before launch, and a name list mirrors it for the adapter. Each removal deletes
 * the sensor from AddSensorManager and from both lists, then re-measures the list. When nothing is
 * left, the screen closes with QUIT_INSTALL_FAILED_SENSORS; the retry button closes it with
 * CONTINUE_INSTALL_FAILED_SENSORS. A spacer view under the list is resized after each change so
 * the button stays at the foot of the screen.
 */
package io.elvador.flirgwapp.ui.addSensor;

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
import io.elvador.flirgwapp.ui.common.MyDialog;
import io.elvador.flirgwapp.ui.common.PixelUtil;
import io.elvador.flirgwapp.ui.common.ScrollViewDynamicHeight;

import java.util.ArrayList;
import java.util.List;

public class SensorInstallFailActivity extends BaseActivity {
    /**
     * Static so the caller can supply the list before launch; onCreate iterates it, so it must be
     * set first, and removeItem removes entries from this same list.
     */
    private static List<FLIRVSensor> failedSensors;

    RelativeLayout topLayout;
    TextView tvContent;
    View transparentView;
    Button btnInstallAgain;
    ListView listView;
    ListViewInstallFailAdapter adapter;

    private List<String> sensorName = new ArrayList<>();

    public static void setFailedSensors(List<FLIRVSensor> sensors){
        failedSensors = sensors;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_install_fail);
        topLayout = findViewById(R.id.topLayout);
        tvContent = findViewById(R.id.tvContent);
        transparentView = findViewById(R.id.transparentView);
        btnInstallAgain = findViewById(R.id.btnInstallAgain);
        listView = findViewById(R.id.listView);

        // sensorName stays index-aligned with failedSensors, so removeItem can drop the same
        // position from both.
        for(FLIRVSensor s:failedSensors){
            sensorName.add(s.getName());
        }

        adapter = new ListViewInstallFailAdapter(this,this,sensorName);
        listView.setAdapter(adapter);
        listView.setFocusable(false);
        // Sizes the list to its full content height; updateScrollView reads that height back
        // through getListViewTotalHeight.
        ScrollViewDynamicHeight.setDynamicHeight(listView);
        updateScrollView();

    }

    /**
     * Heights are zero until the first layout pass, so this reposts itself until the button is
     * measured. Example: screen 1920, top bar 150, text 200, list top margin 20, button 120 with
     * margins 30 and 30 leave 1370; an 800 list gets a 570 spacer, and a 1500 list gets 0.
     */
    private void updateScrollView(){
        if (btnInstallAgain.getHeight() == 0) {
            btnInstallAgain.post(new Runnable() {
                @Override
                public void run() {
                    updateScrollView();
                }
            });
            return;
        }

        RelativeLayout.LayoutParams lpListView = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        RelativeLayout.LayoutParams lpButton = (RelativeLayout.LayoutParams) btnInstallAgain.getLayoutParams();
        RelativeLayout.LayoutParams lpView = (RelativeLayout.LayoutParams) transparentView.getLayoutParams();
        int totalHeight = PixelUtil.getScreenHeight(this) - topLayout.getHeight() - tvContent.getHeight() - lpListView.topMargin
                - btnInstallAgain.getHeight() - (lpButton.topMargin + lpButton.bottomMargin);
        int listHeight = ScrollViewDynamicHeight.getListViewTotalHeight();
        if (totalHeight > listHeight) {
            // A negative measured height counts as an empty list, so the spacer takes all the free
            // room.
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
     * Asks for confirmation first; only the Delete button reaches removeItem.
     */
    public void showNormalDialog(final int position){
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle("");
        String name = sensorName.get(position);
        myDialog.setMessage("Remove "+name+"?");
        myDialog.setPositiveOnclickListener("Delete", new MyDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                removeItem(position);
                myDialog.dismiss();
            }
        });

        myDialog.setNegativeOnclickListener("Cancel", new MyDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                myDialog.dismiss();
            }
        });

        myDialog.show();
    }
    public void removeItem(int position){
        // Order matters: the manager drops the sensor, then the same index leaves both lists so
        // they stay aligned, then the list is redrawn and re-measured, and an empty list closes
        // the screen.
        FLIRVSensor sensor = failedSensors.get(position);
        AddSensorManager.instance().removeSensor(sensor);
        failedSensors.remove(position);
        sensorName.remove(position);
        adapter.notifyDataSetChanged();
        ScrollViewDynamicHeight.setDynamicHeight(listView);
        checkListSize();
        updateScrollView();
    }
    private void checkListSize(){
        if(sensorName.size() == 0){
            setResult(UiResult.QUIT_INSTALL_FAILED_SENSORS);
            finish();
        }
    }
    /**
     * Returns to the caller asking it to install the remaining sensors again.
     */
    public void onInstallAgainClicked(View view) {
        setResult(UiResult.CONTINUE_INSTALL_FAILED_SENSORS);
        finish();
    }
}
