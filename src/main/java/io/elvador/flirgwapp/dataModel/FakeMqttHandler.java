/*
 * Runs an MQTT responder that answers phone requests published under phone/<phoneId>/... and
 * replies on server/XXX/resp/<phoneId>/... topics. run() builds the single instance once. Its
 * constructor starts a HandlerThread, builds the configuration, connects, subscribes and starts a
 * periodic sample publisher. Every incoming message and every timer tick is re-posted onto that
 * one handler thread, so config, phoneIds and images are only touched there and need no locking.
 * Sample bytes come from FakeStandaloneGateway.produceRecord, so MQTT replies and the TCP gateway
 * describe the same sensors. sendConfig must not be called before run().
 */
package io.elvador.flirgwapp.dataModel;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server that the app reaches over MQTT: it answers the phone's requests on the
 * broker named by the system property fake.mqtt.broker (see README). Its one gateway is the one
 * FakeStandaloneGateway serves, at the address in fake.gateway.ip; its samples are computed as
 * that gateway computes them. It keeps the configuration and sensor images that phones send it.
 */
public class FakeMqttHandler {
    static final String TAG = "FakeMqttHandler";
    static final String SERVER_ID = "XXX";
    /**
     * Spacing of the history summaries: 10 × 60 × 1000 = 600,000 ms.
     */
    static final long HISTORY_INTERVAL_MS = 10 * 60 * 1000;
    /**
     * Set only by run(). sendConfig reads it without a check, so run() has to come first.
     */
    static FakeMqttHandler _instance = null;

    /** Connects and subscribes before it returns, so the app's first request is heard. */
    public static void run() {
        // Later calls do nothing, so there is only ever one client, one handler thread and one
        // timer.
        if (_instance == null) {
            _instance = new FakeMqttHandler();
        }
    }

    /** Sends the configuration again to every phone that asked for it. */
    public static void sendConfig() {
        // The loop runs on the handler thread, so it never overlaps handleRequestServerConfig
        // adding a phone to the same set.
        _instance.handler.post(new Runnable() {
            @Override
            public void run() {
                for (String phoneId : _instance.phoneIds) {
                    _instance.publishConfig(phoneId);
                }
            }
        });
    }

    /**
     * Stays null if the client cannot be created. In that case nothing is subscribed and nothing
     * is published.
     */
    MqttClient mqttClient;
    Handler handler;
    /**
     * Built by createConfig, changed by handleUpdateServerConfig, and read on every periodic
     * publish and config request.
     */
    JSONObject config;
    /**
     * Phones that have asked for the configuration. A phone that asks twice is kept once.
     */
    final Set<String> phoneIds = new HashSet<>();
    /**
     * Image bytes keyed by sensor id. A later upload for the same sensor replaces the earlier one.
     */
    final Map<String, byte[]> images = new HashMap<>();

