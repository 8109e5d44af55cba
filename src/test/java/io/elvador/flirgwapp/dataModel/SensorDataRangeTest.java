/*
 * Builds a sensor with a made-up history of one record every ten minutes, then checks what
 * FLIRVSensor.startReceiveData leaves in the chart's point list and alarm list for a chosen
 * window. Each test fills the sensor through sensorWithHistory and calls startReceiveData with a
 * start, an end, a point budget and a null callback. It then reads getInteresDataGroupList and
 * getInteresAlarmGroupList, which each call replaces rather than extends.
 */
package io.elvador.flirgwapp.dataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * FLIRVSensor.startReceiveData, which picks the points of a sensor's chart for a time range, and
 * the alarm spans shaded behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorDataRangeTest {
    private static final long MINUTE = 60 * 1000;
    /**
     * T0 is only a fixed base. Every timestamp in the tests is an offset from it in MINUTE steps.
     */
    private static final long T0 = 1_700_000_000_000L;

    /** A record every ten minutes from T0 on, at these temperatures; 30 °C and more raise an alarm. */
    private static FLIRVSensor sensorWithHistory(double... temperatures) {
        FLIRVSensor sensor = new FLIRVSensor("SV87ABCDE0", "SV87ABCDE0");
        sensor.getAlarmSetup().setTemperature(null, 30);
        for (int i = 0; i < temperatures.length; i++) {
            // Record i sits at T0 + i·10 min, so twelve temperatures span 0 to 110 minutes. The
            // six trailing values are the same in every record, so only the temperature decides
            // alarms.
            sensor.updateStandaloneSensorData(new FLIRVSensorData(T0 + i * 10 * MINUTE, temperatures[i], 0.1, 0.1, 0.1, 0.3, 0.3, 0.3));
        }
        return sensor;
    }

    @Test
    public void pointsSpanTheRecordsTheyStandForAndOverlappingAlarmsAreShaded() {
        // alarms at 20 and at 100 minutes
        FLIRVSensor sensor = sensorWithHistory(25, 25, 35, 25, 25, 25, 25, 25, 25, 25, 35, 25);
        // 35 °C at indexes 2 and 10 crosses the limit, and each sits alone among 25s, so the
        // history forms two separate alarm groups.
        assertEquals(2, sensor.getAlarmGroupList().size());

        // 60 to 110 minutes, six records, on three points: each point's span runs up to the next
        sensor.startReceiveData(T0 + 60 * MINUTE, -1, 3, null);
        // With end -1 the window runs from 60 minutes to the last record at 110. Six records over
        // a budget of three give two records per point: 60–70, 80–90 and 100–110, so each start is
        // the previous end plus one record step.
        List<FLIRVSensorDataGroup> points = sensor.getInteresDataGroupList();
        assertEquals(T0 + 60 * MINUTE, points.get(0).startTs);
        assertEquals(T0 + 110 * MINUTE, points.get(points.size() - 1).endTs);
        for (int i = 0; i < points.size(); i++) {
            assertEquals(points.get(i).sensorData.ts, points.get(i).startTs);
            if (i > 0) assertEquals(points.get(i - 1).endTs + 10 * MINUTE, points.get(i).startTs);
        }
        // Only the alarm at 100 minutes lies inside 60–110; the one at 20 minutes is dropped.
        assertEquals(1, sensor.getInteresAlarmGroupList().size());
        assertEquals(T0 + 100 * MINUTE, sensor.getInteresAlarmGroupList().get(0).getStartTs());

        // everything: a point a record, both alarms
        sensor.startReceiveData(-1, -1, 100, null);
        // With -1 for both bounds and a budget of 100 above the 12 records, each record gets its
        // own point, so point 3 ends at its own record, 30 minutes.
        assertEquals(12, sensor.getInteresDataGroupList().size());
        assertEquals(T0 + 30 * MINUTE, sensor.getInteresDataGroupList().get(3).endTs);
        assertEquals(2, sensor.getInteresAlarmGroupList().size());
    }

    @Test
    public void rangeWithoutRecordsHasNoPoints() {
        FLIRVSensor sensor = sensorWithHistory(25, 25, 25);
        // Baseline: the three records at 0, 10 and 20 minutes each get a point.
        sensor.startReceiveData(-1, -1, 100, null);
        assertEquals(3, sensor.getInteresDataGroupList().size());

        // the last hour after those records: nothing to draw, not the range picked before
        sensor.startReceiveData(T0 + 80 * MINUTE, -1, 100, null);
        // A start at 80 minutes leaves no record in range, and the list is emptied instead of
        // keeping the three points from the call above.
        assertTrue(sensor.getInteresDataGroupList().isEmpty());
    }
}
