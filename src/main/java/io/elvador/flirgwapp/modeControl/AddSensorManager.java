/*
 * Holds the state of one add-sensor session for a single gateway, in a lazily created singleton
 * shared by every caller of instance(). setTargetGateway must come first, since searching and
 * installing go through the stored gateway. A search fills the unconnected-sensor list.
 * addInstallSensorList picks from that list and builds two lists: the full install list (new plus
 * already installed sensors) and the list of changed sensors, which setEditingSensor and
 * removeSensor adjust. installSensors forces a reconnect, retrying once, then passes the full list
 * to the current mode control and reports success only for changed sensors.
 */
package io.elvador.flirgwapp.modeControl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRAsset;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRGroup;
import io.elvador.flirgwapp.dataModel.FLIRISOStandard;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.dataModel.ModuleBrigde;

import java.util.ArrayList;
import java.util.List;

public class AddSensorManager {
    /**
     * Codes passed through installResult. A failed reconnect reports the gateway's own negative
     * result unchanged.
     */
    public interface ResultCodes {
        int GENERAL_OK = 0;
        int GENERAL_FAILED = -1;
        int CONNECT_FAILED = -100001;
    }

    public interface InstallSensorOnDone {
        void installResult(int code, List<FLIRVSensor> successList, List<FLIRVSensor> failedList);
    }

    private static AddSensorManager _instance = null;
    final String TAG = "AddSensorManager";
    Handler mainHandler;

    FLIRGateway gateway;
    FLIRVSensor editingSensor;
    List<FLIRGroup> groupList = new ArrayList<FLIRGroup>();
    FLIRGroup curGroup;
    List<FLIRAsset> assetList = new ArrayList<FLIRAsset>();
    List<FLIRVSensor> unConnectSensorList = new ArrayList<FLIRVSensor>();
    List<FLIRVSensor> modifySensorList = new ArrayList<FLIRVSensor>();
    List<FLIRVSensor> afterInstallSensorList = new ArrayList<FLIRVSensor>();
    /**
     * Counts reconnect attempts in the current install; installSensors resets it.
     */
    int reConnectCount = 0;

    GeneralOnDone searchSensorOnDone;

    private AddSensorManager() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static AddSensorManager instance() {
        if (_instance == null)
            _instance = new AddSensorManager();

        return _instance;
    }

    public void setTargetGateway(FLIRGateway gateway) {
        this.gateway = gateway;
        // Stops the gateway's standalone history fetch before editing. The group list is copied,
        // so addGroup changes this copy, not the list the gateway returned.
        gateway.stopFetchStandaloneHisData();
        groupList = new ArrayList<>(gateway.getGroupList());
    }

    /**
     * The found list replaces unConnectSensorList when the gateway passes one. The caller's
     * callback receives only the result code.
     */
    public void startSearchUnConnectSensor(GeneralOnDone onDone) {
        unConnectSensorList.clear();
        gateway.searchUnConnectSensor(new GeneralOnDone() {
            @Override
            public void onDone(Object caller, int result, Object obj) {

                if (obj != null)
                    unConnectSensorList = (List<FLIRVSensor>)obj;

                if (onDone != null) {
                    onDone.onDone(null, result, null);
                }
            }
        });
    }

    public void stopSearchUnConnectSensor() {
        gateway.stopSearchUnConnectSensor();
    }

    /**
     * Behaves the same as startSearchUnConnectSensor.
     */
    public void searchUnConnectSensor(GeneralOnDone onDone) {
        unConnectSensorList.clear();
        gateway.searchUnConnectSensor(new GeneralOnDone() {
            @Override
            public void onDone(Object caller, int result, Object obj) {

                if (obj != null)
                    unConnectSensorList = (List<FLIRVSensor>)obj;

                if (onDone != null) {
                    onDone.onDone(null, result, null);
                }
            }
        });
    }

    public List<FLIRVSensor> getUnConnectSensorList() {
        return unConnectSensorList;
    }

    /**
     * Sensors not in the last search result are logged and skipped. Accepted ones get the
     * gateway's name and go into both lists. The gateway's existing sensors are then appended to
     * the install list only, so the install covers the whole gateway while modifySensorList holds
     * just the new ones.
     */
    public void addInstallSensorList(List<FLIRVSensor> list) {
        modifySensorList.clear();
        afterInstallSensorList.clear();

        for (FLIRVSensor s : list) {
            if (!unConnectSensorList.contains(s)) {
                Log.e(TAG, String.format("Can not config sensor %s, not exist in un-connected sensor", s.getId()));
                continue;
            }

            ModuleBrigde.setSensorGwName(s, gateway.getName());
            afterInstallSensorList.add(s);
            modifySensorList.add(s);
        }

        afterInstallSensorList.addAll(gateway.getSensorList());
    }

