/*
 * Fetches one sensor's readings for a time range over MQTT, working backward from the end of the
 * range in one-day windows. Each reply passed to handleFetchSensordataReceived is decoded into
 * fetchingDataList, with records from earlier windows placed ahead of those already held, and then
 * either sends the request for the next earlier window or ends the fetch. fetchData must be called
 * first to reset the state and send the first request. The done callback gets status -1 when the
 * client is not connected or a publish fails, and status 0 on the main thread when the fetch ends.
 */
package io.elvador.flirgwapp.dataModel;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.common.GeneralOnDone;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSensorDataHelper {

    private static String TAG = "FetchSensorDataHelper";

    FLIRWinServer winServer;
    Handler mainHandler;

    MqttAndroidClient mqttClient;

    boolean isFetching = false;

    FLIRVSensor fetchingSensor = null;
    long targetStartTs;
    long targetEndTs;
    /**
     * -1 tells createFetchTs that no window has been made yet, so the first window ends at
     * targetEndTs.
     */
    long curFetchStartTs = -1;
    long curFetchEndTs = -1;
    /**
     * Set once a window has been clamped to targetStartTs, so the next reply ends the fetch.
     */
    boolean isFetchToEnd;

    List<FLIRVSensorData> fetchingDataList = new ArrayList<>();

    GeneralOnDone fetchOnDone;

    FetchSensorDataHelper(FLIRWinServer winServer) {
        this.winServer = winServer;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    void fetchData(FLIRVSensor fetchingSensor, long startTs, long endTs, GeneralOnDone onDone) {
        mqttClient = winServer.mqttClient;
        if(mqttClient == null || !mqttClient.isConnected()) {
            Log.e(TAG, "Can not fetch data, mqtt status not correct");
            // Status -1 means a request could not be sent; status 0 means the fetch finished.
            if(onDone != null)
                onDone.onDone(null, -1, null);
            return;
        }

        // A negative start means no lower bound: the walk starts at the current time, ignores the
        // given end and goes back until an empty reply arrives.
        if(startTs < 0)
            endTs = System.currentTimeMillis();

        this.fetchingSensor = fetchingSensor;
        this.targetStartTs = startTs;
        this.targetEndTs = endTs;
        this.fetchOnDone = onDone;
        curFetchEndTs = -1;
        curFetchStartTs = -1;
        isFetchToEnd = false;

        fetchingDataList.clear();

        createFetchTs();

        isFetching = true;

        fetchSensorData(fetchingSensor, curFetchStartTs, curFetchEndTs);
    }

    void stopFetch() {
        isFetching = false;
        fetchingSensor = null;
        mqttClient = null;
    }

    /** 获取下一组数据的起始和结束时间，并考虑start end 超出范围的问题*/
    private void createFetchTs() {
        if(curFetchEndTs < 0) {
            curFetchEndTs = targetEndTs;
        }
        else {
            // The next window ends 1 ms before the previous start, so windows do not share a
            // timestamp.
            curFetchEndTs = curFetchStartTs - 1;
        }

        curFetchStartTs = curFetchEndTs - 1000 * 60 * 60 * 24;

        // Example: with a target of 10,000,000 to 100,000,000, the first window is 13,600,000 to
        // 100,000,000. The second window would start below the target, so it is clamped to
        // 10,000,000 to 13,599,999 and marked as the last.
        if(targetStartTs > 0 && curFetchStartTs < targetStartTs) {
            curFetchStartTs = targetStartTs;
            isFetchToEnd = true;
        }
    }

    private void fetchSensorData(FLIRVSensor sensor, long startTs, long endTs) {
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

        String strTopic = String.format("phone/%s/ask/sensor/data/%s", AppSystem.getDeviceId_2(), sensor.id);
        try {
            mqttClient.publish(strTopic, message);
        } catch (MqttException e) {
            e.printStackTrace();
            Log.e(TAG, "publish " + strTopic + " exception:" + e.toString());
            // A failed publish ends the fetch and reports -1, because no reply will come to drive
            // the next step.
            stopFetch();
            if(fetchOnDone != null)
                fetchOnDone.onDone(null, -1, null);
        }
    }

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
        // An empty reply, like a malformed one below, ends the whole fetch with status 0 and keeps
        // the records gathered so far.
        if(payload.length == 0) {
            handleCurSensorFetchDone();
            return;
        }

        // 每条数据固定22字节
        if(payload.length % 22 != 0) {
            Log.e(TAG, "Receive unexpect payload size:" + payload.length + ", topic:" + topic);
            handleCurSensorFetchDone();
            return;
        }
        int dataSize = payload.length / 22;

        // Walking from the last record to the first and inserting each at index 0 keeps the
        // payload's order, ahead of the records from later windows.
        for(int i = dataSize-1; i >= 0 ; i--) {
            int startPos = i * 22;
            int endPos = startPos + 22;
            byte[] byteData = Arrays.copyOfRange(payload, startPos, endPos);

            // Big-endian layout: an 8-byte timestamp, three 4-byte ints divided by 10,000, and an
            // unsigned 2-byte lux value divided by 100.
            long ts = ByteBuffer.wrap(byteData, 0, 8).getLong();

            double temperature = ByteBuffer.wrap(byteData, 8, 4).getInt() / 10000.0;
            double humidity = ByteBuffer.wrap(byteData, 12, 4).getInt() / 10000.0;
            double voltage = ByteBuffer.wrap(byteData, 16, 4).getInt() / 10000.0;

            int luxHigh = byteData[20] & 0xFF;
            int luxLow = byteData[21] & 0xFF;
            luxHigh = luxHigh << 8;
            double lux = (double) (luxHigh + luxLow) / 100;

            FLIRVSensorData data = new FLIRVSensorData(ts, lux, temperature, humidity, voltage);
            fetchingDataList.add(0, data);
        }

        if(isFetchToEnd) {
            handleCurSensorFetchDone();
        }
        else {
            createFetchTs();
            fetchSensorData(fetchingSensor, curFetchStartTs, curFetchEndTs);
        }
    }

    void handleCurSensorFetchDone() {
        // Replies may arrive off the main thread, so the ending is re-posted to make sure the
        // callback runs on the main thread.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleCurSensorFetchDone();
                }
            });

            return;
        }

        // State is cleared before the callback, so replies that arrive later are ignored. The
        // gathered records stay in fetchingDataList and are not passed to the callback.
        stopFetch();
        if(fetchOnDone != null)
            fetchOnDone.onDone(null, 0, null);
    }
}
