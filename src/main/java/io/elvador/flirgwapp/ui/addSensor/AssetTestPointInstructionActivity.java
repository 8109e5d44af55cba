/*
 * Shows the asset test point instructions and, when continue is tapped, opens
 * SensorConfigureActivity with request code 0; it keeps no state of its own.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.BaseActivity;

public class AssetTestPointInstructionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_testpoint_instruction);
    }


    public void onContinueClicked(View view) {
        Intent intent = new Intent(this, SensorConfigureActivity.class);
        startActivityForResult(intent, 0);
    }
}