    /**
     * The handler must exist before doMqttConnect, because subscriptions and the timer post to it.
     * The config must exist too, because replies and the timer read it as soon as subscriptions
     * are live.
     */
    private FakeMqttHandler() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        config = createConfig();
        doMqttConnect();
    }

    private void doMqttConnect() {
        // Appending the current milliseconds gives each run its own client id. Under MQTT, a
        // second connection with the same id would push the first one off the broker.
        String clientId = "AndroidFake" + System.currentTimeMillis();
        // The fake.mqtt.broker system property overrides the built-in default broker URL.
        String brokerUrl = System.getProperty("fake.mqtt.broker", "tcp://broker.hivemq.com:1883");
        try {
            mqttClient = new MqttClient(brokerUrl, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            e.printStackTrace();
            // Without a client, the method gives up before connecting, so no topic is subscribed.
            return;
        }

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
        // Lost connections are re-established by the client. Clean session means the broker keeps
        // no subscriptions or queued messages from earlier sessions.
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);

        try {
            // connect blocks until the broker accepts or refuses. Subscriptions are made only
            // after acceptance, so every subscription exists before the constructor returns.
            mqttClient.connect(options);
            onMqttConnectSuccess();
        } catch (MqttException e) {
            Log.e("xx", "Failed to connect to: " + brokerUrl);
            e.printStackTrace();
        }
    }

    /** Subscribes to a request topic of every phone; each message is handled on the fake's thread. */
    void subscribe(String topic, final IMqttMessageListener listener) {
        try {
            // QoS 0. Paho delivers on its own callback thread; re-posting moves the work onto the
            // handler thread.
            mqttClient.subscribe(topic, 0, new IMqttMessageListener() {
                @Override
                public void messageArrived(final String topic, final MqttMessage message) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.messageArrived(topic, message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    void onMqttConnectSuccess() {

        {
            // The + wildcard matches exactly one level, the phone id, which each handler reads
            // back as split("/")[1].
            String topic = "phone/+/ask/protocol";
            Log.e(TAG, "topic:" + topic);
            subscribe(topic, new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    handleProtolCheck(topic, message);
                }
            });
        }

        {
            // Segments are phone(0)/<phone>(1)/ask(2)/sensor(3)/data(4)/<sensor>(5). The handler
            // takes the sensor id from index 5.
            String topic = "phone/+/ask/sensor/data/+";
            subscribe(topic, new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    handleRequestSensorData(topic, message);
                }
            });
        }

        {
            String topic = "phone/+/ask/config";
            subscribe(topic, new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    handleRequestServerConfig(topic, message);
                }
            });
        }

        {
            // The sensor id sits at segment 4. The ts and ext values are matched but not read.
            String topic = "phone/+/update/image/+/ts/+/ext/+";
            subscribe(topic, new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    handleUpdateSensorImage(topic, message);
                }
            });
        }

        // Three topics share one listener that dispatches on the topic text. Anything that is
        // neither raw nor image falls through to update/config.
        for (String request : new String[]{"ask/sensor/raw/+", "ask/image/+", "update/config"}) {
            subscribe("phone/+/" + request, new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    if (topic.contains("/ask/sensor/raw/")) {
                        handleRequestSensorRawData(topic, message);
                    } else if (topic.contains("/ask/image/")) {
                        handleRequestSensorImage(topic);
                    } else {
                        handleUpdateServerConfig(message);
                    }
                }
            });
        }

        // periodly send sensor data
        periodSensData();

        {
            // Reply goes to server/XXX/resp/<phone>/gw/add.
            String topic = "phone/+/request/gw/add";
            subscribe(topic, new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    handleGatewayAdd(topic, message);
                }
            });
        }

        {
            // phone/{phone_id}/ask/gw/{gw_id}/unlink/sensorlist
            String topic = "phone/+/ask/gw/+/unlink/sensorlist";

            // The reply ignores the gateway segment of the request and always names XXX.
            subscribe(topic, new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    handleUnlinkSensorList(topic, message);
                }
            });
        }

        {
            // phone/{phone_id}/request/gw/{gw_id}/modify/sensorlist
            String topic = "phone/+/request/gw/+/modify/sensorlist";
            subscribe(topic, new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    handleModifySensorList(topic, message);
                }
            });
        }

    }

    /**
     * Replies with a fixed protocol version of 100 and the server id. The reply topic reuses the
     * requesting phone's id from segment 1.
     */
    void handleProtolCheck(String topic, MqttMessage message) {
        Log.e(TAG, "receive protocol check:" + topic);
        try {
            JSONObject obj = new JSONObject();
            obj.put("version", 100);
            obj.put("id", SERVER_ID);
            MqttMessage respMsg = new MqttMessage();
            respMsg.setPayload(obj.toString().getBytes());
            String respTopic = String.format("server/XXX/resp/%s/protocol", topic.split("/")[1]);
            mqttClient.publish(respTopic, respMsg);

        } catch (MqttException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Remembers the phone so that sendConfig can push later changes to it, then answers at once.
     */
    void handleRequestServerConfig(String topic, MqttMessage message) {
        String phoneId = topic.split("/")[1];
        phoneIds.add(phoneId);
        publishConfig(phoneId);
    }

    /**
     * Publishes the whole current config as JSON text. Because it runs on the handler thread, it
     * sees any update already applied.
     */
    void publishConfig(String phoneId) {
        try {
            MqttMessage respMsg = new MqttMessage();
            respMsg.setPayload(config.toString().getBytes());
            String respTopic = String.format("server/XXX/resp/%s/config", phoneId);
            mqttClient.publish(respTopic, respMsg);

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /** Its one gateway, with the sensors that the gateway has installed and alarm bounds on temperature. */
    JSONObject createConfig() {
        JSONObject resObj = new JSONObject();
        try {
            resObj.put("id", SERVER_ID);
            resObj.put("location", "xx.xx.xx.xx");
            resObj.put("name", "Fake Server");
            // Fixed starting timestamp. A phone's update replaces it through
            // handleUpdateServerConfig.
            resObj.put("ts", 5566);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Uses the same id that FakeStandaloneGateway serves. Its address comes from
        // fake.gateway.ip, or an empty string when that property is unset.
        FLIRGateway fakeGw = new FLIRTcpGateway(FakeStandaloneGateway.GATEWAY_ID, "Fake GW1");
        fakeGw.setIp(System.getProperty("fake.gateway.ip", ""));
        {
            // periodSensData and the data handlers strip the first four characters, turning
            // "SV87ABCDE0" into "ABCDE0". That is one of the names FakeStandaloneGateway installs
            // at start.
            FLIRVSensor sensor = new FLIRVSensor("SV87ABCDE0", "SV87ABCDE0");
            sensor.groupName = "Group A";
            sensor.assetName = "Asset 1";
            sensor.testPointName = "Test Point 5";
            sensor.alarmSetup.id = 1234;
            // produceRecord yields temperatures of about 25 to 27 C plus noise, all above this
            // bound.
            sensor.alarmSetup.tempMax = 20;
            fakeGw.addSensor(sensor);
        }
        {
            FLIRVSensor sensor = new FLIRVSensor("SV87ABCDE1", "SV87ABCDE1");
            sensor.groupName = "Group 2";
            sensor.assetName = "Asset 2";
            sensor.testPointName = "Test Point 4";
            sensor.alarmSetup.id = 1234;
            sensor.alarmSetup.tempMax = 20;
            fakeGw.addSensor(sensor);
        }

        try {
            JSONArray gwArray = new JSONArray();
            // periodSensData later reads gateways[0].sensors[i].id from this structure, so the
            // first gateway must carry a sensors array with id fields.
            JSONObject gwObj = fakeGw.toJsonObj();
            gwArray.put(gwObj);
            resObj.put("gateways", gwArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resObj;
    }

    /** A phone's configuration update becomes the server's, under the server's id and name. */
    void handleUpdateServerConfig(MqttMessage message) {
        // Only ts and gateways are replaced; id, name and location keep the server's values. If ts
        // parses but gateways is missing, ts alone is updated before the exception stops the rest.
        try {
            JSONObject update = new JSONObject(new String(message.getPayload()));
            config.put("ts", update.getLong("ts"));
            config.put("gateways", update.getJSONArray("gateways"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void handleRequestSensorData(String topic, MqttMessage message) {
        // If the payload is not valid JSON, both bounds stay 0. Then endTs falls before expiredTs
        // and the phone gets an empty reply.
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
        // 1000 × 60 × 60 × 24 × 15 = 1,296,000,000 ms, which is 15 days and still fits in an int.
        long expiredTs = currentTs - 1000 * 60 * 60 * 24 * 15;

        String respTopic = String.format("server/XXX/resp/%s/sensor/data/%s", phoneId, sensorId);

        // A request whose whole window ends more than 15 days ago gets an empty payload.
        if (endTs < expiredTs) {
            try {
                mqttClient.publish(respTopic, new MqttMessage());

            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            try {
                MqttMessage fakeSensorDataMsg = new MqttMessage();

                // summaries of the gateway's samples, one every ten minutes: ts (int64), temperature
                // (int16, 1/100 C), then X, Y, Z acceleration and X, Y, Z velocity (int32, 1/100000),
                // all little-endian
                long fromTs = Math.max(startTs, expiredTs);
                // Clamp the window to [now − 15 days, now]. For example, a request for the last
                // hour gives 3,600,000 / 600,000 = 6 summaries. A reversed window gives a negative
                // count, which becomes 0 and yields an empty payload.
                long toTs = Math.min(endTs, currentTs);
                int total = (int) Math.max(0, (toTs - fromTs) / HISTORY_INTERVAL_MS);
                // The buffer is sized from the fetcher's per-summary size, so the reader's stride
                // and this buffer agree.
                ByteBuffer sensorDataBuf = ByteBuffer.allocate(WinServerSensorDataFetcher.EACH_PAYLOAD_SIZE * total).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < total; ++i) {
                    FLIRVSensorData data = new FLIRVSensorData();
                    // Each summary is a freshly computed packet for fromTs + i × 600,000 ms,
                    // parsed back by fillData. The sensor id loses its first four characters to
                    // get the 6-character name.
                    data.fillData(FakeStandaloneGateway.produceRecord(sensorId.substring(4), fromTs + HISTORY_INTERVAL_MS * i));
                    sensorDataBuf.putLong(data.ts);
                    // Stores hundredths of a degree, rounded: 25.37 C becomes 2537.
                    sensorDataBuf.putShort((short) Math.round(data.temperature * 100));
                    for (FLIRVSensorData.DATA_TYPE type : FLIRVSensorData.DATA_TYPE.values()) {
                        for (FLIRVSensorData.DATA_SOURCE source : FLIRVSensorData.DATA_SOURCE.values()) {
                            // Each value is scaled by 100,000 and rounded, looping over every type
                            // and, within each type, every source.
                            sensorDataBuf.putInt((int) Math.round(data.getData(source, type) * 100000));
                        }
                    }
                }
                fakeSensorDataMsg.setPayload(sensorDataBuf.array());
                mqttClient.publish(respTopic, fakeSensorDataMsg);
            } catch (MqttException e) {
                Log.e(TAG, "e:" + e.toString());
                e.printStackTrace();
            }
        }
    }

    // phone/<phone>/update/image/<sensor>/ts/<ts>/ext/<ext>
    void handleUpdateSensorImage(String topic, MqttMessage message) {
        Log.e(TAG, "handleUpdateSensorImage:" + topic);
        // The stored payload is exactly what the phone sent. It is replayed unchanged by
        // handleRequestSensorImage.
        images.put(topic.split("/")[4], message.getPayload());
    }

    // phone/<phone>/ask/image/<sensor>: the image last received for that sensor
    void handleRequestSensorImage(String topic) {
        String[] topicSegs = topic.split("/");
        byte[] image = images.get(topicSegs[4]);
        // If no image has been uploaded for that sensor, no reply is sent at all.
        if (image == null) {
            return;
        }
        try {
            MqttMessage msg = new MqttMessage();
            msg.setPayload(image);
            mqttClient.publish(String.format("server/XXX/resp/%s/img/%s", topicSegs[1], topicSegs[4]), msg);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    // phone/<phone>/ask/sensor/raw/<sensor> {"id","start","end"}: the sample packet at start
    void handleRequestSensorRawData(String topic, MqttMessage message) {
        String[] topicSegs = topic.split("/");
        try {
            // The packet is computed for the start time, so repeated requests give the same
            // waveform shape with fresh noise.
            long ts = new JSONObject(new String(message.getPayload())).getLong("start");
            MqttMessage msg = new MqttMessage();
            msg.setPayload(FakeStandaloneGateway.produceRecord(topicSegs[5].substring(4), ts));
            mqttClient.publish(String.format("server/XXX/resp/%s/sensor/raw/%s", topicSegs[1], topicSegs[5]), msg);
        } catch (JSONException | MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Echoes the requested gateway id with result 0 and attaches a newly built three-sensor
     * gateway. That gateway is not added to config, so later config requests do not include it.
     */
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
            String respTopic = String.format("server/XXX/resp/%s/gw/add", topic.split("/")[1]);
            mqttClient.publish(respTopic, respMsg);

        } catch (MqttException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always answers with the same two sensor entries, whatever the request contains.
     */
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
            String respTopic = String.format("server/XXX/resp/%s/gw/XXX/unlink/sensorlist", topic.split("/")[1]);
            mqttClient.publish(respTopic, fakeMsg);

        } catch (MqttException e) {
            Log.e(TAG, "e:" + e.toString());
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Republishes the phone's own request payload as the reply.
     */
    void handleModifySensorList(String topic, MqttMessage message) {
        try {
            String respTopic = String.format("server/XXX/resp/%s/gw/XXX/modify/sensorlist", topic.split("/")[1]);
            mqttClient.publish(respTopic, message);
        } catch (MqttException e) {
            Log.e(TAG, "e:" + e.toString());
            e.printStackTrace();
        }
    }

    // the gateway's live samples, one packet a sensor every five seconds, as the gateway publishes them
    // (a timer counts real seconds; the handler's delayed posts would follow the host's clock)
    void periodSensData() {
        // Reads config on every tick, so after a phone replaces the gateways, the published
        // sensors follow the new first gateway. An empty gateways array throws JSONException,
        // which is logged, and nothing goes out that tick.
        final Runnable publish = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject gwObj = config.getJSONArray("gateways").getJSONObject(0);
                    JSONArray sensors = gwObj.getJSONArray("sensors");
                    for (int i = 0; i < sensors.length(); i++) {
                        String sensorId = sensors.getJSONObject(i).getString("id");
                        MqttMessage fakeSensorDataMsg = new MqttMessage();
                        fakeSensorDataMsg.setPayload(FakeStandaloneGateway.produceRecord(sensorId.substring(4), System.currentTimeMillis()));
                        // Samples go to gw/<gateway id>/sensor, one message per sensor per tick.
                        String topic = String.format("gw/%s/sensor", gwObj.getString("id"));
                        mqttClient.publish(topic, fakeSensorDataMsg);
                    }
                } catch (MqttException | JSONException e) {
                    Log.e(TAG, "e:" + e.toString());
                    e.printStackTrace();
                }
            }
        };
        // A daemon timer, so it does not keep the process alive. First tick comes after 5 s and
        // repeats every 5 s, and each tick only posts, so config is read on the handler thread.
        new Timer(TAG, true).schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(publish);
            }
        }, 5000, 5000);
    }
}
