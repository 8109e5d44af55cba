/*
 * Runs the alarm classes directly: limits on a sensor's setup, the health of one sample, the
 * shared manager's unread count, decoding a fetched MQTT record, and the alarm index written on
 * save. Cases that need posted work run the main looper themselves, either by idle or through
 * AppDriver.waitUntil.
 */
package io.elvador.flirgwapp.dataModel;

import android.os.Looper;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.elvador.flirgwapp.AppDriver;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A sensor's alarm limits, the alarms they raise, their unread count and their files. */
@RunWith(RobolectricTestRunner.class)
public class SensorAlarmTest {
    /**
     * A fixed base time in ms, so alarm ids and timestamps are known in advance.
     */
    private static final long T0 = 1_700_000_000_000L;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** X axis velocity vx mm/s, 50 °C. */
    private static FLIRVSensorData sample(long ts, double vx) {
        return new FLIRVSensorData(ts, 50, 0.1, 0.1, 0.1, vx, 0.1, 0.1);
    }

    private static List<FLIRSensorAlarmGroup> alarmAt(FLIRVSensor sensor, long ts) {
        FLIRSensorAlarmSetup setup = sensor.getAlarmSetup();
        // Builds one alarm from the current setup for a sample at ts with vx 0.1, grouped as the
        // sensor groups them.
        return FLIRSensorAlarmGroup.toGroupList(sensor, setup, Collections.singletonList(FLIRSensorAlarm.toAlarm(setup, sample(ts, 0.1))));
    }

    @Test
    public void choosingTheUnitANewSetupIsAlreadyInKeepsItsLimits() {
        FLIRSensorAlarmSetup setup = new FLIRVSensor("SV87ABCDE0", "Pump").getAlarmSetup();
        setup.setAccX(null, 4.5);
        setup.setTemperature(null, 70);
        // The units are chosen after the limits are set, and the limits must come through
        // unchanged.
        setup.setAccelerationUnit(FLIRUnit.getDefaultAcc());
        setup.setTemperatureUnit(FLIRUnit.getDefaultTemp());
        assertEquals(4.5, setup.getAccXMax().doubleValue(), 1e-9);
        assertEquals(70, setup.getTempMax().doubleValue(), 1e-9);
    }

    @Test
    public void healthOfAPastSampleIsThatSamplesOwn() {
        FLIRVSensor fan = new FLIRVSensor("SV87ABCDE1", "Fan");
        List<FLIRISOStandard> classes = FLIRISOStandard.all();
        fan.getAlarmSetup().setIsoStandard(classes.get(classes.size() - 1));
        fan.getAlarmSetup().setAccX(null, 1);
        // The latest data is far above the limit, yet the older sample passed below is judged on
        // its own values.
        fan.updateCurrentSensorData(sample(T0 + 60_000, 100));
        assertEquals(SensorHealth.STATUS.GOOD, SensorHealth.toStatus(fan, sample(T0, 0.5), FLIRVSensorData.DATA_SOURCE.X, 12));
    }

    @Test
    public void unreadCountDropsOnceForEachRemovedUnreadAlarm() {
        FLIRSensorAlarmManager alarms = FLIRSensorAlarmManager.instance();
        // ids no other case uses: the manager outlives each case
        FLIRVSensor pump = new FLIRVSensor("SV87ABCDE5", "Pump");
        FLIRVSensor fan = new FLIRVSensor("SV87ABCDE6", "Fan");
        int before = alarms.getUnReadAlarmSize();
        // Two groups for the pump and one for the fan. Removing the pump's drops two unread,
        // leaving one more than before.
        alarms.alarmGroupUpdated(Arrays.asList(new FLIRSensorAlarmGroup(pump, pump.getAlarmSetup()),
                new FLIRSensorAlarmGroup(pump, pump.getAlarmSetup()), new FLIRSensorAlarmGroup(fan, fan.getAlarmSetup())));
        alarms.removeSensorAlarms(pump);
        assertEquals(before + 1, alarms.getUnReadAlarmSize());

        // Clears every recent group, so the count is 0 whatever earlier cases left.
        alarms.removeAllRecentAlarmGroup();
        assertEquals(0, alarms.getUnReadAlarmSize());
    }

    @Test
    public void fetchedRecordWithLuxAbove327IsReadAsItIs() {
        FLIRVSensor sensor = new FLIRVSensor("SV87ABCDE0", "Pump");
        // the lux (400.00) is what the record's alarm is checked against
        sensor.getAlarmSetup().setTemperature(null, 300);
        // The fetch state is set by hand, as if a fetch to the end were running for this sensor.
        FetchSensorAlarmHelper helper = new FetchSensorAlarmHelper(null);
        helper.isFetching = true;
        helper.isFetchToEnd = true;
        helper.fetchingSensor = sensor;
        // 22 bytes: an 8-byte time, three 4-byte ints and a 2-byte lux. (short) 40000 keeps its
        // bit pattern; read as signed it would be -25536. So the lux is 400.00 only when read
        // unsigned, past the signed top of 327.67.
        byte[] record = ByteBuffer.allocate(22).putLong(T0).putInt(250000).putInt(500000).putInt(36000).putShort((short) 40000).array();
        helper.handleFetchSensordataReceived("phone/x/sensor/data/SV87ABCDE0", new MqttMessage(record));
        shadowOf(Looper.getMainLooper()).idle();
        // One group is queued, as 400.00 is over the 300 limit.
        assertEquals(1, sensor.queueAddGroupList.size());
    }

    @Test
    public void alarmsSavedOnAFirstRunKeepTheSetupTheyWereRaisedWith() throws Exception {
        File folder = tmp.newFolder();
        File index = new File(folder, "alarmList.json");
        FLIRVSensor sensor = new FLIRVSensor("SV87ABCDE0", "Pump");
        FLIRSensorAlarmSetup first = sensor.getAlarmSetup();
        first.setTemperature(null, 30);
        sensor.init(folder.getPath(), new FLIRGateway("GW650001", "Boiler room"));
        sensor.saveAlarmGroupList(alarmAt(sensor, T0));
        // a millisecond on, too, so that the next setup gets an id of its own
        assertTrue(new AppDriver().waitUntil(() -> index.exists() && System.currentTimeMillis() > first.id, 20000));

        // Copies the first setup and raises its limit to 40, so the two setups differ.
        FLIRSensorAlarmSetup second = first.deepDuplicate();
        second.setTemperature(null, 40);
        sensor.setAlarmSetup(second);
        // Raised one hour (3,600,000 ms) after the first alarm.
        sensor.saveAlarmGroupList(alarmAt(sensor, T0 + 3_600_000));
        JSONArray entries = new JSONArray(new String(Files.readAllBytes(index.toPath()), "UTF-8"));
        // After the second save, entry 0 still names the first setup and entry 1 the new one.
        assertEquals(T0, entries.getJSONObject(0).getLong("alarmId"));
        assertEquals(first.id, entries.getJSONObject(0).getLong("setupId"));
        assertEquals(second.id, entries.getJSONObject(1).getLong("setupId"));
    }
}
