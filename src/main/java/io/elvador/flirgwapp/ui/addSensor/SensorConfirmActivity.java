/*
 * Shows a summary of the sensor that AddSensorManager is editing and lets the user open the asset,
 * test point and alarm edit screens for it. It also starts installation of the manager's modified
 * sensor list. initView fills the labels, counts the configured alarm channels and picks which
 * button to show. It runs again in onResume, so edits made on a child screen appear on return.
 * Install outcomes and the results of SensorVerifyInstallation come back through the install
 * callback and onActivityResult, which can retry the install, open the verify screen or close this
 * screen.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmSetup;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.modeControl.AddSensorManager;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.common.CommonUiUtil;
import io.elvador.flirgwapp.ui.common.PixelUtil;
import io.elvador.flirgwapp.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

public class SensorConfirmActivity extends BaseActivity {
    /**
     * Read once in onCreate and handed by reference to the edit screens' static fields, so their
     * in-place changes appear here when initView runs again.
     */
    FLIRVSensor sensor;
    /**
     * Grows with each successful install result and is never cleared in this class, so a retried
     * install adds to the sensors already recorded.
     */
    List<FLIRVSensor> successSensors = new ArrayList<>();
    /**
     * Recomputed from zero by countAlarmNumber on every initView.
     */
    int alarmNumber = 0;
    TextView tvSensorID;
    TextView tvGatewayName;
    TextView tvLocation;
    TextView tvTestPoint;
    TextView tvNumberOfAlarm;
    RelativeLayout topLayout;
    RelativeLayout layout;
    View transparentView;
    Button btnConfigureOtherSensor;
    Button btnInstallSensor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_confirm);

        tvSensorID = findViewById(R.id.tvSensorID);
        tvGatewayName = findViewById(R.id.tvGatewayName);
        tvLocation = findViewById(R.id.tvLocation);
        tvTestPoint = findViewById(R.id.tvTestPoint);
        tvNumberOfAlarm = findViewById(R.id.tvNumberOfAlarm);
        topLayout = findViewById(R.id.topLayout);
        layout = findViewById(R.id.layout);
        transparentView = findViewById(R.id.transparentView);
        btnConfigureOtherSensor = findViewById(R.id.btnConfigureOtherSensor);
        btnInstallSensor = findViewById(R.id.btnInstallSensor);

        // The editing sensor is captured only here; if the manager later switches to another
        // sensor, this screen keeps showing the first one.
        sensor = AddSensorManager.instance().getEditingSensor();
        initView();
        updateScrollView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the labels and the button choice after a child screen returns; on first start
        // initView therefore runs twice, once from onCreate and once here.
        initView();
    }

    private void initView() {
        tvSensorID.setText(sensor.getId());
        tvGatewayName.setText(sensor.getGwName());
        // Location is shown as group and asset joined by a slash, e.g. "Plant A/Pump 3".
        tvLocation.setText(sensor.getGroupName() + "/" + sensor.getAssetName());
        tvTestPoint.setText(sensor.getTestPointName());
        countAlarmNumber();

        List<FLIRVSensor> sensors = AddSensorManager.instance().getModifySensorList();
        // Starts true, so an empty modify list also leads to the install button being shown.
        boolean isValid = true;
        for (int i = 0; i < sensors.size(); i++) {
            // This local shadows the sensor field; the check covers every sensor in the modify
            // list, not only the one displayed.
            FLIRVSensor sensor = sensors.get(i);
            if (!StrUtil.isValid(sensor.getGroupName()) || !StrUtil.isValid(sensor.getAssetName()))  {
                isValid = false;
                break;
            }
        }
        if (isValid) {
            btnInstallSensor.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the configure button's space and size, which updateScrollView still
            // measures even when install is the visible choice.
            btnConfigureOtherSensor.setVisibility(View.INVISIBLE);
        } else {
            btnInstallSensor.setVisibility(View.GONE);
            btnConfigureOtherSensor.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Until layout has been measured its height is 0, so the method reposts itself to run after
     * the next layout pass. It then sizes transparentView to fill the rest of the screen, e.g. a
     * 1920 screen minus a 150 top bar, a 1200 body, a 120 button and 40+40 margins leaves 370; a
     * negative remainder becomes 0.
     */
    private void updateScrollView() {
        if (layout.getHeight() == 0) {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    updateScrollView();
                }
            });
            return;
        }

        RelativeLayout.LayoutParams btnLayout = (RelativeLayout.LayoutParams) btnConfigureOtherSensor.getLayoutParams();
        RelativeLayout.LayoutParams transparentLayout = (RelativeLayout.LayoutParams) transparentView.getLayoutParams();
        int remainHeight = PixelUtil.getScreenHeight(this) - topLayout.getHeight() - layout.getHeight()
                - btnConfigureOtherSensor.getHeight() - (btnLayout.topMargin + btnLayout.bottomMargin);

        if (remainHeight > 0) {
            transparentLayout.height = remainHeight;
        } else {
            transparentLayout.height = 0;
        }
        transparentView.setLayoutParams(transparentLayout);
        transparentView.requestLayout();
    }

    /**
     * Counts channels with at least one threshold set, with X, Y, Z and temperature each counted
     * once, so the result is 0 to 4. For example, an X max plus a temperature min gives 2, and X
     * max plus X min gives 1.
     */
    private void countAlarmNumber() {
        FLIRSensorAlarmSetup alarm = sensor.getAlarmSetup();
        alarmNumber = 0;
        if (alarm.getAccXMax() != null || alarm.getAccXMin() != null) {
            alarmNumber++;
        }
        if (alarm.getAccYMax() != null || alarm.getAccYMin() != null) {
            alarmNumber++;
        }
        if (alarm.getAccZMax() != null || alarm.getAccZMin() != null) {
            alarmNumber++;
        }
        if (alarm.getTempMax() != null || alarm.getTempMin() != null) {
            alarmNumber++;
        }

        tvNumberOfAlarm.setText(String.valueOf(alarmNumber));
    }

    @Override
    public void onBackClicked(View view) {
        finish();
    }

    public void onAssetEditClicked(View view) {
        // The static field must be set before the activity starts, because the edit screen reads
        // the sensor from there rather than from the intent.
        AssetEditActivity.sensor = sensor;
        startActivityForResult(new Intent(this, AssetEditActivity.class), 0);
    }

    public void onTestPointEditClicked(View view) {
        TestPointEditActivity.sensor = sensor;
        startActivityForResult(new Intent(this, TestPointEditActivity.class), 0);
    }

    public void onAlarmEditClicked(View view) {
        AlarmEditActivity.sensor = sensor;
        startActivityForResult(new Intent(this, AlarmEditActivity.class), 0);
    }

    public void onConfigureOtherSensorClicked(View view) {
        startActivityForResult(new Intent(this, SensorConfigureActivity.class), 0);
    }

    /**
     * Also called with a null view from onActivityResult to retry. The waiting dialog stays up
     * until the manager's callback dismisses it.
     */
    public void onInstallSensorClicked(View view) {
        final ProgressDialog dialog = CommonUiUtil.showWaitingView(this, R.string.installingSensor);

        AddSensorManager.instance().installSensors(new AddSensorManager.InstallSensorOnDone() {
            @Override
            public void installResult(int result, List<FLIRVSensor> success, List<FLIRVSensor> fail) {
                dialog.dismiss();
                // Any failure, even alongside successes, or a failed reconnect ends this screen with
                // 100013, and the successful sensors are not recorded.
                if (result < 0 || fail.size() > 0) {
                    CommonUiUtil.showAlertDlg(SensorConfirmActivity.this, R.string.msgInstallFailed, R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(UiResult.BACK_SENSOR_ADD_FAILED);
                                    finish();
                                }
                            });
                } else {
                    // The verify screen receives every success recorded so far, including those
                    // from earlier attempts.
                    successSensors.addAll(success);

                    SensorVerifyInstallation.setInstallSensor(successSensors);
                    Intent intent = new Intent(SensorConfirmActivity.this, SensorVerifyInstallation.class);
                    startActivityForResult(intent, 0);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CONTINUE reruns the whole install. QUIT closes this screen with the same code when
        // nothing has succeeded; otherwise it opens the verify screen with the recorded successes.
        if (resultCode == UiResult.CONTINUE_INSTALL_FAILED_SENSORS) {
            onInstallSensorClicked(null);
        } else if (resultCode == UiResult.QUIT_INSTALL_FAILED_SENSORS) {
            if (successSensors.size() == 0) {
                setResult(resultCode);
                finish();
            } else {
                SensorVerifyInstallation.setInstallSensor(successSensors);
                Intent intent = new Intent(this, SensorVerifyInstallation.class);
                startActivityForResult(intent, 0);
            }
        } else if (resultCode == UiResult.ALARM_SETUP_CHANGED ||
                resultCode == UiResult.EDIT_ASSET) {
            // these results are ignored here
        } else {
            // Codes not handled above fall through to BaseActivity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
