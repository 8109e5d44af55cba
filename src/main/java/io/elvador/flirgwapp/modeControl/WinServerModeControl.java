/*
 * Keeps the list of FLIRWinServer entries for server mode, stores it as JSON under the app's
 * external ServersMode folder, and tracks which server is current. The constructor empties that
 * folder unless a marker file is present, then loads Servers.json into winServerList. tryAddServer
 * and connect2Server connect a server asynchronously and, on success, make it current through
 * setCurWinserver, which copies its gateways into the gatewayList field from CommonModeControl.
 * Gateway and sensor operations then go to that current server. Adding or removing servers
 * rewrites Servers.json plus one server.json per server folder through saveServerList.
 */
package io.elvador.flirgwapp.modeControl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmManager;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.dataModel.FLIRWinServer;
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
import org.json.JSONObject;

public class WinServerModeControl extends CommonModeControl{

    final String TAG = "ServerModeCtr";
    /**
     * Servers added through tryAddServer go in at index 0, so the newest is first, and this order
     * is the order written to Servers.json.
     */
    List<FLIRWinServer> winServerList;
    Context context;
    Handler mainHandler;

    /**
     * Path of the ServersMode external files folder; each server gets a subfolder named by its
     * server id.
     */
    String rootFolder;
    String serverListPath;

    public WinServerModeControl(){
        winServerList = new ArrayList<>();
        context = AppSystem.getContext();
        mainHandler = new Handler(Looper.getMainLooper());

        File dataFile = context.getExternalFilesDir("ServersMode");
        File file = new File(dataFile.getPath());
        rootFolder = dataFile.getPath();
        // rootFolder must be set before this call, because it may delete and recreate that folder;
        // running it before loadServerList means an unmarked folder loads as an empty list.
        checkRemoveRootFolder();
        if (!file.exists())
            file.mkdirs();
        serverListPath = rootFolder + "/Servers.json";
        // Loading needs serverListPath, so it comes last.
        loadServerList();
    }

    public void connectAllServer(){
        for (FLIRWinServer winServer: winServerList){
            // No completion callback is passed, so connection results are not reported here and
            // the current server does not change.
            winServer.connect(rootFolder, null);
        }
    }

    /**
     * The callback gets result 0 whether or not a server was current, and curWinserver keeps its
     * value after the disconnect.
     */
    public void disConnectCurrentServer(GeneralOnDone onDone){
        if (curWinserver != null) {
            curWinserver.disConnect();
        }
        if (onDone != null) {
            onDone.onDone(null, 0, null);
        }
    }

    public List<FLIRWinServer> getWinServerList(){
        return winServerList;
    }

    /**
     * Clears the selection without touching gatewayList; setCurWinserver cannot be used for this
     * because it reads the gateways of its argument.
     */
    public void setCurServerToNull(){
        curWinserver = null;
    }
    @Override
    public List<FLIRGateway> getAllGatewayList(){
        List<FLIRGateway> lst = new ArrayList<>();
        for (FLIRWinServer server: winServerList){
            lst.addAll(server.getGatewayList());
        }
        return lst;
    }

    /**
     * The entries are removed and the list is saved first. Then, for each removed server, its
     * stored data is deleted by server id under rootFolder, the server and its gateways are
     * disconnected, and the alarms of every sensor on those gateways are dropped from
     * FLIRSensorAlarmManager.
     */
    public void removeServers(List<FLIRWinServer> serverList){
        winServerList.removeAll(serverList);
        saveServerList();

        FLIRSensorAlarmManager alarmManager = FLIRSensorAlarmManager.instance();
        for (FLIRWinServer server: serverList){
            FileUtil.deleteInside(new File(rootFolder), server.getServerId());

            server.disConnect();
            for (FLIRGateway gateway: server.getGatewayList()){
                gateway.disconnect();
                for (FLIRVSensor sensor: gateway.getSensorList()){
                    alarmManager.removeSensorAlarms(sensor);
                }
            }
        }
    }

