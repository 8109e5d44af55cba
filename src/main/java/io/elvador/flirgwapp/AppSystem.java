/*
 * Android Application subclass that builds process-wide state once at startup and shares it
 * through static accessors. onCreate installs the error reporter, stores the application context,
 * initializes FLIRUnit with it and creates one standalone and one WinServer mode controller, then
 * registers itself for activity lifecycle callbacks. The first activity creation triggers a single
 * connectAllServer call on the WinServer controller. setCurrentMode picks which controller
 * getCurModeControl returns, and WinServer config updates are forwarded to the current
 * BaseActivity if there is one.
 */
package io.elvador.flirgwapp;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import io.elvador.flirgwapp.dataModel.FLIRUnit;
import io.elvador.flirgwapp.dataModel.FLIRWinServer;
import io.elvador.flirgwapp.modeControl.CommonModeControl;
import io.elvador.flirgwapp.modeControl.StandAloneModeControl;
import io.elvador.flirgwapp.modeControl.WinServerModeControl;
import io.elvador.flirgwapp.ui.BaseActivity;

public class AppSystem extends Application implements Application.ActivityLifecycleCallbacks {

    private static Context context;

    private static SYSTEM_MODE  curSysMode;
    private static CommonModeControl curModeControl;
    private static StandAloneModeControl standAloneModeControl;
    private static WinServerModeControl winServerModeControl;

    private static String deviceId;

    private static boolean isAutoConnectWinServer;

    static {
        // Runs when the class is loaded, so the native library is available before onCreate and
        // before any activity.
        System.loadLibrary("native-lib");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        new ErrorReporter().Init(this);

        context = getApplicationContext();
        // The device id is the process start time in milliseconds as a decimal string, for example
        // 1234 ms gives "1234", so it changes on every process start.
        deviceId = String.valueOf(System.currentTimeMillis());

        // Must follow the context assignment because it receives that context.
        FLIRUnit.init( context );

        standAloneModeControl = new StandAloneModeControl();
        winServerModeControl = new WinServerModeControl();
        // The WinServer controller is the default, while curSysMode stays null until
        // setCurrentMode is called.
        curModeControl = winServerModeControl;

        isAutoConnectWinServer = false;

        registerActivityLifecycleCallbacks( this );
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Connect to all configured servers once, when the first activity is created
        if( !isAutoConnectWinServer ){
            // The flag is set before connecting, so later activity creations in the same process
            // skip the call.
            isAutoConnectWinServer = true;
            winServerModeControl.connectAllServer();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public static Context getContext() {
        return context;
    }
    public static String getDeviceId_2(){ return deviceId; }

    public static void setCurrentMode( SYSTEM_MODE sysMode ){
        curSysMode = sysMode;
        // Any value other than STAND_ALONE, including null, selects the WinServer controller.
        if( curSysMode == SYSTEM_MODE.STAND_ALONE ){
            curModeControl = standAloneModeControl;
        }
        else {
            curModeControl = winServerModeControl;
        }
    }
    public static CommonModeControl getCurModeControl(){
        return curModeControl;
    }
    public static SYSTEM_MODE getCurSysMode(){ return curSysMode; }
    public static StandAloneModeControl getStandAloneModeControl(){ return standAloneModeControl; }
    public static WinServerModeControl getWinServerModeControl(){ return winServerModeControl; }

    public static void winserverConfigUpdated( FLIRWinServer server ){
        // When no BaseActivity is current, the update is dropped rather than queued.
        if( BaseActivity.curBaseActivity != null ){
            BaseActivity.curBaseActivity.winserverConfigUpdated( server );
        }
    }

    public enum SYSTEM_MODE{
        STAND_ALONE,
        WIN_SERVER
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so nothing is created on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "FLIR";
            String description = "FLIR";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("ChannelID", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
