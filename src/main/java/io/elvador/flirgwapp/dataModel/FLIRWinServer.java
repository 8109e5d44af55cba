/*
 * Keeps one remote server's configuration and gateway list, mirrors them to
 * rootFolder/config.json, and exchanges messages with the server over an MQTT broker reached
 * through TLS. connect drives a chain of asynchronous steps: broker connect, a protocol-version
 * request and reply, then a config request plus subscriptions for images, sensor history, raw data
 * and live gateway readings. connectStatus records the current step, and a 15-second timer
 * restarted at each step fails a step that stalls. Replies arrive on MQTT callback threads and are
 * posted to the main looper through mainHandler, where the success and failure handlers set
 * connectStatus, cancel the timer and run each queued connect callback once. Later calls such as
 * updateAndSaveConfig, fetchSensorImage, updateSensorImage and fillSensorData publish on
 * phone/<getDeviceId_2()>/... topics and need a connected client.
 */
package io.elvador.flirgwapp.dataModel;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.modeControl.CommonModeControl;
import io.elvador.flirgwapp.util.StrUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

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
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FLIRWinServer
{
    static final String TAG = "FLIRWinServer";
    static final int PORT = 1883;
    /**
     * In seconds; startCheckConnectionnTimer multiplies it by 1000, so each connection step gets
     * 15 * 1000 = 15000 ms before it is failed with code -10.
     */
    static final int CONNECTION_TIME_OUT = 15;

    /**
     * Written as "ts" by toJsonObj. It is read from "ts" by fillFromJson and set to the current
     * epoch milliseconds by updateAndSaveConfig, which marks local edits as newer.
     */
    long configUpdateTs = 0;
    String serverId = ""; // server unique id
    MqttAndroidClient mqttClient;

    String mqttUserName = "";
    String mqttPsw = "";
    int mqttPort = PORT;
    /**
     * Owned by this server. It is filled by fillFromJson, which appends without checking for
     * duplicates, so handleServerConfigReceived clears it before refilling it; gatewayAdded and
     * removeGateways change it and then persist it.
     */
    List<FLIRGateway> gatewayList = new ArrayList<>();
    private static final String SENSOR_PREFIX = "SV87";

    /**
     * Taken from the "version" field of the protocol reply in handleProtocolCheckResult.
     */
    int protocolVersion; // save protocol version of server

    /**
     * Reassigned on every createSslSocketFactory call, so it holds the trust managers of the
     * latest connect attempt.
     */
    private TrustManagerFactory tmf;

    /**
     * Forward order during a connect: doMqttConnect sets CONNECTING, doProtocolCheck sets
     * PROTOCOL_CHECKING, a valid reply sets PROTOCOL_CHECK_OK, updateServerConfig sets
     * CONFIG_FETCHING, and handleConnectServerSuccess sets CONFIG_FETCH_DONE.
     * handleConnectServerFailed and disConnect return it to DISCONNECT.
     */
    enum CONNECT_STATUS
    {
        DISCONNECT, // no connect
        CONNECTING, // connecting to broker
        PROTOCOL_CHECKING, // wait protocol version
        PROTOCOL_CHECK_FAIL,
        PROTOCOL_CHECK_OK,
        CONFIG_FETCHING, // receive server config
        CONFIG_FETCH_DONE
    }

    String location; // server host
    String name; // display name

    class MyTrustManager implements X509TrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return null;
        }
    }

    /**
     * Only a DISCONNECT value lets connect and doMqttConnect start a new attempt; every other
     * value means an attempt is running or finished.
     */
    CONNECT_STATUS connectStatus =  CONNECT_STATUS.DISCONNECT;
    /**
     * Folder that holds config.json and one subfolder per gateway id. If it is invalid at
     * construction, handleServerConfigReceived derives it as parentRootFolder/serverId.
     */
    String rootFolder;
    /**
     * Set by every connect call; used only to derive rootFolder when the server's config arrives.
     */
    String parentRootFolder;
    /**
     * Callbacks waiting for the current connect attempt. Each one is called exactly once, with 0
     * on success or the failure code, and the list is then cleared; both handlers run on the main
     * looper.
     */
    List<GeneralOnDone> connectOnDoneList = new ArrayList<>();
    /**
     * One timer per connection step. It is replaced at each step and cancelled on success or
     * failure.
     */
    Timer checkConnectionTimer;
    /**
     * Bound to the main looper so that MQTT and Timer callbacks can hand their work to the main
     * thread.
     */
    Handler mainHandler;
    WinServerSensorDataFetcher sensorDataFetcher;

    /**
     * Loads any saved gateways from rootFolder/config.json at once, so the gateway list is usable
     * before connect is called; an empty or invalid rootFolder skips the load.
     */
    public FLIRWinServer(String rootFolder, String id, String location, String name)
    {
        this.rootFolder = rootFolder;
        serverId = id;
        this.location = location;
        this.name = name;
        mainHandler = new Handler(Looper.getMainLooper());

        sensorDataFetcher = new WinServerSensorDataFetcher(this);

        loadLocalConfig();
    }

    // ----------------------Getter and setter--------------------
    public String getServerId()
    {
        return serverId;
    }

    public String getLocation()
    {
        return location;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Takes effect only on the next doMqttConnect, which reads these three fields when it builds
     * the broker URL and connect options.
     */
    public void updateMqttInfo(String user, String psw, int port)
    {
        mqttUserName = user;
        mqttPsw = psw;
        mqttPort = port;
    }

    public String getUserName()
    {
        return mqttUserName;
    }

    public String getPassword()
    {
        return mqttPsw;
    }

    public int getPort()
    {
        return mqttPort;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes bypass updateAndSaveConfig.
     */
    public List<FLIRGateway> getGatewayList()
    {
        return gatewayList;
    }


    /**
     * Removal uses the gateways' equals. The new list is then saved locally and, if the client is
     * connected, published to the server.
     */
    public void removeGateways(List<FLIRGateway> removeList)
    {
        gatewayList.removeAll(removeList);
        updateAndSaveConfig();
    }

    /**
     * Shared by the local config file, updateAndSaveConfig, the gateway-add request and the image
     * request, so these all carry the same id, location, name, ts and gateways layout. On a
     * JSONException it returns whatever keys were added before the failure.
     */
    public JSONObject toJsonObj()
    {
        JSONObject ret = new JSONObject();
        try
        {
            ret.put("id", serverId);
            ret.put("location", location);
            ret.put("name", name);
            ret.put("ts", configUpdateTs);

            JSONArray gwJsonArray = new JSONArray();
            for(FLIRGateway gw : gatewayList)
            {
                JSONObject gwJson = gw.toJsonObj();
                gwJsonArray.put(gwJson);
            }
            ret.put("gateways", gwJsonArray);
        } catch (JSONException e)
        {
            e.printStackTrace();
            return ret;
        }

        return ret;
    }

    /**
     * Finds the gateway by exact id among all gateways known to the winserver mode control, or
     * else makes a new FLIRTcpGateway, and sets its ip. The gateway is not added to gatewayList
     * here: this method subscribes to the gw/add response topic and then publishes this server's
     * current config on phone/<getDeviceId_2()>/request/gw/add.
     */
    public void setGatewayIpAndId(String ip, String gwId, String gwName)
    {
        FLIRGateway gw  = null;
        List<FLIRGateway> allGwList = AppSystem.getWinServerModeControl().getAllGatewayList();
        for(FLIRGateway g : allGwList)
        {
            if(g.getGwId().equals(gwId))
            {
                gw = g;
                break;
            }
        }

        if(gw == null)
        {
            gw = new FLIRTcpGateway(gwId, gwName);
        }

        gw.setIp(ip);

        // The + wildcard matches any server id in the second topic level.
        String topic  = String.format("server/+/resp/%s/gw/add",AppSystem.getDeviceId_2());
        try
        {
            mqttClient.subscribe(topic, 0, null, new IMqttActionListener(){
                @Override
                public void onSuccess(IMqttToken asyncActionToken)
                {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception)
                {
                   Log.e(TAG, "subscribe topic " + topic + " failed!!");
                }
            }, new IMqttMessageListener()
            {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception
                {
                    handleGatewayReceived(topic, message);
                }
            });

        } catch (MqttException e)
        {
            Log.e(TAG, "subscribe topic " + topic + " exception:" + e.toString());
            e.printStackTrace();
        }

        // Published right after the subscribe call without waiting for its result.
        String topicRequest  = String.format("phone/%s/request/gw/add",AppSystem.getDeviceId_2());

        try
        {
            MqttMessage msg = new MqttMessage();
            msg.setPayload(toJsonObj().toString().getBytes());
            mqttClient.publish(topicRequest, msg);
        } catch (MqttException e)
        {
            e.printStackTrace();
            Log.e(TAG, "publish " + topicRequest + " exception:" + e.toString());
        }
    }

    private void handleGatewayReceived(String topic, MqttMessage message) {

    }

    /**
     * Reads rootFolder/config.json into a buffer sized by available() with a single read, then
     * parses it through fillFromJson. A missing file, a read error or bad JSON is logged and
     * leaves the server with no loaded gateways.
     */
    private void loadLocalConfig()
    {
        if(!StrUtil.isValid(rootFolder))
        {
            return;
        }

        String localContent = "";
        try
        {
            File f = new File(rootFolder + "/config.json");
            FileInputStream in = new FileInputStream(f);
            byte[] data = new byte[in.available()];
            in.read(data);
            //close the input stream
            in.close();
            localContent = new String(data, "UTF-8");
        } catch (IOException e)
        {
            e.printStackTrace();
            Log.e(TAG, "e:" + e.toString());
            return;
        }

        try
        {
            JSONObject json = new JSONObject(localContent);
            fillFromJson(json);

        } catch (Exception e)
        {
            Log.e(TAG, "loadLocalConfig failed:" + e.toString());
        }
    }

    /**
     * Overwrites rootFolder/config.json with toJsonObj. A write failure is only logged, so the
     * caller cannot tell that the file is stale.
     */
    void saveConfig()
    {
        JSONObject json = toJsonObj();

        try
        {
            FileOutputStream out = new FileOutputStream(rootFolder + "/config.json");
            out.write(json.toString().getBytes());
            //close the output stream
            out.close();
        } catch (IOException e)
        {
            Log.e(TAG, "e:" + e.toString());
        }
    }

    /**
     * Appends gateways to gatewayList, so callers must clear the list first when they want to
     * replace it. "ts" is optional but "gateways" is required: without it getJSONArray throws and
     * false is returned. A throw partway through the array keeps the gateways already appended.
     */
    public boolean fillFromJson(JSONObject json)
    {
        try
        {
            if(!json.isNull("ts"))
            {
                configUpdateTs = json.getLong("ts");
            }

            JSONArray gwJsonArray = json.getJSONArray("gateways");
            if(gwJsonArray != null)
            {
                for(int i = 0; i < gwJsonArray.length(); i++)
                {
                    JSONObject gwJson = gwJsonArray.getJSONObject(i);
                    FLIRTcpGateway gw = FLIRTcpGateway.fromJson(gwJson);
                    if(gw != null)
                    {
                        // A gateway without a valid id is skipped, because its id names the folder
                        // made below.
                        if(!StrUtil.isValid(gw.gwId))
                        {
                            Log.e(TAG, "Can not add gateway, id is empty");
                            continue;
                        }

                        File folder = new File(rootFolder + "/" + gw.gwId);
                        if(!folder.exists())
                        {
                            folder.mkdirs();
                        }
                        // Each gateway is given its own rootFolder/<gwId> folder and a
                        // back-reference to this server before it joins the list.
                        gw.init(folder.getPath(), false);
                        gw.setWinServer(this);
                        gatewayList.add(gw);
                    }
                }
            }

            return true;

        } catch (JSONException e)
        {
            Log.e(TAG, "fromJson exception:" + e.toString());
            return false;
        }
    }

    /**
     * True only after the whole chain has reached CONFIG_FETCH_DONE, not while an attempt is
     * running.
     */
    public boolean isConnecting()
    {
        return connectStatus == CONNECT_STATUS.CONFIG_FETCH_DONE;
    }

    /**
     * Calling it again while an attempt runs only queues onDone; a new attempt starts only from
     * DISCONNECT. When the connection is already done, onDone is called at once with code 0 and is
     * not queued.
     */
    public void connect(String rootFolder, final GeneralOnDone onDone)
    {
        parentRootFolder = rootFolder;

        if(connectStatus == CONNECT_STATUS.CONFIG_FETCH_DONE)
        {
            if(onDone != null)
            {
                onDone.onDone(null, 0, null);
            }
        }
        else if(onDone != null)
        {
            connectOnDoneList.add(onDone);
        }

        if(connectStatus == CONNECT_STATUS.DISCONNECT)
        {
            doMqttConnect();
        }
    }

    /**
     * Sets DISCONNECT without cancelling checkConnectionTimer or clearing connectOnDoneList. If an
     * attempt was running, its timer may still fire handleConnectServerFailed(-10) later, and that
     * call notifies the queued callbacks.
     */
    public void disConnect()
    {
        if(mqttClient != null)
        {
            // the closed client would otherwise go on delivering to this server
            mqttClient.unregisterResources();
            mqttClient.close();
            mqttClient = null;
        }
        connectStatus = CONNECT_STATUS.DISCONNECT;
    }

    /**
     * Creates rootFolder/<gwId> and lets the gateway init there. Only if init succeeds is the
     * gateway appended, its own config saved, its back-reference set, and the server config saved
     * and published.
     */
    public void gatewayAdded(FLIRGateway gw)
    {
        File folder = new File(rootFolder + "/" + gw.getGwId());
        if(!folder.exists())
        {
            folder.mkdirs();
        }

        if(!gw.init(folder.getPath(), false))
        {
            Log.e(TAG, "gw.init failed, can not add");
            return;
        }

        gatewayList.add(gw);
        gw.saveConfigToLocal();
        gw.setWinServer(this);
        updateAndSaveConfig();
    }


    /**
     * Builds a TLSv1.2 socket factory whose trust store is an empty in-memory KeyStore holding the
     * one certificate from R.raw.ca, stored under its subject name. kmf is initialised with a null
     * KeyStore, so no client key is offered. Keystore, certificate, IO and algorithm errors are
     * wrapped in MqttSecurityException; KeyManagementException and UnrecoverableKeyException end
     * in a null return, which doMqttConnect treats as a failed connect.
     */
    SSLSocketFactory createSslSocketFactory()throws MqttSecurityException, NoSuchAlgorithmException {

        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");

        KeyStore ks;
        try {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream inputStream = AppSystem.getContext().getResources().openRawResource(R.raw.ca);

            X509Certificate caCert =
                    (X509Certificate)cf.generateCertificate(inputStream);

            ks.setCertificateEntry(caCert.getSubjectX500Principal().getName(),
                    caCert);
            tmf.init(ks);
            kmf.init(null, null);

            SSLContext sc = SSLContext.getInstance("TLSv1.2");

            // trust only the bundled CA certificate
            sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            return sc.getSocketFactory();

        }
        catch (KeyStoreException|CertificateException|IOException|NoSuchAlgorithmException e) {
            // There are a wide range of exceptions that may be thrown here!
            throw new MqttSecurityException(e);
        } catch (KeyManagementException e)
        {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e)
        {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * First step of the connect chain. It runs only from DISCONNECT, moves to CONNECTING and
     * starts the step timer before any work, so even a failure while building the socket factory
     * goes through handleConnectServerFailed, which cancels that timer.
     */
    private void doMqttConnect()
    {
        if(connectStatus != CONNECT_STATUS.DISCONNECT)
        {
            return;
        }

        connectStatus = CONNECT_STATUS.CONNECTING;

        startCheckConnectionnTimer();

        // Each attempt gets a new client id made from the current epoch milliseconds, so two
        // attempts do not share an id.
        String clientId = "Android" + System.currentTimeMillis();
        String server = String.format("ssl://%s:%d", location, mqttPort);

        mqttClient = new MqttAndroidClient(AppSystem.getContext(), server, clientId);

        {
            mqttClient.setCallback(new MqttCallbackExtended()
            {
                @Override
                public void connectComplete(boolean reconnect, String serverURI)
                {
                }

                @Override
                public void connectionLost(Throwable cause)
                {
                }

                @Override
                public void messageArrived(String topic, MqttMessage message)
                {
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token)
                {
                }
            });
        }

        MqttConnectOptions options = new MqttConnectOptions();

        SSLSocketFactory socketFactory = null;
        try
        {
            socketFactory = createSslSocketFactory();
        } catch (MqttSecurityException e)
        {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        if(socketFactory == null)
        {
            handleConnectServerFailed(CommonModeControl.ResultCodes.CONNECT_FAILED);
            return;
        }

        options.setSocketFactory(socketFactory);

        /*
         * Mqtt Connection options
         */
        options.setAutomaticReconnect(true);
        // A clean session means the broker keeps no subscriptions between sessions, which is why
        // updateServerConfig subscribes again on every connect.
        options.setCleanSession(true);
        // Paho takes this value in seconds. It bounds only the socket connect, while the 15-second
        // step timer bounds the whole CONNECTING step.
        options.setConnectionTimeout(10);
        options.setUserName(mqttUserName);
        options.setPassword(mqttPsw.toCharArray());

        // Connect to Broker
        try
        {
            Log.e(TAG, "Connecting to " + server);
            mqttClient.connect(options, null, new IMqttActionListener()
            {
                @Override
                public void onSuccess(IMqttToken asyncActionToken)
                {
                    // Once connected, publishes made while the link is down are kept in memory, up
                    // to 100 messages. The oldest are not dropped when the buffer is full, and the
                    // buffer does not survive the process.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mqttClient.setBufferOpts(disconnectedBufferOptions);

                    Log.e(TAG, "Connect success to: " + server);
                    // The protocol check runs on the Paho callback thread; only the later handlers
                    // move work to the main looper.
                    doProtocolCheck();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception)
                {
                    Log.e(TAG, "exception:" + exception.toString());
                    handleConnectServerFailed(CommonModeControl.ResultCodes.CONNECT_FAILED);
                    Log.e(TAG, "Failed to connect to: " + server);
                }
            });
        } catch (MqttException e)
        {
            e.printStackTrace();
            handleConnectServerFailed(CommonModeControl.ResultCodes.CONNECT_FAILED);
        }
    }

    /**
     * If called off the main thread, it re-posts itself to the main looper and returns, so that
     * connectStatus, the timer and connectOnDoneList are only changed on the main thread. After
     * notifying the callbacks it starts the sensor data fetcher.
     */
    private void handleConnectServerSuccess()
    {
        if(Looper.myLooper() != Looper.getMainLooper())
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    handleConnectServerSuccess();
                }
            });
            return;
        }

        connectStatus = CONNECT_STATUS.CONFIG_FETCH_DONE;
        if(checkConnectionTimer != null)
        {
            checkConnectionTimer.cancel();
            checkConnectionTimer = null;
        }

        for(GeneralOnDone onDone : connectOnDoneList)
        {
            onDone.onDone(null, 0, null);
        }
        connectOnDoneList.clear();

        // The sensor list is built only now, because gatewayList has just been replaced from the
        // server's config.
        sensorDataFetcher.initSensorList();
        sensorDataFetcher.fetchAllSensorDatas();
    }

    /**
     * Also re-posts itself to the main looper. Codes seen in this file: CONNECT_FAILED for
     * connect, subscribe and publish errors, -1 for an unparsable protocol reply, and -10 for a
     * step timeout.
     */
    private void handleConnectServerFailed(final int result)
    {
        if(Looper.myLooper() != Looper.getMainLooper())
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    handleConnectServerFailed(result);
                }
            });
            return;
        }

        Log.e(TAG, "handleConnectServerFailed:" + result);
        connectStatus = CONNECT_STATUS.DISCONNECT;

        if(checkConnectionTimer != null)
        {
            checkConnectionTimer.cancel();
            checkConnectionTimer = null;
        }

        try
        {
            // The client object is kept, not nulled; since the status is DISCONNECT, the next
            // connect builds a new client in doMqttConnect.
            if(mqttClient != null && mqttClient.isConnected())
            {
                mqttClient.disconnect();
            }
        } catch (MqttException e)
        {
            e.printStackTrace();
        }

        for(GeneralOnDone onDone : connectOnDoneList)
        {
            onDone.onDone(null, result, null);
        }
        connectOnDoneList.clear();
    }

    /**
     * Subscribes to the protocol reply topic and then publishes the request right away, without
     * waiting for the subscribe to finish. The timer is restarted, so this step gets its own 15
     * seconds.
     */
    private void doProtocolCheck()
    {
        connectStatus = CONNECT_STATUS.PROTOCOL_CHECKING;
        startCheckConnectionnTimer();

        String topic  = String.format("server/+/resp/%s/protocol",AppSystem.getDeviceId_2());
        try
        {
            mqttClient.subscribe(topic, 0, null, new IMqttActionListener(){
                @Override
                public void onSuccess(IMqttToken asyncActionToken)
                {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception)
                {
                    try
                    {
                        // Removing the subscription after a failed subscribe keeps a late reply
                        // from reaching handleProtocolCheckResult after the attempt has failed.
                        mqttClient.unsubscribe(topic);
                    } catch (MqttException e)
                    {
                        e.printStackTrace();
                    }

                    handleConnectServerFailed(CommonModeControl.ResultCodes.CONNECT_FAILED);

                }
            }, new IMqttMessageListener()
            {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception
                {
                    try
                    {
                        // Unsubscribing after the first reply, together with the status guard in
                        // handleProtocolCheckResult, makes sure only one reply is acted on.
                        mqttClient.unsubscribe(topic);
                    } catch (MqttException e)
                    {
                        e.printStackTrace();
                    }

                    handleProtocolCheckResult(message);
                }
            });

        } catch (MqttException e)
        {
            handleConnectServerFailed(CommonModeControl.ResultCodes.CONNECT_FAILED);
            e.printStackTrace();
        }


        try
        {
            JSONObject jsonObject = new JSONObject();
            // Request body is {"version":100}.
            jsonObject.put("version", 100); // client version
            MqttMessage message = new MqttMessage();
            message.setPayload(jsonObject.toString().getBytes());

            Log.e(TAG, "Connect success, do protocol check");

            String askProtocolTopic  = String.format("phone/%s/ask/protocol",AppSystem.getDeviceId_2());
            mqttClient.publish(askProtocolTopic, message);
        }
        catch (MqttException e)
        {
            e.printStackTrace();
            handleConnectServerFailed(CommonModeControl.ResultCodes.CONNECT_FAILED);
        } catch (JSONException e)
        {
            e.printStackTrace();
            handleConnectServerFailed(CommonModeControl.ResultCodes.CONNECT_FAILED);
        }
    }

    /**
     * Runs on the Paho thread. It ignores any reply outside PROTOCOL_CHECKING, for example one
     * that arrives after a timeout has reset the status. A reply without an integer "version"
     * fails the connect with -1.
     */
    private void handleProtocolCheckResult(MqttMessage message)
    {
        if(connectStatus != CONNECT_STATUS.PROTOCOL_CHECKING)
        {
            // not in wait response for protocol version
            return;
        }

        String msg = new String(message.getPayload());
        Log.e(TAG, "Receive protocol response:" + msg);

        try
        {
            JSONObject json = new JSONObject(msg);
            protocolVersion = json.getInt("version");

            // A server with no valid id gets a placeholder, "Server:" followed by the current
            // epoch milliseconds; handleServerConfigReceived replaces it if the config carries
            // "id".
            if(!StrUtil.isValid(serverId))
            {
                serverId = "Server:" + String.valueOf(System.currentTimeMillis());
            }

            connectStatus = CONNECT_STATUS.PROTOCOL_CHECK_OK;

            // get config and init
            initWhenServerConnected();
        }
        catch(JSONException e1)
        {
            e1.printStackTrace();
            handleConnectServerFailed(-1);
        }
    }

    private void initWhenServerConnected()
    {
        updateServerConfig();
    }


    // get server config
    // send topic:   phone/%s/ask/config, content is null
    // receive topic: server/+/resp/%s/config, content is json: server config info
    //                server/+/resp/%s/img/+, content is image data
    private void updateServerConfig()
    {
        connectStatus = CONNECT_STATUS.CONFIG_FETCHING;
        startCheckConnectionnTimer();

        // get config
        String topicConfig  = String.format("server/+/resp/%s/config",AppSystem.getDeviceId_2());
        try
        {
            mqttClient.subscribe(topicConfig, 0, null, new IMqttActionListener(){
                @Override
                public void onSuccess(IMqttToken asyncActionToken)
                {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception)
                {
                    Log.e(TAG, "subscribe topic " + topicConfig + " failed!!");
                }
            }, new IMqttMessageListener()
            {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception
                {
                    // Config handling is posted to the main looper, because it replaces
                    // gatewayList and ends in handleConnectServerSuccess, which must run there.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handleServerConfigReceived(topic, message);
                        }
                    });
                }
            });

        } catch (MqttException e)
        {
            Log.e(TAG, "subscribe topic " + topicConfig + " exception:" + e.toString());
            e.printStackTrace();
        }

        try
        {
            String askConfigTopic  = String.format("phone/%s/ask/config",AppSystem.getDeviceId_2());
            mqttClient.publish(askConfigTopic, new MqttMessage());
        } catch (MqttException e)
        {
            e.printStackTrace();
            handleConnectServerFailed(CommonModeControl.ResultCodes.CONNECT_FAILED);
        }


        // fetch image
        String topicImg  = String.format("server/+/resp/%s/img/+",AppSystem.getDeviceId_2());
        try
        {
            mqttClient.subscribe(topicImg, 0, null, new IMqttActionListener(){
                @Override
                public void onSuccess(IMqttToken asyncActionToken)
                {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception)
                {
                    Log.e(TAG, "subscribe topic " + topicImg + " failed!!");
                }
            }, new IMqttMessageListener()
            {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception
                {
                    // Not posted here: handleSensorImageResponse looks up the sensor on this
                    // thread and posts only the image delivery.
                    handleSensorImageResponse(topic, message);
                }
            });

        } catch (MqttException e)
        {
            Log.e(TAG, "subscribe topic " + topicImg + " exception:" + e.toString());
            e.printStackTrace();
        }

        // fetch history datas
        final String topic  = String.format("server/+/resp/%s/sensor/data/+",AppSystem.getDeviceId_2());

        try
        {
            mqttClient.subscribe(topic, 0, null, new IMqttActionListener(){
                @Override
                public void onSuccess(IMqttToken asyncActionToken)
                {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception)
                {
                    Log.e(TAG, "subscribe topic " + topic + " failed!!");
                }
            }, new IMqttMessageListener()
            {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception
                {
                    // History data for the sensor data fetcher is routed by topic to
                    // handleFetchSensordataReceived on the main looper.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sensorDataFetcher.handleFetchSensordataReceived(topic, message);
                        }
                    });
                }
            });

        } catch (MqttException e)
        {
            Log.e(TAG, "subscribe topic " + topic + " exception:" + e.toString());
            e.printStackTrace();
        }


        // fetch raw datas
        String topicRaw  = String.format("server/+/resp/%s/sensor/raw/+",AppSystem.getDeviceId_2());

        try
        {
            mqttClient.subscribe(topicRaw, 0, null, new IMqttActionListener(){
                @Override
                public void onSuccess(IMqttToken asyncActionToken)
                {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception)
                {
                    Log.e(TAG, "subscribe topic " + topicRaw + " failed!!");
                }
            }, new IMqttMessageListener()
            {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Raw data replies complete a pending fillSensorData request.
                            handleFetchSensorRawDataReceived(topic, message);
                        }
                    });
                }
            });

        } catch (MqttException e)
        {
            Log.e(TAG, "subscribe topic " + topicRaw + " exception:" + e.toString());
            e.printStackTrace();
        }


        // listen realtime sensordatas
        String realTimeSensorDataTopic  = String.format("gw/+/sensor", AppSystem.getDeviceId_2());

        try
        {
            // Live readings are subscribed under gw/<gatewayId>/sensor, which carries no
            // getDeviceId_2() level, so they come from any gateway on the broker.
            mqttClient.subscribe(realTimeSensorDataTopic, 0, null, new IMqttActionListener(){
                @Override
                public void onSuccess(IMqttToken asyncActionToken)
                {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception)
                {
                    Log.e(TAG, "subscribe topic " + realTimeSensorDataTopic + " failed!!");
                }
            }, new IMqttMessageListener()
            {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handleRealTimeSensorDataReceived(topic, message);
                        }
                    });
                }
            });

        } catch (MqttException e)
        {
            Log.e(TAG, "subscribe topic " + realTimeSensorDataTopic + " exception:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Cancels the previous step's timer and starts a new one-shot Timer thread. If the chain has
     * not reached CONFIG_FETCH_DONE within 15000 ms, it posts handleConnectServerFailed(-10) to
     * the main looper.
     */
    void startCheckConnectionnTimer()
    {
        if(checkConnectionTimer != null)
        {
            checkConnectionTimer.cancel();
        }

        checkConnectionTimer = new Timer();
        checkConnectionTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if(connectStatus != CONNECT_STATUS.CONFIG_FETCH_DONE)
                {
                    Log.e(TAG, "receive connection timeout in staus:" + connectStatus);
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handleConnectServerFailed(-10);
                        }
                    });
                }
            }
        }, CONNECTION_TIME_OUT * 1000);
    }

    /**
     * These three hold one pending raw-data request; a new fillSensorData call overwrites the
     * previous request, which then never completes.
     */
    FLIRVSensor waitFillSensor;
    FLIRVSensorData waitFillSensorData;
    GeneralOnDone fillSensorDataOnDone;
    /**
     * fill the sensor data, waitFillSensorData must contain the ts, or this operation will be failed
     *  if time difference is too big, result can not be valid
     * @param sensor
     * @param sensorData
     */
    public void fillSensorData(FLIRVSensor sensor, FLIRVSensorData sensorData, final GeneralOnDone onDone)
    {
        waitFillSensorData = sensorData;
        waitFillSensor = sensor;
        fillSensorDataOnDone = onDone;

        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", sensor.getId());
            jsonObject.put("start", waitFillSensorData.ts);
            jsonObject.put("end", waitFillSensorData.ts);

            MqttMessage message = new MqttMessage();
            message.setPayload(jsonObject.toString().getBytes());

            Log.e(TAG, "Connect success, do protocol check");

            // the last part of the topic is the sensor id
            String topic  = String.format("phone/%s/ask/sensor/raw/%s",AppSystem.getDeviceId_2(), sensor.getId());
            mqttClient.publish(topic, message);
        }
        catch (MqttException e)
        {
            e.printStackTrace();
            onDone.onDone(null, -1, null);
        }
        catch(JSONException e1)
        {
            e1.printStackTrace();
            handleConnectServerFailed(CommonModeControl.ResultCodes.CONNECT_FAILED);
            onDone.onDone(null, -2, null);
        }
    }

    /**
     * Runs on the main looper. The sensor id is the last topic level; for example
     * ".../sensor/raw/ABC" gives "ABC", which matches a waiting sensor "abc" because the
     * comparison ignores case. The callback fires only when fillData accepts the payload, and it
     * is nulled afterwards, so it fires at most once per request.
     */
    private void handleFetchSensorRawDataReceived(String topic, MqttMessage message)
    {
        if(waitFillSensorData == null || waitFillSensor == null)
        {
            return;
        }

        String[] strs = topic.split("/");
        String id = strs[strs.length - 1];
        Log.e(TAG, "handleFetchSensorRawDataReceived, sensorId:" + id);
        if(!id.equalsIgnoreCase(waitFillSensor.getId()))
        {
            return;
        }

        byte[] data = message.getPayload();
        if(data == null || data.length == 0)
        {
            return;
        }


        if(waitFillSensorData.fillData(data))
        {
            if(fillSensorDataOnDone != null)
            {
                fillSensorDataOnDone.onDone(null, 0, null);
                fillSensorDataOnDone = null;
            }
        }
    }

    /**
     * Applies the server's id and name. When rootFolder is invalid it builds rootFolder from
     * parentRootFolder and the new id, so the id must be applied first. It then disconnects and
     * drops the current gateways and rebuilds them from the reply. On a parse success it saves the
     * config and tells AppSystem.
     */
    private void handleServerConfigReceived(String topic, MqttMessage message)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(new String(message.getPayload()));
            Log.e(TAG, "handleServerConfigReceived:" + jsonObject.toString());

            if(!jsonObject.isNull("id"))
            {
                serverId = jsonObject.getString("id");
            }

            if(!jsonObject.isNull("name"))
            {
                name = jsonObject.getString("name");
            }

            if(!jsonObject.isNull("ts"))
            {
                jsonObject.getLong("ts");
            }

            if(!StrUtil.isValid(rootFolder))
            {
                rootFolder = parentRootFolder + "/" + serverId;
                File folder = new File(rootFolder);
                if(!folder.exists())
                {
                    folder.mkdirs();
                }
            }

            {
                for(FLIRGateway gw : gatewayList)
                {
                    gw.disconnect();
                }
                gatewayList.clear();
            }

            boolean ret = fillFromJson(jsonObject);
            if(!ret)
            {
                Log.e(TAG, "Parse server response failed:" + new String(message.getPayload()));
            }
            else
            {
                saveConfig();
                AppSystem.winserverConfigUpdated(this);
            }
        }
        catch(JSONException e1)
        {
            e1.printStackTrace();
            Log.e(TAG, "Parse server response exception:" + e1.toString());
        }

        // Connecting the gateways and reporting success happen even when parsing failed or threw,
        // so waiting connect callbacks still get 0 with whatever gateways were loaded.
        for(FLIRGateway gw : gatewayList)
        {
            gw.connect(null);
        }

        handleConnectServerSuccess();
    }

    /**
     * Example: topic "gw/G1/sensor" splits into ["gw","G1","sensor"]; the gateway id is at index 1
     * and is matched case-insensitively against gatewayList. Readings from an unknown gateway are
     * logged and dropped.
     */
    private void handleRealTimeSensorDataReceived(String topic, MqttMessage message)
    {
        // topic info:  gw/+/sensor + + is gatewayID
        String[] strs = topic.split("/");
        if(strs.length < 3)
        {
            Log.e(TAG, "receive un-expect topic:" + topic);
            return;
        }

        String gwId = strs[1];
        FLIRGateway gw = null;
        for(FLIRGateway g : gatewayList)
        {
            if(g.gwId.equalsIgnoreCase(gwId))
            {
                gw = g;
                break;
            }
        }

        if(gw == null)
        {
            Log.e(TAG, "Can not find GW:" + gwId);
            return;
        }

        gw.handleUpdatedSensorsDataResult(message.getPayload());
    }

    /**
     * Called on the Paho thread. It scans every sensor of every gateway for an exact match with
     * the last topic level; it does not stop at the first match, so the last matching sensor wins.
     * The image bytes are then passed to that sensor on the main looper.
     */
    void handleSensorImageResponse(String topic, MqttMessage message)
    {
        // topic info:  server/+/resp/%s/img/+ + + is sensorID
        String[] strs = topic.split("/");
        String sensorID = strs[strs.length - 1];
        FLIRVSensor sensor = null;
        for(FLIRGateway g : gatewayList)
        {
            for(FLIRVSensor s : g.sensorList)
            {
                if(s.getId().equals(sensorID))
                {
                    sensor = s;
                }
            }
        }

        if(sensor == null)
        {
            Log.e(TAG, "Can not find sensor when receive image response:" + sensorID);
            return;
        }

        final byte[] imgData = message.getPayload();
        final FLIRVSensor finalSensor = sensor;
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                finalSensor.imageReceiveFromServer(imgData);
            }
        });
    }

    // fetch image of the sensor
    void fetchSensorImage(FLIRVSensor s)
    {
        if(mqttClient == null)
        {
            Log.e(TAG, "fetchSensorImage failed, mqttClient is null");
            return;
        }

        if(!mqttClient.isConnected())
        {
            Log.e(TAG, "fetchSensorImage failed, mqttClient is not connect");
            return;
        }

        MqttMessage msg  = new MqttMessage();
        msg.setPayload(this.toJsonObj().toString().getBytes());

        String topic  = String.format("phone/%s/ask/image/%s",AppSystem.getDeviceId_2(), s.getId());
        try
        {
            mqttClient.publish(topic, msg);
        } catch (MqttException e)
        {
            e.printStackTrace();
            Log.e(TAG, "publish " + topic + " exception:" + e.toString());
        }
    }

    /**
     * Always stamps and saves locally first, so local edits are kept even when the client is
     * missing or offline. Only a connected client then publishes the same JSON on
     * phone/<getDeviceId_2()>/update/config.
     */
    public void updateAndSaveConfig()
    {
        configUpdateTs = System.currentTimeMillis();
        saveConfig();

        if(mqttClient == null)
        {
            Log.e(TAG, "updateAndSaveConfig failed, mqttClient is null");
            return;
        }

        if(!mqttClient.isConnected())
        {
            Log.e(TAG, "updateAndSaveConfig failed, mqttClient is not connect");
            return;
        }

        MqttMessage msg  = new MqttMessage();

        JSONObject jsonObject = toJsonObj();

        Log.e(TAG, "updateAndSaveConfig:" + jsonObject.toString());
        Log.e(TAG, "updateAndSaveConfig gw size:" + gatewayList.size());

        msg.setPayload(jsonObject.toString().getBytes());

        String topic  = String.format("phone/%s/update/config",AppSystem.getDeviceId_2());
        try
        {
            mqttClient.publish(topic, msg);
        } catch (MqttException e)
        {
            e.printStackTrace();
            Log.e(TAG, "publish " + topic + " exception:" + e.toString());
        }
    }

    /**
     * Sends a sensor image as raw bytes, with its metadata in the topic. For example id "abc",
     * imageTs 42 and imgExt "png" give phone/<getDeviceId_2()>/update/image/abc/ts/42/ext/png.
     */
    void updateSensorImage(FLIRVSensor s, String imgPath)
    {
        if(mqttClient == null)
        {
            Log.e(TAG, "updateSensorImage failed, mqttClient is null");
            return;
        }

        if(!mqttClient.isConnected())
        {
            Log.e(TAG, "updateSensorImage failed, mqttClient is not connect");
            return;
        }

        Log.e(TAG, "updateSensorImage:" + s.id);

        // to bytes
        File file = new File(imgPath);
        // The buffer is sized from file.length() and filled by readFully, so the whole file goes
        // in one message; a file that shrinks while being read ends in an IOException and nothing
        // is sent.
        byte[] data = new byte[(int) file.length()];
        BufferedInputStream bis;
        try
        {
            bis = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
            Log.e(TAG, "updateSensorImage failed:" + e.toString());
            return;
        }
        // Closing the DataInputStream in try-with-resources also closes the wrapped
        // BufferedInputStream and FileInputStream.
        try (DataInputStream dis = new DataInputStream(bis))
        {
            dis.readFully(data);
        } catch (IOException e)
        {
            e.printStackTrace();
            Log.e(TAG, "updateSensorImage failed:" + e.toString());
            return;
        }

        MqttMessage msg  = new MqttMessage();
        msg.setPayload(data);

        String topic  = String.format("phone/%s/update/image/%s/ts/%d/ext/%s", AppSystem.getDeviceId_2(), s.id, s.imageTs, s.imgExt);
        try
        {
            mqttClient.publish(topic, msg);
        } catch (MqttException e)
        {
            e.printStackTrace();
            Log.e(TAG, "publish " + topic + " exception:" + e.toString());
        }
    }


    void fetchSensorPeriodDatas(FLIRVSensor s, long start, long end, GeneralOnDone onDone)
    {

    }
}
