/*
 * Lists nearby gateways reported by GwBleScanner and, when one is tapped, connects to it through
 * AddGatewayManager. The scanner runs between onResume and onPause and pushes each new device list
 * to gwScanListener, which rebuilds the labels shown by ListNextAdapter. A tapped device is first
 * checked against the gateways of the other system mode; if it is not found there, the code
 * connects and, on success, opens GatewayJoinActivity. Any non-BACK result coming back from that
 * chain is passed up and closes this screen.
 */
package io.elvador.flirgwapp.ui.addGateway;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.modeControl.AddGatewayManager;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.common.CommonUiUtil;
import io.elvador.flirgwapp.util.GwBleScanner;
import io.elvador.flirgwapp.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

public class GatewayConnectActivity extends BaseActivity {
    /**
     * Row labels shown by the adapter; index i always describes bleDevList entry i.
     */
    private List<String> mData = new ArrayList<>();
    ListView listView;
    View divider;
    ListNextAdapter adapter;
    ProgressBar searchingUi;

    GwBleScanner gwBleScanner;
    /**
     * Replaced wholesale on each scanner update, so a list position maps to a device only in the
     * latest update.
     */
    List<BluetoothDevice> bleDevList = new ArrayList<>();
    GwBleScanner.Listener gwScanListener = new GwBleScanner.Listener() {
        @Override
        public void bleListUpdate(List<BluetoothDevice> _bleDevList) {
            bleDevList = _bleDevList;
            // A fresh list is built each time, so the adapter's data field has to be repointed
            // below, not just notified.
            mData = new ArrayList<>();
            for (BluetoothDevice dev : bleDevList) {
                String tmpName = dev.getName();
                // A device with no valid name is labelled by its hardware address instead.
                if(StrUtil.isValid(tmpName) == false)
                {
                    tmpName = dev.getAddress();
                }
                mData.add(tmpName);
            }

            adapter.data = mData;
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_connect);

        listView = (ListView)findViewById(R.id.listView);
        divider = findViewById(R.id.view1);

        searchingUi = (ProgressBar)findViewById(R.id.progressBar);

        gwBleScanner = new GwBleScanner(this);
        gwBleScanner.setListener(gwScanListener);

        {
            // The adapter starts with the initially empty mData and is fed each new list through
            // its data field.
            adapter = new ListNextAdapter(this, mData, R.drawable.gateway_icon);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(onClickListView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scanner is resumed and paused together with the activity, so scanning runs only
        // while this screen is in the foreground.
        gwBleScanner.onResume();
        searchingUi.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        gwBleScanner.onPause();
        super.onPause();
    }

    /**
     * Connecting is refused when the device's name matches the gateway id of any gateway already
     * held by the other mode's control; in STAND_ALONE mode that is the WinServer list, otherwise
     * the stand-alone list.
     */
    private void tryConnectGateway(BluetoothDevice desiredDev) {
        AppSystem.SYSTEM_MODE curSysMode = AppSystem.getCurSysMode();

        // the gateway must not already belong to the other system mode
        List<FLIRGateway> checkedGwList = new ArrayList<>();
        if(curSysMode == AppSystem.SYSTEM_MODE.STAND_ALONE)
            checkedGwList = AppSystem.getWinServerModeControl().getAllGatewayList();
        else
            checkedGwList = AppSystem.getStandAloneModeControl().getAllGatewayList();

        boolean isValidNewGw = true;
        for(FLIRGateway item : checkedGwList)
        {
            if(item.getGwId().equals(desiredDev.getName()))
            {
                isValidNewGw = false;
                break;
            }
        }
        if(isValidNewGw == false)
        {
            if(curSysMode == AppSystem.SYSTEM_MODE.STAND_ALONE)
                CommonUiUtil.showAlertDlg(this, R.string.alertExistInLocalServer);
            else
                CommonUiUtil.showAlertDlg(this, R.string.alertExistInStandalone);
            return;
        }

        // The scan spinner is hidden once a connect attempt starts and is shown again only by
        // onResume.
        searchingUi.setVisibility(View.INVISIBLE);

        {
            // The waiting dialog is dismissed in the callback whatever the result.
            final ProgressDialog waitingDlg = CommonUiUtil.showWaitingView(this, R.string.gwConnecting);
            AddGatewayManager.instance().connectDevice(desiredDev, new GeneralOnDone() {
                @Override
                public void onDone(Object data, int result, Object extraData) {
                    waitingDlg.dismiss();
                    // A negative result means the connection failed, and an error alert is shown;
                    // zero or positive moves on to the join screen.
                    if(result < 0)
                        CommonUiUtil.showAlertDlg(GatewayConnectActivity.this, R.string.connectError);
                    else
                        showGatewayJoin();
                }
            });
        }

    }

    private AdapterView.OnItemClickListener onClickListView = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes bleDevList directly, which relies on it staying aligned with the
            // rows in mData.
            tryConnectGateway(bleDevList.get(position));
        }
    };


    private void showGatewayJoin() {
        startActivityForResult(new Intent(this, GatewayJoinActivity.class), 0);
    }


    @Override
    public void onBackClicked(View view) {
        this.finish();
    }



    /**
     * Any result other than BACK is set as this screen's own result and the screen closes, so a
     * result returned from deep in the chain unwinds each screen in turn. The Bluetooth-enable
     * request is excluded so its answer does not close this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // results with request code 6001 are not passed on
        if (resultCode != UiResult.BACK && requestCode != GwBleScanner.REQUEST_ENABLE_BT) {
            setResult(resultCode);
            finish();
        }
    }
}
