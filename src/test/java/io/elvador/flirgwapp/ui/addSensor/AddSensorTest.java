/*
 * Drives the add-sensor flow end to end through AddSensorSteps and its AppDriver, once per mode.
 * Each test starts the app, opens the gateway, and then searches for, places or installs sensors
 * before checking the screens that follow. Checks made after app.restart() read back what the
 * install saved. The gateway starts with two sensors, so two installs make four. Each test owns a
 * fresh AddSensorSteps and app, and endApp ends them after every test, passed or failed.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.allSensors.AllSensorsActivity;
import io.elvador.flirgwapp.ui.showGateway.GatewayInfoFromGWHistoryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding sensors to a gateway, from its status screen, in stand-alone and in server mode. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AddSensorTest {
    /**
     * Each row holds one constructor argument, so every test runs twice, once per mode, and "{0}"
     * names each run after its mode.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> modes() {
        return Arrays.asList(new Object[][]{{AddSensorSteps.Mode.STAND_ALONE}, {AddSensorSteps.Mode.SERVER}});
    }

    final AddSensorSteps steps;
    final AppDriver app;

    public AddSensorTest(AddSensorSteps.Mode mode) {
        steps = new AddSensorSteps(mode);
        // app is taken from steps so the test and its step helpers drive one and the same app.
        app = steps.app;
    }

    @After
    public void endApp() {
        steps.end();
    }

    @Test
    public void searchListsUninstalledSensorsWithSignalAndAsksForAChoice() throws Exception {
        steps.start();
        steps.openGateway();
        steps.search();

        // Both uninstalled sensors must show the strongest signal icon, while the already
        // installed SV87ABCDE0 must be left out of the search list.
        for (String name : new String[]{"SV87ABCDE2", "SV87ABCDE3"}) {
            ImageView signal = app.row(name).findViewById(R.id.ivSignal);
            assertEquals(R.drawable.wifi_4_icon, shadowOf(signal.getDrawable()).getCreatedFromResId());
        }
        assertFalse(app.texts().contains("SV87ABCDE0"));

        // Continuing with nothing chosen must keep the user on SensorListActivity and show the
        // selection warning.
        app.click("Continue");
        app.waitForText(app.top().getString(R.string.selectSensorWarn), 2000);
        assertTrue(app.top() instanceof SensorListActivity);
    }

    @Test
    public void twoConfiguredSensorsAreInstalledAndListedUnderTheirGateway() throws Exception {
        steps.start();
        steps.openGateway();
        steps.installTwo();
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("SV87ABCDE2", "SV87ABCDE3")));

        app.click("Finish");
        app.waitFor(AllSensorsActivity.class, 2000);
        ((ViewPager) app.view(R.id.viewPager)).setCurrentItem(steps.mode == AddSensorSteps.Mode.STAND_ALONE ? 1 : 0);
        app.idle(200);
        // The row title carries the sensor count: the gateway's two sensors plus the two just
        // installed give "(4)".
        List<String> gateway = AddSensorSteps.textsOf(app.row(steps.gatewayName() + " (4)"));
        assertTrue(gateway.toString(), gateway.containsAll(Arrays.asList("SV87ABCDE2", "SV87ABCDE3", "Line 2", "Press 7")));
    }

    @Test
    public void installedSensorsKeepTheirSetupAfterARestart() throws Exception {
        steps.start();
        steps.openGateway();
        steps.installTwo();

        // Everything after the restart is read from what the install saved, not from screens still
        // in memory.
        app.restart();
        steps.openGateway();
        steps.openAsset("Line 2", "Press 7");
        View first = app.row("SV87ABCDE2");
        View second = app.row("SV87ABCDE3");
        assertEquals("Drive end", ((TextView) first.findViewById(R.id.tvTestPointName)).getText().toString());
        assertEquals("Non-drive end", ((TextView) second.findViewById(R.id.tvTestPointName)).getText().toString());
        // The assert messages tell which photo each colour stands for: RED for the first sensor's
        // camera photo, BLUE for the second sensor's gallery photo.
        assertTrue("camera photo", AddSensorSteps.shows(first.findViewById(R.id.img), AddSensorSteps.RED));
        assertTrue("gallery photo", AddSensorSteps.shows(second.findViewById(R.id.img), AddSensorSteps.BLUE));
        assertEquals("2", ((TextView) second.findViewById(R.id.tvAlarmNumber)).getText().toString());

        // layout2 of a sensor row opens that sensor's alarms; the list shows each alarm's type
        // followed by its thresholds, here in in/s.
        app.click(first.findViewById(R.id.layout2));
        app.waitFor(AlarmEditActivity.class, 2000);
        assertEquals(Arrays.asList("Acceleration X", "> 0.30 in/s , < 0.05 in/s", "Temperature", "> 80.00 °C"),
                AddSensorSteps.textsOf(app.view(R.id.listView)));
    }

    @Test
    public void installOnAnUnreachableGatewayFailsBackToTheSensorList() throws Exception {
        steps.start();
        steps.openGateway();
        steps.placeFirst("SV87ABCDE2");
        steps.continueTo(SensorConfirmActivity.class);

        // Repointing the shared gateway to another IP after the confirmation makes the install
        // fail; the 30-second wait gives the failure message time to appear.
        GatewayInfoFromGWHistoryActivity.gateway.setIp("127.0.0.2");
        app.click("Install sensors");
        app.waitForText(app.top().getString(R.string.msgInstallFailed), 30000);
        app.click("OK");
        app.waitFor(SensorListActivity.class, 2000);
        // After the failure the gateway still lists only its two original sensors, so nothing from
        // the failed install was kept.
        assertEquals(2, GatewayInfoFromGWHistoryActivity.gateway.getSensorList().size());
    }

    @Test
    public void cameraPhotoTakenWhileTheTestPointScreenIsRecreatedIsShown() throws Exception {
        steps.start();
        steps.openGateway();
        steps.placeFirst("SV87ABCDE2");
        // cameraAcrossRecreation returns the screen left after recreation; the result is sent to
        // that instance with no data intent, so the photo must be found without one.
        TestPointSetupActivity screen = (TestPointSetupActivity) steps.cameraAcrossRecreation(AddSensorSteps.BLUE);
        screen.onActivityResult(TestPointSetupActivity.REQ_CAPTURE_PHOTO, Activity.RESULT_OK, null);
        assertTrue(AddSensorSteps.shows(screen.findViewById(R.id.ivImage), AddSensorSteps.BLUE));
    }
}
