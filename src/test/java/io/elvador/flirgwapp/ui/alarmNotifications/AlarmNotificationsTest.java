/*
 * Tests the alarm notification screen opened from the bell on AllSensorsActivity, against the
 * shared recent and expired lists of FLIRSensorAlarmManager. Setup gives Fan 2's sensor a 20 °C
 * temperature alarm, empties the manager and restarts the app. It then waits until the history has
 * produced its alarms before opening All sensors. The tests compare the Recent and Expired tabs
 * with the manager's lists, open a chart from an alarm, delete alarms and read the bell's badge.
 */
package io.elvador.flirgwapp.ui.alarmNotifications;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmGroup;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmManager;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmSetup;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.dataModel.FLIRVSensorDataGroup;
import io.elvador.flirgwapp.dataModel.ModuleBrigde;
import io.elvador.flirgwapp.ui.allSensors.AllSensorsActivity;
import io.elvador.flirgwapp.ui.showGateway.ShowSensorDataActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The stand-alone gateway "Boiler room" whose sensor at "Fan 2" alarms above 20 °C, which every
 * sample of the gateway's eight hours of history crosses: one recent (and expired) alarm group a
 * sample, each apart from the next, so more than nine.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationsTest {
    /**
     * One minute in milliseconds, so 120 * MINUTE is two hours.
     */
    static final long MINUTE = 60 * 1000;
    AppDriver app = new AppDriver();
    FLIRSensorAlarmManager alarms = FLIRSensorAlarmManager.instance();

    @Before
    public void openAllSensors() throws Exception {
        FLIRGateway gw = AppDriver.saveStandaloneGateway("Boiler room", "ABCDE0/Group A/Pump 1", "ABCDE1/Group B/Fan 2");
        FLIRVSensor fan = gw.getSensorList().get(1);
        FLIRSensorAlarmSetup setup = fan.getAlarmSetup();
        // The 20 °C threshold takes effect for the fan sensor through ModuleBrigde.setAlarmSetup.
        setup.setTemperature(null, 20);
        ModuleBrigde.setAlarmSetup(fan, setup);
        // the manager outlives the app between tests
        alarms.removeAllRecentAlarmGroup();
        alarms.removeAllExpiredAlarmGroup();
        app.restart();
        // the history is in once no alarm has come for a while
        long[] last = {0, System.currentTimeMillis()};
        assertTrue(app.waitUntil(() -> {
            if (alarms.getAlarmGroupList().size() != last[0]) {
                last[0] = alarms.getAlarmGroupList().size();
                last[1] = System.currentTimeMillis();
            }
            // Setup is done once more than nine groups exist and the count has not changed for
            // four seconds: a count that reaches 12 at time t passes at t + 4 s if nothing more
            // arrives, all within 30 seconds.
            return last[0] > 9 && System.currentTimeMillis() - last[1] > 4000;
        }, 30000));
        app.click("All sensors");
        app.waitFor(AllSensorsActivity.class, 2000);
    }

    @Test
    public void listsRecentAndExpiredAlarmsAndOpensTheChartAtOne() {
        AlarmNotificationsActivity screen = openBell();
        ListView recent = list(screen, 0);
        // Each tab must list as many rows as its manager list holds.
        assertEquals(alarms.getAlarmGroupList().size(), recent.getCount());
        assertEquals(alarms.getExpiredAlarmGroupList().size(), list(screen, 1).getCount());
        // The top row must show the fan sensor with its gateway, location and threshold.
        View first = recent.getChildAt(0);
        assertEquals("SV87ABCDE1", text(first, R.id.tvSensorName));
        assertEquals("Boiler room", text(first, R.id.tvGatewayName));
        assertTrue(text(first, R.id.tvSensorLocation).startsWith("Group B/Fan 2/"));
        assertTrue(text(first, R.id.tvAlarmThreshold).contains("Temperature > 20"));

        // one from two hours ago or more, so that its chart is not the last hour's
        int pos = 0;
        while (alarms.getAlarmGroupList().get(pos).getStartTs() > System.currentTimeMillis() - 120 * MINUTE) pos++;
        FLIRSensorAlarmGroup group = alarms.getAlarmGroupList().get(pos);
        recent.setSelection(pos);
        app.idle(200);
        // a live alarm may have come in at the top meanwhile
        pos = alarms.getAlarmGroupList().indexOf(group);
        app.click(recent.getChildAt(pos - recent.getFirstVisiblePosition()));
        app.waitFor(ShowSensorDataActivity.class, 5000);
        // Opening the alarm must mark its group read.
        assertTrue(group.isRead());
        List<FLIRVSensorDataGroup> shown = group.getSensor().getInteresDataGroupList();
        assertTrue(app.waitUntil(() -> shown.size() > 0, 10000));
        long firstShown = shown.get(0).startTs;
        // The chart's first data group must start no earlier than 30 minutes before the alarm and
        // no later than the alarm's start.
        assertTrue(firstShown >= group.getStartTs() - 30 * MINUTE && firstShown <= group.getStartTs());

        app.click("Back");
        app.waitFor(AlarmNotificationsActivity.class, 2000);
        pos = alarms.getAlarmGroupList().indexOf(group);
        // The same index arithmetic finds the row again after Back, and its name must now use
        // isReadColor.
        TextView name = recent.getChildAt(pos - recent.getFirstVisiblePosition()).findViewById(R.id.tvSensorName);
        assertEquals(screen.getColor(R.color.isReadColor), name.getCurrentTextColor());
    }

    @Test
    public void deletingOneOrAllAsksFirst() {
        AlarmNotificationsActivity screen = openBell();
        ListView recent = list(screen, 0);
        int count = recent.getCount();
        FLIRSensorAlarmGroup first = alarms.getAlarmGroupList().get(0);
        // Cancel must leave the count unchanged, while Delete must remove one row and that group
        // from the manager.
        app.click(recent.getChildAt(0).findViewById(R.id.btnDelete));
        app.waitForText("Delete this alarm notification?", 1000);
        app.click("Cancel");
        assertEquals(count, recent.getCount());
        app.click(recent.getChildAt(0).findViewById(R.id.btnDelete));
        app.click("Delete");
        assertEquals(count - 1, recent.getCount());
        assertFalse(alarms.getAlarmGroupList().contains(first));

        // Delete all must empty the recent list and show the empty-list text.
        app.click(page(screen, 0).findViewById(R.id.btnDeleteAll));
        app.waitForText("Delete all recent alarm notifications?", 1000);
        app.click("Delete");
        assertEquals(0, alarms.getAlarmGroupList().size());
        assertEquals(View.VISIBLE, page(screen, 0).findViewById(R.id.tvNoList).getVisibility());
    }

    @Test
    public void theBellShowsTheRecentCount() {
        // More than nine recent groups show as "9+"; with three left the badge must read "3", and
        // with none it must be invisible.
        assertEquals("9+", badge());

        AlarmNotificationsActivity screen = openBell();
        ListView recent = list(screen, 0);
        // Rows are deleted from the top until three remain, each one through the delete
        // confirmation.
        while (recent.getCount() > 3) {
            app.click(recent.getChildAt(0).findViewById(R.id.btnDelete));
            app.click("Delete");
        }
        app.click("Back");
        app.waitFor(AllSensorsActivity.class, 2000);
        assertEquals("3", badge());

        screen = openBell();
        recent = list(screen, 0);
        while (recent.getCount() > 0) {
            app.click(recent.getChildAt(0).findViewById(R.id.btnDelete));
            app.click("Delete");
        }
        app.click("Back");
        app.waitFor(AllSensorsActivity.class, 2000);
        assertEquals(View.INVISIBLE, app.top().findViewById(R.id.btnAlarmNotifications).findViewById(R.id.tvAlarmNumber).getVisibility());
    }

    @Test
    public void aClosedScreenNoLongerFollowsTheAlarms() throws Exception {
        // recent is the tab view of a screen that is about to be closed, kept so it can be read
        // after the restart.
        View recent = page(openBell(), 0);
        app.click(recent.findViewById(R.id.btnDeleteAll));
        app.click("Delete");
        app.click("Back");
        app.waitFor(AllSensorsActivity.class, 2000);

        // a restart brings the sensor's alarms back; the closed screen's tab is not told
        app.restart();
        // Alarms come back after the restart, yet the old tab must still show its empty-list text,
        // so it no longer follows the manager.
        assertTrue(app.waitUntil(() -> alarms.getAlarmGroupList().size() > 0, 30000));
        assertEquals(View.VISIBLE, recent.findViewById(R.id.tvNoList).getVisibility());
    }

    AlarmNotificationsActivity openBell() {
        app.click((View) app.view(R.id.btnAlarmNotifications));
        AlarmNotificationsActivity screen = app.waitFor(AlarmNotificationsActivity.class, 2000);
        app.idle(200);
        return screen;
    }

    String badge() {
        // Reads the alarm count shown on the bell of the top screen.
        return text(app.top().findViewById(R.id.btnAlarmNotifications), R.id.tvAlarmNumber);
    }

    /** The Recent (0) or Expired (1) tab's view. */
    static View page(AlarmNotificationsActivity screen, int tab) {
        // The tab is picked by its index in the fragment manager's list.
        List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
        return fragments.get(tab).getView();
    }

    static ListView list(AlarmNotificationsActivity screen, int tab) {
        return page(screen, tab).findViewById(R.id.listView);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