    /**
     * Server object of the add attempt still pending. A connect callback whose server no longer
     * matches it is ignored, which is how cancelAddServer or a newer attempt silences an older
     * one.
     */
    FLIRWinServer tryAddServer;
    /**
     * An existing entry is matched by location; if it is still connecting it becomes current and
     * onDone gets result 0 at once, with no new connection.
     */
    public void tryAddServer(String location, String userName, String password, int port, final GeneralOnDone onDone){
        //first check if this server added;
        FLIRWinServer ref = null;
        for (FLIRWinServer server: winServerList){
            if (server.getLocation().equals(location)){
                ref = server;
                break;
            }
        }

        if (ref != null && ref.isConnecting()){
            //just return this server!
            setCurWinserver(ref);
            if(onDone != null) {
                onDone.onDone(null, 0, null);
            }
            return;
        }

        // The id is only read in the callback below, after a successful connect, where it is used
        // to find a duplicate and to name the server's folder.
        final FLIRWinServer server = new FLIRWinServer("", "",location, location);
        server.updateMqttInfo(userName, password, port);
        tryAddServer = server;

        server.connect(rootFolder, new GeneralOnDone() {
            @Override
            public void onDone(Object from, int result, Object obj) {
                // Stale result from a cancelled or replaced attempt: nothing is added and onDone
                // is not called.
                if (tryAddServer != server){
                    return;
                }

                tryAddServer = null;
                // A negative result is a failure; onDone receives it unchanged and the list is
                // left alone.
                if (result < 0) {
                    Log.e(TAG, "server connect failed:" + server.getLocation());
                    if (onDone != null) {
                        onDone.onDone(from, result, obj);
                    }
                    return;
                }


                // This second match uses server id rather than location, so a known server reached
                // through a new location replaces its old entry instead of adding a second one.
                FLIRWinServer ref = null;
                for (FLIRWinServer winServer: winServerList){
                    if (winServer.getServerId().equals(server.getServerId())) {
                        ref = winServer;
                        break;
                    }
                }

                // When an entry with the same id exists, it is removed and the new object takes
                // its place; only an id not yet in the list gets its folder created and passed to
                // ModuleBrigde.setRootFolder.
                if (ref != null){
                    winServerList.remove(ref);
                }
                else {
                    String path = rootFolder + "/" + server.getServerId();
                    File file = new File(path);
                    if (!file.exists())
                        file.mkdirs();
                    ModuleBrigde.setRootFolder(server, file.getPath());
                }

                // Index 0 puts the new server first, and the list is saved before the server
                // becomes current and onDone runs.
                winServerList.add(0, server);
                saveServerList();

                setCurWinserver(server);

                if (onDone != null) {
                    onDone.onDone(from, result, obj);
                }
            }
        });
    }

    public void cancelAddServer(){
        if (tryAddServer != null) {
            tryAddServer.disConnect();
            tryAddServer = null;
        }
    }

    FLIRWinServer curWinserver;
    /**
     * server must be non-null. gatewayList is refilled with the server's gateways as they are at
     * this moment, so later additions reach it only through gatewayAdded.
     */
    public void setCurWinserver(FLIRWinServer server){
        this.curWinserver = server;
        gatewayList.clear();
        gatewayList.addAll(curWinserver.getGatewayList());
    }
    public FLIRWinServer getCurWinserver() {
        return curWinserver;
    }

    /**
     * gatewayList is emptied before connecting and stays empty unless the result is 0, which alone
     * makes the server current; onDone gets every result, failures included.
     */
    public void connect2Server(final FLIRWinServer server, final GeneralOnDone onDone){
        gatewayList.clear();
        server.connect(rootFolder, new GeneralOnDone() {
            @Override
            public void onDone(Object from, int result, Object obj) {
                if (result == 0){
                    setCurWinserver(server);
                }
                if (onDone != null)
                    onDone.onDone(from, result, obj);
            }
        });
    }

    @Override
    public void gatewayAdded(FLIRGateway gateway){
        gatewayList.add(gateway);
        curWinserver.gatewayAdded(gateway);
    }

    @Override
    public void removeGateways(List<FLIRGateway> gatewayList){
        this.gatewayList.removeAll(gatewayList);
        curWinserver.removeGateways(gatewayList);
    }

    @Override
    public void installSensors(FLIRGateway gateway, List<FLIRVSensor> sensorList, final AddSensorManager.InstallSensorOnDone onDone) {
        gateway.installSensors(sensorList, new GeneralOnDone() {
            @Override
            public void onDone(Object failed, int statusCode, Object succeeded) {
                List failedList = new ArrayList();
                List successList = new ArrayList();
                if (failed != null)
                    failedList = (List)failed;
                if (succeeded != null)
                    successList = (List)succeeded;
               curWinserver.updateAndSaveConfig();
               onDone.installResult(statusCode, successList, failedList);
            }
        });
    }

