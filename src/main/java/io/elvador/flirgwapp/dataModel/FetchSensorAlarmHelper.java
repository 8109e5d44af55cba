/*
 * Walks every sensor of every gateway held by the server and asks over MQTT for one day of
 * readings at a time. It turns each reply's fixed-size records into alarm groups and stores
 * per-sensor history pointers, so a later run can resume where this one stopped.
 * fetchAllSensorAlarmDatas builds a queue and sends the first request.
 * handleFetchSensordataReceived, which is fed replies from outside, decodes them, posts the
 * results to the main thread, moves the pointers and sends the next request. A sensor's
 * needFetchHistoryDataFromStart flag selects one of two modes: walking backward from
 * historyFetchStartTs, or walking forward from historyFetchEndTs up to the current time.
 */
package io.elvador.flirgwapp.dataModel;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.elvador.flirgwapp.AppSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来获取所有sensor的告警数据
 *
 * Pulls alarm data for every sensor of every gateway, one sensor and one day-long window at a
 * time, over MQTT. Only one request is outstanding at a time. Each reply triggers the next
 * request, so progress depends on replies arriving.
 * */
public class FetchSensorAlarmHelper {

    private static String TAG = "FetchSensorAlarmHelper";

    FLIRWinServer winServer;
    Handler mainHandler;

    MqttAndroidClient mqttClient;

    /**
     * Replies are ignored while this is false, so after stopFetch or a finished queue any late
     * reply has no effect.
     */
    boolean isFetching = false;

    /**
     * Sensors still waiting. The head is removed when its turn comes, so fetchingSensor is never
     * in this list.
     */
    List<FLIRVSensor> queueFetchSensorList = new ArrayList<>();
    /**
     * The sensor whose reply is awaited. A reply is accepted only when the last topic segment
     * equals its id.
     */
    FLIRVSensor fetchingSensor = null;
    long fetchStartTs;
    long fetchEndTs;
    /**
     * Set only in forward mode, when the window has been clamped to the current time, so the next
     * reply moves on to the next sensor.
     */
    boolean isFetchToEnd;

