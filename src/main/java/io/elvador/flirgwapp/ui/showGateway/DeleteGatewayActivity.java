/*
 * Lets the user pick gateways from the current mode's list and delete them one after another.
 * After confirmation, doDeleteGw moves the picked gateways from the shown list into a queue, and
 * removeNextGw takes them one at a time. For each gateway, doRemoveGw runs a chain of steps:
 * reconnect, install an empty sensor list, then clear the MQTT info, advanced by removeState and
 * the onDone callbacks. When the queue is empty, the processed gateways go to the mode control's
 * removeGateways, the picks are cleared and the waiting dialog closes. Only one gateway is in
 * progress at a time, held in removingGw.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.common.CommonUiUtil;
import io.elvador.flirgwapp.ui.common.MyDialog;

import java.util.ArrayList;
import java.util.List;

public class DeleteGatewayActivity extends BaseActivity {
    ListView listView;
    ListDelGwAdapter adapter;
    List<FLIRGateway> gatewayList;

    Button btnDelete;
    ProgressDialog waitingDlg;

    /**
     * Gateways still waiting to be processed; removeNextGw takes them from the front.
     */
    List<FLIRGateway> removeList = new ArrayList<>();
    /**
     * Gateways already processed, handed to removeGateways once the queue is empty.
     */
    List<FLIRGateway> removedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_gateway);

        listView = (ListView) findViewById(R.id.listView);
        btnDelete = (Button)findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(onDeleteClicked);

        gatewayList = AppSystem.getCurModeControl().getGatewayList();
        adapter = new ListDelGwAdapter(this, this, gatewayList);
        // Sets the delete button for the initial picks before the list is shown.
        itemPickChanged(adapter.pickIndexList);
        listView.setAdapter(adapter);
        listView.setFocusable(false);
    }

    /**
     * The button is enabled and white only while at least one gateway is picked; with none it is
     * disabled and grey.
     */
    void itemPickChanged(ArrayList<Integer> pickList){
        if(pickList.size() == 0){
            btnDelete.setEnabled(false);
            btnDelete.setTextColor(Color.GRAY);
        }
        else{
            btnDelete.setEnabled(true);
            btnDelete.setTextColor(Color.WHITE);
        }
    }

    View.OnClickListener onDeleteClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDelConfirmDlg();
        }
    };

    private void showDelConfirmDlg(){
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle("");
        myDialog.setMessage(R.string.deleteGwConfirm);
        myDialog.setPositiveOnclickListener(R.string.Delete, new MyDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                myDialog.dismiss();
                doDeleteGw();
            }
        });
        myDialog.setNegativeOnclickListener(R.string.cancel, null);
        myDialog.isTextColorRed = true;
        myDialog.show();
    }

    enum RemoveState{
        RS_NONE,
        RS_CONNECTING,
        RS_REMOVE_ALL_SENSOR,
        RS_CLEAR_MQTT
    };

    /**
     * Moves from RS_NONE through RS_CONNECTING and RS_REMOVE_ALL_SENSOR to RS_CLEAR_MQTT for the
     * gateway in removingGw; removeNextGw resets it to RS_NONE for each new gateway.
     */
    RemoveState removeState;
    FLIRGateway removingGw = null;
    private void doDeleteGw(){
        waitingDlg = CommonUiUtil.showWaitingView(this);
        removingGw = null;
        removeList.clear();
        removedList.clear();

        // Picked indices are turned into gateway objects before removeAll, because removing from
        // gatewayList shifts the indices; for example, picks 1 and 3 out of five collect the
        // second and fourth gateways first.
        for (int index : adapter.pickIndexList)
            removeList.add(gatewayList.get(index));

        // The picked gateways leave the shown list at once, while the waiting dialog stays up
        // until all of them are processed.
        gatewayList.removeAll(removeList);
        removeNextGw();
    }

    void removeNextGw(){
        // Finishes the previous gateway: it is disconnected and counted as removed whether or not
        // its steps succeeded, since failure callbacks also lead here.
        if(removingGw != null){
            removingGw.disconnect();
            removedList.add(removingGw);

            removingGw = null;
        }

        // An empty queue ends the run: the mode control drops the processed gateways, then the
        // adapter, its picks and the button state are reset.
        if(removeList.size() == 0){
            AppSystem.getCurModeControl().removeGateways(removedList);
            adapter.gatewayList = gatewayList;
            adapter.pickIndexList.clear();
            adapter.notifyDataSetChanged();
            itemPickChanged(adapter.pickIndexList);

            waitingDlg.dismiss();
            waitingDlg = null;
            return;
        }

        // Taking the front of the queue handles the gateways in the order of the pick list.
        final FLIRGateway gw = removeList.get(0);
        removeList.remove(0);
        removingGw = gw;

        removeState = RemoveState.RS_NONE;
        doRemoveGw(gw);
    }

    /**
     * Each call runs the step for the current removeState and advances the state before the
     * asynchronous call, so the callback's re-entry runs the next step; a result of 0 moves on,
     * and any other result skips to removeNextGw.
     */
    void doRemoveGw(final FLIRGateway gw){
        if(removeState == RemoveState.RS_NONE){
            removeState = RemoveState.RS_CONNECTING;
            gw.forceReconnect(new GeneralOnDone() {
                @Override
                public void onDone(Object sender, int result, Object extra) {
                    if(result == 0)
                        doRemoveGw(gw);
                    else
                        removeNextGw();
                }
            });
        }
        else if(removeState == RemoveState.RS_CONNECTING){
            removeState = RemoveState.RS_REMOVE_ALL_SENSOR;
            // Installing an empty sensor list removes every sensor from the gateway.
            gw.installSensors(new ArrayList<>(), new GeneralOnDone() {
                @Override
                public void onDone(Object sender, int result, Object extra) {
                    if(result == 0)
                        doRemoveGw(gw);
                    else
                        removeNextGw();
                }
            });
        }
        else if(removeState == RemoveState.RS_REMOVE_ALL_SENSOR){
            removeState = RemoveState.RS_CLEAR_MQTT;
            Log.e("xx", "do send command clearMqttInfo");
            // The result of clearing MQTT info is not checked; either outcome finishes this
            // gateway.
            gw.clearMqttInfo(new GeneralOnDone() {
                @Override
                public void onDone(Object sender, int result, Object extra) {
                    removeNextGw();
                }
            });
        }
    }
}
