/*
 * Start screen: asks for permission to write external storage, shows the app version, and lets the
 * user pick server mode, stand-alone mode or the all-sensors view. It extends AppCompatActivity
 * rather than BaseActivity, so it shows no alarm popups, and result codes coming back from child
 * screens end here. Each resume clears the selected win server.
 */
package io.elvador.flirgwapp.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.allSensors.AllSensorsActivity;
import io.elvador.flirgwapp.ui.common.MyDialog;
import io.elvador.flirgwapp.ui.winServerInit.WinServerListActivity;

public class MainActivity extends AppCompatActivity {

    RelativeLayout loadingView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        requestWritePermission();

        // Stays null if the package lookup fails, and the version text is set anyway.
        String version = null;
        try {
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        loadingView = findViewById(R.id.loadingView);
        TextView tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText(String.format(getString(R.string.versionInfo), version));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back here from server mode drops the selected server; gatewayList is left as it
        // was.
        AppSystem.getWinServerModeControl().setCurServerToNull();
    }

    private void requestWritePermission() {
        // The request is made only while the permission is not yet granted, with request code 1.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    private void showNormalDialog(){

        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle("");
        dialog.setMessage("Please Check WiFi Connection and try again");

        dialog.setPositiveOnclickListener("Go to Wifi", new MyDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
            }
        });
        dialog.setNegativeOnclickListener(getString(R.string.cancel), new MyDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Hides loadingView after 5 seconds, posted on the looper of the thread that calls this.
     */
    private void showLoadingView(){
        loadingView = findViewById(R.id.loadingView);
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        }, 5 * 1000);
    }

    public void onLocalSeverClicked(View v){
        // The mode is set before the next screen starts, since that screen works through
        // AppSystem's current mode; server mode is started for a result, stand-alone mode is not.
        AppSystem.setCurrentMode(AppSystem.SYSTEM_MODE.WIN_SERVER);
        Intent intent = new Intent(this, WinServerListActivity.class);
        startActivityForResult(intent, 0);
    }

    public void onStandAloneClicked(View v){
        AppSystem.setCurrentMode(AppSystem.SYSTEM_MODE.STAND_ALONE);
        // Started with startActivity, so no result comes back here from GatewayListActivity.
        Intent intent = new Intent(this, GatewayListActivity.class);
        startActivity(intent);
    }

    public void onAllSensorsClicked(View v){
        Intent intent = new Intent(this, AllSensorsActivity.class);
        startActivityForResult(intent, 0);
    }
}
