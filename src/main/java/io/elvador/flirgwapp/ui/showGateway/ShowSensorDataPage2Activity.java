/*
 * Shows a horizontally scrollable sensor chart whose drawing view spans maxDisplayHour /
 * displayHour screen widths. Construction inflates the layout and sizes the chart in two posted
 * steps, then scrolls to its right end and starts data preparation. Reaching the left edge widens
 * the chart by one hour, up to the drawing view's maximum size, and the back key stops the sensor
 * data stream.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.RadioGroup;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.modeControl.CommonModeControl;
import io.elvador.flirgwapp.ui.common.CommonUiUtil;

public class ShowSensorDataPage2Activity extends View {
    Context context;

    SensorDataDrawView sensorDataDrawView;
    CommonModeControl modeControl;
    FLIRVSensor sensor;
    HorizontalScrollView scrollView;
    int displayHour, maxDisplayHour;
    View view;

    public ShowSensorDataPage2Activity(Context context) {
        super(context);
        this.context = context;
        // The layout is inflated with no parent and kept in this field, and every child view is
        // looked up through it.
        view = inflate(context, R.layout.activity_show_sensor_data_page2, null);
        init();
    }

    /**
     * INIT
     */
    private void init() {
        scrollView = view.findViewById(R.id.scrollView);
        sensorDataDrawView = view.findViewById(R.id.viewDataDraw);

        displayHour = 1;
        maxDisplayHour = 5;
        sensorDataDrawView.setDisplayHour(displayHour);
        sensorDataDrawView.setMaxDisplayHour(maxDisplayHour);

        RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
        int checkId = radioGroup.getCheckedRadioButtonId();
        if (checkId != R.id.btnEightHour)
        {

        }

        modeControl = AppSystem.getCurModeControl();
        if (sensor != null)
            modeControl.startReceiveSensorData(sensor, null);

        // Posted so the sizing runs after layout, when the scroll view's width is known; with 1
        // hour shown of 5 and a 1080 px wide scroll view the chart becomes 5400 px wide.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                final ViewGroup.LayoutParams lp = sensorDataDrawView.getLayoutParams();
                lp.width = scrollView.getWidth() * maxDisplayHour / displayHour;
                sensorDataDrawView.setLayoutParams(lp);
                // A second post lets the new width take effect before scrolling; scrolling to the
                // full width lands on the right end because the scroll view clamps to its range.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(lp.width, 0);
                        sensorDataDrawView.startPrepareData();
                    }
                });
            }
        });

        scrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
    }

    ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            if (scrollView.getScrollX() <= 0)//means it reaches left
            {
                //remove current listener
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);

                int nNewMaxDisplayHour = maxDisplayHour + 1;
                // The listener is detached first so the resize and scroll below cannot fire it
                // again; both exit paths re-add it.
                final int oldScrollX = scrollView.getWidth();
                final ViewGroup.LayoutParams lp = sensorDataDrawView.getLayoutParams();
                // Growth stops once one more screen width would reach the drawing view's maximum
                // size; the listener is restored so later scrolls are still checked.
                if (oldScrollX + lp.width >= sensorDataDrawView.getMaxViewSize())
                {
                    scrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
                    return;
                }

                final ProgressDialog dlg = CommonUiUtil.showWaitingView(context);

                maxDisplayHour = nNewMaxDisplayHour;
                sensorDataDrawView.setMaxDisplayHour(maxDisplayHour);

                // Going from 5 to 6 hours with a 1080 px viewport widens the chart from 5400 to
                // 6480 px, and the posted step then scrolls to x = 1080, one width away from the
                // left edge.
                lp.width = scrollView.getWidth() * maxDisplayHour / displayHour;
                sensorDataDrawView.setLayoutParams(lp);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(oldScrollX, 0);
                        sensorDataDrawView.startPrepareData();
                        dlg.dismiss();

                        //add again listener
                        scrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
                    }
                });
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so default handling does not run after the data
        // stream is stopped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            modeControl.stopReceiveSensorData(sensor, null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
