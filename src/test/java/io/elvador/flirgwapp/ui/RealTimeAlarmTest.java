/*
 * Drives the app from the all-sensors screen to check the real-time alarm popup. It saves a
 * stand-alone gateway with two sensors, adds a temperature limit of 20 to Fan 2 through the alarm
 * editor, and waits for a ViewRealTimeAlarm to appear inside the list screen's content view.
 * Tapping the popup must open that sensor's chart screen and remove the popup. The popup helper
 * finds it by scanning the content view's direct children.
 */
package io.elvador.flirgwapp.ui;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.addSensor.AlarmEditActivity;
import io.elvador.flirgwapp.ui.allSensors.AllSensorsActivity;
import io.elvador.flirgwapp.ui.common.ViewRealTimeAlarm;
import io.elvador.flirgwapp.ui.showGateway.ShowSensorDataActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RealTimeAlarmTest {
    AppDriver app = new AppDriver();

    @Test
    public void anAlarmOnLiveDataPopsUpAndOpensItsSensor() throws Exception {
        // Each sensor is given as id/group/asset.
        AppDriver.saveStandaloneGateway("Boiler room", "ABCDE0/Group A/Pump 1", "ABCDE1/Group B/Fan 2");
        app.restart();
        app.click("All sensors");
        // The list screen is kept because the popup is looked up in its content view after the
        // alarm editor has closed.
        AllSensorsActivity list = app.waitFor(AllSensorsActivity.class, 2000);
        ((ViewPager) app.view(R.id.viewPager)).setCurrentItem(1);

        // an alarm above 20 °C, which every sample of the gateway crosses
        app.click(app.row("Fan 2").findViewById(R.id.viewAlarm));
        app.waitFor(AlarmEditActivity.class, 5000);
        app.click("Add alarm");
        ((Spinner) app.view(R.id.spinner)).setSelection(3);
        // Lets the spinner's selection reach the dialog before NEXT. The entry chosen is the one
        // the popup later reports as Temperature.
        app.idle(100);
        app.click("NEXT");
        ((EditText) app.view(R.id.etMin)).setText("");
        ((EditText) app.view(R.id.etMax)).setText("20");
        // The empty minimum leaves only the upper bound of 20 in force.
        app.click("NEXT");
        app.click("Save");
        app.waitFor(AllSensorsActivity.class, 2000);

        assertTrue(app.waitUntil(() -> popup(list) != null, 10000));
        ViewRealTimeAlarm popup = popup(list);
        // The popup names the sensor by its full id with the SV87 prefix, though it was saved as
        // ABCDE1.
        assertEquals("SV87ABCDE1", ((TextView) popup.findViewById(R.id.tvSensorName)).getText().toString());
        assertTrue(((TextView) popup.findViewById(R.id.tvAlarm)).getText().toString().startsWith("Temperature"));
        app.click(popup.findViewById(R.id.layout));
        ShowSensorDataActivity chart = app.waitFor(ShowSensorDataActivity.class, 5000);
        // The location starts with the saved group and asset, which shows that the tap opened Fan
        // 2 and not Pump 1.
        assertTrue(((TextView) chart.findViewById(R.id.tvSensorLocation)).getText().toString().startsWith("Group B/Fan 2/"));
        assertNull(popup(list));
    }

    /**
     * Returns the first alarm popup among the direct children of the screen's content view, or
     * null when there is none. The test uses null both while waiting for the popup and to check
     * that the tap removed it.
     */
    static ViewRealTimeAlarm popup(AllSensorsActivity screen) {
        android.view.ViewGroup content = screen.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ViewRealTimeAlarm) return (ViewRealTimeAlarm) content.getChildAt(i);
        }
        return null;
    }
}
