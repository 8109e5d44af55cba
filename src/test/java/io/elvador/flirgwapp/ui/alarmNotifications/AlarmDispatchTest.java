/*
 * Starts AlarmDispatchActivity over the main screen with a sensorId extra, as an alarm
 * notification would, and checks where it leads. A known sensor opens its chart, while an unknown
 * one leaves the main screen on top. Before each test, a stand-alone gateway with two sensors is
 * saved and the app is restarted.
 */
package io.elvador.flirgwapp.ui.alarmNotifications;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.MainActivity;
import io.elvador.flirgwapp.ui.showGateway.ShowSensorDataActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** AlarmDispatchActivity as an alarm notification starts it, over the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmDispatchTest {
    AppDriver app = new AppDriver();

    @Before
    public void start() throws Exception {
        // Each entry gives a sensor's id, group and asset; the second becomes SV87ABCDE1 at Group
        // B/Fan 2 in the checks below.
        AppDriver.saveStandaloneGateway("Boiler room", "ABCDE0/Group A/Pump 1", "ABCDE1/Group B/Fan 2");
        app.restart();
    }

    void dispatch(String sensorId) {
        app.top().startActivity(new Intent(app.top(), AlarmDispatchActivity.class).putExtra("sensorId", sensorId));
        app.idle(200);
    }

    @Test
    public void opensTheChartOfItsSensorAsAnAlarm() {
        dispatch("SV87ABCDE1");
        ShowSensorDataActivity chart = app.waitFor(ShowSensorDataActivity.class, 5000);
        assertEquals("SV87ABCDE1", ((TextView) chart.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(((TextView) chart.findViewById(R.id.tvSensorLocation)).getText().toString().startsWith("Group B/Fan 2/"));
        // as when opened from the alarm list or the alarm popup: no menu, End Session or bell
        assertEquals(View.GONE, chart.findViewById(R.id.btnMenu).getVisibility());

        // Back from the chart must return to the main screen beneath it.
        app.click("Back");
        app.waitFor(MainActivity.class, 2000);
    }

    @Test
    public void anUnknownIdClosesIt() {
        // No saved sensor has this id, so dispatching must end back on MainActivity.
        dispatch("SV87FFFFFF");
        app.waitFor(MainActivity.class, 2000);
    }
}
