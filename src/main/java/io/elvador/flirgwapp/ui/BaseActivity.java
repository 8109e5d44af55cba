/*
 * Shared behaviour for screens: a static reference to the resumed screen, one popup at a time for
 * incoming alarms, an alarm-count badge, a blocking dialog when the selected win server's config
 * changes, and the hardware back key routed through onBackClicked. UiResult.BACK is the one result
 * that lets a parent stay open. A subclass that overrides onActivityResult or onBackClicked
 * changes where the unwinding stops.
 */
package io.elvador.flirgwapp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarm;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmManager;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmSetup;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.dataModel.FLIRWinServer;
import io.elvador.flirgwapp.dataModel.RealTimeAlarmManager;
import io.elvador.flirgwapp.ui.common.ViewRealTimeAlarm;
import io.elvador.flirgwapp.ui.showGateway.ShowSensorDataActivity;
import io.elvador.flirgwapp.util.StrUtil;

/**
 * Base for screens. From resume to pause it receives real-time alarms; on resume it also
 * refreshes the alarm badge. A non-zero activity result closes each activity in turn and passes
 * the code up.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set on each resume; onPause does not clear it.
     */
    public static BaseActivity curBaseActivity;

    @Override
    protected void onResume() {
        super.onResume();
        curBaseActivity = this;

        // Only one screen is the listener at a time, and onPause removes it, so paused screens
        // show no popups.
        RealTimeAlarmManager.instance().setCurrentListener(alarmListener);

        TextView tvAlarmNumber = (TextView) findViewById(R.id.tvAlarmNumber);
        if (tvAlarmNumber != null) {
            // The badge counts alarm groups: 0 hides it, 1 to 9 show the number, and for example
            // 12 shows "9+". Screens without tvAlarmNumber skip this.
            int num = FLIRSensorAlarmManager.instance().getAlarmGroupList().size();
            if (num == 0) {
                tvAlarmNumber.setVisibility(View.INVISIBLE);
            } else {
                tvAlarmNumber.setVisibility(View.VISIBLE);
                if (num > 9){
                    tvAlarmNumber.setText("9+");
                }
                else {
                    tvAlarmNumber.setText(String.valueOf(num));
                }
            }
        }

    }

    @Override
    protected void onPause() {
        RealTimeAlarmManager.instance().setCurrentListener(null);
        super.onPause();
    }

    /**
     * Each new alarm removes the previous popup, if any, before adding its own to the content
     * root, so one popup is shown at a time.
     */
    RealTimeAlarmManager.Listener alarmListener =new RealTimeAlarmManager.Listener() {
        @Override
        public void alarmReceived(final FLIRVSensor sensor,final FLIRSensorAlarm alarm, FLIRSensorAlarmSetup sensorAlarmSetup) {
            String dateTimeStr = StrUtil.formatDateTime(alarm.getTime());
            final FrameLayout rootLayout = (FrameLayout) findViewById(android.R.id.content);


            if (alarmPopup != null){
                rootLayout.removeView(alarmPopup);
            }
            final ViewRealTimeAlarm tempView = new ViewRealTimeAlarm(BaseActivity.this);
            alarmPopup = tempView;
            tempView.setSensorName(sensor.getName());
            tempView.setStrCurAlarmValue(alarm.toString());
            tempView.setStrDate(dateTimeStr);

            // Delete only closes the popup; tapping the body opens the sensor's data screen and
            // then closes the popup.
            tempView.setDeleteOnclickListener(new ViewRealTimeAlarm.onDeleteOnclickListener() {
                @Override
                public void onDeleteClick() {
                    rootLayout.removeView(tempView);
                }
            });

            tempView.setLayoutOnclickListener(new ViewRealTimeAlarm.onLayoutOnClickListener() {
                @Override
                public void onLayoutClick() {
                    showDataDrawViewPage(sensor);
                    rootLayout.removeView(tempView);
                }
            });

            rootLayout.addView(tempView);

            // Each popup is also removed after 5 seconds on the main thread, even if it was closed
            // earlier.
            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rootLayout.removeView(tempView);
                }
            }, 5 * 1000);
        }
    };
    private ViewRealTimeAlarm alarmPopup;

    /**
     * The sensor and the isRealTimeAlarm flag are handed over through static state on
     * ShowSensorDataActivity before it starts.
     */
    private void showDataDrawViewPage(FLIRVSensor sensor) {
        ShowSensorDataActivity.isRealTimeAlarm = true;
        ShowSensorDataActivity.init(sensor);
        Intent intent = new Intent(this, ShowSensorDataActivity.class);
        startActivity(intent);
    }

    /**
     * Acts only in WIN_SERVER mode and only when the given server is the one currently selected.
     * The dialog cannot be dismissed without OK, which finishes with
     * BACK_CURRENT_SERVER_CONFIG_CHANGED so the screens below also close through onActivityResult
     * unless one of them absorbs it.
     */
    public void winserverConfigUpdated(FLIRWinServer winServer){
        if (AppSystem.getCurSysMode() == AppSystem.SYSTEM_MODE.WIN_SERVER){
            if (AppSystem.getWinServerModeControl().getCurWinserver() == winServer){
                //current winserver configuration had been changed;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.serverConfigChanged));
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setResult(UiResult.BACK_CURRENT_SERVER_CONFIG_CHANGED);
                        finish();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * When a result other than BACK arrives, this screen sets it as its own result and finishes.
     * For example, GW_ADDED keeps climbing until GatewayListActivity handles it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //close current activity will got 0;
        if (resultCode != UiResult.BACK){
            setResult(resultCode);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routing the key through onBackClicked lets a subclass override cover the hardware key
        // too; returning true consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            onBackClicked(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Result BACK tells the parent's onActivityResult to stay open.
     */
    public void onBackClicked(View view) {
        setResult(UiResult.BACK);
        finish();
    }
}
