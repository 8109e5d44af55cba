/*
 * start replaces any earlier instance, stopping its radio thread, and registers a connection
 * interceptor so that each GATT client gets a Link. The Link puts itself in front of the client's
 * callback, so the gateway acts on a write before passing it on. Credentials and state are kept
 * under the instance lock, and setState copies them into the live link's characteristics. Scan
 * records go out 300, 350 and 400 ms after a scan-mode write of 1, and are dropped unless the link
 * is up and scan-detail notifications are on. Only a 101-byte credentials write with valid lengths
 * starts the join, which reports joined 1500 ms later.
 */
package io.elvador.flirgwapp.stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import io.elvador.flirgwapp.dataModel.FakeStandaloneGateway;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the gateway's BLE side, on Robolectric's Bluetooth shadows: the gateway
 * FakeStandaloneGateway.GATEWAY_ID advertises its name and serves its Wi-Fi provisioning GATT
 * services. On the scan-mode write it scans (its networks are {@link #NETWORKS}) and notifies one
 * record per network; on the access-point write it keeps the credentials, joins and then reports
 * state 3 and its IP, 127.0.0.1, where FakeStandaloneGateway serves its TCP side. Its own work
 * runs on its own thread, as a peripheral's would.
 *
 * start(context, phoneSsid) also makes the phone ready as the app checks it: the BLE feature,
 * the adapter on, ACCESS_FINE_LOCATION granted, the GPS provider on, and the phone's Wi-Fi
 * associated with phoneSsid (null: no Wi-Fi).
 */
public class FakeGatewayBle {
    public static final String ADDRESS = "C4:64:E3:65:00:01";

    static final UUID WIFI_SCAN_SERVICE = UUID.fromString("78c8adfd-a21c-4297-bd34-7477eefa97a0");
    static final UUID SCAN_MODE = UUID.fromString("8ac32d3f-5cb9-4d44-bec2-ee689169f627");
    static final UUID SCAN_DETAIL = UUID.fromString("8ac32d3f-5cb9-4d44-bec2-ee689169f629");
    static final UUID WIFI_CONNECT_SERVICE = UUID.fromString("c59d3c56-0d2c-4860-a0ca-1d2aa6342630");
    static final UUID CONNECT_STATE = UUID.fromString("3ee26ddd-ca51-472f-9091-436ce9ba4356");
    static final UUID AP_PARAMETERS = UUID.fromString("98ed0280-23b9-4934-ab21-600cb2033593");
    static final UUID GATEWAY_IP = UUID.fromString("4d9ee9cc-9eeb-40ac-9025-cf9ab0e90942");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Security values as the gateway reports and takes them. */
    public static final int OPEN = 0;
    public static final int WPA_PSK = 0x200006;
    public static final int WPA2_PSK = 0x400006;

    /** Connect states; 3 is the one the app waits for. */
    static final byte STATE_IDLE = 0;
    static final byte STATE_JOINING = 1;
    static final byte STATE_JOINED = 3;

    /** A network the gateway's radio sees. */
    public static class Network {
        public final String ssid;
        final int rssi;
        final int channel;
        final int band;
        public final int security;

        Network(String ssid, int rssi, int channel, int band, int security) {
            this.ssid = ssid;
            this.rssi = rssi;
            this.channel = channel;
            this.band = band;
            this.security = security;
        }
    }

    /** What the gateway's Wi-Fi scan finds. */
    public static final List<Network> NETWORKS = Arrays.asList(
            new Network("Plant-Floor", -48, 6, 0, WPA2_PSK),
            new Network("Office-5G", -63, 36, 1, WPA2_PSK),
            new Network("Warehouse", -79, 11, 0, OPEN));

    private static FakeGatewayBle current;

    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "FakeGatewayBle");
        t.setDaemon(true);
        return t;
    });
    private Link link;

    private byte state = STATE_IDLE;
    private byte[] ip = new byte[0];
    private String ssid;
    private String password;
    private int security = -1;

    /**
     * Makes the phone ready and the gateway advertise; the stand-in of the last call is the one
     * that answers. phoneSsid is the network the phone is on, null for none.
     */
    public static FakeGatewayBle start(Context context, String phoneSsid) {
        Application app = (Application) context.getApplicationContext();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        setPhoneWifi(app, phoneSsid);

        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        if (current != null) current.radio.shutdownNow();
        current = new FakeGatewayBle(adapter);
        return current;
    }

    public static FakeGatewayBle get() {
        return current;
    }

    /** The phone's Wi-Fi: associated with ssid, or not associated when ssid is null. */
    private static void setPhoneWifi(Context context, String ssid) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        } else {
            shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        }
        shadowOf(wifi).setConnectionInfo(info);
    }

    private FakeGatewayBle(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(FakeStandaloneGateway.GATEWAY_ID);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanRecord record = ScanRecord.parseFromBytes(advertisement());
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, record, -52, SystemClock.elapsedRealtimeNanos()));
    }

    /** Flags, the provisioning service's UUID, then the complete local name: 31 bytes. */
    private static byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(WIFI_SCAN_SERVICE.getLeastSignificantBits()).putLong(WIFI_SCAN_SERVICE.getMostSignificantBits());
        out.write(17);
        out.write(0x07);
        out.writeBytes(uuid.array());
        byte[] name = FakeStandaloneGateway.GATEWAY_ID.getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.writeBytes(name);
        return out.toByteArray();
    }

    public synchronized String getSsid() {
        return ssid;
    }

    public synchronized String getPassword() {
        return password;
    }

    /** The security value of the last credentials, -1 before any. */
    public synchronized int getSecurity() {
        return security;
    }

    /** A phone's GATT client reaches the gateway: serve it, and bring the link up shortly. */
    private synchronized void accept(BluetoothGatt gatt) {
        if (link != null) link.up = false;
        link = new Link(gatt);
        radio.schedule(() -> shadowOf(gatt).notifyConnection(ADDRESS), 150, TimeUnit.MILLISECONDS);
    }

    private synchronized void credentialsWritten(byte[] value) {
        if (value == null || value.length != 101) return;
        ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        int newSecurity = in.getInt();
        int ssidLen = in.get() & 0xFF;
        byte[] ssidField = new byte[32];
        in.get(ssidField);
        int pswLen = in.get() & 0xFF;
        byte[] pswField = new byte[63];
        in.get(pswField);
        if (ssidLen == 0 || ssidLen > 32 || pswLen > 63) return;
        ssid = new String(ssidField, 0, ssidLen, StandardCharsets.UTF_8);
        password = new String(pswField, 0, pswLen, StandardCharsets.UTF_8);
        security = newSecurity;
        setState(STATE_JOINING, new byte[0]);
        radio.schedule(() -> setState(STATE_JOINED, new byte[]{127, 0, 0, 1}), 1500, TimeUnit.MILLISECONDS);
    }

    private synchronized void setState(byte newState, byte[] newIp) {
        state = newState;
        ip = newIp;
        if (link != null) link.showState();
    }

    /** Scans, then notifies one scan-detail record per network while notifications are on. */
    private void scan(Link from) {
        long delay = 300;
        for (Network n : NETWORKS) {
            radio.schedule(() -> from.notifyScanDetail(record(n)), delay, TimeUnit.MILLISECONDS);
            delay += 50;
        }
    }

    /** [state][channel][band][rssi][security u32 LE][ssid length][ssid] */
    private static byte[] record(Network n) {
        byte[] name = n.ssid.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(9 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).put((byte) n.channel).put((byte) n.band).put((byte) n.rssi)
                .putInt(n.security).put((byte) name.length).put(name);
        return b.array();
    }

    /**
     * One GATT connection: its services, and the client's callback, which it sits in front of so
     * that the gateway takes each write before the client hears that it was written.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback client;
        final BluetoothGattCharacteristic scanMode = characteristic(SCAN_MODE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        final BluetoothGattCharacteristic scanDetail = characteristic(SCAN_DETAIL, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        final BluetoothGattCharacteristic connectState = characteristic(CONNECT_STATE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        final BluetoothGattCharacteristic apParameters = characteristic(AP_PARAMETERS, BluetoothGattCharacteristic.PROPERTY_WRITE);
        final BluetoothGattCharacteristic gatewayIp = characteristic(GATEWAY_IP, BluetoothGattCharacteristic.PROPERTY_READ);
        volatile boolean up = true;
        /** The client's configuration of scan-detail notifications, as last written. */
        volatile boolean scanNotifying;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            client = shadow.getGattCallback();
            shadow.setGattCallback(this);

            BluetoothGattService scanService = new BluetoothGattService(WIFI_SCAN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            scanService.addCharacteristic(scanMode);
            scanDetail.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            scanService.addCharacteristic(scanDetail);
            BluetoothGattService connectService = new BluetoothGattService(WIFI_CONNECT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            connectState.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            connectService.addCharacteristic(connectState);
            connectService.addCharacteristic(apParameters);
            connectService.addCharacteristic(gatewayIp);
            shadow.addDiscoverableService(scanService);
            shadow.addDiscoverableService(connectService);
            shadow.allowCharacteristicNotification(scanDetail);
            shadow.allowCharacteristicNotification(connectState);
            showState();
        }

        void showState() {
            connectState.setValue(new byte[]{state});
            gatewayIp.setValue(ip);
        }

        void notifyScanDetail(byte[] value) {
            if (!up || !scanNotifying) return;
            scanDetail.setValue(value);
            client.onCharacteristicChanged(gatt, scanDetail, value);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) up = false;
            client.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            client.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            client.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor == scanDetail.getDescriptor(CCCD)) {
                scanNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            client.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            if (c == scanMode && value != null && value.length > 0 && value[0] == 1) {
                scan(this);
            } else if (c == apParameters) {
                credentialsWritten(value);
            }
            client.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            client.onCharacteristicRead(g, c, value, status);
        }
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        int permissions = 0;
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) permissions |= BluetoothGattCharacteristic.PERMISSION_READ;
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) permissions |= BluetoothGattCharacteristic.PERMISSION_WRITE;
        return new BluetoothGattCharacteristic(uuid, properties, permissions);
    }
}
