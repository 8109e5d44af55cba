/*
 * Shows the join instructions after a gateway has been connected over Bluetooth, and its continue
 * button opens RouterSelectActivity. Its finish override disconnects the current device through
 * AddGatewayManager, so leaving this screen by any route ends that connection. Results from the
 * router screen other than BACK are passed up to the caller, and the spacer sizing follows the
 * other instruction screens.
 */
package io.elvador.flirgwapp.ui.addGateway;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.modeControl.AddGatewayManager;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.common.PixelUtil;
import io.elvador.flirgwapp.util.WifiScanner;

public class GatewayJoinActivity extends BaseActivity {
    RelativeLayout topLayout, layout;
    Button btnContinue;
    View transparentView;

    /**
     * Created in onCreate with this activity as its context.
     */
    WifiScanner wifiScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_join);
        topLayout = (RelativeLayout)findViewById(R.id.topLayout);
        layout = (RelativeLayout)findViewById(R.id.layout);
        transparentView = findViewById(R.id.transparentView);
        btnContinue = (Button)findViewById(R.id.btnContinue);

        wifiScanner = new WifiScanner(this);

        updateScrollView();
    }

    @Override
    public void finish() {
        AddGatewayManager.instance().disConnectCurrentDevice();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child that closes without setting a result returns 0, which equals BACK, so this
        // screen stays open; any other code is passed on and this screen closes.
        if (resultCode != UiResult.BACK) {
            setResult(resultCode);
            finish();
        }
    }

    private void showRouterSelect() {
        startActivityForResult(new Intent(this, RouterSelectActivity.class), 0);
    }


    /**
     * Posts a retry until layout is measured, then sizes the spacer to the remaining screen
     * height, never below 0.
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
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btnContinue.getLayoutParams();
        RelativeLayout.LayoutParams transParams = (RelativeLayout.LayoutParams) transparentView.getLayoutParams();
        int buttonH = btnContinue.getHeight();
        // For example, 2340 - 180 - 1500 - 150 - 80 = 430.
        int fillH = PixelUtil.getScreenHeight(this) - topLayout.getHeight() - layout.getHeight() - buttonH - (layoutParams.topMargin + layoutParams.bottomMargin);
        if (fillH > 0)
            transParams.height = fillH;
        else
            transParams.height = 0;

        transparentView.setLayoutParams(transParams);
        transparentView.requestLayout();
    }

    public void onContinueClicked(View view) {
        showRouterSelect();
    }

    private void doSearchWifi() {
    }
}
