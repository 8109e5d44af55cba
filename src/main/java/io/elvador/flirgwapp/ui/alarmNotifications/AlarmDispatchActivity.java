/*
 * Handles an alarm that carries only a sensor id. It looks that id up among the sensors of every
 * gateway, first in server mode and then in stand-alone mode, opens ShowSensorDataActivity for the
 * match, and finishes itself once that screen returns. A missing or invalid id, or one that
 * matches no sensor, logs an error and finishes without showing anything.
 */
package io.elvador.flirgwapp.ui.alarmNotifications;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.showGateway.ShowSensorDataActivity;
import io.elvador.flirgwapp.util.StrUtil;

public class AlarmDispatchActivity extends BaseActivity {
    private static final String TAG = "AlarmDispatchActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sensorId = null;
        // Both getExtras and the key are checked, so an intent without extras leaves sensorId
        // null, which StrUtil.isValid then rejects.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("sensorId"))
            sensorId = getIntent().getExtras().getString("sensorId");
        if(!StrUtil.isValid(sensorId)){
            Log.e(TAG, "Can not find sensor id?");
            finish();
            return;
        }

        FLIRVSensor sensor = null;
        // Each break ends only the scan of the current gateway's sensors; the outer loop continues
        // over the remaining gateways.
        for(FLIRGateway gateway : AppSystem.getWinServerModeControl().getAllGatewayList()) {
            for(FLIRVSensor sr : gateway.getSensorList())
                if(sensorId.equals(sr.getId())) {
                    sensor = sr;
                    break;
                }
        }

        // Stand-alone gateways are searched only when no server-mode sensor matched the id.
        if(sensor == null) {
            for (FLIRGateway gateway : AppSystem.getStandAloneModeControl().getAllGatewayList()) {
                for (FLIRVSensor sr : gateway.getSensorList())
                    if (sensorId.equals(sr.getId())) {
                        sensor = sr;
                        break;
                    }
            }
        }

        if(sensor == null){
            Log.e(TAG, "Can not find sensor:" + sensorId);
            finish();
            return;
        }

        // The sensor is passed through init rather than the Intent, so init has to run before the
        // activity starts. Opened from an alarm, as from the alarm list and the alarm popup.
        ShowSensorDataActivity.isRealTimeAlarm = true;
        ShowSensorDataActivity.init(sensor);
        Intent intent = new Intent(this, ShowSensorDataActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sensor screen was started for a result so that this callback fires; finishing here
        // closes the dispatcher, which has no layout of its own.
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
