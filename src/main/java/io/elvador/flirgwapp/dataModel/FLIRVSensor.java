/*
 * Holds one sensor's identity, readings, picture and alarm groups, and keeps the picture and alarm
 * groups as files under the root folder that init sets. Readings enter allSensorDataList through
 * updateCurrentSensorData, updateSensorDatas and updateStandaloneSensorData; the last two pass
 * each reading to checkAlarm, which turns it into an alarm and places it in an alarm group.
 * startReceiveData samples the stored readings from a start time into at most a given number of
 * display groups and finds their extremes, and later live readings continue that sampling and
 * notify the registered listeners. init starts a worker thread that reads saved alarm groups, and
 * saveAlarmGroupList only queues groups until the main-thread step after that load merges and
 * saves them. The picture is a JPEG named by its timestamp and is kept in step with winServer.
 */
package io.elvador.flirgwapp.dataModel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.util.ImageUtil;
import io.elvador.flirgwapp.util.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FLIRVSensor {
    /**
     * setImage syncs a new picture to the gateway config and winServer only when the status is
     * CONNECT_TO_GW; otherwise it only sets imgChangedWhenInstalling.
     */
    public enum CONNECT_STATUS{ CONNECT_TO_GW, NOT_CONNECT_TO_GW }
    /**
     * sensorDataReceived fires for every reading passed to updateCurrentSensorData;
     * sensorDataGroupUpdated fires only when such a reading opens a new display group, and it
     * receives the whole live group list.
     */
    public interface SensorDataListener {
        void sensorDataReceived(FLIRVSensor sensor, FLIRVSensorData data);
        void sensorDataGroupUpdated(FLIRVSensor sensor, List<FLIRVSensorDataGroup> sensorDataGroupList);
    }

    String id;
    String  name;
    FLIRWinServer winServer;
    FLIRAsset asset;
    String groupName;
    String assetName;
    /**
     * Both stay -1 until setSignal or setPower runs; after that they hold one of the bucket
     * percentages those setters assign.
     */
    int signal = -1;
    int power = -1;
    FLIRSensorAlarmSetup alarmSetup;
    String testPointName;
    /**
     * Bound to the main looper in the constructor; loadAlarmGroupList posts its merge step through
     * it, so the step runs on the main thread.
     */
    Handler mainHanlder;
    private String  rootFolder;
    private String alarmRootFolder;
    String gwName;
    FLIRGateway gateway;
    /**
     * Starts true, so alarm groups saved before the history load has posted its merge step are
     * queued instead of written.
     */
    private boolean isLoadingHistoryAlarm = true;
    /**
     * Names the picture file rootFolder/<imageTs>.jpg; updateImageFromServer does nothing while it
     * is zero or negative.
     */
    long imageTs = 0;
    String imgExt;
    Bitmap image;
    boolean imgChangedWhenInstalling = false;  // when installing new sensor, the image is changed even the state is not connected to gw.
    CONNECT_STATUS connectStatus = CONNECT_STATUS.CONNECT_TO_GW;

    long interesStartTs = 0;   // start time of intresting data. user set it
    long interesEndTs = 0;     // end time of intresting data. user set it
    FLIRVSensorData curSensorData;
    /**
     * Set by startReceiveData and cleared by stopReceiveData; while it is false, live readings
     * update the extremes and listeners but open no display groups.
     */
    boolean needUpdateIntrestData = false;
    List<FLIRVSensorData> interesDataList = new ArrayList<>();
    List<FLIRVSensorDataGroup> interesDataGroupList = new ArrayList<>();
    List<FLIRSensorAlarmGroup> interesAlarmGroupList = new ArrayList<>();
    /**
     * Time span of one block from parseInterestDataList, or -1 when that method has produced no
     * blocks.
     */
    long interesBlockTs = -1;
    List<SensorDataListener> intrestDataChangeListenerList = new ArrayList<>();

    /**
     * Each extreme holds the whole reading, not just a value, so callers also get its timestamp;
     * updateMinMaxData replaces any holder whose isValid is false.
     */
    FLIRVSensorData minAccXData = new FLIRVSensorData();
    FLIRVSensorData maxAccXData = new FLIRVSensorData();
    FLIRVSensorData minAccYData = new FLIRVSensorData();
    FLIRVSensorData maxAccYData = new FLIRVSensorData();  // peak data of interesDataList
    FLIRVSensorData minAccZData = new FLIRVSensorData();
    FLIRVSensorData maxAccZData = new FLIRVSensorData();  // peak data of interesDataList

    FLIRVSensorData minVelXData = new FLIRVSensorData();
    FLIRVSensorData maxVelXData = new FLIRVSensorData();
    FLIRVSensorData minVelYData = new FLIRVSensorData();
    FLIRVSensorData maxVelYData = new FLIRVSensorData();  // peak data of interesDataList
    FLIRVSensorData minVelZData = new FLIRVSensorData();
    FLIRVSensorData maxVelZData = new FLIRVSensorData();  // peak data of interesDataList

    FLIRVSensorData minTempData = new FLIRVSensorData();
    FLIRVSensorData maxTempData = new FLIRVSensorData();  // peak data of interesDataList

    float dgCurGroupCount;   // current count of interesDataGroupList
    int dgCurGroupNdx; // current group index
    float dgEachDataCount; // fractional count of each data in intersDataGroupLIst

    private static final String TAG = "FLIRVSensor";

    /**
     * Creates a sensor with its own alarm setup and main-thread handler but no folders; init must
     * run before the alarm methods, which build paths from rootFolder and alarmRootFolder.
     */
    public FLIRVSensor(String _id, String _name) {
        id = _id;
        name = _name;
        alarmSetup = new FLIRSensorAlarmSetup(this, null);
        mainHanlder = new Handler(Looper.getMainLooper());
    }

    /**
     * Folders are set before the worker starts because loadAlarmGroupList builds every file path
     * from rootFolder and alarmRootFolder.
     */
    void init(String _rootFolder, FLIRGateway _gw) {
        rootFolder = _rootFolder;
        gateway = _gw;
        gwName = _gw.getName();
        alarmRootFolder = rootFolder + "/alarms";
        // The alarm files go in their own subfolder, which is created here so that later per-group
        // writes can open files in it.
        File alarmRootFolderObj = new File(alarmRootFolder);
        if (!alarmRootFolderObj.exists()) {
            alarmRootFolderObj.mkdirs();
        }

        loadHistoryFetchStatus();
        new Thread(new Runnable() {
            @Override
            public void run() {
                isLoadingHistoryAlarm = true;
                loadAlarmGroupList();
            }
        }).start();
    }

    public String getId() {
        return id;
    }
    /**
     * Falls back to the id when no valid name is set.
     */
    public String  getName() {
        if (StrUtil.isValid(name)) return name;
        return id;
    }
    /**
     * Prefers the live gateway's name; gwName is the copy taken in init and is used only when no
     * gateway is attached.
     */
    public String getGwName() {
        if (gateway == null) return gwName;
        return gateway.getName();
    }
    public FLIRWinServer getWinServer() { return winServer; }
    public FLIRGateway getGateway() { return gateway; }
    public String getGroupName() { return groupName; }
    public String getAssetName() { return assetName; }
    public String getTestPointName() { return testPointName; }
    /**
     * Boxes the field, so callers get -1 until setSignal has run.
     */
    public Integer getSignal() {
        return signal;
    }

    public Integer getPower() {
        return power;
    }

    /**
     * Removal is left to the gateway; without one, the call only logs.
     */
    public void endSession() {
        if (gateway == null) {
            Log.e(TAG, "can not end session, gateway is null?");
            return;
        }
        gateway.deleteSensor(this);
    }

    /**
     * Persists the change in two places, the gateway's local config and the server config, and
     * skips whichever is absent.
     */
    public void setAlarmSetup(FLIRSensorAlarmSetup setup) {
        this.alarmSetup = setup;
        if (gateway != null) {
            gateway.saveConfigToLocal();
        }

        if (winServer != null) {
            winServer.updateAndSaveConfig();
        }
    }

    /**
     * Each call stamps a new time, so the picture is written to a fresh file; onDone is called
     * exactly once on every path, always with code 0.
     */
    public void setImage(Bitmap _img, GeneralOnDone onDone) {
        image = _img;
        imageTs = System.currentTimeMillis();
        imgExt = "jpg";
        Log.e(TAG, "setImage connectStatus:" + connectStatus + ", winServer:" + winServer);

        String imgFile = saveImageToLocal();
        // An empty path means there was no folder or the write failed; the change is only flagged
        // and nothing is synced.
        if (!StrUtil.isValid(imgFile)) {
            imgChangedWhenInstalling = true;
            if (onDone != null) onDone.onDone(null, 0, null);
            return;
        }

        // While the sensor is not connected to a gateway, the picture stays local and is only
        // flagged as changed.
        if (connectStatus != CONNECT_STATUS.CONNECT_TO_GW) {
            imgChangedWhenInstalling = true;
            if (onDone != null) onDone.onDone(null, 0, null);
            return;
        }

        if (gateway != null) {
            gateway.saveConfigToLocal();
        }

        if (winServer != null) {
            winServer.updateSensorImage(this, imgFile);
            winServer.updateAndSaveConfig();
        }

        if (onDone != null) onDone.onDone(null, 0, null);
    }

    /**
     * Returns the written path, or an empty string when there is no bitmap, no valid folder or the
     * write fails; JPEG quality is 90.
     */
    String saveImageToLocal() {
        if (image == null) return "";
        if (!StrUtil.isValid(rootFolder)) {
            Log.e(TAG, "Can not save sensor image, rootFolder is null?");
            return "";
        }
        String imgFile = rootFolder + "/" + imageTs + ".jpg";
        try (FileOutputStream out = new FileOutputStream(imgFile)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return imgFile;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "save sensor image failed:" + e.toString());
        }
        return "";
    }

    /**
     * Returns the cached bitmap first; otherwise it decodes the file for the current imageTs and
     * caches the result, and returns null without a valid folder or file.
     */
    public Bitmap getImage() {
        if (image != null) return image;
        if (!StrUtil.isValid(rootFolder)) return null;

        String imgFile = rootFolder + "/" + imageTs + ".jpg";
        File fileObj = new File(imgFile);
        if (!fileObj.exists()) {
            return null;
        }
        image = BitmapFactory.decodeFile(imgFile);

        return image;
    }

    /**
     * Rewrites the local file from the in-memory bitmap before uploading, so the local write
     * happens even when no server is attached.
     */
    void updateImageToServer() {
        String imgFile = saveImageToLocal();
        if (winServer == null) return;
        if (!StrUtil.isValid(imgFile)) return;

        winServer.updateSensorImage(this, imgFile);
    }

    /**
     * Requests the picture only when a timestamp is known and its local file is missing;
     * rootFolder must already be set.
     */
    void updateImageFromServer() {
        if (imageTs <= 0) return;

        String imgFile = rootFolder + "/" + imageTs + ".jpg";
        File fileObj = new File(imgFile);
        if (fileObj.exists()) return;

        if (winServer != null) winServer.fetchSensorImage(this);
    }

    /**
     * Writes the received bytes to the file for the current imageTs; a failed write is logged and
     * the rotation check still runs on whatever file exists.
     */
    void imageReceiveFromServer(byte[] data) {
        String imgFile = rootFolder + "/" + imageTs + ".jpg";
        File fileObj = new File(imgFile);
        try (FileOutputStream out = new FileOutputStream(imgFile)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "save sensor image failed:" + e.toString());
        }

        Uri uri = Uri.fromFile(fileObj);
        int rotation = ImageUtil.getImageRotationDegrees(AppSystem.getContext(), uri);
        // When ImageUtil reports a nonzero rotation, the file is replaced by the bitmap
        // ImageUtil.getBitmap loads from it, encoded again as JPEG at quality 90.
        if (rotation != 0) {
            Bitmap bm = ImageUtil.getBitmap(AppSystem.getContext(), uri);
            if (bm != null) {
                // The old file is deleted before the new stream writes to the same path.
                fileObj.delete();
                try (FileOutputStream out = new FileOutputStream(imgFile)) {
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "save sensor image failed:" + e.toString());
                }
            }
        }
    }

    public void setConnectStatus(CONNECT_STATUS status) {
        connectStatus = status;
    }

    public void setGroupName(String grpName){
        groupName = grpName;
    }

    /**
     * Copies the asset's name and ISO standard into the sensor and its alarm setup; the asset must
     * not be null, and nothing is saved here.
     */
    public void setAsset(FLIRAsset _asset) {
        asset = _asset;
        assetName = asset.getName();
        alarmSetup.setIsoStandard(asset.getIsoStandard());
    }

    /**
     * Saves through gateway.saveConfig, not the saveConfigToLocal that the other setters use.
     */
    public void setTestPointName(String _testPointName){
        testPointName = _testPointName;
        if (gateway != null) {
            gateway.saveConfig();
        }
    }


    /**
     * Maps raw strength to five buckets: -40 and above gives 100, -60 to -41 gives 80, -70 to -61
     * gives 60, -80 to -71 gives 40, and anything lower gives 20. For example, -65 gives 60.
     */
    public void setSignal(int strength) {

        if (strength >= -40)
        {
            signal = 100;
        }
        else if (strength >= -60)
        {
            signal = 80;
        }
        else if (strength >= -70)
        {
            signal = 60;
        }
        else if (strength >= -80)
        {
            signal = 40;
        }
        else
        {
            signal = 20;
        }
    }

    /**
     * Maps the raw value to three levels: 34 and above gives 100, 32 or 33 gives 50, and anything
     * lower gives 10. For example, 31 gives 10.
     */
    public void setPower(int val) {
        if (val >= 34) {
            power = 100;
        } else if (val < 34 && val >= 32) {
            power = 50;
        } else {
            power = 10;
        }
    }

    public CONNECT_STATUS getConnectStatus() { return connectStatus; }

    public FLIRSensorAlarmSetup getAlarmSetup() {
        return alarmSetup;
    }

    /**
     * Returns the live list, not a copy. The history load adds to it on the main thread.
     */
    public List<FLIRSensorAlarmGroup> getAlarmGroupList() {
        return alarmGroupList;
    }

    public void addDataChangeListener(SensorDataListener listener) {
        intrestDataChangeListenerList.add(listener);
    }
    public void removeDataChangeListener(SensorDataListener listener) {
        intrestDataChangeListenerList.remove(listener);
    }

    public List<FLIRVSensorDataGroup> getInteresDataGroupList() {
        return interesDataGroupList;
    }
    public List<FLIRSensorAlarmGroup> getInteresAlarmGroupList() { return interesAlarmGroupList; }

    /**
     * Last reading given to updateCurrentSensorData; null until the first one arrives.
     */
    public FLIRVSensorData getCurrentData() {
        return curSensorData;
    }
    /**
     * Returns the reading that holds the lowest value for the axis and type; it returns null when
     * the type is neither ACC nor VEL or the source is not X, Y or Z.
     */
    public FLIRVSensorData getMinData(FLIRVSensorData.DATA_SOURCE src, FLIRVSensorData.DATA_TYPE dataType) {
        if (dataType == FLIRVSensorData.DATA_TYPE.ACC) {
            if (src == FLIRVSensorData.DATA_SOURCE.X) return minAccXData;
            if (src == FLIRVSensorData.DATA_SOURCE.Y) return minAccYData;
            if (src == FLIRVSensorData.DATA_SOURCE.Z) return minAccZData;
        }
        else if (dataType == FLIRVSensorData.DATA_TYPE.VEL) {
            if (src == FLIRVSensorData.DATA_SOURCE.X) return minVelXData;
            if (src == FLIRVSensorData.DATA_SOURCE.Y) return minVelYData;
            if (src == FLIRVSensorData.DATA_SOURCE.Z) return minVelZData;
        }

        return null;
    }
    public FLIRVSensorData getMaxData(FLIRVSensorData.DATA_SOURCE src, FLIRVSensorData.DATA_TYPE dataType) {
        if (dataType == FLIRVSensorData.DATA_TYPE.ACC) {
            if (src == FLIRVSensorData.DATA_SOURCE.X) return maxAccXData;
            if (src == FLIRVSensorData.DATA_SOURCE.Y) return maxAccYData;
            if (src == FLIRVSensorData.DATA_SOURCE.Z) return maxAccZData;
        }
        else if (dataType == FLIRVSensorData.DATA_TYPE.VEL) {
            if (src == FLIRVSensorData.DATA_SOURCE.X) return maxVelXData;
            if (src == FLIRVSensorData.DATA_SOURCE.Y) return maxVelYData;
            if (src == FLIRVSensorData.DATA_SOURCE.Z) return maxVelZData;
        }

        return null;
    }

    /**
     * The temperature extremes compare the reading's temperature field directly.
     */
    public FLIRVSensorData getMinTempData() {
        return minTempData;
    }
    public FLIRVSensorData getMaxTempData() {
        return maxTempData;
    }

    /**
     * Every live reading becomes current, can move the extremes, reaches every listener and is
     * appended to the stored list; no alarm check runs on this path.
     */
    void updateCurrentSensorData(FLIRVSensorData sd) {
        curSensorData = sd;
        updateMinMaxData(curSensorData);

        for (SensorDataListener l : intrestDataChangeListenerList) {
            l.sensorDataReceived(this, sd);
        }
        // Appending keeps the stored list oldest first as long as live readings are the newest,
        // and startReceiveData's forward scan depends on that order.
        allSensorDataList.add(sd);

        if (!needUpdateIntrestData) return;

        // Continues the spacing set in startReceiveData. Each sample adds dgEachDataCount, and a
        // group opens only when the whole part of the running sum before it changes. With a ratio
        // of 0.5, every second sample opens a group. If startReceiveData returned early, the ratio
        // stays 1 and every sample opens a group.
        int dgNdx = (int)dgCurGroupCount;
        dgCurGroupCount += dgEachDataCount;
        if (dgNdx == dgCurGroupNdx) return;
        dgCurGroupNdx = dgNdx;

        // A live group holds only this one reading, so startTs and endTs are equal; later readings
        // that open no group do not widen it.
        FLIRVSensorDataGroup sdg = new FLIRVSensorDataGroup();
        sdg.sensorData = sd;
        sdg.startTs = sdg.endTs = sd.ts;
        interesDataGroupList.add(sdg);
        // This reading already went through updateMinMaxData above; the comparisons are strict, so
        // the second pass changes nothing.
        updateMinMaxData(sd);

        Log.e(TAG, "sensorDataGroupUpdated:" + dgNdx);
        for (SensorDataListener l : intrestDataChangeListenerList) {
            l.sensorDataGroupUpdated(this, interesDataGroupList);
        }
    }

    /**
     * Updates fourteen extremes: min and max for acceleration and velocity on X, Y and Z, plus
     * temperature. A holder is replaced only when it is invalid or the new value is strictly
     * beyond it, so on a tie the earlier reading stays; an X acceleration of 2.0 against a held
     * 2.0 keeps the held reading.
     */
    void updateMinMaxData(FLIRVSensorData sd) {
        if (!minAccXData.isValid() ||
                sd.getValue(FLIRVSensorData.DATA_SOURCE.X, FLIRVSensorData.DATA_TYPE.ACC) <
                        minAccXData.getValue(FLIRVSensorData.DATA_SOURCE.X, FLIRVSensorData.DATA_TYPE.ACC)) {
            minAccXData = sd;
        }
        if (!minAccYData.isValid() ||
                sd.getValue(FLIRVSensorData.DATA_SOURCE.Y, FLIRVSensorData.DATA_TYPE.ACC) <
                        minAccYData.getValue(FLIRVSensorData.DATA_SOURCE.Y, FLIRVSensorData.DATA_TYPE.ACC)) {
            minAccYData = sd;
        }
        if (!minAccZData.isValid() ||
                sd.getValue(FLIRVSensorData.DATA_SOURCE.Z, FLIRVSensorData.DATA_TYPE.ACC) <
                        minAccZData.getValue(FLIRVSensorData.DATA_SOURCE.Z, FLIRVSensorData.DATA_TYPE.ACC)) {
            minAccZData = sd;
        }

        if (!maxAccXData.isValid() ||
                sd.getValue(FLIRVSensorData.DATA_SOURCE.X, FLIRVSensorData.DATA_TYPE.ACC) >
                        maxAccXData.getValue(FLIRVSensorData.DATA_SOURCE.X, FLIRVSensorData.DATA_TYPE.ACC)) {
            maxAccXData = sd;
        }
        if (!maxAccYData.isValid() ||
                sd.getValue(FLIRVSensorData.DATA_SOURCE.Y, FLIRVSensorData.DATA_TYPE.ACC) >
                        maxAccYData.getValue(FLIRVSensorData.DATA_SOURCE.Y, FLIRVSensorData.DATA_TYPE.ACC)) {
            maxAccYData = sd;
        }
        if (!maxAccZData.isValid() ||
                sd.getValue(FLIRVSensorData.DATA_SOURCE.Z, FLIRVSensorData.DATA_TYPE.ACC) >
                        maxAccZData.getValue(FLIRVSensorData.DATA_SOURCE.Z, FLIRVSensorData.DATA_TYPE.ACC)) {
            maxAccZData = sd;
        }


        if (!minVelXData.isValid() ||
                sd.getValue(FLIRVSensorData.DATA_SOURCE.X, FLIRVSensorData.DATA_TYPE.VEL) <
                        minVelXData.getValue(FLIRVSensorData.DATA_SOURCE.X, FLIRVSensorData.DATA_TYPE.VEL)) {
            minVelXData = sd;
        }
        if (!minVelYData.isValid() ||
                sd.getValue(FLIRVSensorData.DATA_SOURCE.Y, FLIRVSensorData.DATA_TYPE.VEL) <
                        minVelYData.getValue(FLIRVSensorData.DATA_SOURCE.Y, FLIRVSensorData.DATA_TYPE.VEL)) {
            minVelYData = sd;
        }
        if (!minVelZData.isValid() ||
                sd.getValue(FLIRVSensorData.DATA_SOURCE.Z, FLIRVSensorData.DATA_TYPE.VEL) <
                        minVelZData.getValue(FLIRVSensorData.DATA_SOURCE.Z, FLIRVSensorData.DATA_TYPE.VEL)) {
            minVelZData = sd;
        }

        if (!maxVelXData.isValid() ||
                sd.getValue(FLIRVSensorData.DATA_SOURCE.X, FLIRVSensorData.DATA_TYPE.VEL) >
                        maxVelXData.getValue(FLIRVSensorData.DATA_SOURCE.X, FLIRVSensorData.DATA_TYPE.VEL)) {
            maxVelXData = sd;
        }
        if (!maxVelYData.isValid() ||
                sd.getValue(FLIRVSensorData.DATA_SOURCE.Y, FLIRVSensorData.DATA_TYPE.VEL) >
                        maxVelYData.getValue(FLIRVSensorData.DATA_SOURCE.Y, FLIRVSensorData.DATA_TYPE.VEL)) {
            maxVelYData = sd;
        }
        if (!maxVelZData.isValid() ||
                sd.getValue(FLIRVSensorData.DATA_SOURCE.Z, FLIRVSensorData.DATA_TYPE.VEL) >
                        maxVelZData.getValue(FLIRVSensorData.DATA_SOURCE.Z, FLIRVSensorData.DATA_TYPE.VEL)) {
            maxVelZData = sd;
        }

        if (!minTempData.isValid() || sd.temperature < minTempData.temperature) {
            minTempData = sd;
        }
        if (!maxTempData.isValid() || sd.temperature > maxTempData.temperature) {
            maxTempData = sd;
        }
    }

    // groups the stored data from start_ts on into at most count_of_data groups
    public void startReceiveData(long start_ts, long end_ts, int count_of_data, GeneralOnDone onDone) {
        // Only the start time selects readings below; grouping then runs to the end of the stored
        // list, and interesEndTs is only stored.
        interesStartTs = start_ts;
        interesEndTs = end_ts;

        // The flag is set before the early return, so live readings start grouping even when no
        // stored reading is recent enough.
        needUpdateIntrestData = true;
        dgEachDataCount = 1;
        dgCurGroupNdx = -1;
        dgCurGroupCount = 0;

        int lastGroupNdx = -1;
        float count = 0;
        int end = allSensorDataList.size() - 1;
        int start = -1;
        // This scan returns the first reading at or after the start time, which is only correct
        // while the stored list is oldest first.
        for (int i=0; i<allSensorDataList.size(); ++i) {
            if (allSensorDataList.get(i).ts >= interesStartTs) {
                start = i;
                break;
            }
        }

        // Cleared before the early return, so a window with no readings leaves no stale display
        // groups.
        interesDataGroupList.clear();
        if (start < 0) {
            if (onDone != null) onDone.onDone(null, 0, null);
            return;
        }
        // Counts every reading from the start index to the end of the list; maxGroupCount is the
        // smaller of that count and count_of_data.
        int allCount = (end - start) + 1;
        int maxGroupCount = count_of_data;
        if (allCount < maxGroupCount) maxGroupCount = allCount;
        // The ratio of groups to samples, capped at 1 when there are fewer samples than
        // count_of_data. For example, 6 samples and count_of_data 3 give 0.5. The sums before each
        // sample, 0, 0.5, 1.0, 1.5, 2.0, 2.5, have whole parts 0, 0, 1, 1, 2, 2, so samples 0, 2
        // and 4 open groups.
        float dataCountPerGroup = maxGroupCount * 1.0f / allCount;

        // put data into group
        for (int i=start; i<=end; ++i) {
            int newGroupNdx = (int)count;
            count += dataCountPerGroup;
            if (newGroupNdx != lastGroupNdx) {
                FLIRVSensorDataGroup newGroup = new FLIRVSensorDataGroup();
                newGroup.sensorData = allSensorDataList.get(i);
                newGroup.startTs = newGroup.sensorData.ts;
                interesDataGroupList.add(newGroup);
                lastGroupNdx = newGroupNdx;
            }
            // A group spans from its first sample to the last one before the next group opens.
            interesDataGroupList.get(interesDataGroupList.size() - 1).endTs = allSensorDataList.get(i).ts;
        }
        // Alarm groups that overlap the grouped span shade the chart.
        interesAlarmGroupList.clear();
        addInterestAlarmGroups(allSensorDataList.get(start).ts, allSensorDataList.get(end).ts);
        // Hands the ratio, the last group index and the running sum to updateCurrentSensorData.
        // With 6 readings at ratio 0.5, the sum ends at 3.0 and the index at 2; the next live
        // reading has whole part 3 and opens a group, and the one after it has whole part 3 again
        // and opens none.
        dgEachDataCount = dataCountPerGroup;
        dgCurGroupNdx = lastGroupNdx;
        dgCurGroupCount = count;

        // The extremes are rebuilt from the first reading of each group only, not from every
        // reading in the window; they start from group 0 and the rest are folded in.
        if (interesDataGroupList.size() > 0) {
            minAccXData = minAccYData = minAccZData = interesDataGroupList.get(0).sensorData;
            maxAccXData = maxAccYData = maxAccZData = interesDataGroupList.get(0).sensorData;
            minVelXData = minVelYData = minVelZData = interesDataGroupList.get(0).sensorData;
            maxVelXData = maxVelYData = maxVelZData = interesDataGroupList.get(0).sensorData;
            minTempData = interesDataGroupList.get(0).sensorData;
            maxTempData = interesDataGroupList.get(0).sensorData;
            for (int i=1; i<interesDataGroupList.size(); ++i) {
                updateMinMaxData(interesDataGroupList.get(i).sensorData);
            }
        }
        if (onDone != null) onDone.onDone(null, 0, null);
    }

    /**
     * Stops live grouping and clears the three interest lists, while the stored readings and the
     * extreme holders stay as they are.
     */
    public void stopReceiveData() {
        needUpdateIntrestData = false;
        interesDataList.clear();
        interesDataGroupList.clear();
        interesAlarmGroupList.clear();
    }

    /**
     * Without a server, onDone receives code -1 at once; otherwise the server handles the
     * callback.
     */
    public void fillSensorData(FLIRVSensorData data, GeneralOnDone onDone) {
        if (winServer == null) {
            if (onDone != null) onDone.onDone(null, -1, null);
            return;
        }

        winServer.fillSensorData(this, data, onDone);
    }

    /**
     * Finds the extremes across interesDataList, then splits it into blocks of nearly equal count
     * and collects the alarm groups that overlap its whole time span.
     */
    private void parseInterestDataList(int blocks) {
        interesBlockTs = -1;
        interesDataGroupList.clear();
        interesAlarmGroupList.clear();

        if (interesDataList.size() == 0) {
            Log.e(TAG, "parseInterestDataList failed, size is 0");
            return;
        }
        minAccXData = minAccYData = minAccZData = interesDataList.get(0);
        maxAccXData = maxAccYData = maxAccZData = interesDataList.get(0);

        minVelXData = minVelYData = minVelZData = interesDataList.get(0);
        maxVelXData = maxVelYData = maxVelZData = interesDataList.get(0);

        minTempData = maxTempData = interesDataList.get(0);
        for (int i=1; i<interesDataList.size(); ++i) {
            updateMinMaxData(interesDataList.get(i));
        }

        // original time range is too long, group the data
        int bs = blocks;
        if (interesDataList.size() < bs) bs = interesDataList.size();
        // Integer division: a 1000 ms span over 3 blocks gives 333.
        interesBlockTs = (interesDataList.get(interesDataList.size()-1).ts - interesDataList.get(0).ts) / bs;
        // With 10 readings and 4 blocks, the start indices 10*i/4 are 0, 2, 5 and 7, the ends are
        // 1, 4, 6 and 9, and the counts are 2, 3, 2 and 3, so every reading falls in exactly one
        // block.
        for (int i=0; i<bs; ++i) {
            FLIRVSensorDataGroup group = new FLIRVSensorDataGroup();
            interesDataGroupList.add(group);
            int start_ndx = interesDataList.size() * i / bs;
            int end_ndx = interesDataList.size() * (i + 1) / bs - 1;
            if (end_ndx >= interesDataList.size()) end_ndx = interesDataList.size() - 1;
            group.startTs = interesDataList.get(start_ndx).ts;
            group.endTs = interesDataList.get(end_ndx).ts;
            // dataTs is the midpoint of the block's span, while sensorData is its first reading.
            group.dataTs = (group.startTs + group.endTs) / 2;
            group.count = (end_ndx - start_ndx + 1);
            group.sensorData = interesDataList.get(start_ndx);
        }

        long startTs = interesDataList.get(0).ts;
        long endTs = interesDataList.get(interesDataList.size()-1).ts;
        addInterestAlarmGroups(startTs, endTs);
    }

    /**
     * Adds every alarm group that touches the range, ends included; a group from 5 to 9 matches
     * the range 9 to 20. It only appends, so callers clear the list first.
     */
    private void addInterestAlarmGroups(long startTs, long endTs) {
        for (FLIRSensorAlarmGroup g : alarmGroupList) {
            if (g.endTs < startTs || g.startTs > endTs) continue;
            interesAlarmGroupList.add(g);
        }
    }

    /**
     * The three history fetch fields are what saveHistoryFetchStatus writes to fetchStatus.json.
     */
    boolean needFetchHistoryDataFromStart = true;
    long historyFetchStartTs = -1;
    long historyFetchEndTs = -1;
    /**
     * Holds groups that saveAlarmGroupList receives while the history load runs; the main-thread
     * step saves them and then empties this list.
     */
    List<FLIRSensorAlarmGroup> queueAddGroupList = new ArrayList<>();
    List<FLIRSensorAlarmGroup> alarmGroupList = new ArrayList<>();
    FLIRSensorAlarmGroup lastRealTimeAlarmGroup = null;
    /**
     * Stored readings: updateCurrentSensorData appends, updateSensorDatas prepends batches, and
     * updateStandaloneSensorData inserts by timestamp.
     */
    List<FLIRVSensorData> allSensorDataList = new ArrayList<>();
    /**
     * Open group that checkAlarm tries to extend first; it is replaced whenever a new group has to
     * be created.
     */
    FLIRSensorAlarmGroup lastAlarmGroup = null;

    /**
     * Writes the start time, end time and from-start flag as one JSON object; without a valid
     * folder, it only logs.
     */
    void saveHistoryFetchStatus() {
        if (!StrUtil.isValid(rootFolder)) {
            Log.e(TAG, "can not save sensor status, rootFolder is null, sensor:" + id);
            return;

        }

        JSONObject jObj = new JSONObject();
        try {
            jObj.put("startTs", historyFetchStartTs);
            jObj.put("endTs", historyFetchEndTs);
            jObj.put("fromStart", needFetchHistoryDataFromStart);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonFile = rootFolder + "/" + FETCH_STATUS_FILE_NAME;
        try {
            FileOutputStream outputStream = new FileOutputStream(jsonFile);
            outputStream.write(jObj.toString().getBytes());
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "e:" + e.toString());
        }
    }

    void loadHistoryFetchStatus() {
    }

    /**
     * An empty batch does nothing, and a batch that arrives during the history load is only
     * queued. Otherwise the batch is merged, and then the current setup, the full index and one
     * file per new group are written.
     */
    void saveAlarmGroupList(List<FLIRSensorAlarmGroup> groupList) {
        if (groupList.size() == 0) return;
        if (isLoadingHistoryAlarm) {
            queueAddGroupList.addAll(groupList);
            return;
        }

        // Only the first elements are compared: if the list's first group starts at 500 and the
        // batch's first at 300, the batch goes in front; otherwise it is appended.
        if (alarmGroupList.size() > 0 && alarmGroupList.get(0).startTs > groupList.get(0).startTs) {
            alarmGroupList.addAll(0, groupList);
        }
        else alarmGroupList.addAll(groupList);

        // Only the setup in effect now is written; the index below can also name setup ids whose
        // files were written by earlier calls.
        String alarmSetupFile = rootFolder + "/setup_" + alarmSetup.id + ".json";
        try {
            FileOutputStream outputStream = new FileOutputStream(alarmSetupFile);
            outputStream.write(alarmSetup.toJsonObj().toString().getBytes());
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "e:" + e.toString());
        }

        // The index lists every group in memory. Each entry uses the group's start time as its id
        // and records the id of the setup the group was built with.
        JSONArray jArray = new JSONArray();
        for (FLIRSensorAlarmGroup g : alarmGroupList) {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("alarmId", g.startTs);
                jObj.put("setupId", g.getAlarmSetup().id);
                jArray.put(jObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String jsonFile = rootFolder + "/" + ALARM_LIST_FILE_NAME;

        try {
            FileOutputStream outputStream = new FileOutputStream(jsonFile);
            outputStream.write(jArray.toString().getBytes());
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "e:" + e.toString());
        }

        // Each file is named by the group's start time, the name loadAlarmGroupList reads; two
        // groups with the same start time share a file, and the later write wins.
        for (FLIRSensorAlarmGroup g : groupList) {
            JSONObject jObj = g.toJsonObj();
            String alarmFile = alarmRootFolder + "/" + g.startTs + ".json";
            try {
                FileOutputStream outputStream = new FileOutputStream(alarmFile);
                outputStream.write(jObj.toString().getBytes());
                outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "e:" + e.toString());
            }
        }
    }

    /**
     * Runs on init's worker thread and reads the index, each setup file once per id and each
     * group's file, then posts the merge step even when reading failed.
     */
    void loadAlarmGroupList() {
        // load alarm list
        // Groups are collected here and join alarmGroupList on the main thread, where checkAlarm
        // also changes it.
        final List<FLIRSensorAlarmGroup> loadedGroupList = new ArrayList<>();
        String jsonFile = rootFolder + "/" + ALARM_LIST_FILE_NAME;
        try {
            File file = new File(jsonFile);
            // A missing list ends in the catch below, so the main-thread step still runs.
            if (!file.exists()) throw new FileNotFoundException(jsonFile);

            FileInputStream is = new FileInputStream(file);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            String str = new String(buffer, "UTF-8");
            Map<String, FLIRSensorAlarmSetup> setupMap = new HashMap<>();
            JSONArray jAlarmArray = new JSONArray(str);
            for (int i=0; i<jAlarmArray.length(); ++i) {
                JSONObject jObj = jAlarmArray.getJSONObject(i);

                try {
                    long alarmId = jObj.getLong("alarmId");
                    String setupId = jObj.getString("setupId");
                    // every alarm group is a file. with the alarm start time as it file name
                    String afName = alarmRootFolder + "/" + alarmId + ".json";
                    // each alarm group refers to a setup file, loaded once per setup id
                    FLIRSensorAlarmSetup setup = setupMap.get(setupId);
                    if (setup == null) {
                        setup = FLIRSensorAlarmSetup.fromFile(rootFolder + "/setup_" + setupId + ".json");
                        // A missing or unreadable setup falls back to the current alarmSetup; the
                        // fallback is cached under that id, so the failure is logged once.
                        if (setup == null) {
                            Log.e(TAG, "Load alarm setup file failed:" + setupId);
                            setup = alarmSetup;
                        }
                        setupMap.put(setupId, setup);
                    }

                    FLIRSensorAlarmGroup g = FLIRSensorAlarmGroup.fromJson(this, setup, afName);
                    // Entries whose group file cannot be parsed are skipped, and the rest still
                    // load.
                    if (g == null) continue;
                    g.sensor = this;
                    loadedGroupList.add(g);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "e:" + e.toString());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "e:" + e.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "e:" + e.toString());
        }

        // Adding the loaded groups, clearing the flag and saving the queued groups happen on the
        // main thread.
        mainHanlder.post(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared first so the saveAlarmGroupList call below writes instead of
                // queueing again. The loaded groups are added before that call, so the index it
                // rewrites lists both old and queued groups.
                isLoadingHistoryAlarm = false;
                alarmGroupList.addAll(loadedGroupList);
                // The alarm manager hears only about the groups loaded from files; the queued
                // groups are only saved here.
                FLIRSensorAlarmManager.instance().alarmGroupUpdated(loadedGroupList);
                if (queueAddGroupList.size() > 0) {
                    saveAlarmGroupList(queueAddGroupList);
                }
                queueAddGroupList.clear();
            }
        });
    }

    /**
     * Walks the batch backwards and prepends each reading, so the batch keeps its order at the
     * front: [a, b, c] prepends c, then b, then a. checkAlarm therefore sees the readings last to
     * first.
     */
    void updateSensorDatas(List<FLIRVSensorData> dataList) {
        // assign alarms
        for (int i=dataList.size()-1; i>=0; --i) {
            FLIRVSensorData sd = dataList.get(i);
            allSensorDataList.add(0, sd);
            checkAlarm(sd);
        }
    }

    /**
     * Scans from the end for the insertion point: with stored times [10, 20, 30], 25 goes at index
     * 2; a time equal to an existing one goes before it; an empty list takes index 0.
     */
    void updateStandaloneSensorData(FLIRVSensorData sensorData) {
        int start_ndx = allSensorDataList.size();
        for (int i=allSensorDataList.size()-1; i>=0; --i) {
            FLIRVSensorData existData = allSensorDataList.get(i);
            if (sensorData.ts > existData.ts) {
                start_ndx = i + 1;
                break;
            }
            if (existData.ts > sensorData.ts) {
                start_ndx = i;
            }
        }
        allSensorDataList.add(start_ndx, sensorData);
        checkAlarm(sensorData);
    }

    /**
     * Returns null when the setup is missing or invalid or the reading raises no alarm. Otherwise
     * the alarm joins the open group if that group accepts it, or starts a new group that is
     * inserted into the list and registered with the manager.
     */
    FLIRSensorAlarm checkAlarm(FLIRVSensorData sd) {
        if (alarmSetup == null || !alarmSetup.isValid()) return null;

        long startTs = sd.ts;

        FLIRSensorAlarm a = FLIRSensorAlarm.toAlarm(alarmSetup, sd);
        if (a == null) return null;

        if (lastAlarmGroup == null || !lastAlarmGroup.tryAdd(a)) {
            FLIRSensorAlarmGroup group = new FLIRSensorAlarmGroup(this, alarmSetup);
            lastAlarmGroup = group;
            group.addAlarm(a);
            // The new group goes before the first group with an earlier start: with starts [300,
            // 200, 100] and a reading at 250, it lands at index 1; if no group starts earlier, it
            // is appended.
            int ndx = alarmGroupList.size();
            for (int i=0; i<alarmGroupList.size(); ++i) {
                if (startTs > alarmGroupList.get(i).startTs) {
                    ndx = i;
                    break;
                }
            }
            alarmGroupList.add(ndx, group);
            FLIRSensorAlarmManager.instance().addAlarmGroup(group);
        }

        return a;
    }

    /**
     * Takes the first alarm group, in list order, whose start or end lies inside the data group's
     * span. On a match, dataTs moves to the time of that group's first alarm reading. A group that
     * spans the whole range, with both ends outside it, does not match.
     */
    private boolean assignAlarmData(FLIRVSensorDataGroup group) {
        List<FLIRSensorAlarmGroup> afList = new ArrayList<>();
        for (int j=0; j<alarmGroupList.size(); ++j) {
            FLIRSensorAlarmGroup alarmGroup = alarmGroupList.get(j);
            if (alarmGroup.startTs >= group.startTs && alarmGroup.startTs <= group.endTs) {
                afList.add(alarmGroup);
            }
            else if (alarmGroup.endTs >= group.startTs && alarmGroup.endTs <= group.endTs) {
                afList.add(alarmGroup);
            }
            if (afList.size() > 0) break;
        }
        if (afList.size() > 0) {
            group.dataTs = afList.get(0).alarmList.get(0).sensorData.ts;
        }

        return afList.size() > 0;
    }

    public List<FLIRVSensorData> getInterestDataList() {
        return interesDataList;
    }

    /**
     * Builds a sensor tied to the gateway without calling init. It returns null when the id is
     * invalid or when the group, asset or alarms key is missing, since those reads throw; name,
     * testPoint, imageTs and imgExt are optional.
     */
    static FLIRVSensor fromJson(FLIRGateway g, JSONObject jObj) {
        FLIRVSensor s = new FLIRVSensor("", "");
        s.gateway = g;
        try {
            s.id = jObj.getString("id");
            if (!StrUtil.isValid(s.id)) {
                Log.e(TAG, "from json failed, sensor id is null?");
                return null;
            }

            if (!jObj.isNull("name")) s.name = jObj.getString("name");
            s.groupName = jObj.getString("group");
            s.assetName = jObj.getString("asset");
            if (!jObj.isNull("testPoint")) s.testPointName = jObj.getString("testPoint");
            if (!jObj.isNull("imageTs")) s.imageTs = jObj.getLong("imageTs");
            if (!jObj.isNull("imgExt")) s.imgExt = jObj.getString("imgExt");
            JSONObject alarmsObj = jObj.getJSONObject("alarms");
            if (alarmsObj != null) {
                s.alarmSetup = FLIRSensorAlarmSetup.fromJson(s, alarmsObj);
            }

            return s;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "from json failed:" + e.toString());
        }

        return null;
    }

    /**
     * Writes the same keys that fromJson reads, with the alarm setup nested under alarms.
     */
    public JSONObject toJsonObj() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("id", id);
            jObj.put("name", name);
            jObj.put("group", groupName);
            jObj.put("asset", assetName);
            jObj.put("testPoint", testPointName);
            jObj.put("imageTs", imageTs);
            jObj.put("imgExt", imgExt);
            jObj.put("alarms", alarmSetup.toJsonObj());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "to json failed:" + e.toString());
        }

        return jObj;
    }

    /**
     * Both files sit directly in the sensor's root folder, while per-group alarm files go in its
     * alarms subfolder.
     */
    private static final String FETCH_STATUS_FILE_NAME = "fetchStatus.json";
    private static final String ALARM_LIST_FILE_NAME = "alarmList.json";
}
