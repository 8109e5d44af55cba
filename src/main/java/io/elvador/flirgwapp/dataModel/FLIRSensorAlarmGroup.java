/*
 * Clusters one sensor's alarms into groups that share a flag and lie close in time, and records
 * each group's time span and read state. toGroupList walks the alarms in list order and offers
 * each one to the current group through tryAdd, which appends via addAlarm; any rejection opens a
 * new group. addAlarm keeps startTs and endTs as the earliest and latest alarm timestamps.
 * toJsonObj writes the keys "s", "e", "r" and "a", and fromJson reads those same keys back from a
 * file.
 */
package io.elvador.flirgwapp.dataModel;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FLIRSensorAlarmGroup {

    boolean isRead = false;

    public boolean isRead() {
        return isRead;
    }

    public long getStartTs() {
        return startTs;
    }

    public Date getStartTime() {
        return new Date(startTs);
    }

    public long getEndTs() {
        return endTs;
    }

    public Date getEndTime() {
        return new Date(endTs);
    }

    long startTs, endTs;

    public FLIRVSensor getSensor() {
        return sensor;
    }

    FLIRVSensor sensor;

    List<FLIRSensorAlarm> alarmList = new ArrayList<>();
    private FLIRSensorAlarmSetup alarmSetup = new FLIRSensorAlarmSetup(null, null);

    /**
     * Returns 0 for an empty group, otherwise the flag of the first alarm added.
     */
    public int getFlag(){
        if (alarmList.size()==0)
            return 0;
        return alarmList.get(0).flag;
    }

    FLIRSensorAlarmGroup(FLIRVSensor sensor, FLIRSensorAlarmSetup setup) {
        this.sensor = sensor;
        this.alarmSetup = setup;
    }

    public FLIRSensorAlarmSetup getAlarmSetup() {
        return alarmSetup;
    }

    public FLIRSensorAlarm getRepresentAlarm(){
        if (alarmList.size()==0)
            return null;

        return alarmList.get(0);
    }

    public List<FLIRSensorAlarm> getAlarmList() {
        return alarmList;
    }

    /**
     * Each alarm is compared only with the most recently opened group, never with earlier ones. So
     * flags A, A, B, A give three groups: the fourth alarm fails the flag check against the B
     * group and starts its own group, even though the first group would have matched.
     */
    static List<FLIRSensorAlarmGroup> toGroupList(FLIRVSensor sensor, FLIRSensorAlarmSetup alarmSetup, List<FLIRSensorAlarm> alarmList){
        List<FLIRSensorAlarmGroup> rst = new ArrayList<>();

        FLIRSensorAlarmGroup dstGroup = null;

        for(FLIRSensorAlarm alarm: alarmList){
            if (dstGroup != null){
                if (!dstGroup.tryAdd(alarm)){
                    dstGroup = new FLIRSensorAlarmGroup(sensor, alarmSetup);
                    rst.add(dstGroup);
                    dstGroup.addAlarm(alarm);
                }
            }
            else{
                dstGroup = new FLIRSensorAlarmGroup(sensor, alarmSetup);
                rst.add(dstGroup);
                dstGroup.addAlarm(alarm);
            }
        }

        return rst;
    }

    // Adds the alarm if it has the group's flag and lies within 5 minutes of the group's start or end.
    boolean tryAdd(FLIRSensorAlarm alarm){
        // The do-while(false) lets each check leave early with break. A group with no alarms
        // accepts any alarm and adopts its flag.
        boolean rst = true;
        do {
            if (alarmList.size() == 0) {
                break;
            }
            if (alarm.flag != getFlag()){
                rst = false;
                break;
            }

            // Example: with startTs 0, endTs 180000 and an alarm at 420000, diffStart is 420000
            // and diffEnd is 240000. Because diffEnd is under 300000, the alarm is accepted and
            // endTs widens to 420000, so the window keeps sliding forward.
            long diffStart = Math.abs(alarm.sensorData.ts - startTs);
            long diffEnd = Math.abs(alarm.sensorData.ts - endTs);
            if (diffStart >= 5 *60 *1000 && diffEnd >= 5*60* 1000){
                rst = false;
                break;
            }
        }while (false);

        if (rst){
            addAlarm(alarm);
        }
        return rst;
    }

    void addAlarm(FLIRSensorAlarm alarm){
        alarmList.add(alarm);

        // The first alarm sets both bounds. Later alarms only widen the range, so alarms may
        // arrive out of time order.
        if (alarmList.size() == 1){
            startTs = endTs = alarm.sensorData.ts;
        }
        else{
            long ts = alarm.sensorData.ts;
            if (ts < startTs)
                startTs = ts;
            if (ts > endTs)
                endTs = ts;
        }
    }

    void setRead(boolean read){
        if (read == isRead)
            return;
        isRead = read;
    }

    private static final String TAG = "FLIRSensorAlarmGroup";

    /**
     * If put throws, the error is logged and the object is returned with only the keys written so
     * far.
     */
    public JSONObject toJsonObj(){
        JSONObject groupObj = new JSONObject();

        try {
            groupObj.put("s", startTs);
            groupObj.put("e", endTs);
            groupObj.put("r", isRead);

            JSONArray alarmAry = new JSONArray();
            for(FLIRSensorAlarm alarm: alarmList){
                JSONObject alarmObj = alarm.toJsonObj();
                alarmAry.put(alarmObj);
            }

            groupObj.put("a", alarmAry);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "to json failed:"+e.toString());
        }


        return groupObj;
    }

    /**
     * Reads the whole file in one call, using a buffer sized by available(). Any read or JSON
     * failure is logged and returns null rather than a group.
     */
    static FLIRSensorAlarmGroup fromJson(FLIRVSensor pSensor, FLIRSensorAlarmSetup setup, String path){
        FLIRSensorAlarmGroup rst = null;

        String content = null;
        try{
            File file = new File(path);
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            fileInputStream.close();
            content = new String(buffer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG, "e:"+e.toString());
            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "e:"+e.toString());
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "e:"+e.toString());
            return null;
        }

        rst = new FLIRSensorAlarmGroup(pSensor, setup);
        try {
            JSONObject groupObj = new JSONObject(content);

            // The stored bounds and read state are restored as saved, not recomputed from the
            // alarms.
            rst.startTs = groupObj.getLong("s");
            rst.endTs = groupObj.getLong("e");
            rst.isRead = groupObj.getBoolean("r");

            JSONArray alarmAry = groupObj.getJSONArray("a");
            for(int i =0; i<alarmAry.length(); i++){
                // Alarms that FLIRSensorAlarm.fromJson returns as null are dropped. The rest go
                // straight into alarmList, bypassing tryAdd's flag and time checks and addAlarm's
                // bound updates.
                FLIRSensorAlarm a = FLIRSensorAlarm.fromJson(setup, alarmAry.getJSONObject(i));
                if (a != null)
                    rst.alarmList.add(a);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "e:"+e.toString());
            return null;
        }

        return rst;
    }
}
