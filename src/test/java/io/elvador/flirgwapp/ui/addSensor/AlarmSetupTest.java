/*
 * Checks the alarm screens of a sensor being added in stand-alone mode, with each test starting
 * from openAlarms. addAlarm, openAlarmDialog and pick fill in the alarm dialog and its spinners,
 * and continueTo moves forward to a given screen. Tests that change process-wide settings, such as
 * the default locale or the spinner-selection property, change them before the screens that read
 * them are opened.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.UiResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The alarm screens of a sensor being added: the types offered and the ISO class of an alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSetupTest {
    final AddSensorSteps steps = new AddSensorSteps(AddSensorSteps.Mode.STAND_ALONE);
    final AppDriver app = steps.app;

    @After
    public void endApp() {
        steps.end();
    }

    /** From the main screen to the alarm screen of ABCDE2, placed on a new asset of ISO class 2. */
    void openAlarms() throws Exception {
        steps.start();
        steps.openGateway();
        steps.placeFirst("SV87ABCDE2");
        steps.continueTo(AlarmSetupActivity.class);
    }

    @Test
    public void noFifthAlarmIsOfferedWhereverTheAlarmsOpen() throws Exception {
        openAlarms();
        // Four alarms, one per type, fill the list; the Add button must then be disabled here, on
        // reopening after Back, and on the edit screen reached from the confirmation.
        steps.addAlarm("Acceleration X", null, "3");
        steps.addAlarm("Acceleration Y", null, "3");
        steps.addAlarm("Acceleration Z", null, "3");
        steps.addAlarm("Temperature", null, "70");
        assertFalse("Add after the fourth", app.view(R.id.btnAddAlarm).isEnabled());

        app.click("Back");
        app.waitFor(SensorInfoActivity.class, 2000);
        steps.continueTo(AlarmSetupActivity.class);
        assertFalse("Add on reopening", app.view(R.id.btnAddAlarm).isEnabled());

        steps.continueTo(SensorConfirmActivity.class);
        // clickable finds the clickable view that holds the alarm count, and clicking it opens
        // AlarmEditActivity.
        app.click(AddSensorSteps.clickable(app.view(R.id.tvNumberOfAlarm)));
        app.waitFor(AlarmEditActivity.class, 2000);
        assertFalse("Add on the edit screen", app.view(R.id.btnAddAlarm).isEnabled());
    }

    @Test
    public void alarmSetFromAnIsoClassKeepsThatClass() throws Exception {
        openAlarms();
        steps.openAlarmDialog("Acceleration X");
        // Class 3 fills in the thresholds as 1.80 mm/s above and 0.00 mm/s below; reopening the
        // alarm with Edit must show the same class selected.
        steps.pick(R.id.spinnerISO, "Class 3");
        app.click("NEXT");
        assertEquals(Arrays.asList("Acceleration X", "> 1.80 mm/s , < 0.00 mm/s"),
                AddSensorSteps.textsOf(app.view(R.id.listView)));

        app.click(app.row("Acceleration X").findViewById(R.id.btnEdit));
        assertEquals("Class 3", String.valueOf(((Spinner) app.view(R.id.spinnerISO)).getSelectedItem()));
    }

    @Test
    public void unitChangedAloneOnTheEditScreenIsSaved() throws Exception {
        // spinners report a selection later, as Android does (the unit dialog sets them again)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        openAlarms();
        steps.addAlarm("Temperature", null, "70");
        steps.continueTo(SensorConfirmActivity.class);
        app.click(AddSensorSteps.clickable(app.view(R.id.tvNumberOfAlarm)));
        AlarmEditActivity edit = app.waitFor(AlarmEditActivity.class, 2000);
        app.click("Units");
        steps.pick(R.id.spinnerTemp, "\u00B0F");
        app.click("OK");
        app.click("Save");
        // Only the unit was changed, yet Save must still report ALARM_SETUP_CHANGED as the edit
        // screen's result.
        assertEquals(UiResult.ALARM_SETUP_CHANGED, shadowOf(edit).getResultCode());
    }

    @Test
    public void emptyAlarmListTakesNoHeight() throws Exception {
        openAlarms();
        // With no alarms the list's layout height must be exactly 0.
        assertEquals(0, app.view(R.id.listView).getLayoutParams().height);
    }

    @Test
    public void presetShownWithADecimalCommaIsTaken() throws Exception {
        openAlarms();
        // The old default locale is kept and put back in finally, so later tests do not run with a
        // German locale.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // In the German locale the preset thresholds are shown with a decimal comma; NEXT must
            // still accept them and add the alarm as the first row.
            steps.openAlarmDialog("Acceleration X");
            app.click("NEXT");
            assertEquals("Acceleration X", AddSensorSteps.textsOf(app.view(R.id.listView)).get(0));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void alarmDialogOpenWhenTheScreenIsRecreatedCloses() throws Exception {
        openAlarms();
        steps.openAlarmDialog("Acceleration X");
        // After recreation, the dialog fragment looked up by its tag must be gone from the new
        // screen.
        app.top().recreate();
        app.idle(200);
        assertNull(((AlarmSetupActivity) app.top()).getSupportFragmentManager().findFragmentByTag("DialogAlarmSetup"));
    }
}
