/*
 * Shown when no sensor was found. Search Again asks a SensorConnectActivity, stored statically
 * through setSensorConnect, to open the search screen, then closes itself. The filler view is
 * sized to fill the space left below the content.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.common.PixelUtil;

public class SensorConnectNotFoundActivity extends BaseActivity {
    /**
     * Must be set before the user taps Search Again, which calls searchSensorList on this
     * instance.
     */
    static SensorConnectActivity sensorConnectActivity;
    RelativeLayout topLayout;
    RelativeLayout layout;
    View transparentView;
    Button btnSearchAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_connect_not_found);

        topLayout = findViewById(R.id.topLayout);
        layout = findViewById(R.id.layout);
        transparentView = findViewById(R.id.transparentView);
        btnSearchAgain = findViewById(R.id.btnSearchAgain);

        updateScrollView();
    }

    public static void setSensorConnect(SensorConnectActivity activity) {
        sensorConnectActivity = activity;
    }

    /**
     * Reposts itself until layout has a measured height, then sets the filler to the leftover
     * screen height, clamped at 0.
     */
    private void updateScrollView() {
        if (layout.getHeight() == 0) {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    updateScrollView();
                }
            });
            return;
        }

        RelativeLayout.LayoutParams btnLayout = (RelativeLayout.LayoutParams) btnSearchAgain.getLayoutParams();
        RelativeLayout.LayoutParams transparentLayout = (RelativeLayout.LayoutParams) transparentView.getLayoutParams();
        int remainHeight = PixelUtil.getScreenHeight(this) - topLayout.getHeight() - layout.getHeight()
                - btnSearchAgain.getHeight() - (btnLayout.topMargin + btnLayout.bottomMargin);

        if (remainHeight > 0) {
            transparentLayout.height = remainHeight;
        } else {
            transparentLayout.height = 0;
        }
        transparentView.setLayoutParams(transparentLayout);
        transparentView.requestLayout();
    }

    @Override
    public void onBackClicked(View view) {
        finish();
    }

    public void onSearchAgainClicked(View view) {
        // The search is started from the connect activity before this screen finishes, so
        // finishing here leaves the connect activity beneath the new screen.
        sensorConnectActivity.searchSensorList();
        finish();
    }
}
