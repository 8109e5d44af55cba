package io.elvador.flirgwapp.dataModel;

import android.os.Handler;
import android.util.Log;

import io.elvador.flirgwapp.AppSystem;

import java.nio.ByteBuffer;
import java.util.Random;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FakeMqttHandler {
    static final String TAG = "FakeMqttHandler";
    static FakeMqttHandler _instance = null;

    public static void run() {
        if (_instance == null) {
            _instance = new FakeMqttHandler();
        }
    }

    MqttAndroidClient mqttClient;
    Handler handler = new Handler();

    private FakeMqttHandler() {
        doMqttConnect();
    }

    private void doMqttConnect() {
        String clientId = "AndroidFake" + System.currentTimeMillis();
        String brokerUrl = "tcp://broker.hivemq.com:1883";
        mqttClient = new MqttAndroidClient(AppSystem.getContext(), brokerUrl, clientId);

        mqttClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectionLost(Throwable cause) {
                // mqtt 连接断开回调
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // mqtt topic 更新消息回调
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // mqtt 连接成功回调
            }
        });

        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(false);

        try {
            mqttClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mqttClient.setBufferOpts(disconnectedBufferOptions);
                    onMqttConnectSuccess();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e("xx", "Failed to connect to: " + brokerUrl);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    void onMqttConnectSuccess() {

        {
            String topic = String.format("phone/%s/ask/protocol", AppSystem.getDeviceId_2());
            Log.e(TAG, "topic:" + topic);
            try {
                mqttClient.subscribe(topic, 0, null, null, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        handleProtolCheck(topic, message);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        {
            String topic = String.format("phone/%s/ask/sensor/data/+", AppSystem.getDeviceId_2());
            try {
                mqttClient.subscribe(topic, 0, null, null, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        handleRequestSensorData(topic, message);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        {
            String topic = String.format("phone/%s/ask/config", AppSystem.getDeviceId_2());
            try {
                mqttClient.subscribe(topic, 0, null, null, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        handleRequestServerConfig(topic, message);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        {
            String topic = String.format("phone/%s/update/image/+/ts/+/ext/+", AppSystem.getDeviceId_2());
            try {
                mqttClient.subscribe(topic, 0, null, null, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        handleUpdateSensorImage(topic, message);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        // periodly send sensor data
        periodSensData();

        {
            String topic = String.format("phone/%s/request/gw/add", AppSystem.getDeviceId_2());
            try {
                mqttClient.subscribe(topic, 0, null, null, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        handleGatewayAdd(topic, message);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        {
            // phone/{phone_id}/ask/gw/{gw_id}/unlink/sensorlist
            String topic = String.format("phone/%s/ask/gw/+/unlink/sensorlist", AppSystem.getDeviceId_2());

            try {
                mqttClient.subscribe(topic, 0, null, null, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        handleUnlinkSensorList(topic, message);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        {
            // phone/{phone_id}/request/gw/{gw_id}/modify/sensorlist
            String topic = String.format("phone/%s/request/gw/+/modify/sensorlist", AppSystem.getDeviceId_2());
            try {
                mqttClient.subscribe(topic, 0, null, null, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        handleModifySensorList(topic, message);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

    }

    void handleProtolCheck(String topic, MqttMessage message) {
        Log.e(TAG, "receive protocol check:" + topic);
        try {
            JSONObject obj = new JSONObject();
            obj.put("version", 100);
            obj.put("id", "XXX");
            MqttMessage respMsg = new MqttMessage();
            respMsg.setPayload(obj.toString().getBytes());
            String respTopic = String.format("server/XXX/resp/%s/protocol", AppSystem.getDeviceId_2());
            mqttClient.publish(respTopic, respMsg);

        } catch (MqttException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void handleRequestServerConfig(String topic, MqttMessage message) {

        JSONObject resObj = new JSONObject();
        try {
            resObj.put("id", AppSystem.getDeviceId_2());
            resObj.put("location", "xx.xx.xx.xx");
            resObj.put("name", "Fake Server");
            resObj.put("ts", 5566);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FLIRGateway fakeGw = new FLIRTcpGateway("FakeGW1", "Fake GW1");
        {
            FLIRVSensor sensor = new FLIRVSensor("FX064VS-FC0CCC-5", "FX064VS-FC0CCC-5");
            sensor.groupName = "Group A";
            sensor.assetName = "Asset 1";
            sensor.testPointName = "Test Point 5";
            sensor.alarmSetup.id = 1234;
            fakeGw.addSensor(sensor);
        }
        {
            FLIRVSensor sensor = new FLIRVSensor("FX064VS-FC0CCC-4", "FX064VS-FC0CCC-4");
            sensor.groupName = "Group 2";
            sensor.assetName = "Asset 2";
            sensor.testPointName = "Test Point 4";
            sensor.alarmSetup.id = 1234;
            fakeGw.addSensor(sensor);
        }
        {
            FLIRVSensor sensor = new FLIRVSensor("FX064VS-FC0CCC-3", "FX064VS-FC0CCC-3");
            sensor.groupName = "Group 1";
            sensor.assetName = "Asset 2";
            sensor.testPointName = "Test Point 3";
            sensor.alarmSetup.id = 1234;
            fakeGw.addSensor(sensor);
        }

        try {
            JSONArray gwArray = new JSONArray();
            JSONObject gwObj = fakeGw.toJsonObj();
            gwArray.put(gwObj);
            resObj.put("gateways", gwArray);

            MqttMessage respMsg = new MqttMessage();
            respMsg.setPayload(resObj.toString().getBytes());
            String respTopic = String.format("server/XXX/resp/%s/config", AppSystem.getDeviceId_2());
            mqttClient.publish(respTopic, respMsg);

        } catch (MqttException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    void handleRequestSensorData(String topic, MqttMessage message) {
        long startTs = 0;
        long endTs = 0;

        try {
            JSONObject tmpObj = new JSONObject(new String(message.getPayload()));
            startTs = tmpObj.getLong("start");
            endTs = tmpObj.getLong("end");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String[] topicSegs = topic.split("/");
        String phoneId = topicSegs[1];
        String sensorId = topicSegs[5];

        // if these data is very old, server will reply empty raw data
        long currentTs = System.currentTimeMillis();
        long expiredTs = currentTs - 1000 * 60 * 60 * 24 * 15;

        String respTopic = String.format("server/XXX/resp/%s/sensor/data/%s", phoneId, sensorId);

        if (endTs < expiredTs) {
            try {
                mqttClient.publish(respTopic, new MqttMessage());

            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            try {
                MqttMessage fakeSensorDataMsg = new MqttMessage();

                // generate fake sensor data
                final int minuteMs = 1000 * 60;
                long fromTs = Math.max(startTs, expiredTs);
                long toTs = Math.min(endTs, currentTs);
                int totalMinutes = (int) Math.max(0, (toTs - fromTs) / minuteMs);
                ByteBuffer sensorDataBuf = ByteBuffer.allocate(22 * totalMinutes);
                Random rand = new Random();
                for (int i = 0; i < totalMinutes; ++i) {
                    int x = (int) (10000 * (rand.nextFloat() - rand.nextFloat()));
                    int y = (int) (10000 * (rand.nextFloat() - rand.nextFloat()));
                    int z = (int) (10000 * (rand.nextFloat() - rand.nextFloat()));
                    int temp = (int) (100 * (15 + rand.nextFloat() + rand.nextInt(15)));

                    sensorDataBuf.putLong(fromTs + (long) minuteMs * i);
                    sensorDataBuf.putInt(x);
                    sensorDataBuf.putInt(y);
                    sensorDataBuf.putInt(z);
                    sensorDataBuf.put(intToBytes(temp));
                }
                byte[] tempResult = sensorDataBuf.array();
                fakeSensorDataMsg.setPayload(tempResult);
                mqttClient.publish(respTopic, fakeSensorDataMsg);
            } catch (MqttException e) {
                Log.e(TAG, "e:" + e.toString());
                e.printStackTrace();
            }
        }
    }

    void handleUpdateSensorImage(String topic, MqttMessage message) {
        Log.e(TAG, "handleUpdateSensorImage:" + topic);
    }

    void handleGatewayAdd(String topic, MqttMessage message) {
        JSONObject resObj = new JSONObject();
        try {
            JSONObject reqObj = new JSONObject(new String(message.getPayload()));
            String gwId = reqObj.getString("id");

            resObj.put("id", gwId);
            resObj.put("result", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        FLIRGateway fakeGw = new FLIRTcpGateway("FakeGW2", "Fake GW2");
        {
            FLIRVSensor sensor = new FLIRVSensor("FX064VS-FC0CCC-5", "FX064VS-FC0CCC-5");
            sensor.groupName = "Group A";
            sensor.assetName = "Asset 1";
            sensor.testPointName = "Test Point 5";
            sensor.alarmSetup.id = 1234;
            fakeGw.addSensor(sensor);
        }
        {
            FLIRVSensor sensor = new FLIRVSensor("FX064VS-FC0CCC-4", "FX064VS-FC0CCC-4");
            sensor.groupName = "Group 2";
            sensor.assetName = "Asset 2";
            sensor.testPointName = "Test Point 4";
            sensor.alarmSetup.id = 1234;
            fakeGw.addSensor(sensor);
        }
        {
            FLIRVSensor sensor = new FLIRVSensor("FX064VS-FC0CCC-3", "FX064VS-FC0CCC-3");
            sensor.groupName = "Group 1";
            sensor.assetName = "Asset 2";
            sensor.testPointName = "Test Point 3";
            sensor.alarmSetup.id = 1234;
            fakeGw.addSensor(sensor);
        }

        try {
            JSONArray gwArray = new JSONArray();
            JSONObject gwObj = fakeGw.toJsonObj();
            gwArray.put(gwObj);
            resObj.put("config", gwArray);

            MqttMessage respMsg = new MqttMessage();
            respMsg.setPayload(resObj.toString().getBytes());
            String respTopic = String.format("server/XXX/resp/%s/gw/add", AppSystem.getDeviceId_2());
            mqttClient.publish(respTopic, respMsg);

        } catch (MqttException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void handleUnlinkSensorList(String topic, MqttMessage message) {

        try {
            JSONArray respJArray = new JSONArray();

            JSONObject sensor1 = new JSONObject();
            sensor1.put("id", "0cef32");
            sensor1.put("signal", 80);
            sensor1.put("power", 70);

            JSONObject sensor2 = new JSONObject();
            sensor2.put("id", "0cef33");
            sensor2.put("signal", 90);
            sensor2.put("power", 100);

            respJArray.put(sensor1);
            respJArray.put(sensor2);

            MqttMessage fakeMsg = new MqttMessage();
            fakeMsg.setPayload(respJArray.toString().getBytes());
            String respTopic = String.format("server/XXX/resp/%s/gw/XXX/unlink/sensorlist", AppSystem.getDeviceId_2());
            mqttClient.publish(respTopic, fakeMsg);

        } catch (MqttException e) {
            Log.e(TAG, "e:" + e.toString());
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void handleModifySensorList(String topic, MqttMessage message) {
        try {
            String respTopic = String.format("server/XXX/resp/%s/gw/XXX/modify/sensorlist", AppSystem.getDeviceId_2());
            mqttClient.publish(respTopic, message);
        } catch (MqttException e) {
            Log.e(TAG, "e:" + e.toString());
            e.printStackTrace();
        }
    }

    void periodSensData() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    FLIRVSensorData fakeData = new FLIRVSensorData();
                    Random rand = new Random();
                    fakeData.sensorId = "FX064VS-FC0CCC-3";
                    fakeData.ts = System.currentTimeMillis();
                    fakeData.temperature = 15 + rand.nextFloat() + rand.nextInt(15);

                    MqttMessage fakeSensorDataMsg = new MqttMessage();
                    fakeSensorDataMsg.setPayload(fakeData.toJson().toString().getBytes());
                    String topic = String.format("server/%s/update/gw/FakeGW1/sensorData", AppSystem.getDeviceId_2());
                    mqttClient.publish(topic, fakeSensorDataMsg);
                } catch (MqttException e) {
                    Log.e(TAG, "e:" + e.toString());
                    e.printStackTrace();
                }

                periodSensData();
            }
        }, 10000);

    }

    private static byte[] intToBytes(final int i) {
        byte[] result = new byte[2];
        result[0] = (byte) ((i >> 8) & 0xFF);
        result[1] = (byte) ((i >> 0) & 0xFF);
        return result;
    }
}
