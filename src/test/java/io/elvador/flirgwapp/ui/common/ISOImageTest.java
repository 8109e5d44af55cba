/*
 * Opens the ISO class chart from the alarm thresholds dialog and drives its GestureImageView with
 * synthetic touches. A listener copies the reported position and scale into fields, which the
 * asserts read. touch() builds and dispatches one MotionEvent and keeps a shared event clock in
 * downTime and time. drag() and pinch() are built on touch(). The fixed 360x640 dp screen makes
 * the fit scale the same on every run. A second test checks FlingAnimation on its own.
 */
package io.elvador.flirgwapp.ui.common;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.addSensor.AlarmEditActivity;
import io.elvador.flirgwapp.ui.allSensors.AllSensorsActivity;
import io.elvador.flirgwapp.ui.gestureImageView.FlingAnimation;
import io.elvador.flirgwapp.ui.gestureImageView.GestureImageView;
import io.elvador.flirgwapp.ui.gestureImageView.GestureImageViewListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The ISO class chart, opened from the info button of the alarm thresholds dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ISOImageTest {
    AppDriver app = new AppDriver();
    GestureImageView image;
    /**
     * Last position and scale reported by the listener.
     */
    float x, y, scale;
    /**
     * Clock for the synthetic events: when the gesture started and the time of the latest event.
     */
    long downTime, time;

    @Before
    public void openTheChart() throws Exception {
        AppDriver.saveStandaloneGateway("Boiler room", "ABCDE0/Group A/Pump 1", "ABCDE1/Group B/Fan 2");
        app.restart();
        app.click("All sensors");
        app.waitFor(AllSensorsActivity.class, 2000);
        ((ViewPager) app.view(R.id.viewPager)).setCurrentItem(1);
        app.click(app.row("Pump 1").findViewById(R.id.viewAlarm));
        app.waitFor(AlarmEditActivity.class, 5000);
        app.click("Add alarm");
        app.click("NEXT");
        app.click((View) app.view(R.id.viewISOInfo));
        ISOImageActivity screen = app.waitFor(ISOImageActivity.class, 2000);
        // ivContent is read directly, since the test shares the activity's package.
        image = screen.ivContent;
        image.setGestureImageViewListener(new GestureImageViewListener() {
            // The asserts treat this position as the chart's centre in view coordinates.
            public void onPosition(float px, float py) { x = px; y = py; }
            public void onScale(float s) { scale = s; }
            public void onTouch(float tx, float ty) { }
        });
    }

    @Test
    public void showsTheChartAndPansAndZoomsWithinItsLimits() {
        Drawable chart = image.getDrawable();
        // sameAs compares pixels with a fresh decode of the resource, so it checks that the right
        // image is shown.
        assertTrue(((BitmapDrawable) chart).getBitmap().sameAs(
                BitmapFactory.decodeResource(image.getResources(), R.drawable.iso_standard)));
        int w = image.getWidth(), h = image.getHeight();
        // the whole chart fits at first; a pinch zooms to three times that at most
        float fit = Math.min((float) w / chart.getIntrinsicWidth(), (float) h / chart.getIntrinsicHeight());
        // Each pass of the pinch widens the span by a factor of 2.5, so two passes ask for 6.25
        // times fit; the test requires the result to stop at 3 times fit.
        pinch(w / 2f, h / 2f, 200, 500);
        assertEquals(3 * fit, scale, 1e-4);
        // The pinch is centred on the view, so the chart's centre stays at the middle.
        assertEquals(w / 2f, x, 0.5f);

        // a drag moves it with the finger, up to where an edge of the chart would come in
        drag(100, 300, 160, 300);
        // A 60 px drag moves the centre 60 px.
        assertEquals(w / 2f + 60, x, 0.5f);
        drag(100, 300, 1000, 300);
        // A 900 px drag is held back where the chart's left edge meets the view's left edge, which
        // puts the centre at half the scaled width.
        assertEquals(chart.getIntrinsicWidth() * scale / 2, x, 0.5f);

        // and back down to fitting, centred again
        pinch(w / 2f, h / 2f, 500, 200);
        // Two passes from 500 to 200 shrink the chart by 0.4 each, to 0.16 of the zoom, which
        // stops at the fit scale.
        assertEquals(fit, scale, 1e-4);
        assertEquals(w / 2f, x, 0.5f);
        assertEquals(h / 2f, y, 0.5f);
    }

    @Test
    public void aLevelFlingKeepsGoing() {
        FlingAnimation fling = new FlingAnimation();
        fling.setVelocityX(1000);
        fling.setVelocityY(0);
        // A fling that is only horizontal must still report that it goes on after a 16 ms step,
        // with no view passed.
        assertTrue(fling.update(null, 16));
    }

    void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Five moves in equal steps, ending at (x1, y1).
        for (int i = 1; i <= 5; i++) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        time += 500; // held still before lifting, so no fling follows
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * Two fingers above and below (cx, cy), from span0 apart to span1 apart, twice; spans are
     * above the least span that the platform takes for a pinch.
     */
    void pinch(float cx, float cy, float span0, float span1) {
        for (int twice = 0; twice < 2; twice++) {
            // Whole pinch gestures are repeated to pass the zoom limit, since one pass grows or
            // shrinks the span by span1/span0 only.
            touch(MotionEvent.ACTION_DOWN, cx, cy - span0 / 2);
            // Pointer index 1 is shifted into the action, so the second finger goes down while the
            // first stays.
            touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy - span0 / 2, cx, cy + span0 / 2);
            for (int i = 1; i <= 10; i++) {
                // The span moves linearly, so at step 10 it equals span1.
                float s = span0 + (span1 - span0) * i / 10;
                touch(MotionEvent.ACTION_MOVE, cx, cy - s / 2, cx, cy + s / 2);
            }
            // A pause before lifting, so the release carries no velocity.
            time += 500;
            // Pointer 1 is lifted first, then pointer 0 ends the gesture.
            touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy - span1 / 2, cx, cy + span1 / 2);
            touch(MotionEvent.ACTION_UP, cx, cy - span1 / 2);
        }
    }

    /** One event with a pointer at each (x, y) given. */
    void touch(int action, float... xy) {
        // Coordinates come in x,y pairs, one pair per pointer.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids stay the same from event to event, so each finger is tracked as the same
            // pointer.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Each event is 20 ms after the one before.
        time += 20;
        // A new gesture resets both clocks to the current uptime, overriding the increment just
        // above.
        if (action == MotionEvent.ACTION_DOWN) downTime = time = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(downTime, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        image.dispatchTouchEvent(e);
        // The event is recycled once the view has handled it.
        e.recycle();
        // the looper runs only once a gesture is over, as a long press would start otherwise
        if (action == MotionEvent.ACTION_UP) app.idle(50);
    }
}
