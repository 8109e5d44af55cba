/*
 * First tab of the alarm screen: lists recent alarm groups from the shared FLIRSensorAlarmManager,
 * lets the user delete one or all of them after a confirmation dialog, and opens a group's sensor
 * data in ShowSensorDataActivity. While its view exists it listens to the manager. Each update
 * re-reads the recent list into the adapter and switches between the list and a "no list" text.
 * Rows call back into this fragment through the static reference it stores in
 * ListViewAlarmNotificationsAdapter.
 */
package io.elvador.flirgwapp.ui.alarmNotifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmGroup;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmManager;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.ui.common.MyDialog;
import io.elvador.flirgwapp.ui.showGateway.ShowSensorDataActivity;

import java.util.List;

public class FragmentAlarmRecentData extends Fragment {
    private List<FLIRSensorAlarmGroup> alarmGroupList;
    View view;
    RelativeLayout layout;
    ListView listView;
    TextView tvNoList;
    Button btnDeleteAll;
    private ListViewAlarmNotificationsAdapter adapter;

    /**
     * Set by AlarmNotificationsActivity before the fragment is created; onCreateView reads it
     * straight away.
     */
    static FLIRSensorAlarmManager sensorAlarmManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_alarm_notifications_recent_data, container, false);
        listView = (ListView)view.findViewById(R.id.listView);
        tvNoList = (TextView) view.findViewById(R.id.tvNoList);
        layout = (RelativeLayout) view.findViewById(R.id.layout);
        btnDeleteAll = (Button) view.findViewById(R.id.btnDeleteAll);
        btnDeleteAll.setOnClickListener(onDeleteAllClicked);
        // The registration lasts from view creation until onDestroyView, matching the life of the
        // views the listener updates.
        sensorAlarmManager.addListener(sensorAlarmListener);
        alarmGroupList = sensorAlarmManager.getAlarmGroupList();

        // Lets row actions reach removeAlarmList and showSensorDataPage; each new instance
        // replaces the previous reference.
        ListViewAlarmNotificationsAdapter.fragmentAlarmRecentData = this;
        // false selects the adapter's recent-alarm mode; the expired tab passes true.
        adapter = new ListViewAlarmNotificationsAdapter(view.getContext(), alarmGroupList, false);
        listView.setAdapter(adapter);
        listView.setFocusable(false);

        scrollViewShowHide();
        return view;
    }

    @Override
    public void onDestroyView() {
        sensorAlarmManager.removeListener(sensorAlarmListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows when the tab comes back, for example from the sensor data screen,
        // without re-reading the list from the manager.
        adapter.notifyDataSetChanged();
    }

    private void updateListView() {
        // Puts the list the manager now returns into the adapter before notifying, so the rows and
        // the empty check below use the same data.
        alarmGroupList = sensorAlarmManager.getAlarmGroupList();
        adapter.alarmGroupList = alarmGroupList;
        if (adapter != null)
            adapter.notifyDataSetChanged();

        // Unlike the expired tab, the empty check here runs at once rather than being posted.
        scrollViewShowHide();
    }

    private void scrollViewShowHide() {
        // Zero groups hides the list area and shows the empty text; any other count does the
        // reverse.
        if (alarmGroupList.size() == 0) {
            tvNoList.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
        } else {
            tvNoList.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fired by the manager when alarm groups change, keeping this tab in step with changes made
     * elsewhere.
     */
    FLIRSensorAlarmManager.Listener sensorAlarmListener = new FLIRSensorAlarmManager.Listener() {
        @Override
        public void alarmGroupUpdated() {
            updateListView();
        }
    };

    //region listeners
    public void removeAlarmList(final FLIRSensorAlarmGroup group) {
        final MyDialog myDialog = new MyDialog(view.getContext());
        myDialog.setTitle("");
        myDialog.setMessage(R.string.clearAlarmNoti);
        myDialog.setPositiveOnclickListener(R.string.Delete, new MyDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                // The adapter is notified, then the list is reloaded from the manager so both the
                // removed row and the empty state update.
                sensorAlarmManager.removeAlarmGroup(group);
                adapter.notifyDataSetChanged();
                updateListView();
                myDialog.dismiss();
            }
        });
        myDialog.setNegativeOnclickListener(R.string.cancel, new MyDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }

    public void showSensorDataPage(FLIRVSensor sensor, long timeStamp, int selectedDataStep) {
        // Static state has to be set before the activity starts, because the sensor and timestamp
        // travel through init rather than the Intent; the flag marks the screen as opened from an
        // alarm.
        ShowSensorDataActivity.isRealTimeAlarm = true;
        ShowSensorDataActivity.init(sensor, timeStamp);
        Intent intent = new Intent(view.getContext(), ShowSensorDataActivity.class);
        startActivityForResult(intent, 0);
    }
    //endregion

    //region on deleting all alarm notifications
    private View.OnClickListener onDeleteAllClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {//on deleting all of alarm notifications
            final MyDialog myDialog = new MyDialog(view.getContext());
            myDialog.setTitle("");
            myDialog.setMessage(R.string.clearRecentData);
            myDialog.setPositiveOnclickListener(R.string.Delete, new MyDialog.onPositiveOnclickListener() {
                @Override
                public void onPositiveClick() {
                    // Clears only recent groups; expired ones stay in the other tab.
                    sensorAlarmManager.removeAllRecentAlarmGroup();
                    updateListView();
                    myDialog.dismiss();
                }
            });
            myDialog.setNegativeOnclickListener(R.string.cancel, new MyDialog.onNegativeOnclickListener() {
                @Override
                public void onNegativeClick() {
                    myDialog.dismiss();
                }
            });
            myDialog.show();
        }
    };
    //endregion
}
