/*
 * Models one gateway with its identity, firmware text, router credentials and sensors, which it
 * keeps twice: as the flat sensorList and as a group, asset, sensor tree in groupList. addSensor
 * files each sensor into the tree by its groupName and assetName, adds it to the flat list,
 * prepares its folder and gives it the server link. fillFromJson rebuilds both structures by
 * passing every parsed sensor through addSensor, while toJsonObj writes only the flat list. The
 * delete methods remove items from both structures before calling saveConfig.
 */
package io.elvador.flirgwapp.dataModel;

import android.util.Log;

import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.common.GeneralOnProgress;
import io.elvador.flirgwapp.util.StrUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FLIRGateway
{
    static final String TAG = "FLIRGateway";

    /**
     * Set by init; while StrUtil.isValid rejects it, addSensor skips folder setup.
     */
    String rootFolder;
    FLIRWinServer winServer;

    // Basic gateway info
    String gwId = "";
    String ip = "";
    String name = "";
    int fwNum = 0;
    String fwText = "0.0.0";
    /**
     * Saved as gwAddTs; fillFromJson keeps the current value if the key is missing or null.
     */
    public long gwAddTs = 0;

    // Router info
    String routerSsid = "Test Router";
    String routerPsw = "12345678";
    int routerType;

    /**
     * The same sensor objects also sit in the assets of groupList; the delete methods keep both in
     * step.
     */
    List<FLIRVSensor> sensorList = new ArrayList<>();
    List<FLIRGroup> groupList = new ArrayList<>();

    /**
     * Sends nothing: it calls onDone at once with data 0, error code -1 and extra data 0, and does
     * nothing when onDone is null.
     */
    public void sendWinServerInfo(FLIRWinServer winServer, GeneralOnDone onDone)
    {
        final int WIN_SERVER_RET_LOCAL_INVALID = -1;
        if (onDone != null)
        {
            onDone.onDone(0, WIN_SERVER_RET_LOCAL_INVALID, 0);
        }
    }

    FLIRGateway()
    {

    }

    public FLIRGateway(String gwId, String name)
    {
        this.gwId = gwId;
        this.name = name;
    }

    public String getGwId()
    {
        return gwId;
    }

    public String getName()
    {
        return name;
    }

    public void setRouterInfo(String ssid, String psw, int routerType)
    {
        this.routerSsid = ssid;
        this.routerPsw = psw;
        this.routerType = routerType;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }


    public String getRouterSsid()
    {
        return this.routerSsid;
    }

    public String getRouterPsw()
    {
        return this.routerPsw;
    }

    public void setName(String name)
    {
        this.name = name;
        saveConfig();
    }

    public  List<FLIRVSensor> getSensorList()
    {
        return sensorList;
    }

    public List<FLIRGroup> getGroupList()
    {
        return groupList;
    }

    /**
     * Sensors added while addSensor skipped folder setup, such as those from a fillFromJson run
     * before init, get their rootFolder/<id> folder and sensor.init here; mkdirs results are not
     * checked and true is returned in every case.
     */
    public boolean init(String rootFolder, boolean deleteOldFile)
    {
        this.rootFolder = rootFolder;
        for (FLIRVSensor sensor : sensorList)
        {
            File sensorIdFolder = new File(rootFolder + "/" + sensor.id);
            if (!sensorIdFolder.exists())
            {
                sensorIdFolder.mkdirs();
            }
            sensor.init(sensorIdFolder.getPath(), this);
        }
        return true;
    }

    public boolean isConnect()
    {
        return true;
    }

    public void connect(final GeneralOnDone onConnect)
    {

    }

    public void forceReconnect(final GeneralOnDone onConnect)
    {

    }

    public void searchUnConnectSensor(final GeneralOnDone onSearch)
    {

    }

    public void  stopSearchUnConnectSensor()
    {

    }

    public void installSensors(final List<FLIRVSensor> installSensorList, GeneralOnDone onDone)
    {

    }

    public String getServerName()
    {
        return "";
    }

    public int getFwNum()
    {
        return fwNum;
    }

    /**
     * The default 0.0.0 reads V0.0.0.
     */
    public String getFwText()
    {
        return "V" + fwText;
    }

    public void doFwUpdate(byte[] fw, int sensorNum, GeneralOnProgress onProgress, GeneralOnDone onDone)
    {

    }

    public void cancelFwUpdate()
    {

    }

    public void disconnect()
    {

    }

    public void disconnectAfterSec(int sec)
    {

    }

    /**
     * A group not in groupList is ignored without saving; otherwise the sensors of all its assets
     * leave the flat list along with the group.
     */
    public void deleteGroup(FLIRGroup groupToDelete)
    {
        if (!groupList.contains(groupToDelete))
        {
            return;
        }
        List<FLIRVSensor> sensorListToDelete = new ArrayList<>();

        for (FLIRAsset asset : groupToDelete.getAssetList())
        {
            sensorListToDelete.addAll(asset.getSensorList());
        }

        sensorList.removeAll(sensorListToDelete);

        groupList.remove(groupToDelete);

        saveConfig();
    }

    public void deleteAsset(FLIRAsset assetToDelete)
    {
        FLIRGroup group = null;
        for(FLIRGroup g : groupList)
        {
            if (g.getAssetList().contains(assetToDelete))
            {
                group = g;
                break;
            }
        }

        if (group == null)
        {
            Log.e(TAG, "Can not find response group, delete asset failed");
            return;
        }
        // The asset's sensors leave the flat list and the asset leaves its group; a group left
        // with no assets is dropped, so deleting a group's only asset removes the group too.
        List<FLIRVSensor> sensorListToDelete = new ArrayList<>(assetToDelete.getSensorList());
        sensorList.removeAll(sensorListToDelete);

        group.assetList.remove(assetToDelete);
        if (group.assetList.size() == 0)
        {
            groupList.remove(group);
        }

        saveConfig();
    }

    /**
     * A sensor missing from the flat list is logged and ignored, with no save.
     */
    public void deleteSensor(FLIRVSensor sensorToDelete)
    {
        if (!sensorList.contains(sensorToDelete))
        {
            Log.e(TAG, "Can not find response sensor, delete sensor failed");
            return;
        }

        sensorList.remove(sensorToDelete);

        FLIRGroup groupFound = null;
        FLIRAsset assetFound = null;
        // The break leaves only the inner loop, so later groups are still scanned and a later
        // match would replace the pair found first.
        for(FLIRGroup g : groupList)
        {
            for(FLIRAsset a : g.getAssetList())
            {
                if (a.sensorList.contains(sensorToDelete))
                {
                    groupFound = g;
                    assetFound = a;
                    break;
                }
            }
        }

        // Cascades upward: if sensor S is the only sensor of asset A, itself the only asset of
        // group G, A and then G are removed. A sensor in no asset is still dropped from the flat
        // list and saved.
        if (groupFound != null && assetFound != null)
        {
            assetFound.sensorList.remove(sensorToDelete);
            if (assetFound.sensorList.size() == 0)
            {
                groupFound.assetList.remove(assetFound);
                if (groupFound.assetList.size() == 0)
                {
                    groupList.remove(groupFound);
                }
            }
        }

        saveConfig();
    }

    public void startFetchStandaloneHisData()
    {

    }

    public void  stopFetchStandaloneHisData()
    {

    }

    public void clearMqttInfo(GeneralOnDone onClearDone)
    {

    }

    public void setNeedAutoReconnect(boolean needAutoReconnect)
    {

    }

    public void forceClearAllSensor()
    {

    }

    /**
     * addSensor passes the same link to sensors added later.
     */
    void setWinServer(FLIRWinServer winServer)
    {
        this.winServer = winServer;
        for (FLIRVSensor sensor : sensorList)
        {
            sensor.winServer = winServer;
        }
    }

    void addSensor(FLIRVSensor sensor)
    {
        String groupName = sensor.groupName;
        // A sensor without a valid groupName is filed under, and renamed to, "Default".
        if (!StrUtil.isValid(groupName))
        {
            groupName = "Default";
            sensor.groupName = groupName;
        }
        FLIRGroup currentGroup = null;
        for (FLIRGroup group : groupList)
        {
            // Exact, case-sensitive match: "Pump" and "pump" make two groups.
            if (group.name.equals(groupName))
            {
                currentGroup = group;
                break;
            }
        }

        if (currentGroup == null)
        {
            currentGroup = new FLIRGroup(groupName);
            currentGroup.gateway = this;
            groupList.add(currentGroup);
        }

        // FLIRGroup.addSensor places it by assetName without a duplicate check; only the flat list
        // below is guarded.
        currentGroup.addSensor(sensor);
        // Every sensor filed here, including ones loaded from JSON, is marked as connected to the
        // gateway.
        sensor.setConnectStatus(FLIRVSensor.CONNECT_STATUS.CONNECT_TO_GW);

        if (!sensorList.contains(sensor))
        {
            sensorList.add(sensor);
        }

        if (StrUtil.isValid(rootFolder))
        {
            File sensorIdFolder = new File(rootFolder + "/" + sensor.id);
            if (!sensorIdFolder.exists())
            {
                sensorIdFolder.mkdirs();
            }
            sensor.init(sensorIdFolder.getPath(), this);
        }
        // Assigned even when null; the image refresh runs only with a server present.
        sensor.winServer = winServer;

        if (winServer != null)
        {
            sensor.updateImageFromServer();
        }
    }

    void handleUpdatedSensorsDataResult(byte[] sensorRealTimeData)
    {

    }

    void saveConfig()
    {

    }

    void saveConfigToLocal()
    {

    }

    static FLIRGateway fromJson(JSONObject jsonObject)
    {
        FLIRGateway gateway = new FLIRGateway();
        gateway.fillFromJson(jsonObject);
        return gateway;
    }

    /**
     * id, name, routerSsid, routerPsw, routerType and sensors are required: a missing key throws
     * JSONException, which is logged with false returned, and fields assigned before it keep their
     * new values.
     */
    boolean fillFromJson(JSONObject jsonObject)
    {
        try
        {
            gwId = jsonObject.getString("id");
            name = jsonObject.getString("name");
            // isNull is true for a missing key and for JSON null, so ip and gwAddTs then keep
            // their current values.
            if(!jsonObject.isNull("ip"))
                ip = jsonObject.getString("ip");

            if(!jsonObject.isNull("gwAddTs"))
                gwAddTs = jsonObject.getLong("gwAddTs");

            routerSsid = jsonObject.getString("routerSsid");
            routerPsw = jsonObject.getString("routerPsw");
            routerType = jsonObject.getInt("routerType");


            // The flat list restarts empty and is refilled via addSensor; sensors
            // FLIRVSensor.fromJson cannot build are skipped.
            sensorList = new ArrayList<>();
            JSONArray jsonArray = jsonObject.getJSONArray("sensors");

            if (jsonArray == null)
                return true;

            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject sensorJsonObject = jsonArray.getJSONObject(i);
                FLIRVSensor sensor = FLIRVSensor.fromJson(this, sensorJsonObject);
                if (sensor == null)
                {
                    continue;
                }
                addSensor(sensor);
            }

            return true;
        }
        catch (JSONException e)
        {
            Log.e(TAG, "from json failed:" + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The tree is not written; on reading, addSensor rebuilds it from each sensor's own groupName
     * and assetName. A JSONException is logged and the partly filled object is returned.
     */
    public JSONObject toJsonObj()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.gwId);
            jsonObject.put("ip", this.ip);
            jsonObject.put("name", this.name);

            jsonObject.put("routerSsid", this.routerSsid);
            jsonObject.put("routerPsw", this.routerPsw);
            jsonObject.put("routerType", this.routerType);

            jsonObject.put("gwAddTs", gwAddTs);

            JSONArray sensorJsonList = new JSONArray();
            for (FLIRVSensor sensor : this.sensorList)
            {
                sensorJsonList.put(sensor.toJsonObj());
            }
            jsonObject.put("sensors", sensorJsonList);

        } catch (JSONException e)
        {
            Log.e(TAG, "to json failed:" + e.toString());
            e.printStackTrace();
        }
        return jsonObject;
    }

}
