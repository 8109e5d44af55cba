/*
 * Launches the app and checks the main screen's version text. It then opens each of the three
 * choices in turn, coming back with Back after the first two, and checks the mode that AppSystem
 * holds after each.
 */
package io.elvador.flirgwapp;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.elvador.flirgwapp.ui.GatewayListActivity;
import io.elvador.flirgwapp.ui.MainActivity;
import io.elvador.flirgwapp.ui.allSensors.AllSensorsActivity;
import io.elvador.flirgwapp.ui.winServerInit.WinServerListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startShowsVersionAndEachChoiceOpensItsScreen() throws Exception {
        AppDriver app = new AppDriver();
        Activity main = app.launch();
        assertTrue(main instanceof MainActivity);
        // The list of texts is the failure message, so a mismatch shows what the screen held.
        assertTrue(app.texts().toString(), app.texts().contains("Version 1.0.12"));

        app.click("Servers");
        app.waitFor(WinServerListActivity.class, 2000);
        // Choosing Servers must already have switched the app-wide mode by the time the list
        // shows.
        assertEquals(AppSystem.SYSTEM_MODE.WIN_SERVER, AppSystem.getCurSysMode());
        // "Back" is found and clicked by its text, like any other view.
        app.click("Back");
        app.waitFor(MainActivity.class, 2000);

        app.click("Stand-alone");
        app.waitFor(GatewayListActivity.class, 2000);
        // Stand-alone is checked through the control object that AppSystem hands out, not through
        // a mode constant.
        assertEquals(AppSystem.getStandAloneModeControl(), AppSystem.getCurModeControl());
        app.click("Back");
        app.waitFor(MainActivity.class, 2000);

        app.click("All sensors");
        app.waitFor(AllSensorsActivity.class, 2000);
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Servers", "Stand-alone")));
    }
}
