/*
 * Shows a gateway opened from the history list: its ID, name, server, Wi‑Fi router, sensor count
 * and firmware version. It offers actions to rename the gateway, change its router, add a sensor,
 * open its monitoring list, or update its firmware. The gateway comes in through the static field,
 * set by the caller before launch, and is passed on through static fields of the next screens.
 * onResume refreshes the labels and either connects the gateway or, if it is already connected,
 * starts the standalone history fetch. The firmware update runs askFwUpdate, prepareFwUpdate,
 * doFwUpdate and handleFwUpdateResult in turn, each from the previous step's callback.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.common.GeneralOnProgress;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.modeControl.AddSensorManager;
import io.elvador.flirgwapp.modeControl.FwUpdateInfo;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.addGateway.GatewayAddInstructionActivity;
import io.elvador.flirgwapp.ui.addGateway.RouterSelectActivity;
import io.elvador.flirgwapp.ui.addSensor.SensorConnectActivity;
import io.elvador.flirgwapp.ui.common.CommonUiUtil;
import io.elvador.flirgwapp.ui.common.EditTextDialog;
import io.elvador.flirgwapp.ui.common.MyDialog;
import io.elvador.flirgwapp.ui.common.PixelUtil;

public class GatewayInfoFromGWHistoryActivity extends BaseActivity {
    /**
     * Static handoff filled by the launching screen; onResume reads it without a null check, so it
     * must be assigned before this activity starts.
     */
    public static FLIRGateway gateway;
    TextView tvID;
    TextView tvGatewayName;
    TextView tvWifiRouterName;
    TextView tvSensorNumber;
    TextView tvServerName;
    RelativeLayout layout;
    RelativeLayout topLayout;
    View transparentView;
    Button btnMonitoringList;
    /**
     * Holds the target firmware version and data; the version is compared with the gateway's
     * firmware number both in onResume and again in doFwUpdate.
     */
    FwUpdateInfo updateInfo;
    View viewFwUpdate;
    TextView tvFwVersionNum;
    /**
     * Field so that the progress and done callbacks of one update share the dialog that doFwUpdate
     * opened.
     */
    ProgressDialog fwUpdatingDlg;
    Context context;
    /**
     * Reset to 0 by each confirmation; prepareFwUpdate raises it to 1 on the first failed
     * reconnect, which allows exactly one retry.
     */
    int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_info_from_gw_history);
        context = this;
        updateInfo = new FwUpdateInfo();
        tvID = findViewById(R.id.tvID);
        tvGatewayName = findViewById(R.id.tvGatewayName);
        tvServerName = findViewById(R.id.tvServerName);
        tvWifiRouterName = findViewById(R.id.tvWifiRouterName);
        tvSensorNumber = findViewById(R.id.tvSensorNumber);
        topLayout = findViewById(R.id.topLayout);
        layout = findViewById(R.id.listLayout);
        transparentView = findViewById(R.id.transparentView);
        btnMonitoringList = findViewById(R.id.btnMonitoringList);

        viewFwUpdate = findViewById(R.id.viewFwUpdate);
        tvFwVersionNum = findViewById(R.id.tvFwVersionNum);
        // Kept hidden until onResume compares the gateway's firmware number with the update
        // version.
        viewFwUpdate.setVisibility(View.INVISIBLE);
        viewFwUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askFwUpdate(gateway, viewFwUpdate);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        tvID.setText(gateway.getGwId());
        tvGatewayName.setText(gateway.getName());
        tvSensorNumber.setText(gateway.getServerName());
        tvWifiRouterName.setText(gateway.getRouterSsid());
        // Shows the size of the gateway's sensor list, e.g. three sensors show "3".
        tvSensorNumber.setText(String.valueOf(gateway.getSensorList().size()));
        // An empty server name falls back to the unspecified string.
        if (gateway.getServerName().equals(""))
            tvServerName.setText(R.string.unspecified);
        else
            tvServerName.setText(gateway.getServerName());

        tvFwVersionNum.setText(gateway.getFwText());
        // Example: firmware number 4 against update version 6 shows the update view; 6 or higher
        // hides it.
        if (gateway.getFwNum() < updateInfo.verison())
            viewFwUpdate.setVisibility(View.VISIBLE);
        else
            viewFwUpdate.setVisibility(View.INVISIBLE);

        updateScrollView();

        // If not connected, it connects and a nonzero reason shows an error whose OK closes the
        // screen; the history fetch is not started on this path. If already connected, the
        // standalone history fetch starts on every resume.
        if (!gateway.isConnect()) {
            final ProgressDialog waitingDlg = CommonUiUtil.showWaitingView(this, R.string.gwConnecting);

            gateway.connect(new GeneralOnDone() {
                @Override
                public void onDone(Object sender, int reason, Object info) {
                    waitingDlg.dismiss();
                    if (reason != 0) {
                        MyDialog dialog = new MyDialog(GatewayInfoFromGWHistoryActivity.this);
                        dialog.setTitle("");
                        dialog.setMessage(getString(R.string.connectError));
                        dialog.setPositiveOnclickListener("Ok", new MyDialog.onPositiveOnclickListener() {
                            @Override
                            public void onPositiveClick() {
                                dialog.dismiss();
                                GatewayInfoFromGWHistoryActivity.this.finish();
                            }
                        });
                        dialog.show();
                    }
                }
            });
        } else
            gateway.startFetchStandaloneHisData();
        // Paired with onPause, which clears the flag, so the screen stays on only while this
        // activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onPause();
    }

    private void updateScrollView() {
        // Wait until the layout has been measured
        if (layout.getHeight() == 0) {
            // Retries on the next message-loop pass until the layout has a measured height.
            layout.post(new Runnable() {
                @Override
                public void run() {
                    updateScrollView();
                }
            });
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnMonitoringList.getLayoutParams();
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) transparentView.getLayoutParams();
        // Spacer height is the screen height minus the top area, list, button and button margins.
        // Example: 1920 − 200 − 900 − 150 − 80 = 590; a negative result becomes 0.
        int h = PixelUtil.getScreenHeight(this) - topLayout.getHeight() - layout.getHeight() - btnMonitoringList.getHeight() - (params.topMargin + params.bottomMargin);
        if (h > 0)
            params2.height = h;
        else
            params2.height = 0;
        transparentView.setLayoutParams(params2);
        transparentView.requestLayout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These result codes are consumed here without further handling
        if (resultCode == UiResult.BACK_TO_CUR_GW_STATUS)
            ;
        else if (resultCode == UiResult.DELETE_SENSOR) {
            ;
        } else if (resultCode == UiResult.DELETE_ASSET) {
            ;
        } else if (resultCode == UiResult.DELETE_GROUP) {
            ;
        } else if (resultCode == UiResult.GW_WIFI_SET_FINISH) {
            ;
        } else {

            // Any result code not listed above falls through to BaseActivity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackClicked(View view) {
        finish();
    }

    public void onAddSensorClicked(View view) {
        // Configures the sensor screen to hide its step content and makes this gateway the target
        // for adding sensors before the screen starts.
        SensorConnectActivity.isShowStepContent(false);
        AddSensorManager.instance().setTargetGateway(gateway);
        Intent intent = new Intent(this, SensorConnectActivity.class);
        startActivityForResult(intent, 0);
    }

    public void onEditNameClicked(View view) {
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setTitle("");
        dialog.setMessage(R.string.Name);
        dialog.setName(gateway.getName());
        dialog.setPositiveOnclickListener(R.string.ok, new EditTextDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                // The dialog's text is stored on the gateway and shown unchanged, even if empty;
                // cancel changes nothing.
                gateway.setName(dialog.getName());
                tvGatewayName.setText(dialog.getName());
                dialog.dismiss();
            }
        });
        dialog.setNegativeOnclickListener(R.string.cancel, new EditTextDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    public void onEditWifiRouterClicked(View view) {
        // Static flag read by the router flow, set to false before the instruction screen is
        // started.
        RouterSelectActivity.isAddedGw = false;
        Intent intent = new Intent(this, GatewayAddInstructionActivity.class);
        startActivityForResult(intent, 0);
    }

    public void onMonitoringListClicked(View view) {
        // The monitoring screen receives the same gateway object through its static field before
        // it is launched.
        MonitoringListActivity.gateway = gateway;

        Intent intent = new Intent(this, MonitoringListActivity.class);
        startActivityForResult(intent, 0);
    }

    void askFwUpdate(final FLIRGateway gw, final View viewFwUpdate) {
        // The message combines the gateway name, its current firmware text and the target version
        // string.
        String txt = getString(R.string.fwUpdatingConfirm, gw.getName(), gw.getFwText(), updateInfo.displayStr());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(txt);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Each confirmation restarts the retry count before reconnecting.
                retryCount = 0;
                prepareFwUpdate(gw, viewFwUpdate);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    void prepareFwUpdate(final FLIRGateway gw, final View viewFwUpdate) {
        // The gateway is always force-reconnected first; doFwUpdate runs only from a successful
        // reconnect.
        final ProgressDialog dlg = CommonUiUtil.showWaitingView(context, R.string.connecting);

        gw.forceReconnect(new GeneralOnDone() {
            @Override
            public void onDone(Object sender, int reason, Object info) {
                dlg.dismiss();
                if (reason == 0)
                    doFwUpdate(gw, viewFwUpdate);
                else {
                    // Retry the connection once before giving up
                    if (retryCount == 0) {
                        retryCount++;
                        Log.e("xx", "Connect failed, retry again");
                        // The retry shows a fresh waiting dialog. If that attempt also fails,
                        // retryCount is 1 and the error alert's OK finishes the activity.
                        prepareFwUpdate(gw, viewFwUpdate);
                    } else {
                        CommonUiUtil.showAlertDlg(context, R.string.connectError, R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                }
            }
        });
    }

    void doFwUpdate(final FLIRGateway gw, final View viewFwUpdate) {
        // A second version check after the reconnect: if the gateway is already at or above the
        // target, the user is told and the update view is hidden.
        if (gw.getFwNum() >= updateInfo.verison()) {
            CommonUiUtil. showAlertDlg(context, R.string.cirFwIsLatest);
            viewFwUpdate.setVisibility(View.INVISIBLE);
            return;
        }

        String txt = context.getString(R.string.fwUpdating, 0);

        // Non-cancelable indeterminate dialog with a custom transparent layout; its close button
        // is the user's only way out before completion.
        fwUpdatingDlg = ProgressDialog.show(context, null, null, true, false);
        fwUpdatingDlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        fwUpdatingDlg.setContentView(R.layout.progress_layout2);
        TextView tvText = fwUpdatingDlg.findViewById(R.id.tvText);
        tvText.setText(txt);

        View btn = fwUpdatingDlg.findViewById(R.id.btnClose);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fwUpdatingDlg.dismiss();
                // Dismisses the dialog and tells the gateway to cancel the update.
                gw.cancelFwUpdate();
            }
        });
        gw.doFwUpdate(updateInfo.fwData(), updateInfo.verison(), new GeneralOnProgress() {
            @Override
            public void onProgress(Object sender, float progress) {
                // The fractional progress is truncated to a whole percent, e.g. 0.999 shows 99.
                String txt = context.getString(R.string.fwUpdating, (int)(progress * 100f));
                TextView tvText = fwUpdatingDlg.findViewById(R.id.tvText);
                tvText.setText(txt);
            }
        }, new GeneralOnDone() {
            @Override
            public void onDone(Object sender, int reason, Object info) {
                fwUpdatingDlg.dismiss();
                // The dialog is closed first, then the result code decides the message.
                handleFwUpdateResult(reason, viewFwUpdate);
            }
        });
    }

    void handleFwUpdateResult(final int result, final View view) {
        // 100: update was cancelled by the user
        if (result == 100)
            return;

        String txt = context.getString(R.string.fwUpdateFinish);
        // For a failure, the code is inserted into the fail string, e.g. 7 shows the failure text
        // with 7.
        if (result != 0)
            txt = context.getString(R.string.fwUpdateFail, result);
        // Only success hides the update view; after a failure it stays visible so the user can
        // start again.
        if (result == 0) {
            view.setVisibility(View.INVISIBLE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(txt);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // After success OK closes this screen; after failure it only dismisses the alert.
                if (result == 0)
                    finish();
            }
        });
        builder.show();
    }
}
