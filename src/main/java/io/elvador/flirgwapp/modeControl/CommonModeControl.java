/*
 * Base for mode controls, holding the gateway list and declaring the install, remove and add
 * operations each mode provides. Starting and stopping sensor data reception do nothing unless a
 * subclass overrides them.
 */
package io.elvador.flirgwapp.modeControl;

import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonModeControl {
    private static final String TAG = "CommonModeControl";

    public interface ResultCodes {
        int GENERAL_OK = 0;
        int GENERAL_FAILED = -1;

        int CONNECT_FAILED = -100001;
        int START_FAILED = -100000;
        int STATUS_INCORRECT = -1000;
    }

    /**
     * Both getters return this same list object, so changes callers make to it reach the control.
     */
    List<FLIRGateway> gatewayList = new ArrayList<FLIRGateway>();

    CommonModeControl() {
    }

    public List<FLIRGateway> getGatewayList() {
        return gatewayList;
    }

    public List<FLIRGateway> getAllGatewayList() {
        return gatewayList;
    }

    /**
     * Implementations report through onDone with success and failure lists. AddSensorManager
     * passes the gateway's full sensor list here.
     */
    public abstract void installSensors(FLIRGateway gateway,
                                        List<FLIRVSensor> needInstallSensors,
                                        AddSensorManager.InstallSensorOnDone onDone);


    // remove gateways
    public abstract void removeGateways(List<FLIRGateway> removingGatewayList);

    // add a new gateway
    public abstract void gatewayAdded(FLIRGateway gw);


    public void startReceiveSensorData(FLIRVSensor sensor, GeneralOnDone onDone) {

    }

    public void stopReceiveSensorData(FLIRVSensor sensor, GeneralOnDone onDone) {

    }
}
