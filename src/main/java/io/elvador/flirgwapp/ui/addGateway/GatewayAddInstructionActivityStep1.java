/*
 * Shows the second instruction step, and its connect button runs searchGateway, which displays a
 * loading overlay for one second and then opens GatewayConnectActivity. The transparent spacer is
 * sized the same way as on the first instruction screen, retrying until layout has been measured.
 * showGatewayNotFound stores this activity in a static field of GatewayConnectNotFoundActivity so
 * that screen can call searchGateway on it again.
 */
package io.elvador.flirgwapp.ui.addGateway;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.common.MyDialog;
import io.elvador.flirgwapp.ui.common.PixelUtil;

public class GatewayAddInstructionActivityStep1 extends BaseActivity {
    RelativeLayout topLayout, layout;
    Button btnConnect;
    View transparentView;

    /**
     * Overlay made visible while searchGateway waits and hidden again before the connect screen
     * opens.
     */
    RelativeLayout loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_add_instruction_step1);
        topLayout = (RelativeLayout)findViewById(R.id.topLayout);
        layout = (RelativeLayout)findViewById(R.id.layout);
        transparentView = findViewById(R.id.transparentView);
        btnConnect = (Button)findViewById(R.id.btnConnect);
        loadingView = (RelativeLayout)findViewById(R.id.loadingView);
        updateScrollView();
    }


    /**
     * Retries through layout.post until layout has a nonzero height, then fills the gap above the
     * button with the spacer, clamping it at 0.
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
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btnConnect.getLayoutParams();
        RelativeLayout.LayoutParams transParams = (RelativeLayout.LayoutParams) transparentView.getLayoutParams();
        int buttonH = btnConnect.getHeight();
        // For example, a 1920 screen with a 150 top bar, a 1100 content area, a 144 button and
        // margins of 30 + 30 gives a spacer of 466.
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
     * Builds a dialog asking the user to switch on Bluetooth; both of its buttons only dismiss it.
     */
    private void showDialog() {
        MyDialog dlg = new MyDialog(this);
        dlg.setTitle("");
        dlg.setMessage("Please switch on Bluetooth");
        dlg.setPositiveOnclickListener("Switch on Bluetooth", new MyDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                dlg.dismiss();
            }
        });
        dlg.setNegativeOnclickListener(getString(R.string.cancel), new MyDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    public void onConnectClicked(View view) {
        searchGateway ();
    }

    private void showGatewayConnect() {
        startActivityForResult(new Intent(this, GatewayConnectActivity.class), 0);
    }

    /**
     * The static registration must come before the start, because the not-found screen's
     * search-again button calls back into this activity through that field.
     */
    private void showGatewayNotFound() {
        GatewayConnectNotFoundActivity.setGatewayAddInstruction(this);
        startActivityForResult(new Intent(this, GatewayConnectNotFoundActivity.class), 0);
    }

    /**
     * No scan runs in this method. It shows the overlay, and after a fixed 1000 ms delay it hides
     * the overlay and always opens GatewayConnectActivity.
     */
    public void searchGateway () {
        loadingView.setVisibility(View.VISIBLE);

        // A Handler built with no arguments posts to the calling thread's looper, which here is
        // the UI thread that delivered the click, so the views can be touched in run.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
                showGatewayConnect ();
            }
        }, 1000);
    }
}
