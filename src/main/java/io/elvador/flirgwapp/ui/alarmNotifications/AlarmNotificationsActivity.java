/*
 * Shows recent and expired alarm notifications as two swipeable tabs backed by MyViewPagerAdapter,
 * with the tab strip bound to the pager. It fetches the shared FLIRSensorAlarmManager instance and
 * writes it into each fragment's static field before creating that fragment. Both fragments read
 * that field in onCreateView to load their lists and register their listeners.
 */
package io.elvador.flirgwapp.ui.alarmNotifications;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmGroup;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmManager;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.showGateway.MyViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AlarmNotificationsActivity extends BaseActivity {
    TabLayout tabLayout;
    ViewPager viewPager;
    List<FLIRSensorAlarmGroup> expiredAlarmGroupList = new ArrayList<>();
    List<FLIRSensorAlarmGroup> alarmGroupList = new ArrayList<>();

    //region for 1st tab Recent data
    RelativeLayout view, layout;
    ListView listView;
    TextView tvNoList;
    ListViewAlarmNotificationsAdapter adapter;
//endregion
    //region for 2nd tab Expired data
    ListViewAlarmNotificationsAdapter adapterExpiredData;
//endregion

    static FLIRSensorAlarmManager sensorAlarmManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_notifications);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        sensorAlarmManager = FLIRSensorAlarmManager.instance();

        MyViewPagerAdapter adapter = new MyViewPagerAdapter(getSupportFragmentManager());
        // Must be assigned before the fragment's view is created, because its onCreateView reads
        // this field right away.
        FragmentAlarmRecentData.sensorAlarmManager = sensorAlarmManager;
        adapter.addFragment(new FragmentAlarmRecentData(), getString(R.string.recentData));
        FragmentAlarmExpiredData.sensorAlarmManager = sensorAlarmManager;
        adapter.addFragment(new FragmentAlarmExpiredData(), getString(R.string.expiredData));
        viewPager.setAdapter(adapter);
        // TabLayout builds its tabs from the pager's adapter, so the adapter has to be set on the
        // pager first.
        tabLayout.setupWithViewPager(viewPager);

    }

    //region listeners
    @Override
    public void onBackClicked(View v) {
        finish();
    }
    //endregion
}
