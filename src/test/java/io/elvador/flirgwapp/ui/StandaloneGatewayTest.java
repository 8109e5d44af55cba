/*
 * Checks a saved stand-alone gateway from the list side. Its status screen must show the sensor
 * count and the firmware version, and a new name typed there must show at once and still be listed
 * after the app restarts. Each test builds its own AppDriver and saves the gateway before the
 * restart, so the app starts with it stored.
 */
package io.elvador.flirgwapp.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.showGateway.GatewayInfoFromGWHistoryActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StandaloneGatewayTest {

    @Test
    public void savedGatewayIsListedAndOpensItsStatus() throws Exception {
        AppDriver app = new AppDriver();
        AppDriver.saveStandaloneGateway("Boiler room", "ABCDE0/Group A/Pump 1", "ABCDE1/Group B/Fan 2");
        app.restart();

        GatewayInfoFromGWHistoryActivity status = app.openStandaloneGateway("Boiler room");
        app.idle(200);
        // Two, matching the two sensors saved with the gateway.
        assertEquals("2", ((TextView) status.findViewById(R.id.tvSensorNumber)).getText().toString());
        assertEquals("V1.0.8", ((TextView) status.findViewById(R.id.tvFwVersionNum)).getText().toString());
    }

    @Test
    public void renamedGatewayKeepsItsNameAfterRestart() throws Exception {
        AppDriver app = new AppDriver();
        AppDriver.saveStandaloneGateway("Boiler room", "ABCDE0/Group A/Pump 1", "ABCDE1/Group B/Fan 2");
        app.restart();

        app.openStandaloneGateway("Boiler room");
        // The name text itself is not the tap target; its parent row opens the rename dialog.
        app.click((View) app.view(R.id.tvGatewayName).getParent());
        ((EditText) app.view(R.id.etName)).setText("Pump house");
        app.click("OK");
        assertEquals("Pump house", ((TextView) app.view(R.id.tvGatewayName)).getText().toString());

        // A full restart shows that the name was stored, not only held by the open screen.
        app.restart();
        app.click("Stand-alone");
        app.waitFor(GatewayListActivity.class, 2000);
        app.waitForText("Pump house", 2000);
    }
}
