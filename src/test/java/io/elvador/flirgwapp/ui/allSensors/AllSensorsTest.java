/*
 * Sets up both modes and checks the All sensors screen, whose ViewPager has the server sensors on
 * page 0 and the stand-alone sensors on page 1. The setup saves a stand-alone gateway, gives Fan 2
 * an alarm that any motion sets off, adds the fake server and waits for live data in both modes.
 * The test checks that rows open the alarm editor and the chart, then checks each row's name,
 * group, alarm count and health, plus the gateway headers and health colours. sensor() searches
 * the gateway lists of both mode controls, and the other helpers read views inside a row found by
 * AppDriver.row.
 */
package io.elvador.flirgwapp.ui.allSensors;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRISOStandard;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmSetup;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.dataModel.FakeMqttHandler;
import io.elvador.flirgwapp.dataModel.ModuleBrigde;
import io.elvador.flirgwapp.ui.addSensor.AlarmEditActivity;
import io.elvador.flirgwapp.ui.showGateway.ShowSensorDataActivity;
import io.elvador.flirgwapp.ui.winServerInit.WinServerToGatewayActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Both tabs, with the fake server (gateway "Fake GW1", assets "Asset 1" and "Asset 2", each with a
 * temperature alarm) and the stand-alone gateway "Boiler room" (assets "Pump 1" and "Fan 2").
 */
@RunWith(RobolectricTestRunner.class)
public class AllSensorsTest {
    AppDriver app = new AppDriver();

    @Before
    public void openAllSensors() throws Exception {
        // The MQTT fake runs from the start, so the server added below can connect.
        FakeMqttHandler.run();
        // Each path is sensor id / group / asset, so Pump 1 is SV87ABCDE0 in Group A, as the row
        // checks in the test expect.
        FLIRGateway gw = AppDriver.saveStandaloneGateway("Boiler room", "ABCDE0/Group A/Pump 1", "ABCDE1/Group B/Fan 2");
        // Fan 2 alarms on any X velocity with a customized class, so its health is UNACCEPTABLE
        // while Pump 1, with no alarm, stays GOOD.
        FLIRVSensor fan = gw.getSensorList().get(1);
        FLIRSensorAlarmSetup setup = fan.getAlarmSetup();
        // The class is picked by index from the end of all(), so the last class is used whatever
        // the size of the list.
        setup.setIsoStandard(FLIRISOStandard.all().get(FLIRISOStandard.all().size() - 1));
        // A limit of 0.0001 means any nonzero X velocity exceeds it.
        setup.setAccX(null, 0.0001);
        ModuleBrigde.setAlarmSetup(fan, setup);
        // The setup is stored first, then the restart makes the app load the gateway with it.
        app.restart();

        app.addServer("127.0.0.1");
        app.waitFor(WinServerToGatewayActivity.class, 30000);
        // the saved server connects when the app starts
        app.restart();
        app.click("All sensors");
        app.waitFor(AllSensorsActivity.class, 2000);
        // Both a server sensor and a stand-alone sensor must have a live sample before health and
        // battery are shown. The result is not checked, so a timeout surfaces as failing
        // assertions later.
        app.waitUntil(() -> sensor("Asset 1").getCurrentData() != null && sensor("Fan 2").getCurrentData() != null, 20000);
    }

    @Test
    public void listsEverySensorOfBothModesAndOpensItsChartAndAlarms() {
        ((ViewPager) app.view(R.id.viewPager)).setCurrentItem(1);
        // Fan 2 lives on page 1, the stand-alone tab.
        app.click(app.row("Fan 2").findViewById(R.id.viewAlarm));
        AlarmEditActivity alarms = app.waitFor(AlarmEditActivity.class, 5000);
        assertEquals("Fan 2", ((TextView) alarms.findViewById(R.id.tvTitle)).getText().toString());
        app.click("Back");
        // Coming back resumes the list, which the next checks read.
        AllSensorsActivity list = app.waitFor(AllSensorsActivity.class, 2000);

        // after this resume the bell shows the alarm count and each row still its own
        assertEquals("9+", text(list.findViewById(R.id.btnAlarmNotifications), R.id.tvAlarmNumber));
        // The two server assets carry one alarm each, as the fake server defines them.
        assertRow("Asset 1", "SV87ABCDE0", "Group A", "1", "GOOD");
        assertRow("Asset 2", "SV87ABCDE1", "Group 2", "1", "GOOD");
        // Pump 1 has no alarm, yet its count must still show "0", because assertRow also checks
        // that the count is visible.
        assertRow("Pump 1", "SV87ABCDE0", "Group A", "0", "GOOD");
        assertRow("Fan 2", "SV87ABCDE1", "Group B", "1", "UNACCEPTABLE");
        // Each gateway header carries its sensor count in parentheses, two for each gateway here.
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("Fake GW1 (2)", "Boiler room (2)")));
        assertEquals(View.VISIBLE, app.row("Fan 2").findViewById(R.id.ivBattery).getVisibility());
        // Colours are compared with each other rather than with fixed values: the UNACCEPTABLE row
        // must differ from a GOOD one, and GOOD rows must match across modes.
        assertNotEquals(healthColor("Pump 1"), healthColor("Fan 2"));
        assertEquals(healthColor("Pump 1"), healthColor("Asset 1"));

        ((ViewPager) app.view(R.id.viewPager)).setCurrentItem(0);
        // Back on page 0, a server row opens that sensor's chart.
        app.click(app.row("Asset 2"));
        ShowSensorDataActivity chart = app.waitFor(ShowSensorDataActivity.class, 20000);
        // The location reads group/asset/test point.
        assertEquals("Group 2/Asset 2/Test Point 4", ((TextView) chart.findViewById(R.id.tvSensorLocation)).getText().toString());
    }

    /** The sensor whose asset is named so, in either mode. */
    static FLIRVSensor sensor(String asset) {
        // The list is copied so that addAll below does not grow the stand-alone control's own
        // list.
        java.util.List<FLIRGateway> gateways = new java.util.ArrayList<>(AppSystem.getStandAloneModeControl().getAllGatewayList());
        gateways.addAll(AppSystem.getWinServerModeControl().getAllGatewayList());
        for (FLIRGateway gw : gateways) {
            for (FLIRVSensor s : gw.getSensorList()) {
                // The first sensor with this asset name wins, and the asset names here are
                // distinct across both modes.
                if (asset.equals(s.getAssetName())) return s;
            }
        }
        // An unknown asset fails the test with the name in the message.
        throw new AssertionError("no sensor at " + asset);
    }

    /**
     * Asserts one row's sensor name, group, alarm count and health text, and that the count is
     * visible.
     */
    void assertRow(String asset, String name, String group, String alarms, String health) {
        View row = app.row(asset);
        assertEquals(name, text(row, R.id.tvName));
        assertEquals(group, text(row, R.id.tvGroup));
        assertEquals(alarms, text(row, R.id.tvAlarmNumber));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvAlarmNumber).getVisibility());
        assertEquals(health, text(row, R.id.tvHealth));
    }

    int healthColor(String asset) {
        // The health label's background is a GradientDrawable, and its default colour stands for
        // the health shown.
        return ((GradientDrawable) app.row(asset).findViewById(R.id.tvHealth).getBackground()).getColor().getDefaultColor();
    }

    /**
     * Reads the text of the TextView with the given id inside the row.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
