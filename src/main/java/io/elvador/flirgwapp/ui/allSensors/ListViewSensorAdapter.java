/*
 * Binds sensors to rows showing name, group, asset, a battery icon, how many alarm kinds are
 * configured, and a health badge whose text and color come from SensorHealth. Tapping the row or
 * its alarm area goes through checkConnect. That method first connects the sensor's server if it
 * has one that is not connecting, then connects its gateway if needed, and only then gives a
 * sensor to the callback. The callbacks open ShowSensorDataActivity or AlarmEditActivity through
 * the host activity for a result. Result 0 means success and -1 means failure.
 */
package io.elvador.flirgwapp.ui.allSensors;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmSetup;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.dataModel.FLIRWinServer;
import io.elvador.flirgwapp.dataModel.SensorHealth;
import io.elvador.flirgwapp.ui.addSensor.AlarmEditActivity;
import io.elvador.flirgwapp.ui.common.CommonUiUtil;
import io.elvador.flirgwapp.ui.showGateway.ShowSensorDataActivity;

import java.util.List;

public class ListViewSensorAdapter extends BaseAdapter {
    private List<FLIRVSensor> sensors;
    private Context context;
    private Activity activity;

    public ListViewSensorAdapter(Context context, List<FLIRVSensor> sensors, Activity activity) {
        this.sensors = sensors;
        this.context = context;
        this.activity = activity;
    }


    @Override
    public int getCount() {
        return sensors.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = View.inflate(context, R.layout.list_view_item_sensor_info, null);
        fillView(position, convertView);

        return convertView;
    }

