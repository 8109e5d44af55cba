/*
 * Introductory install step whose continue button opens the sensor list.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.BaseActivity;

public class SensorInstallOverviewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_install_overview);
    }

    public void onContinueClicked(View view) {
        // Started for a result with request code 0.
        startActivityForResult(new Intent(this, SensorListActivity.class), 0);
    }
}
