/*
 * Shared steps for the add-sensor tests, chosen by Mode. start prepares the fake gateways and the
 * app, and openGateway reaches the gateway's status screen. search, select, configure, place,
 * testPoint, units and addAlarm then walk one sensor through its setup in that order, each waiting
 * for the next screen. placeFirst and installTwo chain these steps, and the static helpers read
 * spinners, view trees and photo colours. FakeStandaloneGateway is shared by every test in the
 * JVM, so start first reinstalls ABCDE0 and ABCDE1 through one static client that stays connected,
 * and end closes the app's connections.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRTcpGateway;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.dataModel.FakeMqttHandler;
import io.elvador.flirgwapp.dataModel.FakeStandaloneGateway;
import io.elvador.flirgwapp.ui.GatewayListActivity;
import io.elvador.flirgwapp.ui.showGateway.AssetDetailActivity;
import io.elvador.flirgwapp.ui.showGateway.AssetListActivity;
import io.elvador.flirgwapp.ui.showGateway.GatewayInfoFromGWHistoryActivity;
import io.elvador.flirgwapp.ui.showGateway.MonitoringListActivity;
import io.elvador.flirgwapp.ui.winServerInit.WinServerListActivity;
import io.elvador.flirgwapp.ui.winServerInit.WinServerToGatewayActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the add-sensor tests share: a gateway's status screen reached from the main screen in
 * either mode, the search, and one sensor's setup from its group to its alarms.
 */
class AddSensorSteps {
    /**
     * The mode decides how start prepares the app, which path openGateway takes, and the gateway
     * and asset names shown on that path.
     */
    enum Mode { STAND_ALONE, SERVER }

    final AppDriver app = new AppDriver();
    final Mode mode;

    AddSensorSteps(Mode mode) {
        this.mode = mode;
    }

    /** The gateway's name in this mode. */
    String gatewayName() {
        // The stand-alone name matches what start saves; the server-mode name is the one shown for
        // the server's gateway.
        return mode == Mode.STAND_ALONE ? "Boiler room" : "Fake GW1";
    }

    /** The asset of the gateway's installed sensor ABCDE0, in its group "Group A". */
    String firstAsset() {
        return mode == Mode.STAND_ALONE ? "Pump 1" : "Asset 1";
    }

    /**
     * Starts the app with the stand-ins up: in stand-alone mode a saved gateway with ABCDE0 and
     * ABCDE1, in server mode the server stand-in. The gateway stand-in is first put back to those
     * two sensors installed, as an earlier test in the same JVM may have installed more.
     */
    void start() throws Exception {
        resetGateway();
        // Stand-alone mode stores the gateway before restarting, so the app starts with it. Server
        // mode needs the MQTT fake running before launch.
        if (mode == Mode.STAND_ALONE) {
            AppDriver.saveStandaloneGateway("Boiler room", "ABCDE0/Group A/Pump 1", "ABCDE1/Group B/Fan 2");
            app.restart();
        } else {
            FakeMqttHandler.run();
            app.launch();
        }
    }

    /**
     * Ends the app's connections as a process end would, so that its gateways and servers stop
     * loading the stand-ins for the next tests of the JVM.
     */
    void end() {
        AppDriver.endConnections();
    }

    /** From the main screen to the gateway's status screen, once the gateway is connected. */
    GatewayInfoFromGWHistoryActivity openGateway() {
        if (mode == Mode.STAND_ALONE) {
            app.click("Stand-alone");
            app.waitFor(GatewayListActivity.class, 2000);
        } else {
            // The first call in server mode adds the server; later calls find it stored and open
            // it from the server list.
            if (AppSystem.getWinServerModeControl().getWinServerList().isEmpty()) {
                app.addServer("127.0.0.1");
            } else {
                app.click("Servers");
                app.waitFor(WinServerListActivity.class, 2000);
                app.click("Fake Server");
            }
            app.waitFor(WinServerToGatewayActivity.class, 30000);
        }
        app.waitForText(gatewayName(), 5000);
        app.click(gatewayName());
        GatewayInfoFromGWHistoryActivity status = app.waitFor(GatewayInfoFromGWHistoryActivity.class, 20000);
        // The status screen's static gateway must report a live connection before the sensor
        // steps, which talk to it.
        assertTrue("gateway not connected", app.waitUntil(() -> GatewayInfoFromGWHistoryActivity.gateway.isConnect(), 20000));
        return status;
    }

