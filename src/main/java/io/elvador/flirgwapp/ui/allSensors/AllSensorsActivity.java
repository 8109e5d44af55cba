/*
 * Hosts two ViewPager tabs, one for the local server's gateway list and one for standalone
 * gateways, with their titles taken from string resources. Both lists are refreshed on resume and
 * when a child activity returns a sensor deletion or an alarm setup change; a server configuration
 * update refreshes only the server tab. The hardware back key and the back button both end in
 * onBackClicked, which can finish with SENSOR_FINISH_INSTALL.
 */
package io.elvador.flirgwapp.ui.allSensors;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRWinServer;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.showGateway.MyViewPagerAdapter;

public class AllSensorsActivity extends BaseActivity {

    TabLayout tabLayout;
    ViewPager viewPager;

    FragmentAllSensorsWinServer mFragWinServer;
    FragmentAllSensorsStandAlone mFragStandAlone;

    /**
     * Static and public, so it can be set from outside this activity; onBackClicked reads and
     * clears it.
     */
    static public boolean isFinishInstall = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_sensors);

        tabLayout =   (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        MyViewPagerAdapter viewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
        mFragWinServer = new FragmentAllSensorsWinServer();
        // Each fragment gets this activity before its view is built, because its adapters use it
        // to start ShowSensorDataActivity for a result, so those results return to
        // onActivityResult here.
        mFragWinServer.activity = this;
        mFragStandAlone = new FragmentAllSensorsStandAlone();
        mFragStandAlone.activity = this;

        viewPagerAdapter.addFragment(mFragWinServer, getString(R.string.localServer));
        viewPagerAdapter.addFragment(mFragStandAlone, getString(R.string.standAlone));
        viewPager.setAdapter(viewPagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFragWinServer != null) mFragWinServer.updateAdapter();
        if (mFragStandAlone != null) mFragStandAlone.updateAdapter();
    }

    @Override
    public void winserverConfigUpdated(FLIRWinServer server) {
        if (mFragWinServer != null) mFragWinServer.updateAdapter();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed and routed through onBackClicked so the install-finished
            // result can be set before finishing.
            onBackClicked(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both result codes refresh both tabs and return early, skipping the superclass handling.
        if (resultCode == UiResult.DELETE_SENSOR
                || resultCode == UiResult.ALARM_SETUP_CHANGED) {
            if (mFragWinServer != null) mFragWinServer.updateAdapter();
            if (mFragStandAlone != null) mFragStandAlone.updateAdapter();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackClicked(View view) {
        // isFinishInstall is static, so it is cleared here to report SENSOR_FINISH_INSTALL only once.
        if (isFinishInstall) {
            isFinishInstall = false;
            setResult(UiResult.SENSOR_FINISH_INSTALL);
        }
        finish();
    }
}
