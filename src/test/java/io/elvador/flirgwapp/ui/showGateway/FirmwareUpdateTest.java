/*
 * Updates a stand-alone gateway's firmware from its status screen and checks the version before
 * and after. The test confirms the dialog and polls the screen, collecting each distinct progress
 * text until the finished message shows. It then reopens the gateway after its restart and expects
 * V1.0.9 with no update panel.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.GatewayListActivity;

import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Firmware update of a stand-alone gateway from its status screen. FakeStandaloneGateway runs
 * firmware 108 until it has received a whole image, then 109.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    @Test
    public void updateFromTheStatusScreenBringsTheGatewayTo109() throws Exception {
        AppDriver app = new AppDriver();
        AppDriver.saveStandaloneGateway("Boiler room", "ABCDE0/Group A/Pump 1");
        app.restart();
        GatewayInfoFromGWHistoryActivity status = app.openStandaloneGateway("Boiler room");
        // Firmware 108 is shown as V1.0.8, one digit per part.
        assertEquals("V1.0.8", text(status, R.id.tvFwVersionNum));

        app.click("Update");
        app.waitForText("Update Boiler room from firmware V1.0.8 to V1.0.9?", 2000);
        // The second Update confirms the dialog.
        app.click("Update");
        // the app reconnects, then sends the image in 1024-byte chunks and shows how far it got
        Set<String> progress = new LinkedHashSet<>();
        // Each poll adds any progress text on screen; the LinkedHashSet keeps them in first-seen
        // order and drops repeats.
        assertTrue(app.waitUntil(() -> {
            app.texts().stream().filter(t -> t.startsWith("Updating firmware")).forEach(progress::add);
            return app.texts().contains("The firmware update is finished.");
        }, 30000));
        // Requires 0% and at least one later text, so progress was shown rather than only the end.
        assertTrue(progress.toString(), progress.contains("Updating firmware… 0%") && progress.size() > 1);
        // The update panel is hidden once the update is done.
        assertEquals(View.INVISIBLE, status.findViewById(R.id.viewFwUpdate).getVisibility());
        app.click("OK");
        app.waitFor(GatewayListActivity.class, 2000);

        // the gateway restarts a second after the update; opened again it reports 109
        app.idle(1500);
        // Reopening makes the app connect again and read the new version.
        app.click("Boiler room");
        status = app.waitFor(GatewayInfoFromGWHistoryActivity.class, 20000);
        assertEquals("V1.0.9", text(status, R.id.tvFwVersionNum));
        // At 109 no update is offered.
        assertEquals(View.INVISIBLE, status.findViewById(R.id.viewFwUpdate).getVisibility());
    }

    private static String text(GatewayInfoFromGWHistoryActivity status, int id) {
        return ((TextView) status.findViewById(id)).getText().toString();
    }
}
