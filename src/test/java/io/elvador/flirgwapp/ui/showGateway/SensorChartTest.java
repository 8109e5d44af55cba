/*
 * Robolectric tests that drive the app through AppDriver from the stand-alone gateway's status
 * screen to ShowSensorDataActivity, then check what the chart holds and shows. Every test starts
 * with openChart, which saves a gateway with two sensors, restarts the app and walks to the chart
 * of one of them. waitForData must come right after openChart, because it takes the top activity
 * as the chart. Expected texts are not fixed numbers: the helpers rebuild them from the records
 * that sensorDataDrawView.dataList holds, so the assertions check which record is picked and how
 * it is formatted.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FFTData;
import io.elvador.flirgwapp.dataModel.FLIRUnit;
import io.elvador.flirgwapp.dataModel.FLIRVSensorData;
import io.elvador.flirgwapp.dataModel.FLIRVSensorData.DATA_SOURCE;
import io.elvador.flirgwapp.dataModel.FLIRVSensorData.DATA_TYPE;
import io.elvador.flirgwapp.dataModel.FLIRVSensorDataGroup;
import io.elvador.flirgwapp.util.StrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A sensor's chart in stand-alone mode, reached from the gateway's status screen, over the data
 * that FakeStandaloneGateway serves: eight hours of history (a record every ten minutes, fetched
 * after connecting) and the live records that the app polls every 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorChartTest {
    /**
     * Milliseconds per minute. Ages are System.currentTimeMillis() minus a record's getTs(), so
     * every age threshold is built from this value.
     */
    private static final long MINUTE = 60 * 1000;

    @Test
    public void chartShowsHistoryAndLiveDataOverTheChosenRange() throws Exception {
        AppDriver app = new AppDriver();
        ShowSensorDataActivity chart = openChart(app, "Group A", "Pump 1");
        waitForData(app);

        // 1 hour: the five history records of the last hour, then the live records, each a point
        List<FLIRVSensorDataGroup> points = points(chart);
        // Counting points older than five minutes separates history from live records. This relies
        // on every live record having arrived within the few minutes the test has run.
        assertEquals(5, points.stream().filter(p -> age(p) > 5 * MINUTE).count());
        assertTrue(age(points.get(0)) < 60 * MINUTE);
        // The start label is the first drawn point's time, formatted by StrUtil.formatDateTime, so
        // it follows whatever the range kept.
        assertEquals(StrUtil.formatDateTime(points.get(0).sensorData.getTime()), text(app, R.id.tvStartTime));

        // now is the newest live record; max and min are the extremes of the points drawn
        FLIRVSensorDataGroup last = points.get(points.size() - 1);
        // Under ten seconds old can only be a live record, since history stops ten minutes before
        // the gateway started.
        assertTrue(age(last) < 10 * 1000);
        FLIRVSensorData newest = last.sensorData;
        // The maximum and minimum are computed over the drawn points only, so records the range
        // left out cannot set them.
        FLIRVSensorData maxX = extreme(points, DATA_TYPE.ACC, true);
        FLIRVSensorData minX = extreme(points, DATA_TYPE.ACC, false);
        // This compares references: two distinct records, so the max and min labels cannot both
        // pass by showing the same record.
        assertTrue(maxX != minX);
        // g() formats with three decimals and a " g" suffix, e.g. 0.1234 gives "0.123 g".
        assertEquals(g(newest.getValue(DATA_SOURCE.X, DATA_TYPE.ACC)), text(app, R.id.tvAccelerationXNow));
        assertEquals(g(maxX.getValue(DATA_SOURCE.X, DATA_TYPE.ACC)), text(app, R.id.tvAccelerationXMax));
        assertEquals(StrUtil.formatDateTime(maxX.getTime()), text(app, R.id.tvTimeXMax));
        assertEquals(g(minX.getValue(DATA_SOURCE.X, DATA_TYPE.ACC)), text(app, R.id.tvAccelerationXMin));
        // Temperature takes one decimal, e.g. 23.46 gives "23.5 °C".
        assertEquals(String.format("%.01f °C", newest.getTemperature()), text(app, R.id.tvTempNow));
        // the stand-in's vibration stays below the first threshold of the asset's ISO class
        assertEquals(Arrays.asList("GOOD", "GOOD", "GOOD"),
                Arrays.asList(text(app, R.id.tvXHealth), text(app, R.id.tvYHealth), text(app, R.id.tvZHealth)));

        // VEL: the same points as velocities in mm/s
        app.click("VEL");
        assertEquals("Vibration (mm/s)", text(app, R.id.tvVibration));
        // Recomputed for VEL, because the record with the largest velocity need not be the one
        // with the largest acceleration.
        FLIRVSensorData maxVelX = extreme(points, DATA_TYPE.VEL, true);
        // VEL values use three decimals and the mm/s suffix, e.g. 1.23456 gives "1.235 mm/s".
        assertEquals(String.format("%.03f mm/s", newest.getValue(DATA_SOURCE.X, DATA_TYPE.VEL)), text(app, R.id.tvAccelerationXNow));
        assertEquals(String.format("%.03f mm/s", maxVelX.getValue(DATA_SOURCE.X, DATA_TYPE.VEL)), text(app, R.id.tvAccelerationXMax));
        app.click("ACC");
        // Back on ACC, the now label returns to the g format, so the unit switch is not one-way.
        assertEquals(g(newest.getValue(DATA_SOURCE.X, DATA_TYPE.ACC)), text(app, R.id.tvAccelerationXNow));

        // 8 hours: the history from 8 hours back (47 records), thinned to the chart's width
        app.click("8 hours");
        // Read again, because picking a range reloads the chart and the earlier list no longer
        // reflects it.
        points = points(chart);
        // 7 h 40 min is 460 minutes and 8 h is 480 minutes, so the oldest drawn point must sit in
        // the last twenty minutes of the 8-hour window.
        assertTrue(age(points.get(0)) > 7 * 60 * MINUTE + 40 * MINUTE);
        assertTrue(age(points.get(0)) < 8 * 60 * MINUTE);
        // All 47 records of the window would be drawn without thinning, so fewer proves that
        // thinning happened.
        assertTrue(points.size() < 47);

        // All: everything the gateway kept, its oldest record 8 hours back included
        app.click("All");
        // At least 480 minutes old: All reaches the oldest kept record, which the 8-hour range
        // excludes.
        assertTrue(age(points(chart).get(0)) >= 8 * 60 * MINUTE);
    }

    @Test
    public void tappedPointShowsItsValuesAndItsSpectrum() throws Exception {
        AppDriver app = new AppDriver();
        ShowSensorDataActivity chart = openChart(app, "Group A", "Pump 1");
        waitForData(app);
        // The record at the chart's left end; the popup and FFT checks below expect exactly this
        // record.
        FLIRVSensorData first = points(chart).get(0).sensorData;

        // the popup hangs away from the chart's edge: it ends at a point near the right edge and
        // starts at the first point
        SensorSingleDataView popup = chart.sensorSingleDataView;
        // chartAt[0] is the chart's left edge on screen. Adding getSelectedX() to it gives the
        // selected point's screen x, against which the popup's end is checked.
        int[] chartAt = new int[2];
        chart.sensorDataDrawView.getLocationOnScreen(chartAt);
        tap(app, chart.sensorDataDrawView, chart.sensorDataDrawView.getWidth() - 1);
        tap(app, chart.sensorDataDrawView, chart.sensorDataDrawView.getWidth() - 1);
        // Near the right edge, the popup's right end must not pass the selected point.
        assertTrue(marginStart(popup) + popup.getWidth() <= chartAt[0] + chart.sensorDataDrawView.getSelectedX());
        tap(app, chart.sensorDataDrawView, 1);
        // Tapping at x = 1 selects the first point, and the popup's start margin stays at or above
        // zero.
        assertTrue(marginStart(popup) >= 0);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(StrUtil.formatDateTime(first.getTime()), popup.tvTitle.getText().toString());
        assertEquals(g(first.getValue(DATA_SOURCE.X, DATA_TYPE.ACC)), popup.tvX.getText().toString());
        assertEquals(String.format("%.01f °C", first.getTemperature()), popup.tvTemp.getText().toString());
        // The FFT button is shown once a point is selected.
        assertEquals(View.VISIBLE, app.view(R.id.viewShowFFT).getVisibility());

        // the X and Temp toggles hide those series on the chart and in the popup
        app.click(app.view(R.id.XAxisLayout));
        app.click(app.view(R.id.TempLayout));
        // Each layout click toggles its series' flag on the draw view; the popup's rows follow
        // these flags.
        assertFalse(chart.sensorDataDrawView.isXDataShow || chart.sensorDataDrawView.isTempDataShow);
        assertTrue(chart.sensorDataDrawView.isYDataShow && chart.sensorDataDrawView.isZDataShow);
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE), Arrays.asList(
                popup.viewX.getVisibility(), popup.viewY.getVisibility(), popup.viewZ.getVisibility(), popup.viewTemp.getVisibility()));
        // A second click on the X layout turns X back on, which shows the click is a toggle and
        // not a hide.
        app.click(app.view(R.id.XAxisLayout));
        assertEquals(View.VISIBLE, popup.viewX.getVisibility());

        // FFT: the spectrum of this point's samples; the stand-in's ABCDE0 vibrates at 100 Hz on X
        // and 75 Hz on Z
        app.click("FFT");
        // The dialog is only reachable by its fragment tag, "FFTDataDialog".
        FFTDataDialog fft = (FFTDataDialog) chart.getSupportFragmentManager().findFragmentByTag("FFTDataDialog");
        assertTrue(fft.getDialog().isShowing());
        // assertSame: the dialog holds the selected record object itself.
        assertSame(first, fft.sensorData);
        // Exact equality (delta 0), so the peak bin's frequency must be exactly 100.
        assertEquals(100.0, peak(first.getFftDatas(DATA_SOURCE.X)).getFeq(), 0);
        assertEquals(75.0, peak(first.getFftDatas(DATA_SOURCE.Z)).getFeq(), 0);
        int bins = first.getFftDatas(DATA_SOURCE.X).size();
        // Integer ceiling of 16 × width / bins, the start of bin 16, which the next line
        // identifies as 100 Hz. E.g. width 480 and 512 bins give (7680 + 511) / 512 = 15.
        tap(app, fft.fftDataDrawView, (16 * fft.fftDataDrawView.getWidth() + bins - 1) / bins);
        assertEquals("100 Hz", fft.sensorSingleDataView.tvTitle.getText().toString());
        // The amplitude is printed through StrUtil.toString with "g" appended and no space.
        assertEquals(StrUtil.toString(first.getFftDatas(DATA_SOURCE.X).get(16).getAmp()) + "g",
                fft.sensorSingleDataView.tvX.getText().toString());

        // VEL in in/s: the tapped bin in that unit, and the X trace from bin 2's velocity on
        fft.dismiss();
        // The dialog is dismissed first, so that the next FFT click builds a new dialog that reads
        // the changed unit.
        fft.sensor.getAlarmSetup().setAccelerationUnit(FLIRUnit.ACCELERATION.INCHS);
        app.click("VEL");
        app.click("FFT");
        fft = (FFTDataDialog) chart.getSupportFragmentManager().findFragmentByTag("FFTDataDialog");
        tap(app, fft.fftDataDrawView, (16 * fft.fftDataDrawView.getWidth() + bins - 1) / bins);
        // Dividing the mm/s velocity by 25.4, the millimetres in an inch, gives the expected in/s
        // value.
        assertEquals(StrUtil.toString(first.getFftDatas(DATA_SOURCE.X).get(16).getVel() / 25.4) + "in/s",
                fft.sensorSingleDataView.tvX.getText().toString());
        int height = fft.fftDataDrawView.getHeight();
        List<Path> traces = new ArrayList<>();
        // The canvas records each drawPath call instead of painting, so the trace's coordinates
        // can be inspected; traces.get(0) is taken as the X trace.
        fft.fftDataDrawView.draw(new Canvas(Bitmap.createBitmap(fft.fftDataDrawView.getWidth(), height, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                traces.add(path);
            }
        });
        double vel = first.getFftDatas(DATA_SOURCE.X).get(2).getVel();
        // approximate(1) returns (fraction, x, y) triples, so index 2 is the y of the trace's
        // first point. Expected y = height − vel × height / max, e.g. height 400, vel 2 and max 8
        // give 300.
        assertEquals((float) (height - (vel * height) / fft.fftDataDrawView.getMax()), traces.get(0).approximate(1)[2], 0.01);
    }

    @Test
    public void endSessionRemovesTheSensor() throws Exception {
        AppDriver app = new AppDriver();
        openChart(app, "Group B", "Fan 2");

        // Delete confirms the end of the session; the sensor is the only one in group B, so the
        // group goes with it.
        app.click("End session");
        app.click("Delete");
        // its asset and group went with it, so their screens closed too
        app.waitFor(MonitoringListActivity.class, 2000);
        assertTrue(app.texts().contains("Group A"));
        assertFalse(app.texts().contains("Group B"));
        // Without this wait, the restart could come before the gateway's reply to the saved sensor
        // list.
        app.idle(3000); // the gateway answers the saved sensor list meanwhile

        app.restart();
        app.openStandaloneGateway("Boiler room");
        app.idle(200);
        // openChart saved two sensors; one left after a restart shows that the removal outlived
        // the app.
        assertEquals("1", text(app, R.id.tvSensorNumber));
    }

    /** From the main screen: the gateway's status, its monitoring list, the group, the asset, and the sensor row of its STATUS tab. */
    private static ShowSensorDataActivity openChart(AppDriver app, String group, String asset) throws Exception {
        // Each entry has the form id/group/asset. The restart that follows makes the app load this
        // saved gateway.
        AppDriver.saveStandaloneGateway("Boiler room", "ABCDE0/Group A/Pump 1", "ABCDE1/Group B/Fan 2");
        app.restart();
        app.openStandaloneGateway("Boiler room");
        app.click("Monitoring list");
        app.waitFor(MonitoringListActivity.class, 2000);
        app.click(group);
        app.waitFor(AssetListActivity.class, 2000);
        app.click(asset);
        AssetDetailActivity detail = app.waitFor(AssetDetailActivity.class, 2000);
        ((ViewPager) detail.findViewById(R.id.viewPager)).setCurrentItem(1);
        app.idle(100);
        app.click(detail.fragmentAssetStatus.listView.getChildAt(0));
        ShowSensorDataActivity chart = app.waitFor(ShowSensorDataActivity.class, 2000);
        app.idle(200);
        return chart;
    }

    /**
     * The history arrives a few seconds after connecting, oldest first, while the chart is open,
     * and live records follow it; picking a range reloads the chart, so this picks 8 hours and
     * 1 hour until the 1-hour chart holds the last history record (ten minutes before the
     * stand-in started) and a live record.
     */
    private static void waitForData(AppDriver app) {
        // The top activity must be the chart here, so this has to run straight after openChart.
        ShowSensorDataActivity chart = (ShowSensorDataActivity) app.top();
        // waitUntil re-runs the check for up to 30 s. Each pass clicks 8 hours and then 1 hour, so
        // the 1-hour chart is rebuilt from whatever has arrived by then.
        assertTrue("the 1-hour chart never showed the gateway's history and live records", app.waitUntil(() -> {
            app.click("8 hours");
            app.click("1 hour");
            // A point aged 9–20 minutes is the last history record, and one under 5 s old is live;
            // both must be present.
            return points(chart).stream().anyMatch(p -> age(p) > 9 * MINUTE && age(p) < 20 * MINUTE)
                    && points(chart).stream().anyMatch(p -> age(p) < 5000);
        }, 30000));
    }

    private static List<FLIRVSensorDataGroup> points(ShowSensorDataActivity chart) {
        // Returns the view's current list field itself; after a range change the field must be
        // read again.
        return chart.sensorDataDrawView.dataList;
    }

    private static long age(FLIRVSensorDataGroup point) {
        return System.currentTimeMillis() - point.sensorData.getTs();
    }

    private static FLIRVSensorData extreme(List<FLIRVSensorDataGroup> points, DATA_TYPE type, boolean max) {
        Comparator<FLIRVSensorData> byX = Comparator.comparingDouble(d -> d.getValue(DATA_SOURCE.X, type));
        List<FLIRVSensorData> data = points.stream().map(p -> p.sensorData).collect(java.util.stream.Collectors.toList());
        return max ? Collections.max(data, byX) : Collections.min(data, byX);
    }

    /** The strongest bin from the fourth on (the chart's tap ignores the first three). */
    private static FFTData peak(List<FFTData> spectrum) {
        // Skips bins 0–2. A spectrum of three bins gives an empty sublist, and Collections.max
        // then throws; fewer than three makes subList throw.
        return Collections.max(spectrum.subList(3, spectrum.size()), Comparator.comparingDouble(FFTData::getAmp));
    }

    private static String g(double value) {
        return String.format("%.03f g", value);
    }

    private static String text(AppDriver app, int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private static int marginStart(View popup) {
        // Assumes the popup sits in a RelativeLayout; any other parent fails this cast.
        return ((RelativeLayout.LayoutParams) popup.getLayoutParams()).getMarginStart();
    }

    /** A finger put down on the view at x, halfway down. */
    private static void tap(AppDriver app, View view, int x) {
        // Only ACTION_DOWN is sent, with no ACTION_UP, so selection must happen on the down event.
        // The 100 ms idle lets the UI update before the assertions.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        app.idle(100);
    }
}
