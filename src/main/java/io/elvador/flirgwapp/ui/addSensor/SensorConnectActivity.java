/*
 * An instruction screen shown before the sensor search. A static flag, set through
 * isShowStepContent before launch, chooses whether the plain text or the step layout is visible.
 * Continue runs searchSensorList, which opens SensorInstallOverviewActivity.
 * SensorConnectNotFoundActivity also calls it on a stored instance of this activity to search
 * again.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.common.PixelUtil;

public class SensorConnectActivity extends BaseActivity {
    /**
     * Static, so the value stays across launches until changed; it is read only in onCreate, so a
     * change made after launch has no effect on the visible screen.
     */
    static boolean isShowStepContent;
    TextView tvContent;
    RelativeLayout stepLayout;
    RelativeLayout topLayout;
    RelativeLayout layout;
    View transparentView;
    Button btnContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_connect);

        tvContent = findViewById(R.id.tvContent);
        stepLayout = findViewById(R.id.stepLayout);
        topLayout = findViewById(R.id.topLayout);
        layout = findViewById(R.id.layout);
        transparentView = findViewById(R.id.transparentView);
        btnContinue = findViewById(R.id.btnContinue);

        // INVISIBLE rather than GONE keeps both views' space in the layout, so the screen height
        // used below does not depend on the mode.
        if (isShowStepContent) {
            tvContent.setVisibility(View.INVISIBLE);
            stepLayout.setVisibility(View.VISIBLE);
        } else {
            tvContent.setVisibility(View.VISIBLE);
            stepLayout.setVisibility(View.INVISIBLE);
        }

        updateScrollView();
    }

    public static void isShowStepContent(boolean isShowStepContent) {
        SensorConnectActivity.isShowStepContent = isShowStepContent;
    }

    /**
     * Waits for layout to be measured, then gives the filler view whatever screen height remains
     * below the content and the Continue button's margins, or 0 if none remains.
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

        RelativeLayout.LayoutParams btnLayout = (RelativeLayout.LayoutParams) btnContinue.getLayoutParams();
        RelativeLayout.LayoutParams transparentLayout = (RelativeLayout.LayoutParams) transparentView.getLayoutParams();
        int remainHeight = PixelUtil.getScreenHeight(this) - topLayout.getHeight() - layout.getHeight()
                - btnContinue.getHeight() - (btnLayout.topMargin + btnLayout.bottomMargin);

        if (remainHeight > 0) {
            transparentLayout.height = remainHeight;
        } else {
            transparentLayout.height = 0;
        }
        transparentView.setLayoutParams(transparentLayout);
        transparentView.requestLayout();
    }

    /**
     * Public so the not-found screen can restart the search through this activity; no
     * onActivityResult override here acts on the result.
     */
    public void searchSensorList() {
        startActivityForResult(new Intent(this, SensorInstallOverviewActivity.class), 0);
    }

    @Override
    public void onBackClicked(View view) {
        finish();
    }

    public void onContinueClicked(View view) {
        searchSensorList();
    }
}
