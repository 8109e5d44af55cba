/*
 * Finds nearby gateway devices over Bluetooth LE for one activity and reports them to a listener
 * on the main thread. The host forwards onResume, onPause and onActivityResult. Each resume or
 * matching result reruns a chain of checks (location permission, then adapter enabled, then GPS
 * provider) and starts a scan only when all pass, while pause stops it. Results are kept only when
 * the name in the advertising data starts with the gateway prefix, and new devices are appended to
 * a list that no code here clears, so each update carries every device seen by this instance.
 */
package io.elvador.flirgwapp.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import io.elvador.flirgwapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GwBleScanner {
    /**
     * Public so the host can match it before forwarding to onActivityResult, which reruns the
     * checks for this code and for REQUEST_PERMISSION.
     */
    public static final int REQUEST_ENABLE_BT = 6001;

    private static final int REQUEST_PERMISSION = 6000;
    private static final String TAG = "GwBleScanner";
    private static final String GW_PREFIX = "GW65";

    public interface Listener {
        void bleListUpdate(List<BluetoothDevice> list);
    }

    private Context context;
    private Activity rootActivity;
    private Handler mainHandler;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Both flags are set once and not reset here, so the permission request and the Bluetooth
     * enable request are each made at most once per instance; later failed checks only log.
     */
    private boolean isCheckingPermission = false;
    private boolean isAskBleTurnOn = false;
    private boolean isBleSupport;
    private boolean isPermissionAllowed;
    private boolean isScanning = false;
    private List<BluetoothDevice> devList = new ArrayList<BluetoothDevice>();

    private Listener listener;

    public GwBleScanner(Activity _activity) {
        rootActivity = _activity;
        context = _activity;
        mainHandler=new Handler(Looper.getMainLooper());

        // Read once; without BLE support checkStatus returns at once, so no scan is ever started.
        isBleSupport = rootActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void setListener(Listener _listener) {
        listener = _listener;
    }

    public void onResume() {
        checkStatus();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION) {
            checkStatus();
        } else if (requestCode == GwBleScanner.REQUEST_ENABLE_BT) {
            checkStatus();
        }
    }

    public void onPause() {
        scanLeDevice(false);
    }

    public boolean isBleSupport() {
        return isBleSupport;
    }

    private void checkStatus() {
        if (!isBleSupport) return;

        //check permission
        isPermissionAllowed = (ActivityCompat.checkSelfPermission(rootActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (!isPermissionAllowed) {
            if (!isCheckingPermission) {
                isCheckingPermission = true;
                ActivityCompat.requestPermissions(rootActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
            } else {
                Log.e(TAG, "Please turn on ACCESS_FINE_LOCATION permission");
            }
            return;
        }

        //check ble is turned on or not
        final BluetoothManager bluetoothManager =
                (BluetoothManager) rootActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter takes the same path as a disabled one: a single request to enable
        // Bluetooth.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            //check gps is turned on or not
            LocationManager lm = (LocationManager) rootActivity.getSystemService(Context.LOCATION_SERVICE);
            boolean isGpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // With GPS off the dialog is shown on every check and no scan starts; OK only opens
            // the settings screen, and scanning waits for a later resume to rerun the checks.
            if (!isGpsOn) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.hintOpenGps)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                scanLeDevice(true);
            }
        } else {
            if (!isAskBleTurnOn) {
                isAskBleTurnOn = true;
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                rootActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                Log.e(TAG, "Please turn BLE");
            }
        }
    }

    private void scanLeDevice(final boolean enable) {
        // Makes repeated start or stop calls no-ops, so a pause after a failed check, or several
        // resumes in a row, neither stops nor starts twice.
        if (enable == isScanning) return;

        isScanning = enable;

        if (enable) {
            mBluetoothAdapter.getBluetoothLeScanner().startScan(bleScanCB);
        } else if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
            // The scanner is null while Bluetooth is off, and a scan stops with it.
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(bleScanCB);
        }
    }

    ScanCallback bleScanCB = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice dev=result.getDevice();
            if (dev==null) {
                return;
            }

            // Filters on the name parsed from the raw advertising bytes, not on the device's
            // cached name.
            byte[] advData = result.getScanRecord().getBytes();
            String devName = getDevName(advData);
            if (!StrUtil.isValid(devName)){
                return;
            }
            if (!devName.startsWith(GW_PREFIX)) {
                return;
            }

            // contains keeps each device once; the list is copied before posting so the listener
            // gets a snapshot, and copied again at delivery so the listener may change its list
            // without touching devList.
            if (!devList.contains(dev)) {
                devList.add(dev);

                final List<BluetoothDevice> tmpDevList = new ArrayList<BluetoothDevice>(devList);
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.bleListUpdate(new ArrayList<BluetoothDevice>(tmpDevList));
                        }
                    });
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "onScanFailed:" + errorCode);
        }
    };

    // The name is read from the third AD structure of the advertising data
    String getDevName(byte[] advData) {
        int pos = 0;
        if (advData.length == 0) return "";

        // A zero length byte marks the end of the significant data, so an empty name is returned.
        if (advData[0] == 0) return "";
        pos += (advData[0] & 0xFF) + 1;
        if (advData.length <= pos) return "";

        if (advData[pos] == 0) return "";
        pos += (advData[pos] & 0xFF) + 1;
        if (advData.length <= pos) return "";

        if (advData[pos] == 0) return "";
        // The length byte L at pos covers the type byte and the data, so the name spans pos+2 up
        // to pos+L+1; e.g. [2,1,6, 3,3,a,b, 5,9,'G','W','6','5'] steps pos to 3, then 7, end is
        // 13, and the name is bytes 9 to 12. The type byte is not checked.
        int end = (advData[pos] & 0xFF) + pos + 1;
        if (advData.length < end) return "";

        byte[] devNameBytes = Arrays.copyOfRange(advData, pos + 2, end);
        // Decodes with the platform default charset.
        return new String(devNameBytes);
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Two uppercase hex digits per byte, high nibble first, e.g. 0x3A gives "3A"; an empty array
     * gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
