/*
 * Runs a Wi-Fi scan for an activity and hands the results to a listener as a list of entries, each
 * with SSID, capabilities and a 0-100 strength. start registers a broadcast receiver, asks
 * WifiManager to scan and then requests coarse location permission. When the system broadcasts
 * that results are available, the receiver converts the fresh results and calls wifiListUpdated
 * with result code 0. A failed start, or a broadcast without updated results, only logs the size
 * of the cached list and calls no listener. stop unregisters the receiver, and start may be called
 * again afterwards.
 */
package io.elvador.flirgwapp.util;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WifiScanner {
    public interface ScanListener {
        void wifiListUpdated(int resultCode, List<WifiScanInfo> wifiScanResultList);
    }

    /**
     * A non-static inner class, so instances are made through a WifiScanner, as scanSuccess does.
     */
    public class WifiScanInfo {
        public String ssid;
        public String capabilities;
        public int signalStrength;
    }

    Activity activity;
    WifiManager wifiManager;
    ScanListener listener;
    /**
     * Stops the receiver being registered or unregistered twice across repeated start and stop
     * calls.
     */
    boolean isReceiverRegistered;

    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            if (success) {
                scanSuccess();
            } else {
                // scan failure handling
                scanFailure();
            }
        }
    };

    public WifiScanner(Activity _activity) {
        activity = _activity;
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Log.e("xx", "isLocationEnabled:" + isLocationEnabled(activity));
    }

    public void setListener(ScanListener _listener) {
        listener = _listener;
    }

    /**
     * The receiver is registered before startScan, so a fast completion is not missed. It stays
     * registered, once, until stop.
     */
    public void start() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        if (!isReceiverRegistered) {
            activity.registerReceiver(wifiScanReceiver, intentFilter);
            isReceiverRegistered = true;
        }

        boolean success = wifiManager.startScan();
        if (!success) {
            scanFailure();
        }
        // Requested on every start, after the scan has already been asked for.
        ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION }, 5566);
    }
    public void stop() {
        if (isReceiverRegistered) {
            activity.unregisterReceiver(wifiScanReceiver);
            isReceiverRegistered = false;
        }
    }

    private void scanSuccess() {
        List<ScanResult> results = wifiManager.getScanResults();

        List<WifiScanInfo> wifiScanResult = new ArrayList<WifiScanInfo>();
        for (ScanResult r  : results) {
            WifiScanInfo si = new WifiScanInfo();
            si.ssid = r.SSID;
            si.capabilities = r.capabilities;
            // 0 to 100, from the network's own level
            si.signalStrength = WifiManager.calculateSignalLevel(r.level, 101);
            wifiScanResult.add(si);
        }

        // Runs on the thread that delivers the broadcast, which for this registration is the main
        // thread; 0 is the only result code sent.
        if (listener != null) listener.wifiListUpdated(0, wifiScanResult);
    }

    private void scanFailure() {
        List<ScanResult> results = wifiManager.getScanResults();
        Log.e("xx", "wifi scanFailure size:" + results.size());
    }

    public static boolean isLocationEnabled(Context context) {
        // From API 19 the location mode is read, and a missing setting counts as off; older
        // versions count any non-empty list of allowed providers as enabled.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }
}
