/*
 * Checks that a live value from the fake server raises the real-time alarm popup and that the same
 * alarm is later listed on the alarm notifications screen. Both fakes start first, then the app
 * launches and adds the server. The test reads the sensor name and date from the popup, navigates
 * to the alarm list and looks for a row starting with that date. popup() finds the popup among the
 * children of the top screen's content frame.
 */
package io.elvador.flirgwapp.ui.alarmNotifications;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FakeMqttHandler;
import io.elvador.flirgwapp.dataModel.FakeStandaloneGateway;
import io.elvador.flirgwapp.ui.allSensors.AllSensorsActivity;
import io.elvador.flirgwapp.ui.common.ViewRealTimeAlarm;
import io.elvador.flirgwapp.ui.winServerInit.WinServerToGatewayActivity;

import static org.junit.Assert.assertTrue;

/** Its own class: the app pops up a real-time alarm at most once per ten minutes a process. */
@RunWith(RobolectricTestRunner.class)
public class ServerAlarmTest {
    AppDriver app = new AppDriver();

    @Test
    public void liveValueOverTheBoundPopsUpAndIsListedUnderAlarms() throws Exception {
        // Both fakes are started before the app launches, so the server added below has something
        // to connect to.
        FakeStandaloneGateway.run();
        FakeMqttHandler.run();
        app.launch();
        app.addServer("127.0.0.1");
        app.waitFor(WinServerToGatewayActivity.class, 30000);
        // the server's live values cross the sensors' 20 °C bound, as every sample does
        assertTrue(app.waitUntil(() -> popup() != null, 20000));
        String sensor = ((TextView) popup().findViewById(R.id.tvSensorName)).getText().toString();
        // The date is read now, while the popup is still there, because it is the key the alarm
        // list is searched by at the end.
        String date = ((TextView) popup().findViewById(R.id.tvDate)).getText().toString();
        // The pattern accepts either of the two sensors, since whichever crosses the bound first
        // raises the popup; on failure the sensor name is the message.
        assertTrue(sensor, sensor.matches("SV87ABCDE[01]"));

        // Two Back presses return to the screen that offers "All sensors".
        app.click("Back");
        app.click("Back");
        app.click("All sensors");
        app.waitFor(AllSensorsActivity.class, 2000);
        app.click(app.view(R.id.btnAlarmNotifications));
        app.waitFor(AlarmNotificationsActivity.class, 2000);
        // A prefix match allows the row to carry more text after the date, and the failure message
        // lists every text on screen.
        assertTrue(date + " in " + app.texts(), app.texts().stream().anyMatch(t -> t.startsWith(date)));
    }

    /** The real-time alarm popup on the top screen, if one shows. */
    ViewRealTimeAlarm popup() {
        // The popup is looked for among the direct children of the frame that holds the activity's
        // layout.
        ViewGroup content = app.top().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof ViewRealTimeAlarm) return (ViewRealTimeAlarm) v;
        }
        // Null while no popup shows, which the waitUntil poll above relies on.
        return null;
    }
}
