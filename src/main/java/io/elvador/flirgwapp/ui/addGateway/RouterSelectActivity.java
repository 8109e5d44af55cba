/*
 * Lists nearby Wi-Fi networks reported by AddGatewayManager, lets the user pick one or type one
 * in, and sends that network's name, password and security mode to the gateway. Scanning runs from
 * onResume to onPause, and each scan update replaces the list behind the adapter. A tap checks
 * that the phone has a completed Wi-Fi connection and stops scanning. It warns if the phone is on
 * a different network, then asks for the password and calls setWifiConfig. A manual entry from
 * NetworkAddActivity joins the same path in onActivityResult, and the outcome either finishes with
 * a result code picked by isAddedGw or shows a failure dialog.
 */
package io.elvador.flirgwapp.ui.addGateway;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.modeControl.AddGatewayManager;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.common.CommonUiUtil;
import io.elvador.flirgwapp.ui.common.DialogConnectSuccess;
import io.elvador.flirgwapp.ui.common.EditTextDialog;
import io.elvador.flirgwapp.ui.common.MyDialog;
import io.elvador.flirgwapp.ui.common.ScrollViewDynamicHeight;

import java.util.ArrayList;
import java.util.List;

public class RouterSelectActivity extends BaseActivity {
    /**
     * Static and true by default; it only decides whether a successful setup finishes with
     * GW_ADDED or GW_WIFI_SET_FINISH.
     */
    public static boolean isAddedGw = true;
    ListViewWifiAdapter adapter;

    /**
     * The adapter starts with this same list object, and wifiListUpdated replaces both references
     * together, so a tapped position indexes the list on screen.
     */
    List<AddGatewayManager.WifiScanInfo> infoList = new ArrayList<>();

    ProgressDialog connectGwDlg;
    ListView listView;
    ProgressBar searchingUi;

