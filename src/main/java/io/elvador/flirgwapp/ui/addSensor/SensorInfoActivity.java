/*
 * Shows the details of a sensor supplied statically through setFLIRVSensor. The user can change
 * the acceleration and temperature units through SpinnerDialog, and each choice is written
 * straight into the sensor's alarm setup object. Asset and test point edits happen on other
 * screens that receive the same sensor object. initView in onResume refreshes the labels when
 * those screens return. Continue opens AlarmSetupActivity.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmSetup;
import io.elvador.flirgwapp.dataModel.FLIRUnit;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.common.PixelUtil;
import io.elvador.flirgwapp.ui.common.SpinnerDialog;

import java.util.Arrays;
import java.util.List;

public class SensorInfoActivity extends BaseActivity {
    /**
     * Static and shared by reference with the edit screens; it must be set before launch, because
     * initView reads it in onCreate.
     */
    static FLIRVSensor sensor;
    /**
     * Reassigned by every initView; the unit dialogs change this object in place, so the change is
     * on the sensor itself.
     */
    FLIRSensorAlarmSetup sensorAlarm;
    TextView tvTitle;
    TextView tvSensorID;
    TextView tvGatewayName;
    TextView tvLocation;
    TextView tvTestPoint;
    TextView tvAccelerationUnit;
    TextView tvTemperatureUnit;
    RelativeLayout topLayout;
    RelativeLayout layout;
    View transparentView;
    Button btnContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_information);

        tvTitle = findViewById(R.id.tvTitle);
        tvSensorID = findViewById(R.id.tvSensorID);
        tvGatewayName = findViewById(R.id.tvGatewayName);
        tvLocation = findViewById(R.id.tvLocation);
        tvTestPoint = findViewById(R.id.tvTestPoint);
        tvAccelerationUnit = findViewById(R.id.tvAccelerationUnit);
        tvTemperatureUnit = findViewById(R.id.tvTemperatureUnit);
        topLayout = findViewById(R.id.topLayout);
        layout = findViewById(R.id.layout);
        transparentView = findViewById(R.id.transparentView);
        btnContinue = findViewById(R.id.btnContinue);

        initView();
        updateScrollView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initView();
    }

    private void initView() {
        tvTitle.setText(sensor.getName());
        tvSensorID.setText(sensor.getId());
        tvGatewayName.setText(sensor.getGwName());
        tvLocation.setText(sensor.getGroupName() + "/" + sensor.getAssetName());
        tvTestPoint.setText(sensor.getTestPointName());

        sensorAlarm = sensor.getAlarmSetup();

        // Unit code 0 shows mm/s, 1 shows in/s, and any other code shows g.
        if (sensorAlarm.getAccelerationUnit().toInt() == 0) {
            tvAccelerationUnit.setText("mm/s");
        } else if (sensorAlarm.getAccelerationUnit().toInt() == 1) {
            tvAccelerationUnit.setText("in/s");
        } else {
            tvAccelerationUnit.setText("g");
        }

        // Code 0 shows Celsius; any other code shows Fahrenheit.
        if (sensorAlarm.getTemperatureUnit().toInt() == 0) {
            tvTemperatureUnit.setText("Metric °C");
        } else {
            tvTemperatureUnit.setText("Imperial °F");
        }
    }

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

        RelativeLayout.LayoutParams btnLayout = (RelativeLayout.LayoutParams) btnContinue.getLayoutParams();
        RelativeLayout.LayoutParams transparentLayout = (RelativeLayout.LayoutParams) transparentView.getLayoutParams();
        int remainHeight = PixelUtil.getScreenHeight(this) - topLayout.getHeight() - layout.getHeight()
                - btnContinue.getHeight() - (btnLayout.topMargin + btnLayout.bottomMargin);

        if (remainHeight > 0) {
            transparentLayout.height = remainHeight;
        } else {
            transparentLayout.height = 0;
        }
        transparentView.setLayoutParams(transparentLayout);
        transparentView.requestLayout();
    }

    public static void setFLIRVSensor(FLIRVSensor vSensor) {
        sensor = vSensor;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes only the location text; onResume, which runs after this, calls initView and
        // refreshes every label again.
        if (resultCode == UiResult.EDIT_ASSET) {
            tvLocation.setText(sensor.getGroupName() + "/" + sensor.getAssetName());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackClicked(View view) {
        finish();
    }

    public void onAssetEditClicked(View view) {
        AssetEditActivity.sensor = sensor;
        startActivityForResult(new Intent(this, AssetEditActivity.class), 0);
    }

    public void onTestPointEditClicked(View view) {
        TestPointEditActivity.sensor = sensor;
        startActivityForResult(new Intent(this, TestPointEditActivity.class), 0);
    }

    public void onAccelerationUnitClicked(View view) {
        // Preselects the spinner entry that matches the current unit code, using the same code
        // order as initView.
        int spinnerPosition = 0;
        if (sensorAlarm.getAccelerationUnit().toInt() == 0) {
            spinnerPosition = 0;
        } else if (sensorAlarm.getAccelerationUnit().toInt() == 1) {
            spinnerPosition = 1;
        } else {
            spinnerPosition = 2;
        }

        String [] unitArray = {"mm/s", "in/s"};
        List<String> units = Arrays.asList(unitArray);

        final SpinnerDialog myDialog = new SpinnerDialog();
        myDialog.setTitle(R.string.selectAccUnit);
        myDialog.setMessage(R.string.Acceleration);
        myDialog.setSpinnerList(units);
        myDialog.setCurSpinnerPosition(spinnerPosition);
        myDialog.setPositiveOnclickListener(R.string.NEXT, new SpinnerDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                String unit = myDialog.getName();
                final TextView tvAccUnit = findViewById(R.id.tvAccelerationUnit);
                tvAccUnit.setText(unit);
                // Only the first entry maps to MMS; any other selected name is stored as INCHS.
                if (unit.equals(unitArray[0])) {
                    sensorAlarm.setAccelerationUnit(FLIRUnit.ACCELERATION.MMS);
                } else {
                    sensorAlarm.setAccelerationUnit(FLIRUnit.ACCELERATION.INCHS);
                }
                myDialog.dismiss();
            }
        });
        myDialog.setNegativeOnclickListener(R.string.cancel, new SpinnerDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                myDialog.dismiss();
            }
        });
        // Both unit dialogs use the same fragment tag.
        myDialog.show(getSupportFragmentManager(), "UnitSetDialog");
    }

    public void onTemperatureUnitClicked(View view) {
        // Code 0 preselects the Celsius entry; any other code preselects Fahrenheit.
        int spinnerPosition = 0;
        if (sensorAlarm.getTemperatureUnit().toInt() == 0) {
            spinnerPosition = 0;
        } else {
            spinnerPosition = 1;
        }

        String [] unitArray = {"Metric °C", "Imperial °F"};
        List<String> units = Arrays.asList(unitArray);

        final SpinnerDialog myDialog = new SpinnerDialog();
        myDialog.setTitle(R.string.selectTempUnit);
        myDialog.setMessage(R.string.Temperature);
        myDialog.setSpinnerList(units);
        myDialog.setCurSpinnerPosition(spinnerPosition);
        myDialog.setPositiveOnclickListener(R.string.NEXT, new SpinnerDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                String unit = myDialog.getName();
                final TextView textView = findViewById(R.id.tvTemperatureUnit);
                textView.setText(unit);
                // Only the first entry maps to Celsius; any other selected name is stored as
                // Fahrenheit.
                if (unit.equals(unitArray[0])) {
                    sensorAlarm.setTemperatureUnit(FLIRUnit.TEMPERATURE.C);
                } else {
                    sensorAlarm.setTemperatureUnit(FLIRUnit.TEMPERATURE.F);
                }
                myDialog.dismiss();
            }
        });
        myDialog.setNegativeOnclickListener(R.string.cancel, new SpinnerDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                myDialog.dismiss();
            }
        });
        myDialog.show(getSupportFragmentManager(), "UnitSetDialog");
    }

    public void onContinueClicked(View view) {
        // No sensor is passed in the intent here.
        startActivityForResult(new Intent(this, AlarmSetupActivity.class), 0);
    }
}
