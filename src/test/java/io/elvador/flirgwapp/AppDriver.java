/*
 * Keeps a list of activity controllers as the back stack, with top() always its last entry. Every
 * wait runs through waitUntil, which advances the main looper and then calls followActivities.
 * Activities therefore start and finish only while the driver idles, which is why clicks, menu
 * taps and photo answers each idle 100 ms afterwards. Views and texts are looked up in showing
 * dialogs newest first, then in the top activity. The static helpers need no driver instance.
 */
package io.elvador.flirgwapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import io.elvador.flirgwapp.dataModel.FLIRAsset;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRGroup;
import io.elvador.flirgwapp.dataModel.FLIRISOStandard;
import io.elvador.flirgwapp.dataModel.FLIRTcpGateway;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.dataModel.FLIRWinServer;
import io.elvador.flirgwapp.dataModel.FakeStandaloneGateway;
import io.elvador.flirgwapp.dataModel.ModuleBrigde;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric as Android would: starts the launcher activity of the
 * manifest, opens each activity that one starts, and hands a finished activity's result to the
 * one that started it. The main looper's clock moves with the real clock, so replies that
 * sockets and MQTT post arrive before the app's own timeouts.
 */
public class AppDriver {
    /**
     * Stays empty until launch, and top() throws while it is empty. Index 0 is the first screen
     * and stays until restart clears the list.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Starts the launcher activity that the manifest names. */
    public Activity launch() throws ClassNotFoundException {
        // setPackage limits the query to this app's own launcher activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> infos = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        // The first match is used, and an empty result throws. Setting the component makes the
        // intent match what a real launch carries.
        intent.setClassName(infos.get(0).activityInfo.packageName, infos.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(infos.get(0).activityInfo.name);
        stack.add(Robolectric.buildActivity(launcher, intent).setup());
        // Lets work posted during startup run, and lets any screen it opens be followed.
        idle(200);
        return top();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper for about ms milliseconds of real time, opening and closing activities on the way. */
    public void idle(long ms) {
        // The condition never holds, so this always runs for the full time.
        waitUntil(() -> false, ms);
    }

    /**
     * Runs the main looper until cond holds; false after timeoutMs. Its clock moves as far as real
     * time has, so the app's delays keep pace with timeoutMs on a slow machine.
     */
    public boolean waitUntil(BooleanSupplier cond, long timeoutMs) {
        long last = System.currentTimeMillis();
        long end = last + timeoutMs;
        while (true) {
            long now = System.currentTimeMillis();
            // Advances the looper clock by the real time since the last pass, with a floor of 20
            // ms. A pass that took 35 ms advances 35 ms; the first pass (about 0 ms) advances 20
            // ms. The looper clock can so run ahead of real time but never fall behind it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(20, now - last)));
            last = now;
            // Runs after the looper so that an intent just sent becomes the top activity before
            // cond is tested.
            followActivities();
            if (cond.getAsBoolean()) return true;
            // Tested after cond, so a condition that already holds returns true even with a zero
            // timeout.
            if (System.currentTimeMillis() > end) return false;
            try {
                // A real sleep gives background threads time to post their replies to the main
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for the top activity to be of type c; fails after timeoutMs. */
    public <T extends Activity> T waitFor(Class<T> c, long timeoutMs) {
        if (!waitUntil(() -> c.isInstance(top()), timeoutMs)) {
            throw new AssertionError("expected " + c.getSimpleName() + " on top, found " + top().getClass().getSimpleName());
        }
        return c.cast(top());
    }

    private void followActivities() {
        // with no activity started, there is none to follow
        boolean changed = !stack.isEmpty();
        while (changed) {
            changed = false;
            ShadowActivity shadow = shadowOf(top());
            // getNextStartedActivity removes the intent it returns, so each start is followed only
            // once.
            Intent next = shadow.getNextStartedActivity();
            // Intents with no component, or for another package, are dropped here and leave the
            // top unchanged.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(top().getPackageName())) {
                // The old top is paused and stopped but kept, as on a back stack.
                stack.get(stack.size() - 1).pause().stop();
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    // Built with the started intent so that getIntent() returns it when the result
                    // goes back.
                    stack.add(Robolectric.buildActivity(c, next).setup());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                changed = true;
            } else if (top().isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                ShadowActivity doneShadow = shadowOf(done.get());
                // receiveResult uses this intent to find which request the result answers.
                Intent startedBy = done.getIntent();
                done.pause().stop().destroy();
                // The result is delivered before start and resume, so the parent sees it before
                // showing again, as onActivityResult comes before onResume on a device.
                shadowOf(top()).receiveResult(startedBy, doneShadow.getResultCode(), doneShadow.getResultIntent());
                stack.get(stack.size() - 1).start().resume();
                changed = true;
            }
        }
    }

    /** The showing dialogs' windows, newest first, then the top activity's. */
    public List<View> windows() {
        List<View> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The shown list can hold dismissed dialogs, hence the isShowing filter; the reverse
            // below puts the last one shown first.
            if (d.isShowing() && d.getWindow() != null) out.add(d.getWindow().getDecorView());
        }
        Collections.reverse(out);
        out.add(top().getWindow().getDecorView());
        return out;
    }

    /** Every text shown in the dialogs and the top activity, newest window first, in view order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View w : windows()) collect(w, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden view hides its whole subtree, even children that are marked visible.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The visible view with this id, in the newest window that has one. */
    @SuppressWarnings("unchecked")
    public <V extends View> V view(int id) {
        for (View w : windows()) {
            View v = w.findViewById(id);
            if (v != null) return (V) v;
        }
        throw new AssertionError("no view " + top().getResources().getResourceEntryName(id));
    }

    /**
     * Clicks the visible view showing text, in the newest window that shows it; a text in a list
     * row taps the row, unless the text itself is a button.
     */
    public void click(String text) {
        View v = null;
        for (View w : windows()) {
            // find searches depth first in child order, so the first match in layout order wins.
            v = find(w, text);
            if (v != null) break;
        }
        if (v == null) throw new AssertionError("no view shows \"" + text + "\" in " + texts());
        click(v);
    }

    public void click(View v) {
        View row = v;
        // Climbs to the view whose parent is an AdapterView, i.e. the row, or to the window root
        // if there is none.
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        // A view with its own click listener, such as a button inside a row, gets a plain click
        // instead of an item click.
        if (row.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            // Calls the list's item click handling with the row's adapter position and id, as a
            // tap on the row would.
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        // Gives posted handlers time to run and lets any activity the click started be followed.
        idle(100);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares characters, so styled text matches too, but only the whole text
        // and not a part of it.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the item with this id in the popup menu shown last. */
    public void clickMenuItem(int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the item found by id; no menu UI is driven.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        idle(100);
    }

    /**
     * Taps Camera or Gallery in the photo sheet that the top screen shows, then answers as that
     * app would with a small JPEG of one colour, RESULT_OK: the camera (request 1001) writes it
     * to the EXTRA_OUTPUT URI, the gallery (request 1000) returns a content URI that reads it.
     */
    public void choosePhoto(boolean camera, int color) throws java.io.IOException {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "com.example.camera.Capture";
        // Makes a query for ACTION_IMAGE_CAPTURE resolve to an activity.
        shadowOf(top().getPackageManager()).addResolveInfoForIntent(
                new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), info);
        try {
            // FileProvider keeps the folders of the first test of the JVM in a static cache
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        click(view(camera ? R.id.layoutCamera : R.id.layoutFolder));
        // Taken from the queue of for-result starts, which removes it.
        ShadowActivity.IntentForResult request = shadowOf(top()).getNextStartedActivityForResult();
        // Null means the tap started nothing for a result.
        if (request == null || request.requestCode != (camera ? 1001 : 1000)) {
            throw new AssertionError("no photo request from " + top().getClass().getSimpleName());
        }
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        // One solid colour survives JPEG at quality 95 nearly unchanged, so the image that arrives
        // can be told apart by its colour.
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, jpeg);
        // Stays null for the camera, whose answer carries no data; the photo is in the file the
        // app named.
        Intent data = null;
        if (camera) {
            // the file behind the URI, under the app's provider path "TempPhoto/"
            android.net.Uri out = request.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
            java.io.File file = new java.io.File(top().getExternalFilesDir("TempPhoto"), out.getLastPathSegment());
            java.nio.file.Files.write(file.toPath(), jpeg.toByteArray());
        } else {
            // nanoTime makes each picked URI new, so a second pick gets its own stream supplier.
            android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/" + System.nanoTime());
            shadowOf(top().getContentResolver()).registerInputStreamSupplier(picked,
                    () -> new java.io.ByteArrayInputStream(jpeg.toByteArray()));
            data = new Intent().setData(picked);
        }
        // Answered with the request's own intent so that the result matches its request code.
        shadowOf(top()).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle(100);
    }

    /** The list row, in the newest window that shows text, that holds the view showing it. */
    public View row(String text) {
        for (View w : windows()) {
            View v = find(w, text);
            if (v == null) continue;
            // Stops at the direct child of the AdapterView, which is the row; reaching the root
            // first means there is no list.
            while (!(v.getParent() instanceof AdapterView)) {
                if (!(v.getParent() instanceof View)) throw new AssertionError("\"" + text + "\" is in no list");
                v = (View) v.getParent();
            }
            return v;
        }
        throw new AssertionError("no view shows \"" + text + "\" in " + texts());
    }

    /** From the main screen: Servers → Add server → address, login and the TLS port → Continue. */
    public void addServer(String ip) {
        click("Servers");
        // Each step waits up to 2 s for its screen. The fields are filled with setText, not typed
        // key by key.
        waitFor(io.elvador.flirgwapp.ui.winServerInit.WinServerListActivity.class, 2000);
        click("Add server");
        waitFor(io.elvador.flirgwapp.ui.winServerInit.WinServerAddActivity.class, 2000);
        ((android.widget.EditText) view(R.id.etServerIP)).setText(ip);
        ((android.widget.EditText) view(R.id.etUserName)).setText("operator");
        ((android.widget.EditText) view(R.id.etPsw)).setText("secret");
        // Returns after click's idle without waiting for the next screen; callers wait for it
        // themselves.
        click("Continue");
    }

    /** From the main screen: Stand-alone → the gateway named name → its status screen, once connected. */
    public io.elvador.flirgwapp.ui.showGateway.GatewayInfoFromGWHistoryActivity openStandaloneGateway(String name) {
        click("Stand-alone");
        waitFor(io.elvador.flirgwapp.ui.GatewayListActivity.class, 2000);
        click(name);
        // Allows 20 s, as this screen opens only once the gateway is connected.
        return waitFor(io.elvador.flirgwapp.ui.showGateway.GatewayInfoFromGWHistoryActivity.class, 20000);
    }

    /** Waits until some window shows text; fails after timeoutMs. */
    public void waitForText(String text, long timeoutMs) {
        // The texts are read again on every poll, and once more for the failure message.
        if (!waitUntil(() -> texts().contains(text), timeoutMs)) {
            throw new AssertionError("\"" + text + "\" not shown in " + texts());
        }
    }

    /**
     * A stand-alone gateway served by FakeStandaloneGateway, saved by the app's own
     * StandAloneModeControl as if it had been added; a restart then loads and connects it. Each
     * sensor is "id/group/asset", the id being one that the gateway has installed (ABCDE0,
     * ABCDE1).
     */
    public static FLIRGateway saveStandaloneGateway(String name, String... sensors) {
        FakeStandaloneGateway.run();
        FLIRTcpGateway gw = new FLIRTcpGateway(FakeStandaloneGateway.GATEWAY_ID, name);
        gw.setIp("127.0.0.1");
        for (String spec : sensors) {
            // E.g. "ABCDE0/Line A/Motor 3" gives sensor id SV87ABCDE0, group "Line A" and asset
            // "Motor 3". Fewer than three parts throws, and a "/" inside a name shifts the parts.
            String[] parts = spec.split("/");
            FLIRVSensor sensor = new FLIRVSensor("SV87" + parts[0], "SV87" + parts[0]);
            sensor.setGroupName(parts[1]);
            // Every asset gets the type "Pump" and the ISO class at index 1 of the list.
            sensor.setAsset(new FLIRAsset(parts[2], new FLIRGroup(parts[1]), "Pump", FLIRISOStandard.all().get(1)));
            ModuleBrigde.addSensor(gw, sensor);
        }
        AppSystem.getStandAloneModeControl().gatewayAdded(gw);
        return gw;
    }

    /**
     * Ends the app as a process end would (its screens and its connections go), then creates
     * the Application again, which reloads what the app saved, and starts the launcher.
     */
    public Activity restart() throws ClassNotFoundException {
        // Torn down from the top down, leaving no screen, as a process end would.
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).pause().stop().destroy();
        }
        stack.clear();
        // Connections end before the Application is created again, so none of the listed gateways
        // or servers stays connected from the earlier run.
        endConnections();
        RuntimeEnvironment.getApplication().onCreate();
        return launch();
    }

    /** Ends the app's gateway and server connections, as a process end would. */
    public static void endConnections() {
        // A copy, so that addAll never changes the control's own list.
        List<FLIRGateway> gateways = new ArrayList<>(AppSystem.getStandAloneModeControl().getAllGatewayList());
        gateways.addAll(AppSystem.getWinServerModeControl().getAllGatewayList());
        for (FLIRGateway gw : gateways) {
            gw.setNeedAutoReconnect(false);
            gw.disconnect();
        }
        for (FLIRWinServer server : AppSystem.getWinServerModeControl().getWinServerList()) {
            server.disConnect();
        }
    }
}
