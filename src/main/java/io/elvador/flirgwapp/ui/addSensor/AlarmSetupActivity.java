/*
 * Lets the user view, add, edit and remove the alarm thresholds of the sensor that
 * AddSensorManager is currently editing, writing every change straight into that sensor's
 * FLIRSensorAlarmSetup. The screen shows one row per channel (acceleration X, Y, Z, temperature)
 * that has a max or min threshold set, held as two parallel lists, tvType for the label and tvData
 * for the threshold text, which the adapter reads by index. The cur* fields are scratch state:
 * setCurUnit and setCurMaxMinValue must run for a channel before its row text is built or its
 * dialog is opened. Adding goes through a spinner of unused channels and then DialogAlarmSetup,
 * editing reuses that dialog on an existing row, and the unit dialog rebuilds the whole list from
 * the alarm setup. The adapter calls back into this screen through its static alarmSetupActivity
 * field, which is set in onCreate and cleared in onDestroy.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmSetup;
import io.elvador.flirgwapp.dataModel.FLIRUnit;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.modeControl.AddSensorManager;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.common.DialogAlarmSetup;
import io.elvador.flirgwapp.ui.common.DialogSensorUnitSetup;
import io.elvador.flirgwapp.ui.common.MyDialog;
import io.elvador.flirgwapp.ui.common.PixelUtil;
import io.elvador.flirgwapp.ui.common.ScrollViewDynamicHeight;
import io.elvador.flirgwapp.ui.common.SpinnerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlarmSetupActivity extends BaseActivity {

    /**
     * Shared with AddSensorManager, so threshold edits made here are visible to later screens in
     * the flow, such as SensorConfirmActivity.
     */
    FLIRVSensor sensor;

    TextView tvContent;
    ListView listView;
    RelativeLayout topLayout;
    TextView tvNoList;
    RelativeLayout buttonLayout;
    Button btnAddAlarm;
    View transparentView;

    ListViewAlarmAdapter adapter;

    /**
     * Row labels; index i here matches index i in tvData, so both lists must always be added to
     * and removed from together.
     */
    private List<String> tvType = new ArrayList<>();
    private List<String> tvData = new ArrayList<>();
    /**
     * Scratch list for the add-alarm spinner, refilled on each click with the channel types not
     * yet in tvType.
     */
    private List<String> typeList = new ArrayList<>();

    String curType;

    FLIRUnit.ACCELERATION curAccUnit; // current acceleration unit
    FLIRUnit.TEMPERATURE curTempUnit; // current temp unit

    String curUnit;

    Number curMaxValue;
    Number curMinValue;
    boolean curMaxEnable;
    boolean curMinEnable;

    FLIRSensorAlarmSetup alarmSetup;

    /**
     * Channel labels in a fixed order; index 3 is the temperature channel and the fallback in
     * every if/else chain below.
     */
    String[] list = {"Acceleration X", "Acceleration Y", "Acceleration Z", "Temperature"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_setup);

        sensor = AddSensorManager.instance().getEditingSensor();
        alarmSetup = sensor.getAlarmSetup();


        listView = (ListView) findViewById(R.id.listView);
        topLayout = (RelativeLayout) findViewById(R.id.topLayout);
        tvContent = (TextView) findViewById(R.id.tvContent);
        tvNoList = (TextView) findViewById(R.id.tvNoList);
        buttonLayout = (RelativeLayout) findViewById(R.id.buttonLayout);
        btnAddAlarm = (Button) findViewById(R.id.btnAddAlarm);
        transparentView = findViewById(R.id.transparentView);
        Button btnUnits = (Button) findViewById(R.id.btnUnits);

        // update ui

        tvContent.setText(getString(R.string.setupAlarms, sensor.getName()));

        // init data

        initAlarmType();
        // Set before the adapter is built so that row clicks can reach editAlarmType and
        // removeAlarm on this instance.
        ListViewAlarmAdapter.alarmSetupActivity = this;
        adapter = new ListViewAlarmAdapter(this, tvType, tvData, true);
        listView.setAdapter(adapter);
        btnUnits.setOnClickListener(onUnitSetupClicked);
        ScrollViewDynamicHeight.setDynamicHeight(listView);

        updateListView();
        updateScrollView();
        updateBtnAddAlarmEnable();
    }

    /**
     * Adds a row for each channel whose max or min is non-null, in the fixed order X, Y, Z,
     * temperature, so rows start out in that order.
     */
    private void initAlarmType() {
        if (alarmSetup.getAccXMax() != null || alarmSetup.getAccXMin() != null)
            initAlarm(list[0]);

        if (alarmSetup.getAccYMax() != null || alarmSetup.getAccYMin() != null)
            initAlarm(list[1]);

        if (alarmSetup.getAccZMax() != null || alarmSetup.getAccZMin() != null)
            initAlarm(list[2]);

        if (alarmSetup.getTempMax() != null || alarmSetup.getTempMin() != null)
            initAlarm(list[3]);
    }

    /**
     * Builds the row text from the channel's stored values. With max 5.0, min null and unit "g",
     * the row reads "> 5.00 g". The combined branch is not reached from initAlarmType when both
     * values are null, because a row is only made when at least one is set.
     */
    private void initAlarm(String type) {
        tvType.add(type);
        setCurUnit(type);
        setCurMaxMinValue(type);
        if (curMaxValue == null && curMinValue != null) {
            tvData.add("< " + toStr(curMinValue) + " " + curUnit);
        } else if (curMaxValue != null && curMinValue == null) {
            tvData.add("> " + toStr(curMaxValue) + " " + curUnit);
        } else
            tvData.add("> " + toStr(curMaxValue) + " " + curUnit + " , < " +
                    toStr(curMinValue) + " " + curUnit);
    }

    /**
     * Formats to two decimals in the default locale, for example 3.5 gives "3.50".
     */
    String toStr(Number v) {
        return String.format("%.02f", v);
    }

    /**
     * Uses the temperature unit only for the "Temperature" label; every other label is treated as
     * acceleration. The unused unit is set to NONE so DialogAlarmSetup can tell which kind it is
     * editing.
     */
    private void setCurUnit(String type) {
        if (type.equals("Temperature")) {
            curAccUnit = FLIRUnit.ACCELERATION.NONE;
            curTempUnit = alarmSetup.getTemperatureUnit();
            curUnit = curTempUnit.toString();
        } else {
            curTempUnit = FLIRUnit.TEMPERATURE.NONE;
            curAccUnit = alarmSetup.getAccelerationUnit();
            curUnit = curAccUnit.toString();
        }
    }

    /**
     * Copies the stored max/min values and their enable flags for the given channel into the cur*
     * fields that showUnitSet passes to the dialog.
     */
    private void setCurMaxMinValue(String type) {
        if (type.equals(list[0])) {
            curMaxValue = alarmSetup.getAccXMax();
            curMinValue = alarmSetup.getAccXMin();
            curMaxEnable = alarmSetup.getAccXMaxEnable();
            curMinEnable = alarmSetup.getAccXMinEnable();
        } else if (type.equals(list[1])) {
            curMaxValue = alarmSetup.getAccYMax();
            curMinValue = alarmSetup.getAccYMin();
            curMaxEnable = alarmSetup.getAccYMaxEnable();
            curMinEnable = alarmSetup.getAccYMinEnable();
        } else if (type.equals(list[2])) {
            curMaxValue = alarmSetup.getAccZMax();
            curMinValue = alarmSetup.getAccZMin();
            curMaxEnable = alarmSetup.getAccZMaxEnable();
            curMinEnable = alarmSetup.getAccZMinEnable();
        } else {
            curMaxValue = alarmSetup.getTempMax();
            curMinValue = alarmSetup.getTempMin();
            curMaxEnable = alarmSetup.getTempMaxEnable();
            curMinEnable = alarmSetup.getTempMinEnable();
        }
    }

    /**
     * Clears a channel by setting both its min and max to null, which also makes countAlarmNumber
     * stop counting it.
     */
    private void removeAlarm(String alarmType) {
        if (alarmType.equals(list[0]))
            alarmSetup.setAccX(null, null);
        else if (alarmType.equals(list[1]))
            alarmSetup.setAccY(null, null);
        else if (alarmType.equals(list[2]))
            alarmSetup.setAccZ(null, null);
        else
            alarmSetup.setTemperature(null, null);
    }

    /**
     * Sizes the transparent spacer so that the list plus the spacer fill the space between the
     * header text and the button bar.
     */
    private void updateScrollView() {
        // A height of 0 means the view has not been laid out yet, so the measurement is retried on
        // the view's message queue after layout.
        if (tvContent.getHeight() == 0) {
            tvContent.post(new Runnable() {
                @Override
                public void run() {
                    updateScrollView();
                }
            });
            return;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        RelativeLayout.LayoutParams bp = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
        RelativeLayout.LayoutParams tp = (RelativeLayout.LayoutParams) transparentView.getLayoutParams();

        int screenHeight = PixelUtil.getScreenHeight(this);
        int topBarHeight = topLayout.getHeight();
        int contentHeight = tvContent.getHeight();

        // Example: screen 1920, top bar 150, content 200, list margin 20, buttons 160, button
        // margin 30 gives a free height of 1360.
        int freeHeight = screenHeight - topBarHeight - contentHeight - lp.topMargin
                - buttonLayout.getHeight() - bp.topMargin;

        int scrollViewHeight = ScrollViewDynamicHeight.getListViewTotalHeight();

        // With a free height of 1360 and a list of 600, the spacer becomes 760. A list that is as
        // tall as the space or taller gets no spacer.
        if (freeHeight > scrollViewHeight) {
            // needs to increase the transparent View
            if (scrollViewHeight < 0)
                scrollViewHeight = 0;
            tp.height = freeHeight - scrollViewHeight;
        } else {
            // it occupies the whole height
            tp.height = 0;
        }

        transparentView.setLayoutParams(tp);
        transparentView.requestLayout();
    }

    int alarmNumber = 0;

    /**
     * Counts the channels that have any threshold set, from 0 to 4, using the same non-null test
     * as initAlarmType.
     */
    private int countAlarmNumber() {
        alarmNumber = 0;
        if (alarmSetup.getAccXMax() != null || alarmSetup.getAccXMin() != null)
            alarmNumber++;
        if (alarmSetup.getAccYMax() != null || alarmSetup.getAccYMin() != null)
            alarmNumber++;
        if (alarmSetup.getAccZMax() != null || alarmSetup.getAccZMin() != null)
            alarmNumber++;
        if (alarmSetup.getTempMax() != null || alarmSetup.getTempMin() != null)
            alarmNumber++;

        return alarmNumber;
    }

    private void updateListView() {
        if (countAlarmNumber() == 0)
            tvNoList.setVisibility(View.VISIBLE);
        else
            tvNoList.setVisibility(View.GONE);
    }

    /**
     * edit alarm type item click event
     */
    public void editAlarmType(int position) {
        // curType must be set before showUnitSet, which reads it to choose which channel to load
        // and save.
        curType = tvType.get(position);
        showUnitSet(position, true);
    }

    /**
     * remove alarm item click event
     */
    public void removeAlarm(final int position) {
        // Asks for confirmation; nothing is changed until Delete is pressed.
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle("");
        myDialog.setMessage("Remove " + tvType.get(position) + "?");
        myDialog.setPositiveOnclickListener("Delete", new MyDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                // Reads the label at this position before the list entries are removed, because
                // removal shifts later indexes down.
                removeAlarm(tvType.get(position));
                tvType.remove(position);
                tvData.remove(position);
                adapter.notifyDataSetChanged();
                // Height and spacer are recomputed after the row count changes; updateScrollView
                // relies on the list's new total height.
                ScrollViewDynamicHeight.setDynamicHeight(listView);

                updateListView();
                updateBtnAddAlarmEnable();
                updateScrollView();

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

    /**
     * opens the unit setup dialog and rebuilds the alarm list when it is done
     */
    View.OnClickListener onUnitSetupClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogSensorUnitSetup.alarmSetup = alarmSetup;
            final DialogSensorUnitSetup dlg = new DialogSensorUnitSetup();
            dlg.show(getSupportFragmentManager(), "DialogSensorUnitSetup");
            dlg.setOnUnitSetup(new GeneralOnDone() {
                @Override
                public void onDone(Object data, int errCode, Object extraData) {
                    tvType.clear();
                    tvData.clear();
                    initAlarmType();

                    // These are the same list objects the adapter already holds, so this
                    // assignment keeps it pointed at the rebuilt contents.
                    adapter.type = tvType;
                    adapter.data = tvData;
                    adapter.notifyDataSetChanged();

                    updateListView();
                    updateScrollView();
                }
            });
        }
    };

    private void updateBtnAddAlarmEnable() {
        // With all four channels in use, the spinner in onAddAlarmClicked would have nothing left
        // to offer, so adding is disabled.
        if (countAlarmNumber() == 4)
            btnAddAlarm.setEnabled(false);
        else
            btnAddAlarm.setEnabled(true);
    }

    /**
     * Opens the threshold dialog for curType. position is only read on the edit path, and
     * isEditUnit chooses between updating that row and appending a new one.
     */
    private void showUnitSet(final int position, final boolean isEditUnit) {

        // These calls also fix curUnit, which the row text below uses after the dialog closes.
        setCurUnit(curType);
        setCurMaxMinValue(curType);

        final DialogAlarmSetup unitSetDlg = new DialogAlarmSetup();
        unitSetDlg.init(curAccUnit, curTempUnit, curMinValue, curMaxValue, curMinEnable, curMaxEnable,
                alarmSetup.getIsoStandard());
        unitSetDlg.setPositiveOnclickListener(getString(R.string.NEXT), new DialogAlarmSetup.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {

                // The ISO standard is saved to the setup as a whole, not per channel.
                alarmSetup.setIsoStandard(unitSetDlg.getIsoStandard());

                Double max, min;
                max = unitSetDlg.getMax();
                min = unitSetDlg.getMin();
                boolean minEnable = unitSetDlg.isMinEnable();
                boolean maxEnable = unitSetDlg.isMaxEnable();
                // Writes the values straight into the shared setup; a null min or max removes that
                // side of the threshold.
                if (curType.equals("Acceleration X")) {
                    alarmSetup.setAccX(min, max);
                    alarmSetup.setAccXMinEnable(minEnable);
                    alarmSetup.setAccXMaxEnable(maxEnable);
                } else if (curType.equals("Acceleration Y")) {
                    alarmSetup.setAccY(min, max);
                    alarmSetup.setAccYMinEnable(minEnable);
                    alarmSetup.setAccYMaxEnable(maxEnable);
                } else if (curType.equals("Acceleration Z")) {
                    alarmSetup.setAccZ(min, max);
                    alarmSetup.setAccZMinEnable(minEnable);
                    alarmSetup.setAccZMaxEnable(maxEnable);
                } else {
                    alarmSetup.setTemperature(min, max);
                    alarmSetup.setTempMinEnable(minEnable);
                    alarmSetup.setTempMaxEnable(maxEnable);
                }

                if (isEditUnit)
                    setAlarmValue(max, min, position);
                else {
                    tvType.add(curType);
                    // Row text follows the same three cases as initAlarm, but here the choice
                    // rests on max or min alone being null.
                    if (max == null)
                        tvData.add("< " + toStr(min) + " " + curUnit);
                    else if (min == null)
                        tvData.add("> " + toStr(max) + " " + curUnit);
                    else
                        tvData.add("> " + toStr(max) + " " + curUnit + " , < " + toStr(min) + " " + curUnit);
                    adapter.notifyDataSetChanged();
                    ScrollViewDynamicHeight.setDynamicHeight(listView);

                    // A row was just added, so the empty-list label can be hidden without
                    // recounting.
                    tvNoList.setVisibility(View.GONE);
                    updateBtnAddAlarmEnable();
                    updateScrollView();
                }

                unitSetDlg.dismiss();
            }
        });

        unitSetDlg.setNegativeOnclickListener(getString(R.string.cancel), new DialogAlarmSetup.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                unitSetDlg.dismiss();
            }
        });
        unitSetDlg.show(getSupportFragmentManager(), "DialogAlarmSetup");
    }

    /**
     * Replaces the text of an existing row using the curUnit left by showUnitSet; the row label
     * and order stay the same.
     */
    public void setAlarmValue(Double max, Double min, int position) {
        if (max == null && min != null)
            tvData.set(position, "< " + toStr(min) + " " + curUnit);
        else if (max != null && min == null)
            tvData.set(position, "> " + toStr(max) + " " + curUnit);
        else
            tvData.set(position, "> " + toStr(max) + " " + curUnit + " , < " + toStr(min) + " " + curUnit);
        adapter.notifyDataSetChanged();
    }

    /**
     * handle back button
     */
    @Override
    public void onBackClicked(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // A newer screen may already have set the field; only this screen's own is cleared.
        if (ListViewAlarmAdapter.alarmSetupActivity == this)
            ListViewAlarmAdapter.alarmSetupActivity = null;
        super.onDestroy();
    }

    /**
     * add alarm item
     */
    public void onAddAlarmClicked(View view) {
        // Offers only channels that don't have a row yet, in the fixed order of list.
        typeList.clear();
        typeList.addAll(Arrays.asList(list));
        typeList.removeAll(tvType);

        final SpinnerDialog myDialog = new SpinnerDialog();
        myDialog.setTitle(R.string.selectAlarmType);
        myDialog.setMessage(R.string.Type);
        myDialog.setSpinnerList(typeList);
        myDialog.setPositiveOnclickListener(R.string.NEXT, new SpinnerDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                curType = myDialog.getName();
                // The position given here is not read on the add path, since isEditUnit is false.
                showUnitSet(tvType.size() + 1, false);
                myDialog.dismiss();
            }
        });

        myDialog.setNegativeOnclickListener(R.string.cancel, new SpinnerDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                myDialog.dismiss();
            }
        });

        myDialog.show(getSupportFragmentManager(), "UnitSetDialog");
    }

    /**
     * continue button click event
     */
    public void onContinueClicked(View view) {
        // Opens the confirmation step with request code 0; this screen stays on the back stack.
        Intent intent = new Intent(this, SensorConfirmActivity.class);
        startActivityForResult(intent, 0);
    }

}
