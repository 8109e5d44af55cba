/*
 * Collects a manually entered network name, password and security choice, and hands them back to
 * the launching screen through static fields instead of the result intent. The spinner listener
 * turns the chosen index into a bit-flag security value. The continue handler reads both text
 * fields, stops on an empty name, and otherwise finishes with KEYIN_WIFI_INFO_FINISH. The caller
 * reads securityValue, ssid and psw once that result arrives.
 */
package io.elvador.flirgwapp.ui.addGateway;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.common.MyDialog;

public class NetworkAddActivity extends BaseActivity {
    /**
     * Each flag is a separate bit, so adding flags together gives the same value as OR-ing them,
     * as the spinner listener does.
     */
    static final int WEP_ENABLED = 1;
    static final int TKIP_ENABLED = 2;
    static final int AES_ENABLED = 4;
    static final int WPA_SECURITY = 0x200000;
    static final int WPA2_SECURITY = 0x400000;
    static final int WPA3_SECURITY = 0x1000000;
    static final int SHARED_ENABLED = 0x8000;
    static final int ENTERPRISE_ENABLED = 0x2000000;
    static final int WPS_ENABLED = 0x10000000;
    static final int IBSS_ENABLED = 0x20000000;

    /**
     * These are static so the launching activity can still read them after this one finishes; they
     * keep their last values across instances until overwritten, and securityValue starts at 0.
     */
    static int securityValue;
    static String ssid;
    static String psw;


    Spinner spinner;
    EditText etNetworkName;
    EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_add);

        spinner = findViewById(R.id.spinner);
        etNetworkName = findViewById(R.id.etNetworkName);
        etPassword = findViewById(R.id.etPassword);

        String[] securityNames = new String[] {
                "None",   // 0 " AUTHENT_OPEN "
                "WEP",    // 32769 "SHARED"
                "WPA",    // 2097158  WPA_PSK
                "WPA2"    // 4194310
        };

        ArrayAdapter<String> adapter = new ArrayAdapter(this, R.layout.spinner_item, securityNames);

        //BIND THE ADAPTER TO SPINNER.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        //SET LISTENER FOR RECEIVE WHEN USER SELECT SOME
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {

                // The index follows the order of securityNames, so reordering that array means
                // changing this mapping. For WPA2: 0x400000 + 2 + 4 = 0x400006 = 4194310.
                if(i == 0) securityValue = 0;
                else if(i == 1) securityValue = SHARED_ENABLED +WEP_ENABLED ;                              //0x8001;
                else if(i == 2) securityValue = WPA_SECURITY + TKIP_ENABLED + AES_ENABLED ; //0x200006;
                else if(i == 3) securityValue = WPA2_SECURITY + TKIP_ENABLED + AES_ENABLED;                           //0x400006;


            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });

    }


    /**
     * Both buttons of this failure prompt only dismiss it, so the user stays on the entry form to
     * edit the values.
     */
    public void showNormalDialog(){
        final MyDialog myDialog=new MyDialog (this);
        myDialog.setTitle("");
        myDialog.setMessage("Connect Fail, please verify the detail and retry.");
        myDialog.setPositiveOnclickListener("Try Again", new MyDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                myDialog.dismiss();
            }
        });
        myDialog.setNegativeOnclickListener(getString(R.string.cancel), new MyDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                myDialog.dismiss();
            }
        });

        myDialog.show();
    }

    @Override
    public void onBackClicked(View v) {
        finish();
    }


    public void onContinueClicked(View v) {
        // The static fields are overwritten even when the name check below then returns, so they
        // may hold an empty name while no result is set.
        ssid = etNetworkName.getText().toString();
        psw = etPassword.getText().toString();

        // An empty name returns silently and leaves the screen open; an empty password is
        // accepted.
        if(ssid.length() == 0)  return;

        // The result must be set before finish() so the caller's onActivityResult sees this code.
        setResult(UiResult.KEYIN_WIFI_INFO_FINISH);
        finish();
    }
}