    /** Add sensor → Continue → Continue: the sensor list, once the search has listed ABCDE2 and ABCDE3. */
    SensorListActivity search() {
        app.click("Add sensor");
        app.waitFor(SensorConnectActivity.class, 2000);
        app.click("Continue");
        app.waitFor(SensorInstallOverviewActivity.class, 2000);
        app.click("Continue");
        SensorListActivity list = app.waitFor(SensorListActivity.class, 2000);
        // Both found sensors are awaited, so the caller can tap either of them.
        app.waitForText("SV87ABCDE2", 5000);
        app.waitForText("SV87ABCDE3", 5000);
        return list;
    }

    /** Checks these found sensors, Continue, Continue: the screen that lists the sensors to configure. */
    void select(String... names) {
        for (String name : names) app.click(name);
        app.click("Continue");
        app.waitFor(AssetTestPointInstructionActivity.class, 2000);
        app.click("Continue");
        app.waitFor(SensorConfigureActivity.class, 2000);
    }

    /** Taps Configure on this sensor's row: its group screen. */
    void configure(String name) {
        // The Configure button is looked up within the sensor's own row, since every row has one.
        app.click(app.row(name).findViewById(R.id.btnConfigureStatus));
        app.waitFor(GroupSetupActivity.class, 2000);
    }

    /**
     * In the group screen: picks the group, adding it first if new, then the asset, adding it
     * first with its type and ISO class when type is not null: the test point screen.
     */
    void place(String group, String asset, String type, String isoClass) {
        // The group is added only when no visible text shows it yet, so a second sensor reuses the
        // group the first one created.
        if (!app.texts().contains(group)) {
            app.click("Add group");
            ((EditText) app.view(R.id.etName)).setText(group);
            app.click("NEXT");
        }
        app.click(group);
        app.waitFor(AssetSetupActivity.class, 2000);
        // A null type means the asset already exists and is only picked, as installTwo does for
        // ABCDE3.
        if (type != null) {
            app.click("Add asset");
            ((EditText) app.view(R.id.etName)).setText(asset);
            ((EditText) app.view(R.id.etType)).setText(type);
            pick(R.id.spinnerISO, isoClass);
            app.click("OK");
        }
        app.click(asset);
        app.waitFor(TestPointSetupActivity.class, 2000);
    }

    /** Names the test point, with a photo of this colour from the camera or the gallery: the sensor's information screen. */
    void testPoint(String name, boolean camera, int color) throws Exception {
        ((EditText) app.view(R.id.etTestPointName)).setText(name);
        app.click(app.view(R.id.imageLayout));
        app.choosePhoto(camera, color);
        app.click("Continue");
        app.waitFor(SensorInfoActivity.class, 2000);
    }

