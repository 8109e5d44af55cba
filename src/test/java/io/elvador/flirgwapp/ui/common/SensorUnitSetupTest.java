/*
 * Checks that units chosen on a stand-alone sensor's chart are kept across a restart and become
 * the defaults of a sensor added later. The first part picks the second entry of the
 * acceleration/velocity and temperature spinners in the unit dialog and confirms. After a restart,
 * the test walks the add-sensor flow: gateway status, search, sensor list, configure, group,
 * asset, test point, information screen. The information screen must show the chosen units.
 */
package io.elvador.flirgwapp.ui.common;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.addSensor.AssetSetupActivity;
import io.elvador.flirgwapp.ui.addSensor.GroupSetupActivity;
import io.elvador.flirgwapp.ui.addSensor.SensorConfigureActivity;
import io.elvador.flirgwapp.ui.addSensor.SensorInfoActivity;
import io.elvador.flirgwapp.ui.addSensor.SensorListActivity;
import io.elvador.flirgwapp.ui.addSensor.TestPointSetupActivity;
import io.elvador.flirgwapp.ui.allSensors.AllSensorsActivity;
import io.elvador.flirgwapp.ui.showGateway.GatewayInfoFromGWHistoryActivity;
import io.elvador.flirgwapp.ui.showGateway.ShowSensorDataActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SensorUnitSetupTest {
    AppDriver app = new AppDriver();

    @Test
    public void unitsChosenOnAChartAreTheDefaultOfANewSensorAfterARestart() throws Exception {
        // spinners report a selection as Android does: later, and only a changed one (the unit
        // dialog sets its spinners again from its selection listener)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Saved before the restart, so the app loads it.
        AppDriver.saveStandaloneGateway("Boiler room", "ABCDE0/Group A/Pump 1", "ABCDE1/Group B/Fan 2");
        app.restart();
        app.click("All sensors");
        app.waitFor(AllSensorsActivity.class, 2000);
        app.click(app.row("Pump 1"));
        app.waitFor(ShowSensorDataActivity.class, 5000);
        app.click((View) app.view(R.id.btnMenu));
        app.clickMenuItem(R.id.itemUnit);
        ((Spinner) app.view(R.id.spinnerAccVel)).setSelection(1);
        // Idling lets the delayed selection be reported before the next spinner is set.
        app.idle(100);
        ((Spinner) app.view(R.id.spinnerTemp)).setSelection(1);
        app.idle(100);
        app.click("OK");

        // The restart proves the choice was stored, not only held in memory.
        app.restart();
        // a sensor found by a search, configured up to its information screen
        app.openStandaloneGateway("Boiler room");
        // The search that follows needs a connected gateway.
        app.waitUntil(() -> GatewayInfoFromGWHistoryActivity.gateway.isConnect(), 20000);
        app.click("Add sensor");
        app.click("Continue");
        app.click("Continue");
        app.waitFor(SensorListActivity.class, 2000);
        // SV87ABCDE2 is neither of the saved sensors, so it can only appear as a newly found one.
        app.waitForText("SV87ABCDE2", 5000);
        app.click("SV87ABCDE2");
        app.click("Continue");
        app.click("Continue");
        app.waitFor(SensorConfigureActivity.class, 2000);
        // The configure button on the new sensor's row starts the group, asset and test point
        // steps.
        app.click(app.row("SV87ABCDE2").findViewById(R.id.btnConfigureStatus));
        app.waitFor(GroupSetupActivity.class, 2000);
        // An existing group and asset are picked.
        app.click("Group A");
        app.waitFor(AssetSetupActivity.class, 2000);
        app.click("Pump 1");
        app.waitFor(TestPointSetupActivity.class, 2000);
        app.click("Continue");
        SensorInfoActivity info = app.waitFor(SensorInfoActivity.class, 2000);
        // Entry 1 of each spinner leads to in/s and Imperial °F here.
        assertEquals("in/s", ((TextView) info.findViewById(R.id.tvAccelerationUnit)).getText().toString());
        assertEquals("Imperial °F", ((TextView) info.findViewById(R.id.tvTemperatureUnit)).getText().toString());
    }
}
