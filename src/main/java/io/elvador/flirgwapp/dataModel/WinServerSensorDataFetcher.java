/*
 * Fetches each sensor's stored history from a server over MQTT, one sensor at a time and one day
 * per request. initSensorList queues every sensor of every gateway, and fetchAllSensorDatas then
 * starts the run. fetchNextSensorData moves the head of the queue into fetchingSensor, and
 * fetchSensorData publishes a request for the window just before the previous one. Replies arrive
 * at handleFetchSensordataReceived, which decodes fixed 34-byte records, hands them to the sensor
 * and asks for the next older day. An empty, mismatched or malformed reply moves on to the next
 * sensor; isFetching gates replies, and stopFetch clears it.
 */
package io.elvador.flirgwapp.dataModel;

import android.util.Log;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.util.ByteUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class WinServerSensorDataFetcher {
    static final String TAG = "WinServerSensorDataFetcher";

    FLIRWinServer winServer;
    boolean isFetching;         // all sensor data's fetch routine started

    boolean isFetchToEnd;
    long fetchStartTs, fetchEndTs;
    /**
     * Sensor whose reply is awaited. It is null between sensors and after stopFetch, and replies
     * that arrive then are dropped.
     */
    FLIRVSensor fetchingSensor;
    /**
     * Work queue consumed from the front. initSensorList fills it, and each sensor is removed as
     * its fetch starts.
     */
    List<FLIRVSensor> queueFetchSensorList;

    /**
     * An 8-byte timestamp, a 2-byte temperature and six 4-byte axis values make 34 bytes per
     * record.
     */
    final static int EACH_PAYLOAD_SIZE = (8 + 2 + 4 + 4 + 4 + 4 + 4 + 4);
    MqttAndroidClient mqttClient;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms per request window.
     */
    final static int FETCHING_PERIOD = 24 * 60 * 60 * 1000;      // one day for one fetching

    WinServerSensorDataFetcher(FLIRWinServer winServer) {
        this.winServer = winServer;
        isFetching = false;
        queueFetchSensorList = new ArrayList<FLIRVSensor>();
    }

    /**
     * Rebuilds the queue from the server's current gateways, dropping anything left from an
     * earlier run.
     */
    void initSensorList() {
        queueFetchSensorList.clear();

        for (FLIRGateway gw : winServer.getGatewayList()) {
            for (FLIRVSensor sensor : gw.getSensorList()) {
                queueFetchSensorList.add(sensor);
            }
        }
    }

    void fetchAllSensorDatas() {

        mqttClient = winServer.mqttClient;

        // The client is read from the server at each start, so a replaced client is picked up.
        // Without a live connection, isFetching stays false and nothing is queued for sending.
        if (mqttClient == null || !winServer.isConnecting()) {
            Log.e(TAG, "Can not fetch data, mqtt status not correct");
            return;
        }

        isFetching = true;
        fetchNextSensorData();
    }

    void stopFetch() {
        isFetching = false;
        fetchingSensor = null;
    }

    void fetchNextSensorData() {
        fetchingSensor = null;

        Log.e(TAG, "fetchNextSensorData, queueFetchSensorList:" + queueFetchSensorList.size());

        // An empty queue ends the run. Otherwise the head sensor is removed before its request, so
        // a failed publish moves on instead of repeating it.
        if (queueFetchSensorList.size() == 0) {

            // fetch all sensor done
            Log.e(TAG, "All sensor data fetch done");
            isFetching = false;
            return;

        } else {
            fetchingSensor = queueFetchSensorList.get(0);
            queueFetchSensorList.remove(0);
            fetchSensorData();
        }
    }

    /**
     * Expects fetchingSensor to be set by fetchNextSensorData or left set by the reply handler.
     */
    void fetchSensorData() {
        FLIRVSensor sensor = fetchingSensor;

        long startTs = sensor.historyFetchStartTs;
        long endTs;

        // A negative end marks a sensor with no window yet, so its first window ends now. After
        // that, each new window ends at the previous window's start, walking back one day per
        // request. Example: now = 1,000,000,000 gives 913,600,000..1,000,000,000, then
        // 827,200,000..913,600,000.
        if (sensor.historyFetchEndTs < 0) {
            endTs = System.currentTimeMillis();
        } else {
            endTs = sensor.historyFetchStartTs;
        }

        startTs = endTs - FETCHING_PERIOD;

        // Kept on the sensor so that saveHistoryFetchStatus and the next request continue from
        // this window.
        sensor.historyFetchStartTs = startTs;
        sensor.historyFetchEndTs = endTs;

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id", sensor.getId());
            jsonObj.put("start", startTs);
            jsonObj.put("end", endTs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The sensor id is the last topic segment, which handleFetchSensordataReceived compares
        // against.
        String topic = String.format("phone/%s/ask/sensor/data/%s", AppSystem.getDeviceId_2(), sensor.getId());
        MqttMessage messge = new MqttMessage();
        messge.setPayload(jsonObj.toString().getBytes());

        try {
            mqttClient.publish(topic, messge);
        } catch (MqttException e) {
            e.printStackTrace();
            fetchNextSensorData();
        }
    }

    void handleFetchSensordataReceived(String topic, MqttMessage msg) {
        Log.e(TAG, "handleFetchSensordataReceived:" + topic);

        if (!isFetching)
            return;

        if (fetchingSensor == null) {
            Log.e(TAG, "sensor data received but current sensor is null? topic:" + topic);
            return;
        }

        // Example: a topic ending in "/data/ab12" yields "ab12", which is compared ignoring case.
        String[] parts = topic.split("/");
        String sensorId = parts[parts.length - 1];

        if (!fetchingSensor.getId().equalsIgnoreCase(sensorId)) {
            Log.e(TAG, String.format("Receive unexpect sensor id:%s, topic:%s", sensorId, topic));
            fetchNextSensorData();
            return;
        }

        byte[] data = msg.getPayload();

        // An empty payload means no history for this window. The status is saved and this sensor
        // is finished.
        if (data == null || data.length == 0) {
            fetchingSensor.saveHistoryFetchStatus();
            fetchNextSensorData();
            return;
        }

        // Example: 68 bytes give two records, while 70 bytes leave a remainder of 2 and the whole
        // reply is dropped.
        if (data.length % EACH_PAYLOAD_SIZE != 0) {
            Log.e(TAG, String.format("Receive unexpect payload size:%d, topic:%s", data.length, topic));
            fetchNextSensorData();
            return;
        }

        int totalDatas = data.length / EACH_PAYLOAD_SIZE;
        List<FLIRVSensorData> sensorDataList = new ArrayList<FLIRVSensorData>();

        Log.e(TAG, String.format("totalDatas:%d, sensorId:%s", totalDatas, sensorId));


        for (int i = 0; i < totalDatas; i++) {
            byte[] dataBytes = Arrays.copyOfRange(data, i * EACH_PAYLOAD_SIZE, i * EACH_PAYLOAD_SIZE + EACH_PAYLOAD_SIZE);

            // Fields are little-endian at offsets 0, 8, 10, 14, 18, 22, 26 and 30 within the
            // record.
            long ts = ByteBuffer.wrap(dataBytes, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            int temp = ByteUtil.twoBytes2SignedInt(Arrays.copyOfRange(dataBytes, 8, 10));

            int xAcc = ByteBuffer.wrap(dataBytes, 10, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            int yAcc = ByteBuffer.wrap(dataBytes, 14, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            int zAcc = ByteBuffer.wrap(dataBytes, 18, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            int xVel = ByteBuffer.wrap(dataBytes, 22, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            int yVel = ByteBuffer.wrap(dataBytes, 26, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            int zVel = ByteBuffer.wrap(dataBytes, 30, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();


            // Temperature is in hundredths (2345 becomes 23.45) and axis values in
            // hundred-thousandths (150000 becomes 1.5).
            sensorDataList.add(new FLIRVSensorData(ts,
                    temp / 100.0,
                    xAcc / 100000.0, yAcc / 100000.0, zAcc / 100000.0, xVel / 100000.0, yVel / 100000.0, zVel / 100000.0
            ));
        }

        fetchingSensor.updateSensorDatas(sensorDataList);
        fetchingSensor.saveHistoryFetchStatus();
        // Requests the next older day for the same sensor; the chain goes on until an empty or
        // rejected reply.
        fetchSensorData();
    }
}
