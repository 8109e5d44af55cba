/*
 * Drives one gateway over a TCP socket: it connects, runs a handshake, then exchanges typed GW_TLV
 * commands to search and install sensors, set or clear MQTT settings, download historical files
 * and upload firmware. A connect thread opens the socket. A read thread splits the byte stream
 * into length-prefixed frames and posts each parsed command to the main looper, where
 * handleCmdRead dispatches it. Outgoing commands are queued in sendCmdQueue on the main thread,
 * and _doSendCmd hands them one at a time, spaced by cmdWaitMs, to the write HandlerThread.
 * Connecting moves CONNECTING → PROTOCOL_CHECKING (protocol check, time sync, installed-sensor
 * query) → CONNECTED, and then a timer polls for live sensor data. Each pending callback is held
 * in a field and is completed by whichever comes first: the matching response, a timeout Runnable
 * on mainHandler, or handleServerDisconnected.
 */
package io.elvador.flirgwapp.dataModel;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.common.GeneralOnProgress;
import io.elvador.flirgwapp.util.ByteUtil;
import io.elvador.flirgwapp.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FLIRTcpGateway extends FLIRGateway {
    private static final String TAG = "TcpGateway";
    /**
     * Put in front of the six id bytes the gateway sends, to form a sensor id. sendInstallSensors
     * strips the first four characters again, so a stored id is expected to be this prefix plus
     * six characters.
     */
    private static final String SENSOR_PREFIX = "SV87";
    private static final int PORT = 27787;
    /**
     * Cap on searchedSensorList. Once it is reached, handleSearchSensorResponse drops the rest of
     * that reply.
     */
    private static final int MAX_SEARCHED_SENSOR = 150;
    /**
     * installSensors rejects a larger list with result -2 before anything is sent.
     */
    private static final int MAX_INSTALL_SENSOR = 20;
    /**
     * Milliseconds. connect posts connectTimeout with this delay.
     */
    private static final int CONNECT_GW_TIMEOUT = 15 * 1000;
    /**
     * Milliseconds between search commands while searchSensorOnDone is set.
     */
    private static final int DELAY_SEARCH_SENSOR_TIME = 15 * 1000;
    /**
     * Minimum gap in milliseconds between two queued sends. Historical fetch lowers it to 20 and
     * firmware upload to 50; stopFetchStandaloneHisData and handleGwUpdateResult put it back to
     * this value.
     */
    private static final int CMD_DEFAULT_WAIT_MS = 1000;
    /**
     * Seconds, multiplied by 1000 where posted. On the first expiry addSensorTimeout resends the
     * install once; on the second it fails the callback.
     */
    private static final int INSTALL_SENSOR_TIMEOUT = 10;

    /**
     * Seconds before checkMqttSetTimer resends the MQTT info if no result has arrived.
     */
    private static final int MQTT_SET_TIMEOUT = 5;
    /**
     * Milliseconds, used both as the first delay and as the period of the live-data poll timer.
     */
    private static final int UPDATED_SENSOR_DATA_INTERVAL = 3000;

    /**
     * Read on the main thread for pacing, and on the write thread for its sleep after each write.
     */
    long cmdWaitMs = CMD_DEFAULT_WAIT_MS;

    /**
     * Set by the connect thread, closed and nulled by handleServerDisconnected, and read from by
     * the read loop.
     */
    Socket tcpSocket;

    HandlerThread writeThread;

    Thread connectThread;
    Thread readThread;

    /**
     * Holds the callback of every connect call made while a connect is in progress. All of them
     * get 0 on CONNECTED or -1 on disconnect, and then the list is cleared.
     */
    List<GeneralOnDone> connectOnDoneList = new ArrayList<>();

    /**
     * A non-null value means a search is running. sendSearchSensorsCmd sends nothing without it,
     * so clearing it ends the repeating search.
     */
    GeneralOnDone searchSensorOnDone = null;

    GeneralOnDone addSensorOnDone = null;

    /**
     * The list the last install command was built from. handleSetInstalledSensorResponse matches
     * the gateway's confirmed ids against it, and the timeout retry resends it.
     */
    List<FLIRVSensor> needInstallSensorList = new ArrayList<>();

    /**
     * 0 or 1. addSensorTimeout resends only while it is 0.
     */
    int retryInstallCount = 0;

    List<FLIRVSensor> searchedSensorList = new ArrayList<>();

    Timer getUpdatedSensorDataTimer;

    boolean isFetchingSingleSensorDatas = false;

    /**
     * Counts commands handed to the write thread that have not started there yet. Both threads
     * change it under synchronized(this), and fetchUpdatedSensorDatas skips a poll while it is
     * above zero.
     */
    int queueWriteCmdCount = 0;

    /**
     * Used only on the main thread. _doSendCmd takes from the front, so commands go out in the
     * order they were queued.
     */
    List<GW_TLV> sendCmdQueue = new ArrayList<>();

    /**
     * Time the last command was taken from the queue; sends are spaced from it by cmdWaitMs.
     */
    Date lastCmdSendTime = new Date();

    /**
     * When true, handleServerDisconnected schedules connect(null) 5 seconds later, so a dropped or
     * failed connection keeps being retried.
     */
    boolean needAutoReconnect = false;

    /**
     * When true, received frames are parsed with dataCompressHelper; otherwise with null.
     */
    boolean needEncryptData = true;

    /**
     * Rebuilt after fillFromJson in init and fromJson, so it is built with the gwId as it stands
     * after loading.
     */
    GwDataCompressHelper dataCompressHelper = null;

    /**
     * FUS_WAITING_READY after doFwUpdate until the setup reply, FUS_UPLOADING while chunks go out,
     * and back to FUS_NONE once handleGwUpdateResult ends the update.
     */
    FW_UPDATE_STATUS fwUpdateStatus = FW_UPDATE_STATUS.FUS_NONE;
    GeneralOnDone fwUpdateOnDone;
    GeneralOnProgress fwUpdateProgress;
    byte[] fwData;
    boolean isHisFileListFetched = false;
    /**
     * Next firmware byte to send. It comes from the gateway's acknowledgement and is not advanced
     * locally.
     */
    int fwUploadOffset;
    /**
     * Set when a historical fetch is asked for before the file list has arrived;
     * handleHistoricalListResponse then starts the fetch.
     */
    boolean needFetchHisAfterFileList = false;
    /**
     * Files still to download, consumed from the front by fetchNextHisData.
     */
    List<GwSensorFile> queueSensorFileList = new ArrayList<>();
    /**
     * File currently downloading, with lastHisFetchOffset as the next byte offset inside it. Null
     * means the next file is taken from the queue.
     */
    GwSensorFile fetchingHisFile = null;
    int lastHisFetchOffset = 0;
    byte[] paddingHisData;
    /**
     * Time of the last historical data reply. checkHisFetchStatus re-requests when it is more than
     * 2 seconds old.
     */
    long lastHisGetTs = 0;
    Timer checkHisTimer = null;
    boolean isFetchingHisData = false;
    /**
     * Set by handleMqttSetResult. checkMqttSetTimer resends only while it is false.
     */
    boolean isMqttInfoSeted = false;
    boolean isMqttInfoCleared = false;

    public FLIRTcpGateway(String gwId, String name) {
        super(gwId, name);
        dataCompressHelper = new GwDataCompressHelper(gwId);
    }

    /**
     * Runs the base init and then, only when needFetchImage is true, reads rootFolder/config.json
     * and applies it through fillFromJson. A missing file counts as success. Content that does not
     * parse as JSON returns false. A read error is only logged, and the JSON parse that follows
     * decides the result.
     */
    @Override
    public boolean init(String rootFolder, boolean needFetchImage) {
        boolean ok = super.init(rootFolder, needFetchImage);
        if (!ok) {
            return false;
        }

        // When images are not fetched, config.json is not read at all, and only the base init has
        // run.
        if (!needFetchImage) {
            return true;
        }
        File configFile = new File(rootFolder + "/config.json");
        if (!configFile.exists()) {
            return true;
        }

        String content = "";
        try {
            FileInputStream fis = new FileInputStream(configFile);
            int length = fis.available();

            byte[] buffer = new byte[length];
            fis.read(buffer);
            fis.close();
            content = new String(buffer, "UTF-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "init failed:" + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "init failed:" + e.toString());
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "init failed:" + e.toString());
            return false;
        }
        ok = fillFromJson(jsonObject);
        // Rebuilt with the gwId as it stands after fillFromJson has applied the saved config.
        dataCompressHelper = new GwDataCompressHelper(gwId);
        return ok;
    }

    /**
     * Sends the whole current sensorList as the installed set. It records that list in
     * needInstallSensorList so the gateway's reply is matched against it, writes config.json, and
     * asks the win server to save if one is attached. No callback or timeout is armed here, so the
     * reply is handled with addSensorOnDone as it stands.
     */
    @Override
    void saveConfig() {
        needInstallSensorList = new ArrayList<>(sensorList);
        sendInstallSensors(sensorList);
        saveConfigToLocal();
        Log.e(TAG, "gw updateAndSaveConfig:" + this);
        if (winServer != null) {
            winServer.updateAndSaveConfig();
        }
    }

    /**
     * Writes toJsonObj() over rootFolder/config.json. Nothing happens when rootFolder is invalid,
     * and a write error is only logged.
     */
    @Override
    void saveConfigToLocal() {
        if (!StrUtil.isValid(rootFolder)) {
            return;
        }
        JSONObject jsonObject = toJsonObj();

        try {
            FileOutputStream fos = new FileOutputStream(rootFolder + "/config.json");
            fos.write(jsonObject.toString().getBytes());
            fos.close();
        } catch (IOException e) {
            Log.e(TAG , "e:" + e.toString());
        }
    }

    /**
     * Uses the same teardown as a dropped connection, so pending callbacks fail with -1 and a
     * reconnect is scheduled if needAutoReconnect is set.
     */
    @Override
    public void disconnect() {
        handleServerDisconnected();
    }

    @Override
    public boolean isConnect() {
        return connectStatus == CONNECT_STATUS.CONNECTED;
    }

    /**
     * Calls back with -1 when the ip is not valid, and with 0 at once when already connected. A
     * call made while connecting only queues its callback. Otherwise it starts the connect thread
     * and arms connectTimeout, which tears everything down if the handshake has not reached
     * CONNECTED within 15 seconds.
     */
    @Override
    public void connect(GeneralOnDone onDone) {
        if (!StrUtil.isValid(ip)) {
            Log.e(TAG, "Can not connect, ip is not valid!");
            if (onDone != null) {
                onDone.onDone(null, -1, null);
            }
            return;
        }

        if (connectStatus == CONNECT_STATUS.CONNECTED) {
            if (onDone != null) {
                onDone.onDone(null, 0, null);
            }
            return;
        }

        if (connectStatus != CONNECT_STATUS.DISCONNECT) {
            if (onDone != null) {
                connectOnDoneList.add(onDone);
            }
            return;
        }

        if (onDone != null) {
            connectOnDoneList.add(onDone);
        }
        connectStatus = CONNECT_STATUS.CONNECTING;
        // Cleared here because handleServerDisconnected sets it, and the connect loop stops
        // retrying while it is true.
        stopThread = false;
        Log.e(TAG, "Connecting to gateway:" + ip);

        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                _connectThreadLoop();
            }
        });
        connectThread.start();

        // The timeout covers the whole handshake, not only the socket open. It is removed only in
        // handleQueryInstalledSensorsResponse or handleServerDisconnected.
        mainHandler.postDelayed(connectTimeout, CONNECT_GW_TIMEOUT);
    }

    /**
     * Schedules disconnect on the main thread after sec seconds; handleGwUpdateResult calls it
     * with 1 after a successful upload. Nothing is scheduled when not connected at the time of the
     * call.
     */
    @Override
    public void disconnectAfterSec(int sec) {
        if (!isConnect()) {
            return;
        }

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        }, sec * 1000);
    }

    /**
     * Starts a repeating search. It fails with -1 unless CONNECTED, then clears the results of any
     * earlier search and sends the search command, which reschedules itself every 15 seconds while
     * searchSensorOnDone is set. Each reply calls onDone with the accumulated list.
     */
    @Override
    public void searchUnConnectSensor(GeneralOnDone onDone) {
        if(connectStatus != CONNECT_STATUS.CONNECTED) {
            Log.e(TAG, "searchUnConnectSensor failed incorrect status:" + connectStatus);
            if (onDone != null) {
                onDone.onDone(null, -1, null);
            }
            return;
        }
        searchedSensorList.clear();
        searchSensorOnDone = onDone;
        sendSearchSensorsCmd();
    }

    /**
     * Only drops the callback. A continueSearchSensor already posted still runs, but
     * sendSearchSensorsCmd then returns without sending.
     */
    @Override
    public void stopSearchUnConnectSensor() {
        searchSensorOnDone = null;
    }


    /**
     * Replaces the gateway's installed set with sensors. Result codes: -1 when not connected, -2
     * for more than 20 sensors, -3 when an id's part after the prefix is not six characters, and
     * -4 when no reply arrives after one retry. On a reply, handleSetInstalledSensorResponse
     * passes the failed and successful lists. For example, three sensors send an 18-byte payload.
     */
    @Override
    public void installSensors(final List<FLIRVSensor> sensors, GeneralOnDone onDone) {
        if (connectStatus != CONNECT_STATUS.CONNECTED) {
            Log.e(TAG, "addSensors failed incorrect status:" + connectStatus);
            if (onDone != null) {
                onDone.onDone(sensors, -1, null);
            }
            return;
        }

        if (sensors.size() > MAX_INSTALL_SENSOR) {
            if (onDone != null) {
                Log.e(TAG, "add sensor failed, can not install more than:" + MAX_INSTALL_SENSOR);
                onDone.onDone(sensors, -2, null);
            }
            return;
        }
        // Reset so that each install gets exactly one resend.
        retryInstallCount = 0;
        addSensorOnDone = onDone;
        needInstallSensorList = new ArrayList<>(sensors);
        if (!sendInstallSensors(sensors)) {
            needInstallSensorList.clear();
            addSensorOnDone = null;
            if (onDone != null) {
                onDone.onDone(sensors, -3, null);
            }
        } else {
            mainHandler.postDelayed(addSensorTimeout, INSTALL_SENSOR_TIMEOUT * 1000);
        }
    }


    /**
     * Payload layout: four address bytes, a two-byte port, a length byte and the username bytes,
     * then a length byte and the password bytes, which is why the buffer is 8 plus both lengths.
     * For example, user "ab" and password "xyz" give 4+2+1+2+1+3 = 13 bytes. The call arms
     * checkMqttSetTimer, which resends after 5 s, and sendWinServerInfoTimeout, which fails with
     * -4 after 10 s.
     */
    @Override
    public void sendWinServerInfo(FLIRWinServer winServer, GeneralOnDone onDone) {
        setWinServerInfoOnDone = onDone;
        this.winServer = winServer;
        // Removed first so that only one resend is pending when this is called again, including
        // from checkMqttSetTimer itself.
        mainHandler.removeCallbacks(checkMqttSetTimer);
        mainHandler.postDelayed(checkMqttSetTimer, MQTT_SET_TIMEOUT * 1000);
        isMqttInfoSeted = false;
        GW_TLV cmd = new GW_TLV();
        cmd.type = GW_TLV.CMD_TYPE.CMD_SEND_MQTT_INFO;
        String username = winServer.getUserName();
        String passwd = winServer.getPassword();
        int port = winServer.getPort();
        byte[] usernameBytes = username.getBytes(StandardCharsets.UTF_8);
        byte[] passwdBytes = passwd.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(8 + usernameBytes.length + passwdBytes.length);
        String ip = winServer.getLocation();
        String[] ips = ip.split("\\.");
        // a host name, even of four parts, is no address that the gateway can take
        if (ips.length != 4 || !ip.matches("\\d+(\\.\\d+){3}")) {
            Log.e(TAG, "ip not correct? ip:" + ip);
            mainHandler.removeCallbacks(checkMqttSetTimer);
            setWinServerInfoOnDone = null;
            if (onDone != null) {
                onDone.onDone(null, -1, null);
            }
            return;
        }
        // Each decimal part becomes one byte, in the order written.
        for (String item : ips) {
            buffer.put((byte)Integer.parseInt(item));
        }
        buffer.put(ByteUtil.intTo2Bytes(port));
        buffer.put((byte) usernameBytes.length);
        buffer.put(usernameBytes);
        buffer.put((byte) passwdBytes.length);
        buffer.put(passwdBytes);
        cmd.payload = buffer.array();
        doSendCmd(cmd);
        mainHandler.postDelayed(sendWinServerInfoTimeout, 10 * 1000);
    }

    /**
     * Sends the MQTT disconnect command, or calls back -1 at once when not connected. If no reply
     * comes within 10 seconds, clearWinServerInfoTimeout fails the callback with -1 and sends
     * again without a callback, and this repeats until handleMqttClearResult sets
     * isMqttInfoCleared.
     */
    @Override
    public void clearMqttInfo(GeneralOnDone onDone) {
        if (!isConnect()) {
            if (onDone != null) {
                onDone.onDone(null, -1, null);
            }
            return;
        }
        isMqttInfoCleared = false;
        clearWinServerInfoOnDone = onDone;
        GW_TLV cmd = new GW_TLV();
        cmd.type = GW_TLV.CMD_TYPE.CMD_SEND_MQTT_DISCONNECT;
        doSendCmd(cmd);
        mainHandler.removeCallbacks(clearWinServerInfoTimeout);
        mainHandler.postDelayed(clearWinServerInfoTimeout, 10 * 1000);
    }

    /**
     * Takes the callback and nulls it before calling it, so a clearMqttInfo made from inside the
     * callback can set a new one.
     */
    void handleMqttClearResult() {
        Log.e(TAG, "Handle Mqtt info cleared");
        isMqttInfoCleared = true;
        mainHandler.removeCallbacks(clearWinServerInfoTimeout);
        if (clearWinServerInfoOnDone != null) {
            GeneralOnDone onDone = clearWinServerInfoOnDone;
            clearWinServerInfoOnDone = null;
            onDone.onDone(null, 0, null);
        }
    }

    /**
     * Turning it on while disconnected starts a connect at once. Later drops reconnect through
     * handleServerDisconnected.
     */
    @Override
    public void setNeedAutoReconnect(boolean needAutoReconnect) {
        this.needAutoReconnect = needAutoReconnect;
        if (this.needAutoReconnect && !isConnect()) {
            connect(null);
        }
    }

    /**
     * Runs on the main thread for each frame the read thread parsed. Live-data replies are ignored
     * while a win server is attached. After dispatch it calls _doSendCmd, so a queued command goes
     * out as soon as pacing allows, even if the handler queued nothing.
     */
    void handleCmdRead(GW_TLV cmd) {
        GW_TLV.CMD_TYPE type = cmd.type;
        if (type == GW_TLV.CMD_TYPE.CMD_RSP_PROTOCOL_CHECK) {
            handleProtocolCheckResponse(cmd);
        } else if (type == GW_TLV.CMD_TYPE.CMD_RSP_TIME_SYNC) {
            handleTimeSyncResponse();
        } else if (type == GW_TLV.CMD_TYPE.CMD_RSP_SEARCH_SENSROS_RESULT) {
            handleSearchSensorResponse(cmd);
        } else if (type == GW_TLV.CMD_TYPE.CMD_RSP_SET_INSTALLED_SENSORS) {
            handleSetInstalledSensorResponse(cmd);
        } else if (type == GW_TLV.CMD_TYPE.CMD_RSP_GET_INSTALLED_SENSORS) {
            handleQueryInstalledSensorsResponse(cmd);
        } else if (type == GW_TLV.CMD_TYPE.CMD_RSP_GET_UPDATED_SENSORS_DATA) {
            if (winServer == null) {
                handleUpdatedSensorsDataResult(cmd.payload);
            }
        } else if (type == GW_TLV.CMD_TYPE.CMD_RSP_MQTT_SET_RESULT) {
            handleMqttSetResult(cmd);
        } else if (type == GW_TLV.CMD_TYPE.CMD_RSP_SEND_MQTT_DISCONNECT_RESULT) {
            handleMqttClearResult();
        } else if (type == GW_TLV.CMD_TYPE.CMD_RSP_READ_HIS_LIST) {
            handleHistoricalListResponse(cmd.payload);
        } else if (type == GW_TLV.CMD_TYPE.CMD_RSP_READ_HIS_DATA) {
            handleHistoricalDataResponse(cmd.payload);
        } else if (type == GW_TLV.CMD_TYPE.CMD_RSP_OTA_SETUP_RESULT) {
            handleOTASetupResponse(cmd.payload);
        } else if (type == GW_TLV.CMD_TYPE.CMD_RSP_SEND_OTA_DATA_RESULT) {
            handleOTAUploadResponse(cmd.payload);
        } else {
            Log.e(TAG, "Receive un-expect command:" + type);
        }
        _doSendCmd();
    }

    /**
     * First command of a session, sent in PROTOCOL_CHECKING. Its reply leads to the time sync and
     * then to the installed-sensor query that completes connect.
     */
    void sendProtocolCheck() {
        GW_TLV cmd = new GW_TLV();
        cmd.type = GW_TLV.CMD_TYPE.CMD_SEND_PROTOCOL_CHECK;
        JSONObject object = new JSONObject();
        try {
            object.put("version", 100);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cmd.payload = object.toString().getBytes();
        doSendCmd(cmd);
    }

    /**
     * The version is a three-digit number split into digits. For 123: 123/100 = 1, (123%100)/10 =
     * 2 and 123%10 = 3, giving "1.2.3". A missing or unparsable version leaves fwNum unchanged,
     * but the handshake still goes on to time sync. Historical download needs fwNum above 100.
     */
    void handleProtocolCheckResponse(GW_TLV cmd) {

        try {
            JSONObject jsonObject = new JSONObject(new String(cmd.payload));
            if (!jsonObject.isNull("version")) {
                fwNum = jsonObject.getInt("version");
                int ver1 = fwNum / 100;
                int ver2 = ( fwNum % 100) / 10;
                int ver3 = fwNum % 10;
                fwText = String.format("%d.%d.%d", ver1, ver2, ver3);
                Log.e(TAG, "fwNum:" + fwNum + ", fwText:" + fwText);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Parse protocol response fialed:" + e.toString());
        }
        Log.e(TAG, "handleProtocolCheckResponse:" + new String(cmd.payload));
        sendTimeSyncCmd();
        // Cancels any live-data poll timer still set. handleQueryInstalledSensorsResponse creates
        // a fresh one on reaching CONNECTED.
        if (getUpdatedSensorDataTimer != null) {
            getUpdatedSensorDataTimer.cancel();
        }
    }

    /**
     * Sends the phone's current epoch milliseconds under "ts".
     */
    void sendTimeSyncCmd() {
        GW_TLV cmd = new GW_TLV();
        cmd.type = GW_TLV.CMD_TYPE.CMD_SEND_TIME_SYNC;
        JSONObject object = new JSONObject();
        try {
            object.put("ts", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cmd.payload = object.toString().getBytes();
        doSendCmd(cmd);
    }

    /**
     * Nothing in the time-sync reply is used. It only moves the handshake on to the
     * installed-sensor query.
     */
    void handleTimeSyncResponse() {
        sendQueryInstalledSensorsCmd();
    }

    /**
     * Called every 3 seconds on the main thread by the poll timer. It skips the poll while any
     * command waits in the queue or on the write thread, so polling never delays other commands or
     * piles up behind them.
     */
    void fetchUpdatedSensorDatas() {
        if (isFetchingSingleSensorDatas) {
            Log.e(TAG, "return isFetchingSingleSensorDatas");
            return;
        }
        if (queueWriteCmdCount > 0) {
            Log.e(TAG, "return queueWriteCmdCount:" + queueWriteCmdCount);
            return;
        }
    	if (sendCmdQueue.size() > 0)  {
            return;
        }
        GW_TLV cmd = new GW_TLV();
        cmd.type = GW_TLV.CMD_TYPE.CMD_SEND_GET_UPDATED_SENSORS_DATA;
        doSendCmd(cmd);
    }

    /**
     * Payload layout: bytes 0-2 are check bytes, 3-8 six id characters, 9-16 a little-endian
     * timestamp, 17-18 t, 19 power, 20-21 signal, 22-23 the sample count n, then n samples of 6
     * bytes each (x, y, z, two bytes apiece). For example, n = 10 needs at least 24+60 = 84 bytes.
     * The data is ignored when no sensors are installed or the id is not among them.
     */
    @Override
    void handleUpdatedSensorsDataResult(byte[] payload) {
        if (sensorList.size() == 0) {
            return;
        }

        if (payload == null) {
            return;
        }

        if (payload.length < 24) {
            Log.e(TAG, "sensor data payload length NOT correct:" + payload.length);
            return;
        }

        if ((payload[0] & 0xFF) != 0x55 || (payload[1] & 0xFF) != 0xAA || (payload[2] & 0xFF) != 0xCA) {
            Log.e(TAG, "checking bytes not correct:" + Arrays.toString(Arrays.copyOfRange(payload, 0, 3)));
            return;
        }

        String sensorId = SENSOR_PREFIX + new String(Arrays.copyOfRange(payload, 3, 9));
        byte[] tsBytes = Arrays.copyOfRange(payload, 9, 17);
        long ts = ByteBuffer.wrap(tsBytes).order(ByteOrder.LITTLE_ENDIAN).getLong();

        byte[] tBytes = Arrays.copyOfRange(payload, 17, 19);
        byte[] powerBytes = Arrays.copyOfRange(payload, 19, 20);
        byte[] signBytes = Arrays.copyOfRange(payload, 20, 22);
        byte[] numBytes = Arrays.copyOfRange(payload, 22, 24);
        // Each raw step of t is 1/128, so a raw 3200 gives 25.0.
        float t = ByteUtil.twoBytes2SignedInt(tBytes) * (1.0f / 128.0f);
        byte power = powerBytes[0];
        int signal = ByteUtil.twoBytes2SignedInt(signBytes);
        int num = ByteUtil.twoBytes2SignedInt(numBytes);
        // The bound is computed in long so that a large count cannot overflow the check, and a
        // negative count is rejected. For example, a count of 10 with an 80-byte payload needs 84
        // bytes, so the data is dropped.
        if (num < 0 || 24L + (long) num * 6 > payload.length) {
            Log.e(TAG, "sensor data sample count NOT correct:" + num + ", payload length:" + payload.length);
            return;
        }
        double[] xList = new double[num];
        double[] yList = new double[num];
        double[] zList = new double[num];
        for (int i = 0; i < num; i++) {
            int startLoc = 24 + i * 6;
            byte[] xBytes = Arrays.copyOfRange(payload, startLoc, startLoc + 2);
            byte[] yBytes = Arrays.copyOfRange(payload, startLoc + 2, startLoc + 4);
            byte[] zBytes = Arrays.copyOfRange(payload, startLoc + 4, startLoc + 6);
            // Each axis is its signed raw value times 0.00098, so a raw 1000 gives 0.98.
            float xVal = ByteUtil.twoBytes2SignedInt(xBytes) * 0.00098f;
            float yVal = ByteUtil.twoBytes2SignedInt(yBytes) * 0.00098f;
            float zVal = ByteUtil.twoBytes2SignedInt(zBytes) * 0.00098f;
            xList[i] = xVal;
            yList[i] = yVal;
            zList[i] = zVal;
        }

        FLIRVSensor sensor = null;
        // The match ignores case, because both sides are lowercased.
        sensorId = sensorId.toLowerCase();
        for (FLIRVSensor item : sensorList) {
            if (item.id.toLowerCase().equals(sensorId)) {
                sensor = item;
                break;
            }
        }
        if (sensor == null) {
            Log.e(TAG, "Can not find sensor in list:" + sensorId);
            return;
        }
        sensor.setPower(power);

        FLIRVSensorData sensorData = new FLIRVSensorData(ts, t, power, signal, xList, yList, zList);
        // The alarm manager sees the data before the sensor's current data is replaced.
        RealTimeAlarmManager.instance().sensorDataReceived(sensor, sensorData);
        sensor.updateCurrentSensorData(sensorData);
    }

    /**
     * Any MQTT set reply counts as success, and its payload is not examined. Both the resend and
     * the timeout runnables are stopped.
     */
    void handleMqttSetResult(GW_TLV cmd) {
        if (setWinServerInfoOnDone != null) {
            GeneralOnDone onDone = setWinServerInfoOnDone;
            setWinServerInfoOnDone = null;
            onDone.onDone(null, 0, null);
        }
        isMqttInfoSeted = true;
        mainHandler.removeCallbacks(sendWinServerInfoTimeout);
        mainHandler.removeCallbacks(checkMqttSetTimer);
    }

    /**
     * Reschedules itself 15 s later on every send, and every reply reschedules it again, so a
     * search runs until it is stopped or the connection drops.
     */
    void sendSearchSensorsCmd() {
        if (searchSensorOnDone == null) {
            return;
        }

        GW_TLV cmd = new GW_TLV();
        cmd.type = GW_TLV.CMD_TYPE.CMD_SEND_SEARCH_SENSORS;
        doSendCmd(cmd);
        Log.e(TAG, "queue send CMD_SEND_SEARCH_SENSORS");
        mainHandler.removeCallbacks(continueSearchSensor);
        mainHandler.postDelayed(continueSearchSensor, DELAY_SEARCH_SENSOR_TIME);
    }

    /**
     * The payload is made of 8-byte records: six id bytes, a signed signal byte and an unsigned
     * power byte. Installed sensors and sensors already found are skipped, ignoring case. A
     * payload that is not a multiple of 8 reports -1 and leaves the list unchanged; a null payload
     * reports 0. For example, a 24-byte payload can add up to 3 sensors.
     */
    void handleSearchSensorResponse(GW_TLV cmd) {
        int result = 0;

        List<String> excludeIds = new ArrayList<>();
        for (FLIRVSensor sensor : sensorList) {
            excludeIds.add(sensor.id.toLowerCase());
        }
        for (FLIRVSensor sensor : searchedSensorList) {
            excludeIds.add(sensor.id.toLowerCase());
        }

        if (cmd.payload != null) {
            if (cmd.payload.length % 8 != 0) {
                Log.e(TAG, "Receive un-expect payload length:" + cmd.payload.length);
                result = -1;
            } else {
                int num = cmd.payload.length / 8;
                ByteBuffer buffer = ByteBuffer.wrap(cmd.payload);
                for (int i = 0; i < num; i++) {
                    byte[] bytes = Arrays.copyOfRange(cmd.payload, i * 8, i * 8 + 8);
                    byte[] idBytes = Arrays.copyOfRange(bytes, 0, 6);
                    String idText = StrUtil.toUTF8String(idBytes);
                    String sensorId = SENSOR_PREFIX + idText;
                    byte signal = bytes[6];
                    // Masking makes power unsigned: byte 0xC8 gives power 200, while the same byte
                    // as signal stays signed and gives -56.
                    int power = bytes[7] & 0xFF;
                    Log.e(TAG, "sensor response:" + Arrays.toString(bytes) + ", id:" + sensorId + ", rssi:" + signal + ", power:" + power);
                    if (!excludeIds.contains(sensorId.toLowerCase())) {
                        FLIRVSensor sensor = new FLIRVSensor(sensorId,  sensorId);
                        sensor.setConnectStatus(FLIRVSensor.CONNECT_STATUS.NOT_CONNECT_TO_GW);
                        sensor.setPower(power);
                        sensor.setSignal(signal);
                        if (searchedSensorList.size() < MAX_SEARCHED_SENSOR) {
                            searchedSensorList.add(sensor);
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        // The callback receives searchedSensorList itself, not a copy, so later replies add to the
        // same list.
        if (searchSensorOnDone != null) {
            searchSensorOnDone.onDone(null, result, searchedSensorList);
            mainHandler.removeCallbacks(continueSearchSensor);
            mainHandler.postDelayed(continueSearchSensor, DELAY_SEARCH_SENSOR_TIME);
        }
    }

    /**
     * The payload is each sensor's six characters after the four-character prefix, concatenated,
     * so 3 sensors give 18 bytes. It returns false with nothing sent when any id does not leave
     * exactly six characters. An empty list sends an empty payload, which forceClearAllSensor
     * relies on.
     */
    boolean sendInstallSensors(List<FLIRVSensor> sensors) {
        GW_TLV cmd = new GW_TLV();
        cmd.type = GW_TLV.CMD_TYPE.CMD_SEND_SET_INSTALLED_SENSORS;
        ByteBuffer buffer = ByteBuffer.allocate(sensors.size() * 6);
        for (FLIRVSensor sensor : sensors) {
            String sensorId = sensor.id;
            Log.e(TAG, "sendInstallSensors:" + sensorId);
            sensorId = sensorId.substring(4, sensorId.length());
            if (sensorId.length() != 6) {
                Log.e(TAG, "receive unexpect sensor id:" + sensor.id);
                return false;
            }
            buffer.put(sensorId.getBytes());
        }
        cmd.payload = buffer.array();
        doSendCmd(cmd);
        return true;
    }

    /**
     * The reply lists the accepted ids as 8-byte records, of which only the first six bytes are
     * read. The local layout is rebuilt from needInstallSensorList: accepted sensors are re-added
     * through addSensor, and the others are reported as failures with result -2. The config is
     * saved only when all sensors succeeded. The callback gets (failed, result, succeeded), and
     * then sensors flagged imgChangedWhenInstalling push their image.
     */
    void handleSetInstalledSensorResponse(GW_TLV cmd) {
        int result = 0;
        List<FLIRVSensor> failSensors = new ArrayList<>();
        List<FLIRVSensor> successSensors = new ArrayList<>();

        List<String> successList = new ArrayList<>();
        if (cmd.payload != null) {
            if (cmd.payload.length % 8 != 0) {
                Log.e(TAG, "handleSetInstalledSensorResponse failed, payload length not correct:" + cmd.payload.length);
                result = -1;
            } else {
                int num = cmd.payload.length / 8;
                for (int i = 0; i < num; i++) {
                    byte[] bytes = Arrays.copyOfRange(cmd.payload, i * 8, i * 8 + 6);
                    String sensorId = SENSOR_PREFIX + new String(bytes);
                    successList.add(sensorId.toLowerCase());
                    Log.e(TAG, "handleSetInstalledSensorResponse:" + sensorId);
                }
            }
        }

        sensorList.clear();
        // Groups and assets are emptied rather than dropped, so addSensor refills the same
        // objects by name and a screen holding one (to rename or delete it) still holds the
        // gateway's own. Those left empty are dropped below.
        for (FLIRGroup group : groupList) {
            for (FLIRAsset asset : group.assetList) {
                asset.sensorList.clear();
            }
        }
        for (FLIRVSensor sensor : needInstallSensorList) {
            if (successList.contains(sensor.id.toLowerCase())) {
                successSensors.add(sensor);
                addSensor(sensor);
            } else {
                failSensors.add(sensor);
                result = -2;
            }
        }
        // Iterates over copies so that removing groups and assets does not disturb the loops.
        for (FLIRGroup group : new ArrayList<>(groupList)) {
            for (FLIRAsset asset : new ArrayList<>(group.assetList)) {
                if (asset.sensorList.size() == 0) {
                    group.assetList.remove(asset);
                }
            }
            if (group.assetList.size() == 0) {
                groupList.remove(group);
            }
        }
        // needInstallSensorList is kept: when two saves overlap (two edits within the send
        // pacing), the second reply must rebuild from it too, not from an emptied list.
        if (result == 0) {
            saveConfigToLocal();
        }

        if (addSensorOnDone != null) {
            GeneralOnDone onDone = addSensorOnDone;
            addSensorOnDone = null;
            onDone.onDone(failSensors, result, successSensors);
        }
        // Removing it here also stops the retry in addSensorTimeout.
        mainHandler.removeCallbacks(addSensorTimeout);

        // Runs after the callback, over the rebuilt sensorList.
        for (FLIRVSensor sensor : sensorList) {
            if (sensor.imgChangedWhenInstalling) {
                sensor.imgChangedWhenInstalling = false;
                sensor.updateImageToServer();
            }
        }
    }

    void sendQueryInstalledSensorsCmd() {
        GW_TLV cmd = new GW_TLV();
        cmd.type = GW_TLV.CMD_TYPE.CMD_SEND_GET_INSTALLED_SENSORS;
        doSendCmd(cmd);
    }

    /**
     * Final step of the handshake. In PROTOCOL_CHECKING it switches to CONNECTED, completes all
     * queued connect callbacks with 0, removes connectTimeout, asks for the historical file list
     * and starts the 3-second live-data poll. If the payload parsed, groupList and sensorList are
     * then rebuilt from the gateway's ids. Existing objects are reused by id, ignoring case, and
     * new ones are created for unknown ids. The config is saved only when a new one was created.
     */
    void handleQueryInstalledSensorsResponse(GW_TLV cmd) {
        int result = 0;

        List<String> installSensors = new ArrayList<>();
        if (cmd.payload != null) {
            if (cmd.payload.length % 8 != 0) {
                Log.e(TAG, "handleQueryInstalledSensorsResponse failed, payload length not correct:" + cmd.payload.length);
                result = -1;
            } else {
                int num = cmd.payload.length / 8;
                for (int i = 0; i < num; i++) {
                    byte[] bytes = Arrays.copyOfRange(cmd.payload, i * 8, i * 8 + 6);
                    String sensorId = SENSOR_PREFIX + new String(bytes);
                    installSensors.add(sensorId);
                }
            }
        }

        Log.e(TAG, "handleQueryInstalledSensorsResponse:" + installSensors.size());
        if (connectStatus == CONNECT_STATUS.PROTOCOL_CHECKING) {
            connectStatus = CONNECT_STATUS.CONNECTED;
            // connect success!
            List<GeneralOnDone> onDoneList = new ArrayList<>(connectOnDoneList);
            connectOnDoneList.clear();
            for (GeneralOnDone onDone : onDoneList) {
                onDone.onDone(null, 0, null);
            }
            mainHandler.removeCallbacks(connectTimeout);
            doListHistoricalDataList();
            // The timer thread only posts to mainHandler, so fetchUpdatedSensorDatas runs on the
            // main thread along with the rest of the state.
            getUpdatedSensorDataTimer = new Timer();
            getUpdatedSensorDataTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fetchUpdatedSensorDatas();
                        }
                    });
                }
            }, UPDATED_SENSOR_DATA_INTERVAL, UPDATED_SENSOR_DATA_INTERVAL);
        }

        // A malformed payload still completes the connect but leaves the sensor layout untouched.
        if (result < 0) {
            return;
        }


        // groupList is emptied and refilled only through addSensor. Unlike
        // handleSetInstalledSensorResponse, the group objects are not kept.
        groupList.clear();
        List<FLIRVSensor> mSensorList = new ArrayList<>(sensorList);
        sensorList.clear();
        boolean needUpdateData = false;
        for (String installId : installSensors) {
            FLIRVSensor sensor = null;
            for (FLIRVSensor item : mSensorList) {
                if (item.id.toLowerCase().equals(installId.toLowerCase())) {
                    sensor = item;
                    break;
                }
            }

            if (sensor == null) {
                needUpdateData = true;
                // A sensor the gateway reports but the app does not know uses its id as its name
                // too.
                sensor = new FLIRVSensor(installId,  installId);
            }
            addSensor(sensor);
        }

        if (needUpdateData) {
            saveConfigToLocal();
        }
    }

    /**
     * Empties the local list and then installs it, which sends an empty install set. No callback
     * is given, so a failure goes unreported.
     */
    @Override
    public void forceClearAllSensor() {
        sensorList.clear();
        installSensors(sensorList, null);
    }

    /**
     * Asks for the historical file list only when no win server is attached, when the list has not
     * been fetched yet (nothing here resets that flag) and when fwNum is above 100.
     */
    void doListHistoricalDataList() {
        if (winServer != null) {
            return;
        }
        if (isHisFileListFetched) {
            return;
        }
        if (fwNum <= 100) {
            return;
        }
        GW_TLV cmd = new GW_TLV();
        cmd.type = GW_TLV.CMD_TYPE.CMD_SEND_READ_HIS_LIST;
        doSendCmd(cmd);
        Log.e(TAG, "CMD_SEND_READ_HIS_LIST CMD_SEND_READ_HIS_LIST");
    }

    /**
     * The payload is one count byte followed by 12-byte records: an 8-byte big-endian name that is
     * also the file's timestamp, and a 4-byte big-endian size. For example, 2 files give 25 bytes.
     * Files older than gwAddTs are dropped, except the last record, which is always kept. Any
     * download in progress is reset, and a fetch that was waiting is started.
     */
    void handleHistoricalListResponse(byte[] payload) {
        Log.e(TAG, "handleHistoricalListResponse:" + payload.length);
        if (payload.length <= 1) {
            Log.e(TAG, "handleHistoricalListResponse payload length NOT correct:" + payload.length);
            return;
        }

        if ((payload.length - 1) % 12 != 0) {
            Log.e(TAG, "handleHistoricalListResponse payload length NOT correct:" + payload.length);
            return;
        }

        byte fileCount = payload[0];
        if (payload.length < 1 + fileCount * 12) {
            Log.e(TAG, String.format("handleHistoricalListResponse payload length:%d NOT enough, fileCount:%d", payload.length, fileCount));
            return;
        }
        isHisFileListFetched = true;
        queueSensorFileList.clear();
        for (int i = 0; i < fileCount; i++) {
            byte[] fileBytes = Arrays.copyOfRange(payload, 1 + i * 12, 1 + (i + 1) * 12);
            GwSensorFile file = new GwSensorFile();
            file.fileName = Arrays.copyOfRange(fileBytes, 0, 8);
            // The name bytes double as the big-endian timestamp compared with gwAddTs.
            file.ts = ByteBuffer.wrap(file.fileName).order(ByteOrder.BIG_ENDIAN).getLong();

            if (i != fileCount - 1 && file.ts < gwAddTs) {
                Log.e(TAG, "Drop file:" + file.ts);
                continue;
            }

            byte[] fileSizeBytes = Arrays.copyOfRange(fileBytes, 8, 12);
            file.fileSize = ByteBuffer.wrap(fileSizeBytes).order(ByteOrder.BIG_ENDIAN).getInt();
            queueSensorFileList.add(file);
            Log.e(TAG, String.format("fileTs: %d, fileSize: %d", file.ts, file.fileSize));
        }

        fetchingHisFile = null;
        lastHisFetchOffset = 0;
        paddingHisData = null;

        if (needFetchHisAfterFileList) {
            needFetchHisAfterFileList = false;
            isFetchingHisData = false;
            startFetchStandaloneHisData();
        }
    }

    /**
     * Starts only when no win server is attached, no fetch is running, fwNum is above 100 and the
     * connection is up. If the file list has not arrived yet, the start is deferred until it does.
     * It arms a 2-second watchdog and requests the first block, and each reply then continues the
     * chain through fetchNextHisData.
     */
    @Override
    public void startFetchStandaloneHisData() {
        if (winServer != null) {
            return;
        }
        if (isFetchingHisData) {
            return;
        }
        if (fwNum <= 100) {
            return;
        }
        if (!isHisFileListFetched) {
            needFetchHisAfterFileList = true;
            return;
        }
        if (connectStatus != CONNECT_STATUS.CONNECTED) {
            return;
        }

        isFetchingHisData = true;
        lastHisGetTs = 0;
        if (checkHisTimer != null) {
            checkHisTimer.cancel();
        }
        checkHisTimer = new Timer();
        checkHisTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkHisFetchStatus();
                    }
                });
            }
        },2000, 2000);
        fetchNextHisData();
    }

    /**
     * Restores the default pacing and cancels the watchdog. A reply already in flight is still
     * handled, but fetchNextHisData then returns without sending.
     */
    @Override
    public void stopFetchStandaloneHisData() {
        isFetchingHisData = false;
        cmdWaitMs = CMD_DEFAULT_WAIT_MS;
        if (checkHisTimer != null) {
            checkHisTimer.cancel();
            checkHisTimer = null;
        }
    }

    /**
     * Watchdog: when no reply has come for over 2 seconds, it requests the same offset again, so a
     * lost reply does not stall the download.
     */
    void checkHisFetchStatus() {
        long now = System.currentTimeMillis();
        if (now - lastHisGetTs > 2000) {
            fetchNextHisData();
        }
    }

    /**
     * Requests the next 984-byte block of the current file with a 14-byte payload: the 8-byte
     * name, a 4-byte big-endian offset and a 2-byte big-endian length. It stops when the queue is
     * empty and no file is current. A tail shorter than one block is skipped. For a 2000-byte
     * file, blocks are read at 0 and 984; at 1968 only 32 bytes remain, so the file is dropped.
     */
    void fetchNextHisData() {
        if (!isFetchingHisData) {
            return;
        }

        if (connectStatus != CONNECT_STATUS.CONNECTED) {
            stopFetchStandaloneHisData();
            return;
        }

        if (queueSensorFileList.size() == 0 && fetchingHisFile == null) {
            Log.e(TAG, "All his data fetch done");
            stopFetchStandaloneHisData();
            return;
        }

        if (fetchingHisFile == null) {
            fetchingHisFile = queueSensorFileList.get(0);
            queueSensorFileList.remove(0);
            lastHisFetchOffset = 0;
            paddingHisData = null;
        }

        int remainSize = fetchingHisFile.fileSize - lastHisFetchOffset;
        if (remainSize < HIS_EACH_PAYLOAD_SIZE) {
            fetchingHisFile = null; //drop this file data
            // Moves straight on to the next file. Each nested call takes one file from the queue,
            // so the depth is bounded by the queue size.
            fetchNextHisData();
            return;
        }
        cmdWaitMs = 20;
        GW_TLV cmd = new GW_TLV();
        cmd.type = GW_TLV.CMD_TYPE.CMD_SEND_READ_HIS_DATA;
        ByteBuffer buffer = ByteBuffer.allocate(14);
        buffer.put(fetchingHisFile.fileName);
        buffer.put(ByteUtil.intTo4BytesB(lastHisFetchOffset));
        buffer.put(ByteUtil.intTo2BytesB(HIS_EACH_PAYLOAD_SIZE));
        cmd.payload = buffer.array();
        doSendCmd(cmd);
    }

    /**
     * A reply holds the 8-byte name, the 4-byte offset, then the block. A reply for another offset
     * is ignored, and the watchdog re-requests. A block of the wrong length re-requests the same
     * offset. Otherwise the offset always advances one block, whether the record is used or
     * skipped for bad check bytes, being older than gwAddTs, an unknown sensor or a failed
     * fillData. Only a matching installed sensor gets updateStandaloneSensorData.
     */
    void handleHistoricalDataResponse(byte[] payload) {
        // Set before any check, so the watchdog fires only when replies stop, not when they are
        // rejected.
        lastHisGetTs = System.currentTimeMillis();
        byte[] fileNameBytes = Arrays.copyOfRange(payload, 0, 8);
        long fileTs = ByteBuffer.wrap(fileNameBytes).order(ByteOrder.BIG_ENDIAN).getLong();
        byte[] offsetBytes = Arrays.copyOfRange(payload, 8, 12);
        int dataOffset = ByteUtil.toIntFrom4bytesB(offsetBytes);
        if (dataOffset != lastHisFetchOffset) {
            Log.e(TAG, String.format("his data file offset not equal, %d != %d", dataOffset, lastHisFetchOffset));
            return;
        }
        byte[] fileBytes = Arrays.copyOfRange(payload, 12, payload.length);
        if (fileBytes.length != HIS_EACH_PAYLOAD_SIZE) {
            Log.e(TAG, String.format("his data file size not correct: %d", fileBytes.length));
            fetchNextHisData();
            return;
        }

        if ((fileBytes[0] & 0xFF) != 0x55 || (fileBytes[1] & 0xFF) != 0xAA || (fileBytes[2] & 0xFF) != 0xCA) {
            Log.e(TAG, String.format("check byte not correct:%x, %x, %x", payload[0], payload[1], payload[2]));
            lastHisFetchOffset += fileBytes.length;
            fetchNextHisData();
            return;
        }

        byte[] sensorBytes = Arrays.copyOfRange(fileBytes, 3, 9);
        String sensorId = SENSOR_PREFIX + new String(sensorBytes);
        byte[] tsBytes = Arrays.copyOfRange(fileBytes, 9, 17);
        // The record's timestamp is little-endian, unlike the big-endian file names.
        long ts = ByteBuffer.wrap(tsBytes).order(ByteOrder.LITTLE_ENDIAN).getLong();
        if (ts < gwAddTs) {
            lastHisFetchOffset += fileBytes.length;
            fetchNextHisData();
            return;
        }

        FLIRVSensor mSensor = null;
        for (FLIRVSensor sensor : sensorList) {
            if (sensor.getId().equalsIgnoreCase(sensorId)) {
                mSensor = sensor;
                break;
            }
        }

        if (mSensor == null) {
            Log.e(TAG, "his sensor not exist:" + sensorId);
            lastHisFetchOffset += fileBytes.length;
            fetchNextHisData();
            return;
        }

        FLIRVSensorData data = new FLIRVSensorData();
        if (!data.fillData(fileBytes)) {
            Log.e(TAG, "his data fill failed!");
            lastHisFetchOffset += fileBytes.length;
            fetchNextHisData();
            return;
        }
        mSensor.updateStandaloneSensorData(data);
        lastHisFetchOffset += fileBytes.length;
        fetchNextHisData();
    }

    /**
     * When connected, it turns auto-reconnect off before disconnecting, so the teardown does not
     * schedule a connect of its own, then connects after 2 seconds. needAutoReconnect stays false
     * afterwards. When not connected, only the delayed connect happens.
     */
    @Override
    public void forceReconnect(final GeneralOnDone onDone) {

        if (isConnect()) {
            needAutoReconnect = false;
            disconnect();

        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect(onDone);
            }
        }, 2000);
    }

    /**
     * Stops the historical fetch so its blocks do not interleave with the upload, and sets pacing
     * to 50 ms. It sends the setup command with a two-byte begin sector and a 4-byte big-endian
     * total length, and arms the 10-second watchdog. Result codes: 0 done, -3 empty setup reply,
     * -4 refused, -5 and -6 wrong state, -7 short acknowledgement, -100 timeout, 100 cancelled.
     */
    @Override
    public void doFwUpdate(byte[] fwData, int fwBeginSector, GeneralOnProgress onProgress, GeneralOnDone onDone) {
        stopFetchStandaloneHisData();
        fwUpdateStatus = FW_UPDATE_STATUS.FUS_WAITING_READY;
        fwUpdateOnDone = onDone;
        fwUpdateProgress = onProgress;
        this.fwData = fwData;
        fwUploadOffset = 0;
        cmdWaitMs = 50;
        GW_TLV cmd = new GW_TLV();
        cmd.type = GW_TLV.CMD_TYPE.CMD_SETUP_OTA_FUNCTION;
        ByteBuffer buffer = ByteBuffer.allocate(6);
        buffer.put(ByteUtil.intTo2Bytes(fwBeginSector));
        buffer.put(ByteUtil.intTo4BytesB(this.fwData.length));
        cmd.payload = buffer.array();
        doSendCmd(cmd);
        reStartFwUpdateTimer();
    }

    /**
     * Reports 100 through the same completion path, so pacing is restored and the callback is
     * called at most once.
     */
    @Override
    public void cancelFwUpdate() {
        fwUpdateStatus = FW_UPDATE_STATUS.FUS_CANCELED;
        handleGwUpdateResult(100);
    }

    /**
     * Accepted only in FUS_WAITING_READY. A late or duplicate reply is logged and ignored without
     * ending the update. Uploading starts only on status 1.
     */
    void handleOTASetupResponse(byte[] payload) {

        if (fwUpdateStatus != FW_UPDATE_STATUS.FUS_WAITING_READY) {
            Log.e(TAG, "fwUpdateStatus NOT correct? fwUpdateStatus:" + fwUpdateStatus);
            return;
        }

        if (payload.length < 1) {
            Log.e(TAG, "handleOTASetupResponse payload length NOT correct");
            handleGwUpdateResult(-3);
            return;
        }
        int status = payload[0];
        Log.e(TAG, "handleOTASetupResponse status:" + status);
        if (status != 1) {
            Log.e(TAG, "handleOTASetupResponse status NOT correct:" + status);
            handleGwUpdateResult(-4);
            return;
        }

        fwUpdateStatus = FW_UPDATE_STATUS.FUS_UPLOADING;
        doUploadFwData();
        reStartFwUpdateTimer();
    }

    /**
     * Sends the chunk at fwUploadOffset, at most 1024 bytes, with a CRC16. The payload is a 4-byte
     * big-endian offset, the 2-byte CRC, then the data. For example, a 2500-byte image goes out as
     * chunks at 0 (1024 bytes), 1024 (1024 bytes) and 2048 (452 bytes).
     */
    void doUploadFwData() {
        if (fwUpdateStatus != FW_UPDATE_STATUS.FUS_UPLOADING) {
            Log.e(TAG, "fwUpdateStatus NOT correct when doUploadFwData, fwUpdateStatus:" + fwUpdateStatus);
            handleGwUpdateResult(-5);
            return;
        }

        int fwLength = fwData.length;
        int remainLength = fwLength - fwUploadOffset;
        int uploadLength = remainLength > FW_UPDATE_MAX_TRUNK_SIZE ? FW_UPDATE_MAX_TRUNK_SIZE : remainLength;
        byte[] data = Arrays.copyOfRange(fwData, fwUploadOffset, fwUploadOffset + uploadLength);
        int crc = ByteUtil.genCrc16(data);
        GW_TLV cmd = new GW_TLV();
        cmd.type = GW_TLV.CMD_TYPE.CMD_SEND_OTA_DATA;
        ByteBuffer buffer = ByteBuffer.allocate(6 + data.length);
        buffer.put(ByteUtil.intTo4BytesB(fwUploadOffset));
        buffer.put(ByteUtil.intTo2Bytes(crc));
        buffer.put(data);
        cmd.payload = buffer.array();
        doSendCmd(cmd);
        reStartFwUpdateTimer();
    }

    /**
     * The first 4 bytes, big-endian, are the gateway's next offset, and progress is that offset
     * over the image length. For example, an acknowledgement of 1024 for a 2500-byte image gives
     * 0.41. If the gateway returns the same offset, the same chunk is sent again. An offset at or
     * past the length ends the update with 0.
     */
    void handleOTAUploadResponse(byte[] payload) {
        if (fwUpdateStatus != FW_UPDATE_STATUS.FUS_UPLOADING) {
            Log.e(TAG, "fwUpdateStatus NOT correct when handleOTAUploadResponse, fwUpdateStatus:" + fwUpdateStatus);
            handleGwUpdateResult(-6);
            return;
        }
        if (payload.length < 4) {
            Log.e(TAG, "handleOTAUploadResponse payload length NOT correct, length:" + payload.length);
            handleGwUpdateResult(-7);
            return;
        }
        fwUploadOffset = ByteUtil.toIntFrom4bytesB(payload);
        float percent = 1.0f * fwUploadOffset / fwData.length;
        if (fwUpdateProgress != null) {
            fwUpdateProgress.onProgress(null, percent);
        }
        if (fwUploadOffset >= fwData.length) {
            handleGwUpdateResult(0);
        } else {
            doUploadFwData();
        }
    }

    /**
     * Re-armed at every step, so the 10-second limit applies to each step, not to the whole
     * upload.
     */
    void reStartFwUpdateTimer() {
        mainHandler.removeCallbacks(fwUpdateTimeout);
        mainHandler.postDelayed(fwUpdateTimeout, FW_UPDATE_TIMEOUT * 1000);
    }

    /**
     * The single exit of an update. The callback is cleared before it is called, so a later
     * result, such as a timeout after completion, finds nothing to call. On success the gateway is
     * disconnected a second later.
     */
    void handleGwUpdateResult(int result) {
        cmdWaitMs = CMD_DEFAULT_WAIT_MS;
        fwUpdateStatus = FW_UPDATE_STATUS.FUS_CANCELED;
        fwUpdateStatus = FW_UPDATE_STATUS.FUS_NONE;
        mainHandler.removeCallbacks(fwUpdateTimeout);
        GeneralOnDone temp = fwUpdateOnDone;
        fwUpdateOnDone = null;
        fwUpdateProgress = null;
        if (temp != null) {
            temp.onDone(null, result, null);
        }
        if (result == 0) {
            disconnectAfterSec(1);
        }
    }

    static FLIRTcpGateway fromJson(JSONObject object) {
        FLIRTcpGateway gateway = new FLIRTcpGateway("", "");
        gateway.fillFromJson(object);
        gateway.dataCompressHelper = new GwDataCompressHelper(gateway.getGwId());
        return gateway;
    }

    /**
     * Pending callback of sendWinServerInfo. Whichever of handleMqttSetResult and
     * sendWinServerInfoTimeout comes first takes it and nulls it.
     */
    GeneralOnDone setWinServerInfoOnDone;
    GeneralOnDone clearWinServerInfoOnDone;

    /**
     * Does nothing if the connect has already finished either way. Otherwise it tears down as a
     * disconnect, which fails the queued connect callbacks with -1.
     */
    Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectStatus == CONNECT_STATUS.DISCONNECT || connectStatus == CONNECT_STATUS.CONNECTED){
                return;
            }

            Log.e(TAG, "Connect to gateway timeout");
            handleServerDisconnected();
        }
    };

    /**
     * On the first expiry it resends the same install and waits again. On the second it reports -4
     * with the whole requested list.
     */
    Runnable addSensorTimeout = new Runnable() {
        @Override
        public void run() {
            if (addSensorOnDone == null) {
                return;
            }

            if (retryInstallCount == 0) {
                retryInstallCount ++;
                sendInstallSensors(needInstallSensorList);
                mainHandler.postDelayed(addSensorTimeout, INSTALL_SENSOR_TIMEOUT * 1000);
                Log.e(TAG, "DO retry installlllllllllllllllllllllllll");
            } else {
                GeneralOnDone temp = addSensorOnDone;
                addSensorOnDone = null;
                temp.onDone(needInstallSensorList, -4, null);
            }
        }
    };

    /**
     * Resends with the same callback. Because sendWinServerInfo re-arms this runnable, it repeats
     * every 5 s until a result arrives or winServer is null.
     */
    Runnable checkMqttSetTimer = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "reSendMqttInfo");
            if (winServer == null || isMqttInfoSeted) {
                return;
            }
            Log.e(TAG, "DO reSendMqttInfo");
            sendWinServerInfo(winServer, setWinServerInfoOnDone);
        }
    };

    /**
     * Reports -4 once. A later MQTT result still sets isMqttInfoSeted.
     */
    Runnable sendWinServerInfoTimeout = new Runnable() {
        @Override
        public void run() {
            if (setWinServerInfoOnDone != null) {
                GeneralOnDone temp = setWinServerInfoOnDone;
                setWinServerInfoOnDone = null;
                temp.onDone(null, -4, null);
            }
        }
    };

    /**
     * The callback gets -1 once, but the clear command keeps being resent without a callback until
     * a reply sets isMqttInfoCleared.
     */
    Runnable clearWinServerInfoTimeout = new Runnable() {
        @Override
        public void run() {
            if (clearWinServerInfoOnDone != null) {
                GeneralOnDone temp = clearWinServerInfoOnDone;
                clearWinServerInfoOnDone = null;
                temp.onDone(null, -1, null);
            }
            if (!isMqttInfoCleared) {
                Log.e(TAG, "Continue clear mqtt info");
                clearMqttInfo(null);
            }
        }
    };

    Runnable continueSearchSensor = new Runnable() {
        @Override
        public void run() {
            sendSearchSensorsCmd();
        }
    };
    /**
     * Seconds allowed for each firmware step.
     */
    private static final int FW_UPDATE_TIMEOUT = 10;
    private static final int FW_UPDATE_MAX_TRUNK_SIZE = 1024;
    /**
     * 1024 - 40 = 984 bytes per historical block.
     */
    static final private int HIS_EACH_PAYLOAD_SIZE = FW_UPDATE_MAX_TRUNK_SIZE - 40;
    /**
     * Fires when one firmware step has waited over 10 seconds, and ends the update with -100.
     */
    Runnable fwUpdateTimeout = new Runnable() {
        @Override
        public void run() {
            handleGwUpdateResult(-100);
        }
    };

    /**
     * Any failure returns to DISCONNECT through handleServerDisconnected.
     */
    enum CONNECT_STATUS {
        DISCONNECT,
        CONNECTING,
        PROTOCOL_CHECKING,
        CONNECTED
    }

    enum FW_UPDATE_STATUS {
        FUS_NONE,
        FUS_WAITING_READY,
        FUS_UPLOADING,
        FUS_CANCELED
    }

    /**
     * One file from the gateway's historical list. fileName holds the 8 raw bytes echoed in each
     * data request.
     */
    class GwSensorFile{
        byte[] fileName;
        int fileSize;
        long ts;
    }

    /**
     * All state changes and callbacks in this class run on this handler.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    Handler writeHandler;
    boolean stopThread = false;
    CONNECT_STATUS connectStatus = CONNECT_STATUS.DISCONNECT;

    /**
     * Runs on the connect thread. It makes up to 3 attempts 1 second apart and stops early once a
     * disconnect has set stopThread. A failure posts the teardown to the main thread. On success,
     * the read thread and the write HandlerThread are created on the main thread and the protocol
     * check is sent.
     */
    void _connectThreadLoop() {
        int retryCount = 0;
        int MAX_RETRY = 3;

        int connectResult = -1;
        while (!stopThread && retryCount < MAX_RETRY) {
            try {
                tcpSocket = new Socket(ip, PORT);
                connectResult = 0;
            } catch (UnknownHostException e) {
                Log.e(TAG, "UnknownHostException:" + e.toString());
                e.printStackTrace();
                connectResult = -1;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "IOException:" + e.toString());
                connectResult = -2;
            }
            if (connectResult == 0) {
                break;
            }
            retryCount++;
            if (retryCount >= MAX_RETRY || stopThread) {
                break;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Log.e(TAG, "Retry connect to gw: " + name);
        }

        if (connectResult != 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleServerDisconnected();
                }
            });
            return;
        }
        Log.e(TAG, "Connect success to gateway:" + name);

        // the session starts on the main thread, which owns the command queue and the status;
        // a socket that comes after a timeout or disconnect, or after a newer one, is closed
        final Socket socket = tcpSocket;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connectStatus != CONNECT_STATUS.CONNECTING || tcpSocket != socket) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                    return;
                }
                readThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        _readThreadLoop();
                    }
                });
                readThread.start();

                writeThread = new HandlerThread("writeThread" +
                        System.currentTimeMillis());
                writeThread.start();
                writeHandler = new Handler(writeThread.getLooper());

                // writeHandler is set just above, so doSendCmd accepts the protocol check instead
                // of dropping it.
                connectStatus = CONNECT_STATUS.PROTOCOL_CHECKING;
                sendProtocolCheck();
            }
        });
    }

    /**
     * Full teardown on the main thread. It closes the socket, stops the threads and the poll
     * timer, and fails pending connect, install and search callbacks with -1. If needAutoReconnect
     * is set, it schedules a reconnect in 5 s.
     */
    void handleServerDisconnected() {
        connectStatus = CONNECT_STATUS.DISCONNECT;
        stopThread = true;
        if (tcpSocket != null) {
            try {
                tcpSocket.close();
            } catch (IOException e) {
            }
            tcpSocket = null;
        }

        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }

        if (writeThread != null) {
            writeThread.interrupt();
            writeThread = null;
        }

        // With writeHandler null, doSendCmd drops new commands and _doSendCmd stops sending.
        writeHandler = null;
        if (getUpdatedSensorDataTimer != null) {
            getUpdatedSensorDataTimer.cancel();
            getUpdatedSensorDataTimer = null;
        }

        List<GeneralOnDone> tmpList = new ArrayList<>(connectOnDoneList);
        connectOnDoneList.clear();
        for (GeneralOnDone onDone : tmpList) {
            onDone.onDone(null, -1, null);
        }
        mainHandler.removeCallbacks(connectTimeout);

        if (addSensorOnDone != null) {
            GeneralOnDone temp = addSensorOnDone;
            addSensorOnDone = null;
            temp.onDone(needInstallSensorList, -1, new ArrayList<FLIRVSensor>());
        }
        mainHandler.removeCallbacks(addSensorTimeout);

        if (searchSensorOnDone != null) {
            GeneralOnDone temp = searchSensorOnDone;
            searchSensorOnDone = null;
            temp.onDone(null, -1, null);
        }

        if (needAutoReconnect) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connect(null);
                }
            }, 5000);
        }
    }

    /**
     * Frames are a 4-byte big-endian length followed by that many TLV bytes. Bytes collect in buf,
     * each pass takes out at most one frame and keeps the rest, and parsed commands are posted to
     * the main thread in order. End of stream, or more than 3 IOExceptions, triggers the teardown.
     */
    void _readThreadLoop() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(tcpSocket.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getInputStream failed:" + e.toString());
            return;
        }

        byte[] buffer = new byte[8192];
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int retryCount = 0;
        // a frame left after the one taken out may be whole already: it goes before the next read
        boolean frameLeft = false;
        while (readThread != null && !readThread.isInterrupted()) {

            try {
                // When frameLeft is set, len is 0, so no read blocks while a complete frame may
                // already be buffered.
                int len = frameLeft ? 0 : dis.read(buffer);
                frameLeft = false;

                if (len > 0) {
                    buf.write(buffer, 0, len);
                } else if (len < 0) {
                    // the gateway closed the connection
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleServerDisconnected();
                        }
                    });
                    break;
                }
                // Fewer than 6 buffered bytes are kept until more arrive.
                if (buf.size() < 6) {
                    Log.e(TAG, "receive too less bytes");
                    continue;
                }
                byte[] cmdBuffer = buf.toByteArray();
                ByteBuffer lenBuffer = ByteBuffer.wrap(cmdBuffer, 0, 4).order(ByteOrder.BIG_ENDIAN);
                int contentLen = lenBuffer.getInt();
                // A negative length discards everything buffered.
                if (contentLen < 0) {
                    Log.e(TAG, "receive invalid content length:" + contentLen);
                    buf.reset();
                    continue;
                }
                // For example, a length field of 10 with 8 bytes buffered (4 header and 4 content)
                // keeps waiting until at least 14 bytes are buffered.
                if ((cmdBuffer.length - 4 < contentLen)) {
                    // six bytes left over from the last frame are not taken whole: they wait for the rest
                    if (cmdBuffer.length != 6 || len == 0) {
                        Log.e(TAG, String.format("byte length < contentLength, continue read data, %d < %d", cmdBuffer.length - 4, contentLen));
                        Log.e(TAG, Arrays.toString(cmdBuffer));
                        continue;
                    }
                }
                // For example, 30 buffered bytes with a length of 20 take bytes 4 to 23 as the
                // TLV, and the last 6 bytes stay in buf for the next pass.
                byte[] tlvBytes = Arrays.copyOfRange(cmdBuffer, 4, 4 + contentLen);

                buf.reset();
                if (cmdBuffer.length > 4 + contentLen) {
                    buf.write(Arrays.copyOfRange(cmdBuffer, 4 + contentLen, cmdBuffer.length));
                    frameLeft = true;
                }

                GW_TLV cmd = GW_TLV.from(tlvBytes, needEncryptData ? dataCompressHelper : null);

                // A frame that fails to parse is dropped, but the bytes after it were already
                // kept.
                if (cmd == null) {
                    Log.e(TAG, "Parse tlv from buffer failed:" + Arrays.toString(tlvBytes));
                    continue;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleCmdRead(cmd);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "readThread exception:" + e.toString());
                retryCount ++;
                if (retryCount > 3) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleServerDisconnected();
                        }
                    });
                    break;
                }
                continue;
            }

        }
    }

    /**
     * Main thread only. Commands are dropped without an error before the write thread exists or
     * after a disconnect.
     */
    void doSendCmd(GW_TLV cmd) {
        if (writeHandler == null) {
            return;
        }

        sendCmdQueue.add(cmd);
        _doSendCmd();
    }

    /**
     * Sends at most one command per call. When less than cmdWaitMs has passed since the last send,
     * it retries after half the wait: with 1000 ms and 300 ms elapsed, it retries at 800 ms, then
     * again at 1300 ms, and sends. After each write the write thread sleeps cmdWaitMs and posts
     * this method again, so the queue drains one command at a time.
     */
    void _doSendCmd() {

        // a retry posted before a disconnect finds no write thread
        if (sendCmdQueue.size() == 0 || writeHandler == null) {
            return;
        }

        Date curTime = new Date();
        long deltaTs = curTime.getTime() - lastCmdSendTime.getTime();
        if (deltaTs < cmdWaitMs) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _doSendCmd();
                }
            }, cmdWaitMs/2);

            return;
        }
        lastCmdSendTime = new Date();

        GW_TLV cmd = sendCmdQueue.get(0);
        sendCmdQueue.remove(0);
        synchronized (this) {
            // Raised on the main thread before the post and lowered on the write thread when the
            // task starts, so fetchUpdatedSensorDatas can see pending writes.
            queueWriteCmdCount++;
        }
        // the write thread keeps this socket: a disconnect closes it, and the write then fails
        final Socket socket = tcpSocket;
        writeHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "doSendCmd:" + cmd.type);
                synchronized (FLIRTcpGateway.this) {
                    queueWriteCmdCount--;
                }
                DataOutputStream dos = null;
                try {
                    dos = new DataOutputStream(socket.getOutputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "getOutputStream failed:" + e.toString());
                    return;
                }

                try {
                    // The helper is attached just before serialising, so toBytes can use it.
                    cmd.setDataCompressHelper(dataCompressHelper);
                    // A write failure is only logged, and the command is not requeued.
                    dos.write(cmd.toBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // The sleep holds the write thread, so the next command cannot start there
                    // before the wait has passed.
                    Thread.sleep(cmdWaitMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _doSendCmd();
                    }
                });
            }
        });
    }

    void _writeThreadLoop() {

        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(tcpSocket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getOutputStream failed:" + e.toString());
            return;
        }

        while (!writeThread.isInterrupted()) {
            try {
                Thread.sleep(cmdWaitMs/2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
