/*
 * Robolectric tests of a sensor reached through the server mode: its chart and FFT, the upload and
 * restore of its test point's photo, and ImageUtil's reading of a picked photo. Before each test,
 * FakeStandaloneGateway and FakeMqttHandler are started ahead of app.launch(), so the app finds
 * them when it connects. openAsset1 adds the server and walks down to Asset 1, and two of the
 * tests start from there.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FFTData;
import io.elvador.flirgwapp.dataModel.FLIRVSensorData;
import io.elvador.flirgwapp.dataModel.FakeMqttHandler;
import io.elvador.flirgwapp.dataModel.FakeStandaloneGateway;
import io.elvador.flirgwapp.ui.addSensor.TestPointEditActivity;
import io.elvador.flirgwapp.ui.winServerInit.WinServerToGatewayActivity;
import io.elvador.flirgwapp.util.ImageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A sensor of the server's gateway: its chart and FFT, and its test point's photo. */
@RunWith(RobolectricTestRunner.class)
public class ServerSensorTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own AppDriver.
     */
    AppDriver app = new AppDriver();

    @Before
    public void startStandIns() throws Exception {
        FakeStandaloneGateway.run();
        FakeMqttHandler.run();
        app.launch();
    }

    /** Adds the server, then Fake GW1 → Monitoring list → Group A → Asset 1. */
    void openAsset1() {
        // Order matters: the gateway list must be open before Fake GW1 can be clicked, and its
        // status screen before the monitoring list.
        app.addServer("127.0.0.1");
        app.waitFor(WinServerToGatewayActivity.class, 30000);
        app.click("Fake GW1");
        app.waitFor(GatewayInfoFromGWHistoryActivity.class, 20000);
        app.click("Monitoring list");
        app.click("Group A");
        app.click("Asset 1");
        app.waitFor(AssetDetailActivity.class, 2000);
    }

    @Test
    public void chartShowsServerHistoryAndLiveValuesAndTheFftOfAHistoryPoint() throws Exception {
        // Taken before connecting, so records older than this predate the test and can only be
        // server history.
        long start = System.currentTimeMillis();
        openAsset1();
        ((ViewPager) app.view(R.id.viewPager)).setCurrentItem(1);
        app.idle(200);
        app.click(app.view(R.id.tvData));
        ShowSensorDataActivity chart = app.waitFor(ShowSensorDataActivity.class, 2000);

        // Waits up to 20 s for a first point more than twenty minutes older than start, which only
        // server history can supply.
        SensorDataDrawView2 draw = chart.sensorDataDrawView;
        // the hour before the test is history: only the server has it
        assertTrue(app.waitUntil(() -> draw.dataList.size() > 0
                && draw.dataList.get(0).sensorData.getTs() < start - 20 * 60 * 1000, 20000));
        TextView tempNow = chart.findViewById(R.id.tvTempNow);
        // The regex wants 20.0–29.9 followed by a space and a unit. The current text is the
        // failure message.
        assertTrue(tempNow.getText().toString(), app.waitUntil(() -> tempNow.getText().toString().matches("2\\d\\.\\d .*"), 15000));

        long t = SystemClock.uptimeMillis();
        // A down event at x = 1 selects the first point. The selection is read straight after, so
        // it must be made during dispatch.
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, draw.getHeight() / 2f, 0));
        FLIRVSensorData point = draw.getSelectedDataGroup().sensorData;
        // The selected point predates the test, so its FFT has to come from history data.
        assertTrue(point.getTs() < start);
        app.click(app.view(R.id.btnShowFFT));
        // Polled for up to 10 s, because the dialog fragment is not there yet right after the
        // click.
        assertTrue(app.waitUntil(() -> chart.getSupportFragmentManager().findFragmentByTag("FFTDataDialog") != null, 10000));
        FFTDataDialog fft = (FFTDataDialog) chart.getSupportFragmentManager().findFragmentByTag("FFTDataDialog");
        assertTrue(fft.getDialog().isShowing());
        assertSame(point, fft.sensorData);
        assertTrue(point.isDetailDataValid()); // the raw samples the server sent for it
        List<FFTData> spectrum = point.getFftDatas(FLIRVSensorData.DATA_SOURCE.X);
        // More than one bin with some non-zero amplitude shows that a spectrum was computed from
        // the samples.
        assertTrue(spectrum.size() > 1 && spectrum.stream().anyMatch(d -> d.getAmp() > 0));
    }

    @Test
    public void testPointPhotoGoesToTheServerAndComesBackWhenMissing() throws Exception {
        openAsset1();
        app.click(app.view(R.id.layout1));
        app.waitFor(TestPointEditActivity.class, 2000);
        app.click(app.view(R.id.imageLayout));
        app.choosePhoto(false, Color.BLUE);
        app.click("Save");
        app.waitFor(AssetDetailActivity.class, 2000);
        // The two-second idle gives the upload time to finish before the file is touched.
        app.idle(2000); // the upload on its way

        Path photo = photos().get(0);
        byte[] sent = Files.readAllBytes(photo);
        // Deleting the local copy leaves the server's copy as the only source for bringing it
        // back.
        Files.delete(photo);
        app.restart(); // the gateway's connect re-adds its sensors, which fetch missing pictures
        // Up to 30 s for the file to reappear at the same path; byte equality then shows that the
        // returned photo matches the one sent.
        assertTrue(app.waitUntil(() -> Files.exists(photo), 30000));
        assertArrayEquals(sent, Files.readAllBytes(photo));
    }

    /** A photo picked from the gallery is read, and its stream closed. */
    @Test
    public void pickedPhotoIsReadAndItsStreamClosed() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 × 6 JPEG held in memory, so the decoded width can be checked against it.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        AtomicBoolean closed = new AtomicBoolean();
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // The stream registered for this URI on the content resolver's shadow sets the flag when
        // closed.
        shadowOf(app.top().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()) {
            @Override
            public void close() {
                closed.set(true);
            }
        });
        // A width of 8 shows the bytes were decoded; the flag below shows the stream was closed
        // after reading.
        assertEquals(8, ImageUtil.getBitmap(app.top(), picked).getWidth());
        assertTrue(closed.get());
    }

    /** The sensor pictures saved on the phone. */
    static List<Path> photos() throws Exception {
        Path root = RuntimeEnvironment.getApplication().getExternalFilesDir("ServersMode").toPath();
        // Files.walk descends into subfolders; try-with-resources closes the walk's stream.
        try (Stream<Path> files = Files.walk(root)) {
            List<Path> jpgs = files.filter(p -> p.toString().endsWith(".jpg")).collect(Collectors.toList());
            // Exactly one .jpg must exist, and the failure message lists any found.
            assertEquals(jpgs.toString(), 1, jpgs.size());
            return jpgs;
        }
    }
}
