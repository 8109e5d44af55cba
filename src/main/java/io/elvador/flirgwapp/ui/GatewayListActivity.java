/*
 * Lists the gateways of the current mode control, shows an empty-state text when there are none,
 * and keeps the display on while visible. Tapping an item connects to that gateway behind a
 * waiting dialog and, on success, opens its history info screen. The delete and add buttons start
 * their own flows. Returning results either open a newly added gateway, stop at this screen, or go
 * on to BaseActivity's unwinding.
 */
package io.elvador.flirgwapp.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.modeControl.AddGatewayManager;
import io.elvador.flirgwapp.modeControl.AddSensorManager;
import io.elvador.flirgwapp.ui.addGateway.GatewayAddInstructionActivity;
import io.elvador.flirgwapp.ui.addGateway.RouterSelectActivity;
import io.elvador.flirgwapp.ui.common.CommonUiUtil;
import io.elvador.flirgwapp.ui.showGateway.DeleteGatewayActivity;
import io.elvador.flirgwapp.ui.showGateway.GatewayInfoActivity;
import io.elvador.flirgwapp.ui.showGateway.GatewayInfoFromGWHistoryActivity;
import io.elvador.flirgwapp.ui.winServerInit.GwListAdapter;

import java.util.List;

public class GatewayListActivity extends BaseActivity {

    GwListAdapter adapter;
    /**
     * The list object returned by the mode control; the adapter shows it, and it is fetched again
     * on each resume.
     */
    List<FLIRGateway> gatewayList;
    ListView listView;
    TextView tvNoList;
    View divider;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_list);

        listView = findViewById(R.id.listView);
        tvNoList = findViewById(R.id.tvNoList);
        divider = findViewById(R.id.view1);
        View viewDelete = findViewById(R.id.viewDelete);

        gatewayList = AppSystem.getCurModeControl().getGatewayList();

        adapter = new GwListAdapter(this, gatewayList);
        listView.setAdapter(adapter);
        listView.setFocusable(false);
        listView.setOnItemClickListener(onClickListView);

        viewDelete.setOnClickListener(onDeleteGwClicked);

        updateListView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again on resume so that a list the mode control replaced or changed while this
        // screen was hidden is shown.
        gatewayList = AppSystem.getCurModeControl().getGatewayList();
        adapter.setData(gatewayList);
        updateListView();

        // The keep-on flag is added here and cleared in onPause, so it applies only while the
        // screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private AdapterView.OnItemClickListener onClickListView =new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            showGatewayInfo(position);
        }
    };


    View.OnClickListener onDeleteGwClicked =new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(GatewayListActivity.this, DeleteGatewayActivity.class);
            startActivityForResult(intent, 0);
        }
    };

    /**
     * The waiting dialog is dismissed in every callback, and a negative errCode shows an alert
     * instead of opening the screen. On success the gateway is handed over through a static field
     * on GatewayInfoFromGWHistoryActivity.
     */
    private void showGatewayInfo(int position) {
        final ProgressDialog dlg = CommonUiUtil.showWaitingView(this, R.string.gwConnecting);
        final FLIRGateway gw = gatewayList.get(position);
        gw.connect(new GeneralOnDone() {
            @Override
            public void onDone(Object data, int errCode, Object extraData) {
                dlg.dismiss();
                if (errCode < 0){
                    CommonUiUtil.showAlertDlg(GatewayListActivity.this, R.string.connectError);
                    return;
                }

                GatewayInfoFromGWHistoryActivity.gateway = gw;

                Intent intent = new Intent(GatewayListActivity.this, GatewayInfoFromGWHistoryActivity.class);
                startActivityForResult(intent, 0);
            }
        });

    }


    /**
     * An empty list shows the no-gateway text and hides the divider; otherwise the reverse.
     */
    private void updateListView(){
        if (gatewayList.size() == 0){
            tvNoList.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
        }
        else {
            tvNoList.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GW_ADDED opens the gateway AddGatewayManager just added, with AddSensorManager aimed at
        // it. BACK_TO_CUR_GW_STATUS is absorbed so this screen stays, and any other code goes to
        // BaseActivity, which finishes this screen for anything but BACK.
        if (resultCode == UiResult.GW_ADDED){
            showGatewayInfoAfterAdded(AddGatewayManager.instance().getAddedGateway());
        }
        else if(resultCode == UiResult.BACK_TO_CUR_GW_STATUS){
            //not passed up to BaseActivity;
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showGatewayInfoAfterAdded(FLIRGateway gw){
        GatewayInfoActivity.gateway = gw;
        AddSensorManager.instance().setTargetGateway(gw);
        Intent intent = new Intent(this, GatewayInfoActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onBackClicked(View view){
        finish();
    }

    public void onAddGatewayClicked(View view) {
        // Sets the static isAddedGw flag on RouterSelectActivity before the add flow starts.
        RouterSelectActivity.isAddedGw = true;
        Intent intent = new Intent(this,GatewayAddInstructionActivity.class );
        startActivityForResult(intent, 0);
    }
}
