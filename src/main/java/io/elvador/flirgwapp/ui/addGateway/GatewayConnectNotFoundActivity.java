/*
 * Shows the screen for a gateway that was not found, with a search-again button. It sizes its
 * transparent spacer like the instruction screens do. Search-again calls searchGateway on the
 * Step1 activity that was stored through the static setter and then finishes, which returns the
 * user to Step1 while its one-second search runs.
 */
package io.elvador.flirgwapp.ui.addGateway;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.common.PixelUtil;

public class GatewayConnectNotFoundActivity extends BaseActivity {
    RelativeLayout topLayout, layout;
    Button btnSearchAgain;
    View transparentView;
    /**
     * Set by GatewayAddInstructionActivityStep1 before it opens this screen, and read only by
     * onSearchAgainClicked.
     */
    static GatewayAddInstructionActivityStep1 gatewayAddInstructionActivityStep1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_connect_not_found);
        topLayout = (RelativeLayout)findViewById(R.id.topLayout);
        layout = (RelativeLayout)findViewById(R.id.layout);
        transparentView = findViewById(R.id.transparentView);
        btnSearchAgain = (Button)findViewById(R.id.btnSearchAgain);
        updateScrollView();
    }

    public static void setGatewayAddInstruction (GatewayAddInstructionActivityStep1 activity) {
        gatewayAddInstructionActivityStep1 = activity;
    }


    /**
     * Defers itself with layout.post while layout has a height of 0, then gives the spacer the
     * leftover screen height.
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
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btnSearchAgain.getLayoutParams();
        RelativeLayout.LayoutParams transParams = (RelativeLayout.LayoutParams) transparentView.getLayoutParams();
        int buttonH = btnSearchAgain.getHeight();
        // For example, 1280 - 120 - 800 - 96 - 40 = 224; a result of 0 or less makes the spacer 0
        // high.
        int fillH = PixelUtil.getScreenHeight(this) - topLayout.getHeight() - layout.getHeight() - buttonH - (layoutParams.topMargin + layoutParams.bottomMargin);
        if (fillH > 0)
            transParams.height = fillH;
        else
            transParams.height = 0;

        transparentView.setLayoutParams(transParams);
        transparentView.requestLayout();
    }



    @Override
    public void onBackClicked(View view) {
        this.finish();
    }

    /**
     * Requires setGatewayAddInstruction to have been called first. Step1 shows its overlay again,
     * and after 1000 ms it opens the connect screen.
     */
    public void onSearchAgainClicked(View view) {
        gatewayAddInstructionActivityStep1.searchGateway ();
        this.finish();
    }
}