    /**
     * On a test point screen: a first camera photo, then the camera again, the screen recreated
     * while the camera app is open, and a photo of this colour written where it was asked for.
     * The caller hands the result to the new screen.
     */
    Activity cameraAcrossRecreation(int color) throws Exception {
        app.click(app.view(R.id.imageLayout));
        // A first photo is taken, so the screen already shows one when the camera is opened again.
        app.choosePhoto(true, RED);
        app.click(app.view(R.id.imageLayout));
        app.click(app.view(R.id.layoutCamera));
        // The output Uri is read from the camera intent before the recreate, because the recreated
        // screen must take the photo written at the Uri the old one asked for.
        Uri out = shadowOf(app.top()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        app.top().recreate();
        app.idle(100);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The file goes to the TempPhoto external files folder under the Uri's last path segment,
        // standing for what the camera app would write.
        try (OutputStream jpeg = new FileOutputStream(new File(app.top().getExternalFilesDir("TempPhoto"), out.getLastPathSegment()))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        }
        return app.top();
    }

    /** Picks the vibration and temperature units, Continue: the alarm screen. */
    void units(String acceleration, String temperature) {
        // The unit label is not clickable itself; clickable climbs to the view that opens the
        // picker.
        app.click(clickable(app.view(R.id.tvAccelerationUnit)));
        pick(R.id.spinner, acceleration);
        app.click("NEXT");
        app.click(clickable(app.view(R.id.tvTemperatureUnit)));
        pick(R.id.spinner, temperature);
        app.click("NEXT");
        app.click("Continue");
        app.waitFor(AlarmSetupActivity.class, 2000);
    }

    /** Add alarm → this type → NEXT → these bounds (null for none) → NEXT. */
    void addAlarm(String type, String min, String max) {
        openAlarmDialog(type);
        ((EditText) app.view(R.id.etMin)).setText(min == null ? "" : min);
        ((EditText) app.view(R.id.etMax)).setText(max == null ? "" : max);
        app.click("NEXT");
    }

    /** On the alarm screen: taps Add alarm, picks the type and goes on to its limits dialog. */
    void openAlarmDialog(String type) {
        app.click("Add alarm");
        pick(R.id.spinner, type);
        app.click("NEXT");
    }

    /**
     * From the gateway's status screen: searches, checks these found sensors and places ABCDE2
     * on a new group "Line 2" and a new asset "Press 7" of ISO class 2: its test point screen.
     */
    void placeFirst(String... found) {
        search();
        select(found);
        configure("SV87ABCDE2");
        place("Line 2", "Press 7", "Hydraulic press", "Class 2");
    }

    /** Taps Continue on each screen until the one of this class shows. */
    <T extends Activity> T continueTo(Class<T> screen) {
        // Each pass taps Continue once and requires the top screen to change within 2 s, so a
        // Continue that does nothing fails the test instead of looping forever.
        while (!screen.isInstance(app.top())) {
            Activity from = app.top();
            app.click("Continue");
            assertTrue("Continue did not leave " + from.getClass().getSimpleName(), app.waitUntil(() -> app.top() != from, 2000));
        }
        return screen.cast(app.top());
    }

    /** Colours of the photos that the camera and the gallery stand-ins return. */
    static final int RED = Color.rgb(200, 40, 40);
    /**
     * RED and BLUE differ by 160 in both the red and the blue channel, far beyond the tolerance of
     * shows, so neither photo can pass for the other.
     */
    static final int BLUE = Color.rgb(40, 40, 200);

    /**
     * From the gateway's status screen, configures and installs two found sensors: ABCDE2 on a
     * new group "Line 2" and a new asset "Press 7", test point "Drive end", a camera photo, in/s
     * and °C, alarms on X and temperature; then ABCDE3 on that group and asset, test point
     * "Non-drive end", a gallery photo, mm/s and °F, alarms on Y and Z. Ends on the
     * verification screen.
     */
    SensorVerifyInstallation installTwo() throws Exception {
        search();
        select("SV87ABCDE2", "SV87ABCDE3");
        configure("SV87ABCDE2");
        place("Line 2", "Press 7", "Hydraulic press", "Class 3");
        testPoint("Drive end", true, RED);
        units("in/s", "Metric °C");
        addAlarm("Acceleration X", "0.05", "0.30");
        addAlarm("Temperature", null, "80");
        app.click("Continue");
        app.waitFor(SensorConfirmActivity.class, 2000);
        // After the first sensor's confirmation, this returns to the configure list for the second
        // sensor.
        app.click("Configure other sensor");
        app.waitFor(SensorConfigureActivity.class, 2000);
        configure("SV87ABCDE3");
        // Null type and ISO class reuse the group and asset just created for ABCDE2.
        place("Line 2", "Press 7", null, null);
        testPoint("Non-drive end", false, BLUE);
        units("mm/s", "Imperial °F");
        addAlarm("Acceleration Y", "1", "5");
        addAlarm("Acceleration Z", null, "6");
        app.click("Continue");
        app.waitFor(SensorConfirmActivity.class, 2000);
        app.click("Install sensors");
        // Installing both sensors on the gateway can take long, hence the 30 s wait.
        return app.waitFor(SensorVerifyInstallation.class, 30000);
    }

    /** From the gateway's status screen: Monitoring list → group → asset. */
    AssetDetailActivity openAsset(String group, String asset) {
        app.click("Monitoring list");
        app.waitFor(MonitoringListActivity.class, 2000);
        app.click(group);
        app.waitFor(AssetListActivity.class, 2000);
        app.click(asset);
        return app.waitFor(AssetDetailActivity.class, 2000);
    }

    /** Selects the item showing text in the spinner with this id. */
    void pick(int spinnerId, String text) {
        Spinner spinner = app.view(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared through String.valueOf, so non-string adapter items match by
            // their text. The first match wins, and the idle lets the selection listener run.
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                app.idle(100);
                return;
            }
        }
        // No matching entry fails the test, naming the missing text.
        throw new AssertionError("no \"" + text + "\" in the spinner");
    }