    public List<FLIRVSensor> needInstallSensorList() {
        return afterInstallSensorList;
    }

    public List<FLIRVSensor> getModifySensorList() {
        return modifySensorList;
    }

    /**
     * An edited sensor joins modifySensorList once, so it is counted among the reported successes
     * after install.
     */
    public void setEditingSensor(FLIRVSensor s) {
        editingSensor = s;

        if (!modifySensorList.contains(s))
            modifySensorList.add(s);
    }

    public FLIRVSensor getEditingSensor() {
        return editingSensor;
    }

    /**
     * Drops the sensor from both lists and always returns true.
     */
    public boolean removeSensor(FLIRVSensor s) {
        afterInstallSensorList.remove(s);
        modifySensorList.remove(s);
        return true;
    }

    public FLIRGateway getCurGateway() {
        return gateway;
    }

    public List<FLIRGroup> getCurGroupList() {
        return groupList;
    }

    public List<FLIRAsset> getCurAssetList() {
        return assetList;
    }

    /**
     * A name already in the list is ignored.
     */
    public void addGroup(String name) {
        for (FLIRGroup g : groupList) {
            if (g.getName().equals(name))
                return;
        }

        FLIRGroup g = new FLIRGroup(name);
        groupList.add(g);
    }

    public void setCurGroup(FLIRGroup group) {
        // Also replaces assetList with a copy of the chosen group's assets. A group not in the
        // list leaves both unchanged.
        if (!groupList.contains(group)) {
            Log.e(TAG, String.format("setCurGroup failed, group %s not in list", group.getName()));
            return;
        }

        curGroup = group;
        assetList = new ArrayList<FLIRAsset>(curGroup.getAssetList());
    }

    /**
     * Needs setCurGroup first, since the asset is created for curGroup. A name already in
     * assetList is ignored.
     */
    public void addAsset(final String name, String assetId, FLIRISOStandard standard) {
        for (FLIRAsset a : assetList) {
            if (a.getName().equals(name))
                return;
        }

        FLIRAsset asset = new FLIRAsset(name, curGroup, assetId, standard);

        ModuleBrigde.addAsset(curGroup, asset);
        assetList.add(asset);
    }

    public void installSensors(final InstallSensorOnDone onDone) {
        reConnectCount = 0;
        doReconnect(onDone);
    }

    void doReconnect(final InstallSensorOnDone onDone) {

        // The count is incremented before each attempt. The first failure retries; the second
        // (count 2) ends with the failure code and one empty list passed as both the success and
        // failure lists.
        reConnectCount++;
        gateway.forceReconnect(new GeneralOnDone() {
            @Override
            public void onDone(Object caller, int result, Object obj) {
                if (result < 0) {
                    if (reConnectCount >= 2) {

                        List<FLIRVSensor> failedList = new ArrayList<FLIRVSensor>();

                        onDone.installResult(result, failedList, failedList);
                        return;
                    }

                    doReconnect(onDone);
                    return;
                }

                // The install runs only after a successful reconnect.
                doInstallSensors(onDone);
            }
        });
    }

    void doInstallSensors(final InstallSensorOnDone onDone) {
        // Installs the full afterInstallSensorList, then keeps only the successes that are also in
        // modifySensorList. Failures are passed on unfiltered.
        AppSystem.getCurModeControl().installSensors(gateway, afterInstallSensorList, new InstallSensorOnDone() {
            @Override
            public void installResult(int result, List<FLIRVSensor> successSensorList, List<FLIRVSensor> failedSensorList) {
                List<FLIRVSensor> successList = new ArrayList<FLIRVSensor>();

                for (FLIRVSensor s : modifySensorList) {
                    if (successSensorList.contains(s))
                        successList.add(s);
                }

                // An OK result in which none of the changed sensors succeeded is logged but still
                // reported as OK.
                if (result == ResultCodes.GENERAL_OK && successList.size() == 0) {
                    Log.e(TAG, "installSensors not correct? successSensorList:" + successSensorList.size() +
                            ", failedSensorList:" + failedSensorList.size());
                }

                onDone.installResult(result, successList, failedSensorList);
            }
        });
    }
}
