/*
 * Drives the Bluetooth LE setup of a gateway. It opens a GATT link to the chosen device and looks
 * up two services with their characteristics. It streams the Wi-Fi networks the device reports to
 * a listener, then writes router credentials and polls until the device returns an IPv4 address.
 * All state lives in one lazily created instance. Calls must follow the order connectDevice, then
 * startSearchWifi or setWifiConfig, because the scan and config steps use the characteristics
 * stored during service discovery. Once an address arrives, the gateway of the active mode is
 * found or created, reconnected, configured and saved.
 */
package io.elvador.flirgwapp.modeControl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.ModuleBrigde;
import io.elvador.flirgwapp.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AddGatewayManager {
    private static final String TAG = "AddGatewayManager";
    /**
     * Created on the first call to instance(). Its constructor registers a bond-state receiver on
     * the application context.
     */
    private static AddGatewayManager _instance;

    /**
     * Progress of connectDevice: CONNECTING until the link comes up, DISCOVER_SERVICE while
     * services are looked up, and DONE once discovery has been reported. The connection timer
     * reports failure only in the first two states.
     */
    enum GATT_CMD_STATUS{
        NONE,
        CONNECTING,
        DISCOVER_SERVICE,
        DONE,
    }

    /**
     * One network reported by the device during a scan. signalStrength is the raw RSSI plus 100,
     * and securityMode is the little-endian integer from the notification.
     */
    public static class WifiScanInfo{
        public String ssid;
        public int signalStrength;
        public int securityMode;
    }

    /**
     * Builds the instance on the first call and returns the same one on every later call.
     */
    public static AddGatewayManager instance(){
        if( _instance == null ){
            _instance = new AddGatewayManager();
        }
        return  _instance;
    }

    /**
     * Called on the main thread with a copy of the whole deduplicated list, each time a new
     * network is added.
     */
    public static interface ScanListener{
        public void wifiListUpdated(List<WifiScanInfo> list);
    }

    /**
     * Device whose bonding completion is awaited; when the bond completes, the receiver copies it
     * into currentDev and clears it.
     */
    private BluetoothDevice boundingDev;
    private BluetoothDevice currentDev;
    /**
     * Set only after a gateway connects successfully at the end of setWifiConfig; getAddedGateway
     * returns it.
     */
    private FLIRGateway addedGateway;
    /**
     * Each one-shot callback is set to null when it is invoked, so it reports at most once per
     * request.
     */
    private GeneralOnDone connectDevOnDone;
    private GeneralOnDone boundDevOnDone;
    private GeneralOnDone connectWifiOnDone;
    private boolean isScanningWifi;
    private ScanListener scanListener;
    /**
     * Appended to on the GATT callback thread and copied for the main thread, hence the
     * copy-on-write list.
     */
    private List<WifiScanInfo> wifiScanList = new CopyOnWriteArrayList<>();
    /**
     * True from setWifiConfig until the IP is handled, the timeout fires or abortSetWifi runs.
     * Status reads and IP results that arrive while it is false are dropped.
     */
    private boolean isConnectingWifi;
    /**
     * Re-armed before each state read, so a status of 3 starts at most one IP read per poll step.
     */
    private boolean needGetWifiIp;
    private Timer checkConnectionTimer;
    private GATT_CMD_STATUS curCmdStatus = GATT_CMD_STATUS.NONE;
    private String settingSsid;
    private String settingPsw;
    private int settingSecurityType;

    /**
     * Values in seconds, multiplied by 1000 for the Timer and Handler delays.
     */
    private final static int CONNECTION_TIME_OUT = 30;
    private final static int SET_WIFI_TIME_OUT = 50;

    /**
     * The only GATT client. The characteristic and descriptor fields below are taken from it
     * during each service discovery.
     */
    private BluetoothGatt gatt;
    private BluetoothGattService wifiScanService;
    private BluetoothGattCharacteristic wifiScanModeChar;
    private BluetoothGattCharacteristic wifiScanDetailChar;
    private BluetoothGattDescriptor wifiScanDetailCfgDesc;

    private BluetoothGattService wifiConnectService;
    private BluetoothGattCharacteristic wifiConnectStateChar;
    private BluetoothGattDescriptor wifiConnectStateCfgDesc;
    private BluetoothGattCharacteristic configWifiCharacteristic;
    private BluetoothGattCharacteristic wifiIpCharacteristic;

    private Handler mainHandler;
    /**
     * Runs doScanWifi again once 5 s pass with no scan notification. Each notification removes it
     * and posts it again.
     */
    Runnable scanWifiTimer = new Runnable() {
        @Override
        public void run() {
            doScanWifi();
        }
    };
    /**
     * Fires 50 s after setWifiConfig unless the IP result or abortSetWifi removes it first.
     * Clearing isConnectingWifi stops the status polling, and the callback receives status -10.
     */
    Runnable setWifiTimeout = new Runnable() {
        @Override
        public void run() {
            isConnectingWifi = false;
            GeneralOnDone cb = connectWifiOnDone;
            connectWifiOnDone = null;
            if( cb != null){
                cb.onDone(null, -10, null);
            }
        }
    };

    /**
     * Private, so instance() is the only way to get an object. Bond-state broadcasts go to
     * searchDevices.
     */
    private AddGatewayManager(){
        mainHandler = new Handler(Looper.getMainLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        AppSystem.getContext().registerReceiver(searchDevices, filter);
    }

    /**
     * If a gateway of the current mode has an id equal to the device name, it is disconnected
     * before the GATT link is opened. onDone later receives 0 when all services were found, and -1
     * when services are missing or the 30 s timer expires first.
     */
    public void connectDevice(BluetoothDevice dev, GeneralOnDone onDone ){
        FLIRGateway localGw = null;
        for( FLIRGateway g: AppSystem.getCurModeControl().getAllGatewayList() ){
            if( g.getGwId().equals(dev.getName()) ) {
                localGw = g;
                break;
            }
        }
        if( localGw != null ){
            localGw.disconnect();
        }

        this.connectDevOnDone = onDone;
        currentDev = dev;
        curCmdStatus = GATT_CMD_STATUS.CONNECTING;
        // Releases the previous client, so only one GATT client is held at a time.
        if( gatt != null ){
            gatt.close();
        }
        // With autoConnect set to true the stack waits for the device to appear instead of failing
        // at once; startCheckConnectionnTimer limits that wait.
        gatt = currentDev.connectGatt(AppSystem.getContext(), true, gattCallback, BluetoothDevice.TRANSPORT_LE);
        Log.e(TAG, "GATT connecting:"+currentDev.toString());
        startCheckConnectionnTimer();
    }

    /**
     * Tears down the link and the timer. curCmdStatus and any pending callbacks are left
     * unchanged.
     */
    public void disConnectCurrentDevice(){
        currentDev = null;
        if( gatt != null ){
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        if( checkConnectionTimer != null ){
            checkConnectionTimer.cancel();
            checkConnectionTimer = null;
        }
    }

    public FLIRGateway getAddedGateway(){
        return addedGateway;
    }

    /**
     * Replaces any running timer with a one-shot task on the Timer's own thread. After 30 s it
     * checks whether the connection or discovery is still pending, disconnects if so, and posts -1
     * to connectDevOnDone on the main thread. A successful discovery cancels the timer and sets
     * DONE, so a late run does nothing.
     */
    void startCheckConnectionnTimer(){
        if( checkConnectionTimer != null ){
            checkConnectionTimer.cancel();
        }
        checkConnectionTimer = new Timer();
        checkConnectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if( curCmdStatus == GATT_CMD_STATUS.CONNECTING ||
                        curCmdStatus == GATT_CMD_STATUS.DISCOVER_SERVICE){
                    Log.e(TAG, "receive connection timeout in staus:"+curCmdStatus);
                    gatt.disconnect();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if( connectDevOnDone != null ){
                                connectDevOnDone.onDone(null, -1, null);
                                connectDevOnDone = null;
                            }
                        }
                    });
                }
            }
        }, CONNECTION_TIME_OUT*1000);
    }

    /**
     * Clears previous results and starts a scan after 500 ms. scanWifiTimer is queued for 5 s
     * later as a restart. Requires a completed connectDevice with result 0, since doScanWifi uses
     * the gatt and the descriptor found then.
     */
    public void startSearchWifi(ScanListener listener){
        scanListener = listener;
        wifiScanList.clear();
        isScanningWifi = true;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doScanWifi();
            }
        }, 500);
        mainHandler.postDelayed(scanWifiTimer, 5*1000);
    }

    /**
     * Stops further restarts. doScanWifi also checks the flag, so a pending 500 ms start does
     * nothing. Notifications that still arrive keep updating the list and the listener.
     */
    public void stopSearchWifi(){
        isScanningWifi = false;
        mainHandler.removeCallbacks(scanWifiTimer);
    }

    /**
     * Scanning takes two writes: here notifications are enabled on the detail characteristic, and
     * onDescriptorWrite then writes 0x01 to the scan-mode characteristic. The second write is
     * chained to the first's completion because an Android GATT client runs one operation at a
     * time.
     */
    void doScanWifi(){
        if( !isScanningWifi) return;
        gatt.setCharacteristicNotification(wifiScanDetailChar, true);
        wifiScanDetailCfgDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(wifiScanDetailCfgDesc);
        Log.e("xx", "do writeDescriptor:"+wifiScanDetailCfgDesc.getUuid().toString());
    }

    /**
     * Packs the credentials into one frame and writes it to the config characteristic. Completion
     * of that write starts status polling in onCharacteristicWrite. The outcome reaches onDone
     * through handleGetWifiIp or the 50 s timeout.
     */
    public void setWifiConfig(String ssid, String password, int SecurityType, GeneralOnDone onDone){
        settingSsid = ssid;
        settingPsw = password;
        settingSecurityType = SecurityType;
        connectWifiOnDone = onDone;
        ByteArrayOutputStream baos = new ByteArrayOutputStream( );
        DataOutputStream dos = new DataOutputStream( baos );

        // The frame holds a 4-byte little-endian security type, a length byte, the SSID
        // zero-padded to 32 bytes, a length byte, and the password zero-padded to 63 bytes: 101
        // bytes when both fit. For example, the SSID "home" writes length 4, its 4 bytes, then 28
        // zeros. Longer strings are written whole, and the length byte keeps only the low 8 bits.
        try {
            ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            // Security type 3, for example, becomes bytes 03 00 00 00.
            b.putInt(SecurityType);
            dos.write(b.array());

            byte[] arr = ssid.getBytes(StandardCharsets.UTF_8);
            dos.write((byte)arr.length);
            dos.write(arr);
            if( arr.length < 32 ){
                arr = new byte[32-arr.length];
                Arrays.fill(arr, (byte)0);
                dos.write(arr);
            }

            arr = password.getBytes(StandardCharsets.UTF_8);
            dos.write((byte)arr.length);
            dos.write(arr);
            if( arr.length < 63 ){
                arr = new byte[63-arr.length];
                Arrays.fill(arr, (byte)0);
                dos.write(arr);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The flag and the timeout are set before the write is issued, so an early write
        // completion already sees isConnectingWifi as true.
        isConnectingWifi = true;
        mainHandler.postDelayed(setWifiTimeout, SET_WIFI_TIME_OUT*1000);
        byte[] bytes = baos.toByteArray( );
        configWifiCharacteristic.setValue(bytes);
        gatt.writeCharacteristic(configWifiCharacteristic);
        Log.e(TAG, "do writeCharacteristic:"+configWifiCharacteristic.getUuid().toString());
    }

    /**
     * Removes the timeout and drops the callback. Clearing the flag makes pending status reads and
     * IP results return early, so the aborted request never reaches its onDone.
     */
    public void abortSetWifi(){
        isConnectingWifi = false;
        mainHandler.removeCallbacks(setWifiTimeout);
        connectWifiOnDone = null;
    }

    /**
     * One step of the poll loop. After 1 s the connection-state characteristic is read. Its result
     * lands in onCharacteristicRead, which either schedules the next step or reads the IP.
     */
    private void delayCheckWifiStatus(){
        if( !isConnectingWifi ) return;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if( gatt != null && wifiConnectStateChar != null ){
                    needGetWifiIp = true;
                    gatt.readCharacteristic(wifiConnectStateChar);
                }else{
                    Log.e(TAG, "delayCheckWifiStatus status not correct gatt:"+gatt+", char:"+wifiConnectStateChar);
                }
            }
        }, 1000);
    }

     /**
      * Requests the given MTU, retrying up to 5 times while requestMtu returns false. The
      * negotiated size is not awaited; onMtuChanged is not overridden.
      */
     void exchangeGattMtu(int mtu) {

        boolean success = false;
        int count = 5;
        while (!success && count > 0) {
            success = gatt.requestMtu(mtu);
            count--;
        }
    }

    /**
     * Runs on the main thread 5 s after the IP read. A 4-byte value becomes a dotted address, and
     * any other length reports -1. The gateway of the active mode whose id equals the device name
     * is reused, or else a new one is created. It is then reconnected and, on success, stamped,
     * configured and saved.
     */
    void handleGetWifiIp(byte[] bytes){
        // Clearing the flag first means any later result, and the status polling, are ignored.
        if( !isConnectingWifi ) return;
        isConnectingWifi = false;
        FLIRGateway gw = null;
        String ip = "";
        int resultCode = 0;
        boolean isNewGw = false;
        if( bytes.length != 4 ){
            resultCode = -1;
            Log.e(TAG, "Receive un-expect wifi ip result");
        }else{
            isNewGw = true;
            // Masking with 0xFF keeps bytes above 127 positive: bytes C0 A8 01 0A give
            // 192.168.1.10.
            ip = String.format("%d.%d.%d.%d",bytes[0]&0xFF, bytes[1]&0xFF, bytes[2]&0xFF, bytes[3]&0xFF);
            // Both mode branches run the same lookup against their own gateway list. A new gateway
            // gets the device name as both of its first two arguments.
            if( AppSystem.getCurModeControl() == AppSystem.getWinServerModeControl() ){
                for( FLIRGateway g : AppSystem.getWinServerModeControl().getAllGatewayList() ){
                    if( g.getGwId().equals(currentDev.getName()) ){
                        gw = g;
                        break;
                    }
                }
                if( gw == null ){
                    gw = ModuleBrigde.newStandAloneGw(currentDev.getName(), currentDev.getName(), ip);
                }else{
                    isNewGw = false;
                }
                gw.setIp(ip);
                gw.setRouterInfo(settingSsid, settingPsw, this.settingSecurityType);

            }else if( AppSystem.getCurModeControl() == AppSystem.getStandAloneModeControl() ){
                for( FLIRGateway g : AppSystem.getStandAloneModeControl().getAllGatewayList() ){
                    if( g.getGwId().equals(currentDev.getName()) ){
                        gw = g;
                        break;
                    }
                }
                if( gw == null ){
                    gw = ModuleBrigde.newStandAloneGw(currentDev.getName(), currentDev.getName(), ip);
                }else{
                    isNewGw = false;
                }
                gw.setIp(ip);
                gw.setRouterInfo(settingSsid, settingPsw, this.settingSecurityType);
            } else{
                isNewGw = false;
            }
        }
        // Failure: report resultCode once and drop the timeout.
        if( resultCode < 0 ){
            if( connectWifiOnDone != null ){
                GeneralOnDone cb = connectWifiOnDone;
                connectWifiOnDone = null;
                cb.onDone(null, resultCode, null);
            }
            mainHandler.removeCallbacks(setWifiTimeout);
        }else{
            mainHandler.removeCallbacks(setWifiTimeout);
            // The gateway is disconnected and then connected again, so it connects afresh with the
            // IP set above.
            gw.disconnect();
            // Effectively final copies for use inside the anonymous callback.
            FLIRGateway _gw = gw;
            String _ip = ip;
            boolean _isNewGw = isNewGw;
            gw.connect(new GeneralOnDone() {
                @Override
                public void onDone(Object data, int status, Object extra) {
                    // A connection failure is reported with the gateway as the third argument. The
                    // timeout was already removed, so this is the only report.
                    if( status < 0 ){
                        if( connectWifiOnDone != null ){
                            GeneralOnDone cb = connectWifiOnDone;
                            connectWifiOnDone = null;
                            cb.onDone(null, status, _gw);
                        }
                    }else{
                        // On success the add time is stamped, the IP and router settings are
                        // applied again, and the sensors are cleared. In win-server mode the
                        // current win-server info is then sent; otherwise the MQTT info is
                        // cleared.
                        _gw.gwAddTs = System.currentTimeMillis();
                        _gw.setIp(_ip);
                        _gw.setRouterInfo(settingSsid, settingPsw, settingSecurityType);
                        _gw.forceClearAllSensor();
                        if( AppSystem.getCurModeControl() == AppSystem.getWinServerModeControl() ){
                            WinServerModeControl winServerModeControl = AppSystem.getWinServerModeControl();
                            Log.e(TAG, "do sendWinServerInfo:"+winServerModeControl.getCurWinserver().getLocation());
                            _gw.sendWinServerInfo(winServerModeControl.getCurWinserver(), null);

                        }else{
                            _gw.clearMqttInfo(null);
                        }
                        // A new gateway is passed to the mode control's gatewayAdded. An existing
                        // one only has its config saved, with saveConfig in win-server mode and
                        // saveConfigToLocal otherwise.
                        if( _isNewGw ){
                            AppSystem.getCurModeControl().gatewayAdded(_gw);
                        }else{
                            if( AppSystem.getCurModeControl() == AppSystem.getWinServerModeControl() ){
                                ModuleBrigde.saveConfig(_gw);
                            }else{
                                ModuleBrigde.saveConfigToLocal(_gw);
                            }
                        }
                        addedGateway = _gw;
                        if( connectWifiOnDone != null ){
                            GeneralOnDone cb = connectWifiOnDone;
                            connectWifiOnDone = null;
                            cb.onDone(null, status, _gw);
                        }
                    }
                }
            });
        }
    }

    /**
     * The single callback for the GATT client. Android calls it off the main thread, so these
     * handlers share fields with code that runs on the main looper.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            Log.e(TAG,"onConnectionStateChange:"+newState+", old status:"+status);
            // Only a connect seen during CONNECTING starts discovery; later reconnects and
            // disconnect events are only logged.
            if (curCmdStatus == GATT_CMD_STATUS.CONNECTING && newState == BluetoothProfile.STATE_CONNECTED ) {
                curCmdStatus = GATT_CMD_STATUS.DISCOVER_SERVICE;
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On an authentication or encryption status, a bond is requested and parsing still
            // runs. Bond completion arrives through the searchDevices receiver.
            if( status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION ){
                boolean btRet = currentDev.createBond();
                Log.e(TAG, "onServicesDiscovered createBond:"+btRet);
            }
            // A result of 0 means every item was found; only then is the MTU exchange started,
            // otherwise the link is dropped. In both cases the result is posted and the timer
            // cancelled, so a failed discovery reports -1 at once.
            int result = parseGattServices();
            if( result != 0 ){
                gatt.disconnect();
            }
            if( result == 0 ){
                exchangeGattMtu(247);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    curCmdStatus = GATT_CMD_STATUS.DONE;
                    if( checkConnectionTimer != null ){
                        checkConnectionTimer.cancel();
                        checkConnectionTimer = null;
                    }
                    if( connectDevOnDone != null ){
                        connectDevOnDone.onDone(null, result, null);
                        connectDevOnDone = null;
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.e(TAG, "onDescriptorWrite:"+descriptor.getUuid().toString()+", status:"+status);
            boolean okk = false;
            // Second half of doScanWifi: once notifications are enabled, 0x01 is written to the
            // scan-mode characteristic. Other descriptor writes are only logged.
            if( descriptor.equals(wifiScanDetailCfgDesc) ){
                byte[] byteVal = {0x01};
                wifiScanModeChar.setValue(byteVal);
                okk = gatt.writeCharacteristic(wifiScanModeChar);
                Log.e(TAG, "do writeCharacteristic:"+wifiScanModeChar.getUuid().toString()+", ok:"+okk);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification describes one network: byte 0 state, byte 1 channel, byte 2 band,
            // byte 3 signed RSSI, bytes 4 to 7 little-endian security mode, byte 8 SSID length,
            // then the SSID bytes.
            if( characteristic.equals(wifiScanDetailChar) ){
                // Any notification restarts the 5 s silence timer, even a frame that is then
                // rejected.
                mainHandler.removeCallbacks(scanWifiTimer);
                mainHandler.postDelayed(scanWifiTimer, 5*1000);
                String uuid = characteristic.getUuid().toString();
                byte[] val = characteristic.getValue();
                if( val == null || val.length < 9 ){
                    return;
                }
                // Java bytes are signed, so an RSSI byte of 0xC4 reads as -60 and signalStrength
                // becomes 40.
                int state = val[0];
                int channel = val[1];
                int freqBand = val[2];
                int rssi = val[3];
                int securityMode = ByteBuffer.wrap(val, 4, 4).order(ByteOrder.LITTLE_ENDIAN)
                        .getInt();
                // The mask reads the length as unsigned. The copy stops at the frame end: a length
                // of 10 in a 15-byte frame copies bytes 9 to 14, six bytes.
                int ssidLength = val[8] & 0xFF;
                byte[] arr = Arrays.copyOfRange(val, 9, Math.min(9+ssidLength, val.length));
                String ssid = null;
                try {
                    ssid = new String(arr, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // SSIDs rejected by StrUtil.isValid are skipped, and so are exact duplicates. The
                // first report of a network is kept, and its strength is never updated.
                if( !StrUtil.isValid(ssid) ){
                    return;
                }
                for(WifiScanInfo si : wifiScanList ){
                    if( si.ssid.equals(ssid)){
                        return;
                    }
                }
                WifiScanInfo si = new WifiScanInfo();
                si.ssid = ssid;
                si.securityMode = securityMode;
                si.signalStrength = 100+rssi;
                wifiScanList.add(si);
                Log.e(TAG, "onCharacteristicChanged:"+
                        String.format("state:%d, channel:%d, freqBand:%d, rssi:%d, securityMode:%d, ssidLength:%d", state,channel,freqBand,rssi,securityMode,ssidLength)+
                        ","+ssid);
                // The listener gets a snapshot, so later additions do not change the list it
                // holds.
                final List<WifiScanInfo> _wifiScanList= new ArrayList<>(wifiScanList);
                if( scanListener != null ){
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            scanListener.wifiListUpdated( _wifiScanList );
                        }
                    });
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Poll step, active only during Wi-Fi setup. An empty value, or any first byte other
            // than 3, schedules another read after 1 s. A value of 3 reads the IP characteristic
            // once.
            if( characteristic.equals(wifiConnectStateChar) ){
                if( !isConnectingWifi ) return;

                byte[] values = characteristic.getValue();
                if( values == null || values.length == 0 ){
                    delayCheckWifiStatus();
                    return;
                }
                int wifiConnStatus = values[0];
                Log.e(TAG, "read wifiConnectStateChar:"+wifiConnStatus);
                if( wifiConnStatus != 3 ){
                    delayCheckWifiStatus();
                } else {
                    if( needGetWifiIp ){
                        needGetWifiIp = false;
                        Log.e("xx", "do readCharacteristic wifiIpCharacteristic");
                        gatt.readCharacteristic(wifiIpCharacteristic);
                    }
                }
            }else if( characteristic.equals(wifiIpCharacteristic) ){
                // A missing value becomes an empty array, which handleGetWifiIp reports as -1. The
                // value is handled on the main thread 5 s after this read.
                final byte[] values = characteristic.getValue() != null ? characteristic.getValue() : new byte[0];
                Log.e(TAG, "onCharacteristicRead wifiIpCharacteristic values:"+values.length);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleGetWifiIp(values);
                    }
                }, 5000);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Completion of the credential write starts status polling; the write's status is not
            // checked.
            if( characteristic.equals(configWifiCharacteristic) ){
                delayCheckWifiStatus();
            }
            Log.e(TAG, "onCharacteristicWrite:"+characteristic.getUuid().toString()+", status:"+status);

        }
    };

    /**
     * Looks up two services, five characteristics and two descriptors in a fixed order, storing
     * each in a field. The first missing item sets -1 and skips every later lookup, so no null
     * service or characteristic is dereferenced. Fields after a failure keep the values from an
     * earlier discovery. Returns 0 only when all items were found.
     */
    private int parseGattServices( ){
        int result = 0;
        UUID strUuid = UUID.fromString("78c8adfd-a21c-4297-bd34-7477eefa97a0");
        wifiScanService = gatt.getService(strUuid);
        if( wifiScanService == null ) {
            Log.e(TAG,"Can not find wifiScanService");
            result = -1;
        }
        if( result == 0 ){
            strUuid = UUID.fromString("8ac32d3f-5cb9-4d44-bec2-ee689169f627");
            wifiScanModeChar = wifiScanService.getCharacteristic(strUuid);
            if( wifiScanModeChar == null ){
                result = -1;
                Log.e(TAG,"Can not find wifiScanModeChar");
            }
        }

        if( result == 0 ){
            strUuid = UUID.fromString("8ac32d3f-5cb9-4d44-bec2-ee689169f629");
            wifiScanDetailChar = wifiScanService.getCharacteristic(strUuid);
            if( wifiScanDetailChar == null ){
                result = -1;
                Log.e(TAG,"Can not find wifiScanDetailChar");
            }
        }
        if( result == 0 ){
            // The descriptor that doScanWifi writes with ENABLE_NOTIFICATION_VALUE. The same UUID
            // is looked up again on the connection-state characteristic.
            strUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            wifiScanDetailCfgDesc = wifiScanDetailChar.getDescriptor(strUuid);
            if( wifiScanDetailCfgDesc == null ){
                result = -1;
                Log.e(TAG,"Can not find wifiScanDetailCfgDesc");
            }
        }

        if( result == 0 ){
            strUuid = UUID.fromString("c59d3c56-0d2c-4860-a0ca-1d2aa6342630");
            wifiConnectService = gatt.getService(strUuid);
            if( wifiConnectService == null ) {
                Log.e(TAG,"Can not find wifiConnectService");
                result = -1;
            }
        }
        if( result == 0 ){
            strUuid = UUID.fromString("3ee26ddd-ca51-472f-9091-436ce9ba4356");
            wifiConnectStateChar = wifiConnectService.getCharacteristic(strUuid);
            if( wifiConnectStateChar == null ){
                result = -1;
                Log.e(TAG,"Can not find wifiConnectStateChar");
            }
        }
        if( result == 0 ){
            strUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            wifiConnectStateCfgDesc = wifiConnectStateChar.getDescriptor(strUuid);
            if( wifiConnectStateCfgDesc == null ){
                result = -1;
                Log.e(TAG,"Can not find wifiConnectStateCfgDesc");
            }
        }

        if( result == 0 ){
            strUuid = UUID.fromString("98ed0280-23b9-4934-ab21-600cb2033593");
            configWifiCharacteristic = wifiConnectService.getCharacteristic(strUuid);
            if( configWifiCharacteristic == null ){
                result = -1;
                Log.e(TAG,"Can not find HANDLE_WCONF_CONNECT_SERVICE_CHAR_AP_PARAMETERS_VAL");
            }
        }

        if( result == 0 ){
            strUuid = UUID.fromString("4d9ee9cc-9eeb-40ac-9025-cf9ab0e90942");
            wifiIpCharacteristic = wifiConnectService.getCharacteristic(strUuid);
            if( wifiIpCharacteristic == null ){
                result = -1;
                Log.e(TAG,"Can not find HANDLE_WCONF_CONNECT_SERVICE_CHAR_GW_IP_VAL");
            }
        }
        return result;
    }

    /**
     * Watches bond-state broadcasts for any device. On BOND_BONDED with a bond callback pending,
     * it moves boundingDev into currentDev and reports 0 on the main thread. The bonding and none
     * states take no action.
     */
    private BroadcastReceiver searchDevices = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        if( boundDevOnDone != null ){
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    currentDev = boundingDev;
                                    boundDevOnDone.onDone(null, 0, null);
                                    boundDevOnDone = null;
                                    boundingDev = null;
                                }
                            });
                        }
                    case BluetoothDevice.BOND_NONE:
                }
            }
        }
    };
}