    /** The texts shown in v and its children, in view order. */
    static List<String> textsOf(View v) {
        List<String> out = new ArrayList<>();
        // An invisible view returns before its children are visited, so nothing under it is
        // listed.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(textsOf(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The view a tap on v reaches: v or the nearest ancestor that handles clicks. */
    static View clickable(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // The climb stops at the root of the view tree, so when no view handles clicks the topmost
        // one is returned.
        return v;
    }

    /** Whether the image view shows a picture of about this colour. */
    static boolean shows(ImageView image, int color) {
        // Only bitmap drawables can be read; any other drawable counts as no match.
        if (!(image.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Only the centre pixel is compared, each channel within 23 of the target, which allows
        // for colour shifts from JPEG compression. For example, RED (200,40,40) matches a pixel
        // (190,50,35) but not (170,40,40).
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Math.abs(Color.red(c) - Color.red(color)) < 24 && Math.abs(Color.green(c) - Color.green(color)) < 24
                && Math.abs(Color.blue(c) - Color.blue(color)) < 24;
    }

    /** The app's own gateway client, kept connected to the gateway stand-in to reset it. */
    private static FLIRTcpGateway resetClient;

    /**
     * Through the app's own gateway client, installs ABCDE0 and ABCDE1 alone on the gateway
     * stand-in. The client stays connected: a disconnect while it still queues commands would
     * break its later sends.
     */
    private static void resetGateway() throws InterruptedException {
        FakeStandaloneGateway.run();
        // The client is created once and reused by later tests, since it is never disconnected.
        if (resetClient == null) {
            resetClient = new FLIRTcpGateway(FakeStandaloneGateway.GATEWAY_ID, "reset");
            resetClient.setIp("127.0.0.1");
        }
        // A one-element array lets the callback lambda record the outcome.
        boolean[] done = {false};
        // Once connected, the client installs the two sensors. The inner callback marks success
        // only when the result code is 0.
        resetClient.connect((caller, result, obj) -> resetClient.installSensors(Arrays.asList(
                new FLIRVSensor("SV87ABCDE0", "SV87ABCDE0"), new FLIRVSensor("SV87ABCDE1", "SV87ABCDE1")),
                (c, r, o) -> done[0] = r == 0));
        long end = System.currentTimeMillis() + 20000;
        // Each pass runs 20 ms of main-looper work, where the client's callbacks are posted, then
        // sleeps 20 ms of real time for its socket work. The loop gives up after 20 s.
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A false flag means the install either failed or did not answer within the deadline.
        assertTrue("gateway stand-in not reset", done[0]);
    }
}
