/*
 * Shows the gateways of the currently connected win server and opens a gateway's info screen when
 * its row is tapped, connecting to the gateway first if needed. The gateway list comes from the
 * mode control in onCreate and is reloaded on every resume, so additions and deletions made in
 * child screens appear on return. Target screens get their gateway through static fields that are
 * set just before they start. A GW_ADDED result from the add flow opens the new gateway's info
 * screen with sensor adding aimed at it. While this activity is in the foreground, the screen is
 * kept on.
 */
package io.elvador.flirgwapp.ui.winServerInit;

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
import io.elvador.flirgwapp.dataModel.FLIRWinServer;
import io.elvador.flirgwapp.modeControl.AddGatewayManager;
import io.elvador.flirgwapp.modeControl.AddSensorManager;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.addGateway.GatewayAddInstructionActivity;
import io.elvador.flirgwapp.ui.addGateway.RouterSelectActivity;
import io.elvador.flirgwapp.ui.common.CommonUiUtil;
import io.elvador.flirgwapp.ui.showGateway.DeleteGatewayActivity;
import io.elvador.flirgwapp.ui.showGateway.GatewayInfoActivity;
import io.elvador.flirgwapp.ui.showGateway.GatewayInfoFromGWHistoryActivity;

import java.util.ArrayList;
import java.util.List;

public class WinServerToGatewayActivity extends BaseActivity {
    TextView tvTitle;
    TextView tvContent;
    TextView tvNoList;

    ListView listView;
    List<FLIRGateway> gatewayList = new ArrayList<>();
    GwListAdapter adapter;
    View.OnClickListener onDeleteGwClicked = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(WinServerToGatewayActivity.this, DeleteGatewayActivity.class);
            WinServerToGatewayActivity.this.startActivityForResult(intent, 0);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_winserver_to_gateway);

        listView = findViewById(R.id.listView);
        tvTitle = findViewById(R.id.tvTitle);
        tvContent = findViewById(R.id.tvContent);
        tvNoList = findViewById(R.id.tvNoList);

        findViewById(R.id.viewDelete).setOnClickListener(onDeleteGwClicked);

        // getCurWinserver must return a server here; its name fills the title and is inserted into
        // the description string.
        FLIRWinServer server = AppSystem.getWinServerModeControl().getCurWinserver();
        tvTitle.setText(server.getName());
        tvContent.setText(getString(R.string.selectWinGwDesc, server.getName()));
        gatewayList = AppSystem.getWinServerModeControl().getGatewayList();
        adapter = new GwListAdapter(this, gatewayList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onClickListView);
        updateListView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This reload goes through getCurModeControl, while onCreate reads through
        // getWinServerModeControl. The adapter and the empty label are both refreshed from the
        // result.
        gatewayList = AppSystem.getCurModeControl().getGatewayList();
        adapter.setData(gatewayList);
        updateListView();
        // The keep-on flag is added on resume and cleared in onPause, so it holds only while the
        // screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private AdapterView.OnItemClickListener onClickListView = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FLIRGateway gateway = gatewayList.get(position);

            showGatewayInfo(gateway);
        }
    };

    /**
     * A gateway that is not connected is connected first, behind a waiting dialog. On success the
     * method calls itself again; that second call passes the connected check and opens the info
     * screen. On failure an alert is shown and nothing opens.
     */
    private void showGatewayInfo(final FLIRGateway gateway){
        if (!gateway.isConnect()) {
            final ProgressDialog waitingDlg = CommonUiUtil.showWaitingView(this, R.string.gwConnecting);
            gateway.connect(new GeneralOnDone() {
                @Override
                public void onDone(Object object, int errorCode, Object param) {
                    waitingDlg.dismiss();
                    if (errorCode != 0)
                        CommonUiUtil.showAlertDlg(WinServerToGatewayActivity.this, R.string.connectError);
                    else
                        showGatewayInfo(gateway);
                }
            });
            // Returns at once; the code below runs only for a gateway that is already connected,
            // which is reached later through the callback.
            return;
        }

        // The gateway is handed over through a static field, so it must be set before the activity
        // is started.
        GatewayInfoFromGWHistoryActivity.gateway = gateway;
        startActivityForResult(new Intent(this, GatewayInfoFromGWHistoryActivity.class), 0);
    }

    private void updateListView(){
        if (gatewayList.size() == 0)
            tvNoList.setVisibility(View.VISIBLE);
        else
            tvNoList.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == UiResult.GW_ADDED) {
            // The new gateway is read from AddGatewayManager rather than from the result Intent,
            // which this path does not use.
            showGatewayInfoAfterAdded(AddGatewayManager.instance().getAddedGateway());
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showGatewayInfoAfterAdded(FLIRGateway gateway){
        GatewayInfoActivity.gateway = gateway;
        // Set before the info screen opens, so AddSensorManager already targets the new gateway
        // when GatewayInfoActivity shows.
        AddSensorManager.instance().setTargetGateway(gateway);

        Intent startAct = new Intent(this, GatewayInfoActivity.class);
        startActivityForResult(startAct, 0);
    }

    @Override
    public void onBackClicked(View view) {
        finish();
    }

    public void onAddGatewayClicked(View view) {
        // Static flag set before the add flow starts; nothing in this code sets it back to false.
        RouterSelectActivity.isAddedGw = true;
        Intent startAct = new Intent(this, GatewayAddInstructionActivity.class);
        startActivityForResult(startAct, 0);
    }
}