    void fillView(final int position, View view) {
        final FLIRVSensor sensor = sensors.get(position);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        TextView tvGroup = (TextView) view.findViewById(R.id.tvGroup);
        TextView tvAsset = (TextView) view.findViewById(R.id.tvAsset);
        TextView tvAlarmNumber = (TextView) view.findViewById(R.id.tvAlarmNumber);
        view.findViewById(R.id.viewDetail);
        View viewAlarm = view.findViewById(R.id.viewAlarm);
        ImageView ivBattery = (ImageView) view.findViewById(R.id.ivBattery);
        TextView tvHealth = (TextView) view.findViewById(R.id.tvHealth);

        tvName.setText(sensor.getName());
        tvGroup.setText(sensor.getGroupName());
        tvAsset.setText(sensor.getAssetName());

        int power = sensor.getPower();
        // Power of 85 gives the full icon, 45 the _1 icon and 10 the _0 icon. A negative power
        // still sets the _0 icon but hides it through the visibility check below.
        if (power >= 70) ivBattery.setImageResource(R.drawable.battery_black_icon);
        else if (power >= 20) ivBattery.setImageResource(R.drawable.battery_black_1_icon);
        else ivBattery.setImageResource(R.drawable.battery_black_0_icon);

        if (power < 0) ivBattery.setVisibility(View.INVISIBLE);
        else ivBattery.setVisibility(View.VISIBLE);

        FLIRSensorAlarmSetup alarmSetup = sensor.getAlarmSetup();
        // Counts one per acceleration axis and one for temperature when either its max or its min
        // is set, so the value ranges from 0 to 4; with only TempMax and AccXMin set, it shows 2.
        int nAlarmNumber = 0;
        if (alarmSetup.getAccXMax() != null || alarmSetup.getAccXMin() != null) nAlarmNumber++;
        if (alarmSetup.getAccYMax() != null || alarmSetup.getAccYMin() != null) nAlarmNumber++;
        if (alarmSetup.getAccZMax() != null || alarmSetup.getAccZMin() != null) nAlarmNumber++;
        if (alarmSetup.getTempMax() != null || alarmSetup.getTempMin() != null) nAlarmNumber++;
        tvAlarmNumber.setText(String.valueOf(nAlarmNumber));

        // The background is reset on every bind and mutated before coloring, so the health color
        // applies to this view's drawable rather than to a shared drawable state.
        tvHealth.setBackgroundResource(R.drawable.round_view);
        SensorHealth.STATUS healthStatus = SensorHealth.toStatus(sensor, sensor.getCurrentData());
        String health = SensorHealth.toDisplayString(healthStatus);
        String color = SensorHealth.toDisplayColor(healthStatus);
        tvHealth.setText(health);
        GradientDrawable shape = (GradientDrawable) tvHealth.getBackground().mutate();
        shape.setColor(Color.parseColor(color));

        // Both listeners capture the bound position; the row opens sensor data, and the alarm area
        // opens alarm editing.
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showSensorData(sensors.get(position));
            }
        });
        viewAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditAlarm(position);
            }
        });

    }

    // Connects the sensor's server or gateway if needed, then reports the usable sensor to onDone
    private void checkConnect(final FLIRVSensor sensor, final GeneralOnDone onDone) {
        // Each connection step shows a waiting dialog, dismisses it in the callback, and on
        // success calls checkConnect again, so the checks run again after every connect.
        final FLIRWinServer winServer = sensor.getWinServer();
        // A sensor with a server that is not connecting goes through the server path, and the
        // gateway check below is skipped for this call.
        if (winServer != null && !winServer.isConnecting()) {
            final ProgressDialog dlg = CommonUiUtil.showWaitingView(activity, R.string.connecting);
            AppSystem.getWinServerModeControl().connect2Server(winServer, new GeneralOnDone() {
                @Override
                public void onDone(Object soruce, int result, Object data) {
                    dlg.dismiss();
                    if (result != 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.serverConnectFail);
                        builder.show();
                        onDone.onDone(null, -1, null);
                    } else {
                        FLIRVSensor s = null;
                        // After reconnecting, the sensor is located by id, ignoring case, across
                        // the server's gateways. The break leaves only the inner loop, so a match
                        // in a later gateway replaces an earlier one.
                        for (FLIRGateway gw : winServer.getGatewayList()) {
                            for (FLIRVSensor slist : gw.getSensorList()) {
                                if (sensor.getId().equalsIgnoreCase(slist.getId())) {
                                    s = slist;
                                    break;
                                }
                            }
                        }
                        // With no match, an error is logged and the method returns without calling
                        // onDone.
                        if (s == null) {
                            Log.e("LVSA", "Can not find sensor?");
                            return;
                        }
                        checkConnect(s, onDone);
                    }
                }
            });
            return;
        }

        // A sensor without a server, or whose server is connecting, is checked through its
        // gateway; a null gateway reports -1 at once.
        FLIRGateway gateway = sensor.getGateway();
        if (gateway == null) {
            Log.e("LVSA", "gateway is null?");
            onDone.onDone(null, -1, null);
            return;
        }
        if (!gateway.isConnect()) {
            final ProgressDialog dlg = CommonUiUtil.showWaitingView(activity, R.string.connecting);
            gateway.connect(new GeneralOnDone() {
                @Override
                public void onDone(Object soruce, int result, Object data) {
                    dlg.dismiss();
                    if (result == 0) checkConnect(sensor, onDone);
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.connectfail);
                        builder.show();
                        onDone.onDone(null, -1, null);
                    }
                }
            });
            return;
        }

        // Reached only when no connection step was needed; the sensor itself is passed as data
        // with result 0.
        onDone.onDone(null, 0, sensor);
    }

    /**
     * On success the sensor from checkConnect, which may be the instance found after a server
     * reconnect, is given to ShowSensorDataActivity through its static fields.
     */
    private void showSensorData(final FLIRVSensor sensor) {
        checkConnect(sensor, new GeneralOnDone() {
            @Override
            public void onDone(Object soruce, int result, Object data) {
                if (result == 0) {
                    final FLIRVSensor s = (FLIRVSensor) data;
                    ShowSensorDataActivity.isRealTimeAlarm = false;
                    ShowSensorDataActivity.init(s);
                    Intent intent = new Intent(activity, ShowSensorDataActivity.class);
                    activity.startActivityForResult(intent, 0);
                }
            }
        });
    }
    /**
     * The connected sensor is handed to AlarmEditActivity through its static sensor field before
     * that activity is started for a result with request code 0.
     */
    private void showEditAlarm(int position) {
        checkConnect(sensors.get(position), new GeneralOnDone() {
            @Override
            public void onDone(Object soruce, int result, Object data) {
                if (result == 0) {
                    final FLIRVSensor s = (FLIRVSensor) data;
                    AlarmEditActivity.sensor = s;
                    Intent intent = new Intent(activity, AlarmEditActivity.class);
                    activity.startActivityForResult(intent, 0);
                }
            }
        });
    }
}
