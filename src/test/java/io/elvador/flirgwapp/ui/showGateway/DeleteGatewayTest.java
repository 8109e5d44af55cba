/*
 * Checks that deleting a stand-alone gateway removes it from the stored gateway list and the
 * screen and clears its data folder and its alarms, while another gateway is kept. Pump 1 gets a
 * maximum temperature alarm so that the history raises alarms before the deletion. A second
 * gateway, "Spare", is added through the mode control. The deletion runs from the gateway list's
 * delete screen, and finally the gateway is reconnected to confirm it reports no sensors. tapRow
 * and read are small helpers for the list and the file.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmGroup;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmManager;
import io.elvador.flirgwapp.dataModel.FLIRTcpGateway;
import io.elvador.flirgwapp.dataModel.ModuleBrigde;
import io.elvador.flirgwapp.ui.GatewayListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeleteGatewayTest {

    @Test
    public void pickedGatewayLosesItsSensorsAndAlarmsAndLeavesTheList() throws Exception {
        AppDriver app = new AppDriver();
        FLIRGateway saved = AppDriver.saveStandaloneGateway("Boiler room", "ABCDE0/Group A/Pump 1", "ABCDE1/Group B/Fan 2");
        // an alarm limit below the sensor's temperature: its history raises alarms
        saved.getSensorList().get(0).getAlarmSetup().setTemperature(null, -50);
        // The limit only counts once its maximum check is enabled.
        saved.getSensorList().get(0).getAlarmSetup().setTempMaxEnable(true);
        // Stored, so the restart loads the alarm setup.
        ModuleBrigde.saveConfigToLocal(saved);
        // A second gateway, which must survive the deletion.
        AppSystem.getStandAloneModeControl().gatewayAdded(new FLIRTcpGateway("GW650002", "Spare"));
        app.restart();
        // The gateway object is taken after the restart, so it is the one the app now holds; index
        // 0 is the gateway saved first.
        FLIRGateway boiler = AppSystem.getStandAloneModeControl().getAllGatewayList().get(0);
        // The manager's list is held by reference, so the final size check sees what the deletion
        // left in it.
        List<FLIRSensorAlarmGroup> alarms = FLIRSensorAlarmManager.instance().getAlarmGroupList();
        assertTrue(app.waitUntil(() -> !alarms.isEmpty(), 20000));
        app.click("Stand-alone");
        app.waitFor(GatewayListActivity.class, 2000);
        app.click(app.view(R.id.viewDelete));
        app.waitFor(DeleteGatewayActivity.class, 2000);
        tapRow(app, "Boiler room");
        // The first Delete is the screen's button, the second confirms.
        app.click("Delete");
        app.click("Delete");

        File list = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("StandaloneMode"), "GatewayList.json");
        // Polled, because the list file is rewritten after the tap returns.
        assertTrue(app.waitUntil(() -> !read(list).contains(boiler.getGwId()), 30000));
        assertTrue(read(list).contains("GW650002"));
        // Each gateway's stored data sits in a folder named by its id, next to the list file.
        assertFalse(new File(list.getParentFile(), boiler.getGwId()).exists()); // nor its stored data
        assertEquals(0, alarms.size());
        app.click("Back");
        app.waitFor(GatewayListActivity.class, 2000);
        assertFalse(app.texts().contains("Boiler room"));
        assertTrue(app.texts().contains("Spare"));

        // the gateway itself no longer reports the sensors
        boiler.connect(null);
        assertTrue(app.waitUntil(boiler::isConnect, 20000));
        assertEquals(0, boiler.getSensorList().size());
    }

    private static void tapRow(AppDriver app, String name) {
        ListView rows = app.view(R.id.listView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // contentEquals compares the row's CharSequence as is, and every matching row is
            // clicked.
            if (name.contentEquals(((TextView) row.findViewById(R.id.tvData)).getText())) app.click(row);
        }
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            // An unreadable file reads as empty, so the removal wait passes at once but the check
            // for the remaining gateway then fails.
            return "";
        }
    }
}
