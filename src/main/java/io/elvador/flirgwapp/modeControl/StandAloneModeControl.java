/*
 * Runs standalone mode, where gateways are known only from files under the app's external
 * "StandaloneMode" folder. The constructor wipes that folder when its marker file is missing, then
 * loads the saved gateway ids. It builds a gateway with its own subfolder for each id and connects
 * it, starting history fetch on success. Adding or removing a gateway updates the in-memory list
 * and rewrites GatewayList.json, a JSON array of gateway ids; removal also deletes the gateway's
 * files and its sensors' alarms.
 */
package io.elvador.flirgwapp.modeControl;

import android.content.Context;
import android.util.Log;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmGroup;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmManager;
import io.elvador.flirgwapp.dataModel.FLIRTcpGateway;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.dataModel.ModuleBrigde;
import io.elvador.flirgwapp.util.FileUtil;
import io.elvador.flirgwapp.util.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class StandAloneModeControl extends CommonModeControl {

    private static final String TAG = "StandAloneModeControl";
    Context context;
    String rootFolder;
    String gwListPath;

    /**
     * rootFolder is set before checkRemoveRootFolder, and gwListPath before loadGatewayList, since
     * each of those calls uses it.
     */
    public StandAloneModeControl() {
        context = AppSystem.getContext();

        File rootPath = context.getExternalFilesDir("StandaloneMode");
        File rootFile = new File(rootPath.getPath());

        rootFolder = rootPath.getPath();

        checkRemoveRootFolder();

        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }

        gwListPath = rootFolder + "/GatewayList.json";

        loadGatewayList();


        for (final FLIRGateway gw : gatewayList) {
            gw.connect(new GeneralOnDone() {
                @Override
                public void onDone(Object from, int result, Object obj) {
                    // Only gateways that connect with result 0 start fetching history; the others
                    // stay listed without it.
                    if (result == 0) {
                        gw.startFetchStandaloneHisData();
                    }
                }
            });
        }
    }

    // remove gateways
    @Override
    public void removeGateways(List<FLIRGateway> removingGatewayList) {

        // The file is rewritten right after the list changes, so a removed gateway is not loaded
        // again.
        gatewayList.removeAll(removingGatewayList);
        saveGatewayList();

        FLIRSensorAlarmManager manager = FLIRSensorAlarmManager.instance();
        for (FLIRGateway g: removingGatewayList) {
            FileUtil.deleteInside(new File(rootFolder), g.getGwId());

            // The gateway's sensor list is already empty once it took an empty install list, so
            // the alarms are found through their sensor's gateway.
            List<FLIRSensorAlarmGroup> alarms = new ArrayList<>(manager.getAlarmGroupList());
            // The active groups were copied into a new list, so appending the expired ones does
            // not add to the list the manager returned.
            alarms.addAll(manager.getExpiredAlarmGroupList());
            for (FLIRSensorAlarmGroup a : alarms) {
                // Matched by identity of the sensor's gateway object.
                if (a.getSensor().getGateway() == g) {
                    manager.removeSensorAlarms(a.getSensor());
                }
            }
        }
    }



    // add a new gateway
    @Override
    public void gatewayAdded(FLIRGateway gw) {


        File path = new File(rootFolder + "/" + gw.getGwId());

        if (!path.exists()) {
            path.mkdirs();
        }

        // If init fails, the gateway is neither listed nor saved, though its folder stays.
        if (!gw.init(path.getPath(), false)) {
            Log.e(TAG, "gw.init failed, can not add");
            return;
        }

        ModuleBrigde.saveConfigToLocal(gw);

        gatewayList.add(gw);
        saveGatewayList();
    }

    @Override
    public void installSensors(FLIRGateway gw, List<FLIRVSensor> needInsSensorList, final AddSensorManager.InstallSensorOnDone onDone) {

        // The gateway's callback passes the failed list as from and the successful list as obj.
        // Either may be null and is then replaced by an empty list.
        gw.installSensors(needInsSensorList, new GeneralOnDone() {
            @Override
            public void onDone(Object from, int result, Object obj) {

                List<FLIRVSensor> failedList = new ArrayList<>();
                List<FLIRVSensor> successList = new ArrayList<>();

                if (from != null)
                    failedList = (List<FLIRVSensor>)from;

                if (obj != null)
                    successList = (List<FLIRVSensor>)obj;

                onDone.installResult(result, successList, failedList);
            }
        });
    }

    /**
     * Rewrites the whole file. Ids that StrUtil.isValid rejects are skipped, and write errors are
     * only logged.
     */
    void saveGatewayList() {

        JSONArray ja = new JSONArray();

        for (int i = 0; i < gatewayList.size(); i ++) {
            String id = gatewayList.get(i).getGwId();
            if (!StrUtil.isValid(id)) {
                Log.e(TAG, "save gateway faild, id is not valid?");
                continue;
            }

            ja.put(id);

        }

        try {
            FileOutputStream outputStream = new FileOutputStream(gwListPath);
            outputStream.write(ja.toString().getBytes());
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "e:" + e.toString());
        }
    }

    void loadGatewayList() {
        byte[] buffer;
        String json;
        try{

            // With no file yet, as on first run or after the folder is wiped, the exception
            // returns and leaves the gateway list empty.
            File f = new File(gwListPath);
            FileInputStream fin = new FileInputStream(f);
            int size = fin.available();


            buffer = new byte[size];

            fin.read(buffer);

            fin.close();

            json = new String(buffer, "UTF-8");

        }
        catch (IOException ex) {
            ex.printStackTrace();
            return;
        }

        try {
            JSONArray ja = new JSONArray(json);

            // A bad entry, or a gateway that cannot be created, is skipped without stopping the
            // others. Each id gets its folder created if missing.
            for (int i = 0; i < ja.length(); i ++) {
                try {
                    String id = ja.getString(i);

                    if (!StrUtil.isValid(id)) {
                        Log.e(TAG, "load gw failed, id is null?");
                        continue;
                    }

                    File path = new File(rootFolder + "/" + id);

                    if (!path.exists()) {
                        path.mkdirs();
                    }

                    FLIRTcpGateway gw = ModuleBrigde.newStandAloneGw(id, path.getPath());
                    if (gw == null) {
                        Log.e(TAG, "newStandAloneGw failed, path:" + path.getPath());
                        continue;
                    }

                    gatewayList.add(gw);

                } catch (JSONException e) {
                    Log.e(TAG, "json to win server failed:" + e.toString());
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "e:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * If the marker file is absent, the whole root folder is deleted and recreated with the
     * marker, so existing data survives only while the marker exists. This runs before the
     * constructor ensures the folder, so it must create the root itself.
     */
    void checkRemoveRootFolder() {
        String version = "1_0_12";

        File f = new File(rootFolder + "/" + version);

        if (!f.exists()) {
            FileUtil.deleteRecursive(new File(rootFolder));

            try {
                new File(rootFolder).mkdirs();
                new File(rootFolder + "/" + version).createNewFile();
            }  catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Overrides with no action, as the base does.
     */
    @Override
    public void startReceiveSensorData(FLIRVSensor sensor, GeneralOnDone onDone) {

    }

}