    @Override
    public void startReceiveSensorData(FLIRVSensor sensor, GeneralOnDone onDone) {

    }

    @Override
    public void stopReceiveSensorData(FLIRVSensor sensor, GeneralOnDone onDone) {

    }

    /**
     * A missing or unreadable Servers.json returns early and leaves the list empty. Entries
     * without a valid id or without any of the keys read below are skipped one at a time. A
     * malformed array stops loading where parsing fails and keeps the entries read before that
     * point.
     */
    private void loadServerList(){
        String string = "";
        try {
            File file = new File(serverListPath);
            FileInputStream is = new FileInputStream(file);
            int size = is.available();
            //文件太大,内存不足的话会异常
            byte[] buffer = new byte[size];
            //读取内容
            is.read(buffer);
            is.close();
            //byte->String
            string = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        JSONArray jArray;
        try {
            jArray = new JSONArray(string);
            for (int i = 0 ; i < jArray.length();i++){
                JSONObject jObjServer = jArray.getJSONObject(i);
                try {
                    String id = jObjServer.getString("id");
                    if (!StrUtil.isValid(id)){
                        Log.e(TAG, "load server failed, id is null?");
                        continue;
                    }

                    String location = jObjServer.getString("location");
                    String name = jObjServer.getString("name");

                    String userName = jObjServer.getString("userName");
                    String password = jObjServer.getString("password");
                    int port = jObjServer.getInt("port");

                    // Each loaded server is given its id folder under rootFolder, and the folder
                    // is created if it is missing.
                    String path = rootFolder + "/" + id;
                    File file = new File(path);
                    if (!file.exists())
                        file.mkdirs();

                    FLIRWinServer server = new FLIRWinServer(file.getPath(), id, location, name);
                    server.updateMqttInfo(userName, password, port);
                    winServerList.add(server);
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
     * Rewrites Servers.json from scratch in list order. A server with an invalid id, a null
     * toJsonObj result or a failed put is left out of the array and gets no server.json, so the
     * next load drops it. Write errors are only logged.
     */
    private void saveServerList(){
        JSONArray jArray= new JSONArray();
        for (int i =0; i< winServerList.size();i++){
            FLIRWinServer server = winServerList.get(i);

            String id = server.getServerId();
            if (!StrUtil.isValid(id)){
                Log.e(TAG, "save server faild, id is not valid?");
             continue;
            }

            JSONObject winServerObj = server.toJsonObj();
            if (winServerObj == null){
                Log.e(TAG, "winServer to json failed");
                continue;
            }

            // Servers.json holds just the fields loadServerList reads back; the full toJsonObj
            // output goes to the per-server server.json.
            JSONObject rootJObj = new JSONObject();
            try {
                rootJObj.put("id", id);
                rootJObj.put("location", server.getLocation());
                rootJObj.put("name", server.getName());

                rootJObj.put("userName", server.getUserName());
                rootJObj.put("password", server.getPassword());
                rootJObj.put("port", server.getPort());

                jArray.put(rootJObj);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "create rootJObj failed:" + e.toString());
                continue;
            }

            //save the winserver;
            String serverFolder = rootFolder + "/" + id;
            File file = new File(serverFolder);
            if (!file.exists()) {
                file.mkdirs();
            }

            String winServerFile = file.getPath() + "/server.json";
            try {
                FileOutputStream fos = new FileOutputStream(winServerFile);
                fos.write(winServerObj.toString().getBytes());
                fos.close();
            } catch (IOException e) {
                Log.e(TAG, "e:" + e.toString());
            }
        }

        //save the servers.json
        try {
            FileOutputStream fos= new FileOutputStream(serverListPath);
            String jstring = jArray.toString();
            fos.write(jstring.getBytes());
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, "e:" + e.toString());
        }
    }

    /**
     * If the marker file is absent, rootFolder is deleted with everything in it and recreated
     * holding only the marker, so the wipe happens once per folder. If createNewFile fails, the
     * error is only printed and the wipe repeats on the next start.
     */
    void checkRemoveRootFolder(){
        String markFile = rootFolder + "/1_0_12";
        File file = new File(markFile);
        if (!file.exists()){
            FileUtil.deleteRecursive(new File(rootFolder));
            try {
                new File(rootFolder).mkdirs();
                new File(markFile).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
