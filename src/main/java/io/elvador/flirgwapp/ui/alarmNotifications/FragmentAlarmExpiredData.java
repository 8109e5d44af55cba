/*
 * Second tab of the alarm screen: lists expired alarm groups from the shared
 * FLIRSensorAlarmManager and lets the user delete one or all of them after a confirmation dialog.
 * It listens to the manager while its view exists. Each update re-reads the expired list, pushes
 * it into the adapter and switches between the list and a "no list" text. Rows reach
 * removeAlarmList through the static reference this fragment stores in
 * ListViewAlarmNotificationsAdapter.
 */
package io.elvador.flirgwapp.ui.alarmNotifications;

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
import io.elvador.flirgwapp.ui.common.MyDialog;

import java.util.List;

public class FragmentAlarmExpiredData extends Fragment {
    View view;
    RelativeLayout layout;
    ListView listView;
    TextView tvNoList;
    Button btnDeleteAll;
    private List<FLIRSensorAlarmGroup> expiredAlarmGroupList;
    private ListViewAlarmNotificationsAdapter adapter;
    /**
     * Assigned by AlarmNotificationsActivity before this fragment is created, and read in
     * onCreateView.
     */
    static FLIRSensorAlarmManager sensorAlarmManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_alarm_notifications_expired_data, container, false);
        listView = (ListView)view.findViewById(R.id.listView);
        tvNoList = (TextView) view.findViewById(R.id.tvNoList);
        layout = (RelativeLayout) view.findViewById(R.id.layout);
        btnDeleteAll = (Button) view.findViewById(R.id.btnDeleteAll);
        btnDeleteAll.setOnClickListener(onDeleteAllClicked);
        // Paired with removeListener in onDestroyView, so the manager stops calling into a view
        // that has been torn down.
        sensorAlarmManager.addListener(sensorAlarmListener);
        expiredAlarmGroupList = sensorAlarmManager.getExpiredAlarmGroupList();

        // Gives the adapter's rows a way back to removeAlarmList; each new instance of this
        // fragment overwrites it.
        ListViewAlarmNotificationsAdapter.fragmentAlarmExpiredData = this;
        // The true flag puts the adapter in expired-group mode; the recent tab passes false.
        adapter = new ListViewAlarmNotificationsAdapter(view.getContext(), expiredAlarmGroupList, true);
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

    private void updateListView() {
        // The list is fetched again and the adapter's field is replaced, so notifyDataSetChanged
        // works on what the manager now returns.
        expiredAlarmGroupList = sensorAlarmManager.getExpiredAlarmGroupList();
        adapter.alarmGroupList = expiredAlarmGroupList;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // The empty check is posted so it runs after the list view has handled the data
            // change.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    scrollViewShowHide();
                }
            });
        }
    }

    private void scrollViewShowHide() {
        // With zero groups the list area is hidden and only the empty text shows; otherwise the
        // reverse.
        if (expiredAlarmGroupList.size() == 0) {
            tvNoList.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
        } else {
            tvNoList.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the manager whenever alarm groups change, so this tab refreshes even when another
     * screen made the change.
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
                // Removes the group from the manager, then reloads the list so the row and the
                // empty state update before the dialog closes.
                sensorAlarmManager.removeExpiredAlarmGroup(group);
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
    //endregion

    //region on deleting all alarm notifications
    private View.OnClickListener onDeleteAllClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {//on deleting all of alarm notifications
            final MyDialog myDialog = new MyDialog(view.getContext());
            myDialog.setTitle("");
            myDialog.setMessage(R.string.clearExpData);
            myDialog.setPositiveOnclickListener(R.string.Delete, new MyDialog.onPositiveOnclickListener() {
                @Override
                public void onPositiveClick() {
                    // Clears only expired groups; the recent tab has its own clear-all action.
                    sensorAlarmManager.removeAllExpiredAlarmGroup();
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
