/*
 * Opens two add-sensor screens directly, by setting their public statics and starting them for a
 * result from the screen that hosts them, then follows where each one leads.
 * SensorConnectNotFoundActivity is given the connect screen before it starts.
 * SensorInstallFailActivity is given its failed sensors, copied from the manager's modify list,
 * before it starts. The gateway starts with two sensors, and the counts below build on that.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.modeControl.AddSensorManager;
import io.elvador.flirgwapp.ui.showGateway.GatewayInfoFromGWHistoryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two add-sensor screens that no screen opens yet, opened through their public statics from
 * the screen meant to open them.
 */
@RunWith(RobolectricTestRunner.class)
public class UnopenedScreensTest {
    final AddSensorSteps steps = new AddSensorSteps(AddSensorSteps.Mode.STAND_ALONE);
    final AppDriver app = steps.app;

    @After
    public void endApp() {
        steps.end();
    }

    @Test
    public void sensorNotFoundSearchesAgain() throws Exception {
        steps.start();
        steps.openGateway();
        app.click("Add sensor");
        SensorConnectActivity connect = app.waitFor(SensorConnectActivity.class, 2000);
        // The static is set before the start so the new screen has the connect screen as soon as
        // it comes up.
        SensorConnectNotFoundActivity.setSensorConnect(connect);
        connect.startActivityForResult(new Intent(connect, SensorConnectNotFoundActivity.class), 0);
        app.waitFor(SensorConnectNotFoundActivity.class, 2000);

        app.click("Search again");
        app.waitFor(SensorInstallOverviewActivity.class, 2000);
        app.click("Continue");
        app.waitFor(SensorListActivity.class, 2000);
        // Searching again must find SV87ABCDE2 within five seconds.
        app.waitForText("SV87ABCDE2", 5000);
    }

    @Test
    public void failedSensorRemovedThenInstalledAgain() throws Exception {
        openInstallFail();
        remove("SV87ABCDE3");
        app.click("Install again");
        // The 30-second wait gives the repeated install time to finish.
        app.waitFor(SensorVerifyInstallation.class, 30000);
        assertTrue(app.texts().contains("SV87ABCDE2"));
        assertFalse(app.texts().contains("SV87ABCDE3"));
        // The two original sensors plus the reinstalled ABCDE2 give 3; the removed ABCDE3 is not
        // added.
        assertEquals(3, GatewayInfoFromGWHistoryActivity.gateway.getSensorList().size());
    }

    @Test
    public void givingUpOnEveryFailedSensorEndsTheConfirmation() throws Exception {
        SensorConfirmActivity confirm = openInstallFail();
        remove("SV87ABCDE3");
        remove("SV87ABCDE2");
        // The confirmation must finish once both failed sensors are removed, and its result code
        // is checked exactly.
        assertTrue(app.waitUntil(confirm::isFinishing, 2000));
        assertEquals(100008, shadowOf(confirm).getResultCode());
        // Nothing is installed, so the gateway keeps its two original sensors.
        assertEquals(2, GatewayInfoFromGWHistoryActivity.gateway.getSensorList().size());
    }

    /**
     * ABCDE2 and ABCDE3 found, ABCDE2 set up to its confirmation, where the install-failed
     * screen is opened for both.
     */
    SensorConfirmActivity openInstallFail() throws Exception {
        steps.start();
        steps.openGateway();
        steps.placeFirst("SV87ABCDE2", "SV87ABCDE3");
        SensorConfirmActivity confirm = steps.continueTo(SensorConfirmActivity.class);
        // new ArrayList gives the fail screen its own list, separate from the manager's modify
        // list.
        SensorInstallFailActivity.setFailedSensors(new ArrayList<>(AddSensorManager.instance().getModifySensorList()));
        confirm.startActivityForResult(new Intent(confirm, SensorInstallFailActivity.class), 0);
        app.waitFor(SensorInstallFailActivity.class, 2000);
        return confirm;
    }

    void remove(String name) {
        // Delete is pressed in the confirmation that the row's delete button brings up.
        app.click(app.row(name).findViewById(R.id.btnDelete));
        app.click("Delete");
    }
}
