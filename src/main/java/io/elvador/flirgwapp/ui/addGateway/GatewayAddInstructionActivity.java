/*
 * Shows the opening instruction screen for adding a gateway, and its start button opens
 * GatewayAddInstructionActivityStep1. Once the content view is set, updateScrollView sizes a
 * transparent spacer view so that the top bar, the content, the spacer and the button together
 * fill the screen height.
 */
package io.elvador.flirgwapp.ui.addGateway;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.common.PixelUtil;

public class GatewayAddInstructionActivity extends BaseActivity {
    RelativeLayout topLayout, layout;
    Button btnStart;
    View transparentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_add_instruction);
        topLayout = (RelativeLayout)findViewById(R.id.topLayout);
        layout = (RelativeLayout)findViewById(R.id.layout);
        btnStart = (Button)findViewById(R.id.btnStart);
        transparentView = findViewById(R.id.transparentView);
        updateScrollView();
    }

    /**
     * While layout still reports a height of 0, no layout pass has run yet, so the method reposts
     * itself to the view's queue and retries; without this the sum below would use zero heights.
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
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btnStart.getLayoutParams();
        RelativeLayout.LayoutParams transParams = (RelativeLayout.LayoutParams) transparentView.getLayoutParams();
        // Spacer height is the screen height minus the top bar, the content, the button and its
        // top and bottom margins. For example, 1920 - 150 - 1200 - 144 - 60 = 366, and any
        // negative result is clamped to 0.
        int fillH = PixelUtil.getScreenHeight(this) - topLayout.getHeight() - layout.getHeight() - btnStart.getHeight() - (layoutParams.topMargin + layoutParams.bottomMargin);
        if (fillH > 0)
            transParams.height = fillH;
        else
            transParams.height = 0;
        transparentView.setLayoutParams(transParams);
        transparentView.requestLayout();
    }

    /**
     * Opens Step1 with request code 0.
     */
    public void onStartClicked(View view) {
        startActivityForResult(new Intent(this, GatewayAddInstructionActivityStep1.class), 0);
    }

    @Override
    public void onBackClicked(View view) {
        this.finish();
    }
}