    /**
     * Bound to the main looper so alarm results are delivered on the UI thread, whatever thread
     * the MQTT replies arrive on.
     */
    FetchSensorAlarmHelper(FLIRWinServer winServer) {
        this.winServer = winServer;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /** 获取所有sensor的所有告警数据*/
    void fetchAllSensorAlarmDatas() {
        // The client is read again on each run rather than in the constructor, so a reconnected
        // client is picked up.
        mqttClient = winServer.mqttClient;
        if(mqttClient == null || !mqttClient.isConnected()) {
            Log.e(TAG, "Can not fetch data, mqtt status not correct");
            return;
        }

        // Each call rebuilds the queue from scratch, so calling it during a fetch restarts with
        // every sensor.
        queueFetchSensorList.clear();

        for(FLIRGateway gateway : winServer.gatewayList) {
            for(FLIRVSensor sensor : gateway.getSensorList()) {
                queueFetchSensorList.add(sensor);
            }
        }

        isFetching = true;

        fetchNextSensorData();
    }

    void stopFetch() {
        isFetching = false;
        fetchingSensor = null;
        queueFetchSensorList.clear();
    }

    private void fetchNextSensorData() {
        fetchingSensor = null;
        if(queueFetchSensorList.size() == 0) {
            Log.e(TAG, "All sensor data fetch done");
            isFetching = false;
            return;
        }

        // Taking the head gives gateway order, and within each gateway the order of its sensor
        // list.
        fetchingSensor = queueFetchSensorList.get(0);
        queueFetchSensorList.remove(0);

        // Sensors without a valid alarm setup are skipped at once. The recursion walks on until a
        // usable sensor is found or the queue empties.
        if(!fetchingSensor.getAlarmSetup().isValid()) {
            fetchNextSensorData();
            return;
        }

        // A false result means createFetchTs has already moved on to another sensor, so nothing is
        // sent here.
        if(!createFetchTs())
            return;

        fetchSensorData(fetchingSensor, fetchStartTs, fetchEndTs);
    }

    /** 获取下一组数据的起始和结束时间，并考虑start end 超出范围的问题*/
    private boolean createFetchTs() {
        isFetchToEnd = false;

        // Backward mode: the window is the day that ends at the oldest point fetched so far, or at
        // now on the first run.
        if(fetchingSensor.needFetchHistoryDataFromStart) {
            fetchEndTs = fetchingSensor.historyFetchStartTs;
            if(fetchEndTs <= 0) {
                fetchEndTs = System.currentTimeMillis();
            }
            // One day is 86,400,000 ms. For example, an end of 100,000,000 gives a start of
            // 13,600,000.
            fetchStartTs = fetchEndTs - 1000 * 60 * 60 * 24;
        }
        else{
            // Forward mode: the window starts at the newest point fetched so far.
            fetchStartTs = fetchingSensor.historyFetchEndTs;

            // Forward mode needs a stored end pointer. Without one the sensor is skipped and the
            // next one is started.
            if(fetchStartTs <= 0) {
                Log.e(TAG, "historyFetchEndTs <= 0? sensor:" + fetchingSensor.getId());
                fetchNextSensorData();
                return false;
            }

            long curTs = System.currentTimeMillis();
            fetchEndTs = fetchStartTs + 1000 * 60 * 60 * 24;

            // Example: a start of 1,000 ms and a current time of 50,000,000 give an end of
            // 86,401,000, which is clamped to 50,000,000 and marks this window as the last for
            // this sensor.
            if(fetchEndTs >= curTs) {
                fetchEndTs = curTs;
                isFetchToEnd = true;
            }
        }

        return true;
    }

    private void fetchSensorData(FLIRVSensor sensor, long startTs, long endTs) {
        if(sensor == null) {
            Log.e(TAG, "fetchSensorData sensor is null?");
            return;
        }

        JSONObject jBody = new JSONObject();
        MqttMessage message = new MqttMessage();
        try {
            jBody.put("id", sensor.id);
            jBody.put("start", startTs);
            jBody.put("end", endTs);
            message.setPayload(jBody.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply is matched by the sensor id as the last topic segment, so the id placed in the
        // topic must stay last.
        String strTopic = String.format("phone/%s/ask/sensor/data/%s", AppSystem.getDeviceId_2(), sensor.id);
        try {
            mqttClient.publish(strTopic, message);
        } catch (MqttException e) {
            e.printStackTrace();
            Log.e(TAG, "publish " + strTopic + " exception:" + e.toString());
        }
    }

    /**
     * Every reply either sends one new request or moves on to the next sensor. A wrong sensor id
     * or an inactive fetch drops the reply and sends nothing.
     */
    void handleFetchSensordataReceived(String topic, MqttMessage message) {
        if(!isFetching)
            return;

        if(fetchingSensor == null) {
            Log.e(TAG, "sensor data received but current sensor is null?, topic:" + topic);
            return;
        }

        String[] topicParts = topic.split("/");
        String sensorId = topicParts[topicParts.length-1];

        if(!fetchingSensor.id.equals(sensorId)) {
            Log.e(TAG, "Receive unexpect sensor id:" + sensorId + ", topic:" + topic);
            return;
        }

        byte[] payload = message.getPayload();
        // An empty reply means no data. In backward mode this ends the history walk for good; in
        // forward mode it moves the end pointer to now.
        if(payload.length == 0) {
            updateFetchingSensorTs(-1, -1);
            fetchingSensor.saveHistoryFetchStatus();
            fetchNextSensorData();
            return;
        }

        // 每条数据固定22字节
        if(payload.length % 22 != 0) {
            // A malformed reply moves on to the next sensor and leaves its stored pointers
            // unchanged.
            Log.e(TAG, "Receive unexpect payload size:" + payload.length + ", topic:" + topic);
            fetchNextSensorData();
            return;
        }
        int dataSize = payload.length / 22;

        FLIRSensorAlarmSetup alarmSetup = fetchingSensor.alarmSetup;
        List<FLIRSensorAlarm> alarmList = new ArrayList<>();
        long fetchedStartTs = -1;
        long fetchedEndTs = -1;

        for(int i = 0; i < dataSize ; i++) {
            int startPos = i * 22;
            int endPos = startPos + 22;
            byte[] byteData = Arrays.copyOfRange(payload, startPos, endPos);

            // ByteBuffer reads big-endian by default: bytes 0–7 hold the timestamp, and bytes 8–19
            // hold three ints scaled by 10,000 (for example, 253000 gives 25.3).
            long ts = ByteBuffer.wrap(byteData, 0, 8).getLong();

            double temperature = ByteBuffer.wrap(byteData, 8, 4).getInt() / 10000.0;
            double humidity = ByteBuffer.wrap(byteData, 12, 4).getInt() / 10000.0;
            double voltage = ByteBuffer.wrap(byteData, 16, 4).getInt() / 10000.0;

            // Bytes 20–21 hold an unsigned 16-bit value scaled by 100. For example, 0x01 0x2C
            // gives 256 + 44 = 300, which is 3.00 lux.
            int luxHigh = byteData[20] & 0xFF;
            int luxLow = byteData[21] & 0xFF;
            luxHigh = luxHigh << 8;
            double lux = (double) (luxHigh + luxLow) / 100;

            FLIRSensorAlarm alarm = FLIRSensorAlarm.toAlarm(alarmSetup, new FLIRVSensorData(ts, lux, temperature, humidity, voltage));
            if(alarm != null)
                alarmList.add(alarm);

            // The first and last records give the range sent to updateFetchingSensorTs.
            if(i == 0)
                fetchedStartTs = ts;
            if(i == dataSize-1)
                fetchedEndTs = ts;
        }

        // The grouping runs on the reply thread, and only the manager update and the save are
        // posted to the main thread.
        final List<FLIRSensorAlarmGroup> alarmGroupList = FLIRSensorAlarmGroup.toGroupList(fetchingSensor, alarmSetup, alarmList);
        final FLIRVSensor sensor = fetchingSensor;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FLIRSensorAlarmManager.instance().alarmGroupUpdated(alarmGroupList);
                sensor.saveAlarmGroupList(alarmGroupList);
            }
        });

        // 更新数据库里面sensor的指针，好让下次接着获取
        updateFetchingSensorTs(fetchedStartTs, fetchedEndTs);
        fetchingSensor.saveHistoryFetchStatus();

        // 获取下一组数据
        if(isFetchToEnd) {
            fetchNextSensorData();
        }
        else {
            // In backward mode isFetchToEnd is always false, so this branch keeps requesting
            // earlier days for the same sensor until an empty or malformed reply arrives.
            createFetchTs();
            fetchSensorData(fetchingSensor, fetchStartTs, fetchEndTs);
        }
    }

    private void updateFetchingSensorTs(long fetchedStartTs, long fetchedEndTs) {
        // Backward mode: a reply with records moves the start pointer back to its first record.
        // The end pointer is set from the newest record only if it has never been set, so forward
        // mode later has a place to begin.
        if(fetchingSensor.needFetchHistoryDataFromStart) {
            if(fetchedStartTs < 0) {
                fetchingSensor.needFetchHistoryDataFromStart = false;
            }
            else {
                fetchingSensor.historyFetchStartTs = fetchedStartTs;
                if(fetchingSensor.historyFetchEndTs <= 0)
                    fetchingSensor.historyFetchEndTs = fetchedEndTs;
            }
        }
        else {
            // Forward mode: the end pointer goes to the last record received, or to now when the
            // reply was empty.
            if(fetchedStartTs < 0) {
                fetchingSensor.historyFetchEndTs = System.currentTimeMillis();
            }
            else{
                fetchingSensor.historyFetchEndTs = fetchedEndTs;
            }
        }
    }
}