    /**
     * This is the network the configuration is sent for. It is set by a list tap or by a manual
     * entry result, and setWifiConfigToGw reads it.
     */
    AddGatewayManager.WifiScanInfo selectedInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_select);


        searchingUi = findViewById(R.id.progressBar);
        listView = (ListView)findViewById(R.id.listView);
        adapter = new ListViewWifiAdapter(this,infoList);
        listView.setAdapter(adapter);
        listView.setFocusable(false);
        listView.setOnItemClickListener(onClickListView);

    }


    private AdapterView.OnItemClickListener onClickListView = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            selectedInfo = infoList.get(i);
            checkWifiConnectStatus();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning restarts every time the screen comes to the foreground, including on return
        // from NetworkAddActivity, and the busy indicator is shown again.
        AddGatewayManager.instance().startSearchWifi(scanListener);
        searchingUi.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onPause() {
        AddGatewayManager.instance().stopSearchWifi();
        super.onPause();
    }

    /**
     * The phone itself must have a completed Wi-Fi association before the gateway can be
     * configured; otherwise an alert is shown and scanning continues.
     */
    private void checkWifiConnectStatus() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        SupplicantState supplicantState = wifiInfo.getSupplicantState();
        String connectedWifiName = wifiInfo.getSSID();

        // getSSID() may wrap the name in double quotes; strip them before comparing.
        if (connectedWifiName.startsWith("\"") && connectedWifiName.endsWith("\"")) {
            connectedWifiName = connectedWifiName.substring(1);
            // Example: a raw name of "Home" with its quotes becomes Home, which is then compared
            // with the selected name ignoring case.
            connectedWifiName = connectedWifiName.substring(0, connectedWifiName.length() - 1);
        }


        if (supplicantState != SupplicantState.COMPLETED) {
            CommonUiUtil.showAlertDlg(this, R.string.hintOpenWifi);
            return;
        }

        // Once stopped here, scanning stays off even if the user cancels the following dialogs; it
        // restarts only at the next onResume.
        AddGatewayManager.instance().stopSearchWifi();

        //check if connected network
        if (connectedWifiName.equalsIgnoreCase(selectedInfo.ssid)) {
            showEnterPassword();
            return;
        }

        // The phone is on another network: OK still goes on to the password prompt, and Cancel
        // simply closes the warning.
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(getString( R.string.hintWifiDifferent));
        dlgAlert.setIcon(android.R.drawable.ic_dialog_info);
        dlgAlert.setCancelable(false);
        dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showEnterPassword();
            }
        });
        dlgAlert.setNegativeButton(android.R.string.cancel, null);
        dlgAlert.show();
    }

    /**
     * The EditTextDialog's name field serves as the password input, and the confirm button passes
     * its text to setWifiConfigToGw.
     */
    private void showEnterPassword() {
        final EditTextDialog myDialog = new EditTextDialog(this, true);
        myDialog.setTitle(R.string.enterPws);
        myDialog.setMessage(R.string.password);
        myDialog.setName("");
        myDialog.setPositiveOnclickListener(R.string.NEXT, new EditTextDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                setWifiConfigToGw(myDialog.getName());
                myDialog.dismiss();
            }
        });
        myDialog.setNegativeOnclickListener(R.string.cancel, new EditTextDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }

    String wifiPsw;
    /**
     * Hides the scan indicator and shows a waiting dialog whose close button dismisses it and
     * aborts the operation. The manager's callback also dismisses that dialog before it reports
     * the outcome.
     */
    public void setWifiConfigToGw(String wifiPsw){
        this.wifiPsw = wifiPsw;
        searchingUi.setVisibility(View.INVISIBLE);

        connectGwDlg = CommonUiUtil.showWaitingViewWithClose(this, R.string.wifiSetting, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectGwDlg.dismiss();
                AddGatewayManager.instance().abortSetWifi();
            }
        });
        AddGatewayManager.instance().setWifiConfig(selectedInfo.ssid, wifiPsw, selectedInfo.securityMode, new GeneralOnDone(){
            @Override
            public void onDone(Object data, int errorCode, Object extraData) {
                connectGwDlg.dismiss();
                FLIRGateway gateway = null;

                // The gateway is only taken from extraData on success; for any nonzero error code,
                // null is passed on.
                if(errorCode == 0){
                    gateway = (FLIRGateway) extraData;
                }

                onWifiConnectResult(errorCode,gateway);
            }
        });
    }

    /**
     * Zero means success: confirming the success dialog sets the result code and closes this
     * screen. Any other code keeps the user here with a failure notice.
     */
    private void onWifiConnectResult(int connectResult, FLIRGateway gateway) {
        if (connectResult == 0) {
            final DialogConnectSuccess myDialog = new DialogConnectSuccess(this);
            myDialog.setPositiveOnclickListener(new DialogConnectSuccess.onPositiveOnclickListener() {
                @Override
                public void onPositiveClick() {
                    myDialog.dismiss();
                    if (isAddedGw) {
                        setResult(UiResult.GW_ADDED);
                        RouterSelectActivity.this.finish();
                    } else {
                        setResult(UiResult.GW_WIFI_SET_FINISH);
                        RouterSelectActivity.this.finish();
                    }
                }
            });

            myDialog.show();
        } else{
            // On failure, the user is told the gateway could not join.
            showNormalDialog();
        }
    }


    /**
     * Each update replaces the whole list rather than merging it. The list view's height is then
     * recomputed so it sizes to its rows inside the surrounding scroll view.
     */
    AddGatewayManager.ScanListener scanListener = new AddGatewayManager.ScanListener() {
        @Override
        public void wifiListUpdated(List<AddGatewayManager.WifiScanInfo> infos) {
            infoList = infos;

            adapter.infoList = infoList;
            adapter.notifyDataSetChanged();
            ScrollViewDynamicHeight.setDynamicHeight(listView);
        }
    };

    private void showNormalDialog() {
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle(R.string.connectfail);
        myDialog.setMessage(R.string.wifiConnectFailDesc);
        myDialog.setPositiveOnclickListener(R.string.OK, new MyDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                myDialog.dismiss();
            }
        });
        // An empty label and a null listener leave this dialog with only the OK action.
        myDialog.setNegativeOnclickListener("", null);
        myDialog.show();
    }

    @Override
    public void onBackClicked(View v) {
        finish();
    }


    public void onAddNetworkClicked(View view) {
        Intent intent = new Intent(this, NetworkAddActivity.class);
        // Request code 0 is not checked on return; onActivityResult matches only the result code.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A manual entry skips the phone-connection check and the password dialog. It builds a
        // WifiScanInfo from NetworkAddActivity's static fields and sends the configuration right
        // away.
        if(resultCode == UiResult.KEYIN_WIFI_INFO_FINISH){
            selectedInfo = new AddGatewayManager.WifiScanInfo();
            selectedInfo.ssid = NetworkAddActivity.ssid;
            selectedInfo.securityMode = NetworkAddActivity.securityValue;
            setWifiConfigToGw(NetworkAddActivity.psw);

        }
        else super.onActivityResult(requestCode,resultCode,data);
    }

}
