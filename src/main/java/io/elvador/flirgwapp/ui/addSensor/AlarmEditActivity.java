/*
 * Edits the min and max alarm bounds of the sensor in the static sensor field, for three
 * acceleration axes and temperature. onCreate takes the setup from deepDuplicate and turns each
 * type that has a bound into one row: the label goes in tvType and the bound text in tvData, at
 * the same index, for ListViewAlarmAdapter. Dialogs for adding, editing and removing rows write
 * into alarmSetup, update both lists and set isModify, and a unit change rebuilds every row. Only
 * onSaveClicked hands the setup to ModuleBrigde.setAlarmSetup; backing out with changes asks
 * first.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.os.Bundle;
import android.view.KeyEvent;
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
import io.elvador.flirgwapp.dataModel.ModuleBrigde;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.common.DialogAlarmSetup;
import io.elvador.flirgwapp.ui.common.DialogSensorUnitSetup;
import io.elvador.flirgwapp.ui.common.MyDialog;
import io.elvador.flirgwapp.ui.common.PixelUtil;
import io.elvador.flirgwapp.ui.common.ScrollViewDynamicHeight;
import io.elvador.flirgwapp.ui.common.SpinnerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlarmEditActivity extends BaseActivity {
    FLIRSensorAlarmSetup alarmSetup;
    /**
     * Must be set before the screen starts, because onCreate reads it at once and a null here
     * throws a NullPointerException. onSaveClicked passes this same sensor to ModuleBrigde.
     */
    public static FLIRVSensor sensor;

    /**
     * Labels of the four alarm types, also used as keys. Indexes 0 to 2 are the acceleration axes
     * and 3 is temperature. The value branches send any label other than the first three to the
     * temperature case.
     */
    String[] list = {"Acceleration X", "Acceleration Y", "Acceleration Z", "Temperature"};

    /**
     * Scratch state for one type at a time, filled by setCurUnit and setCurMaxMinValue. initAlarm,
     * showUnitSet and setAlarmValue read it, so those setters must first run for the right type.
     */
    FLIRUnit.ACCELERATION curAccUnit;
    FLIRUnit.TEMPERATURE curTempUnit;
    Number curMaxValue;
    Number curMinValue;
    String curType;
    String curUnit;

    ListView listView;
    Button btnAddAlarm;
    RelativeLayout buttonLayout,topLayout;
    TextView tvTitle,tvNoList;
    ListViewAlarmAdapter adapter;
    View transparentView;

    /**
     * Parallel lists shown by the adapter: entry i of tvType is an alarm label and entry i of
     * tvData is its bound text, so every add, remove or set touches both lists at the same index.
     */
    private List<String> tvType = new ArrayList<>();
    private List<String> tvData = new ArrayList<>();
    /**
     * Types offered by the add dialog, rebuilt each time in onAddAlarmClicked.
     */
    private List<String> typeList = new ArrayList<>();

    /**
     * Enable flags for the current type, overwritten by setCurMaxMinValue before each dialog is
     * prefilled.
     */
    boolean isMinEnable=true;
    boolean isMaxEnable=true;
    /**
     * Last result of countAlarmNumber, from 0 to 4.
     */
    int alarmNumber = 0;
    /**
     * Set by any confirmed edit; decides whether save writes the setup and whether back asks
     * before closing.
     */
    boolean isModify=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_edit);
        // Every edit in this screen goes to this object, and it reaches the sensor only through
        // onSaveClicked.
        alarmSetup = AlarmEditActivity.sensor.getAlarmSetup().deepDuplicate();

        listView = findViewById(R.id.listView);
        topLayout = findViewById(R.id.topLayout);
        tvTitle = findViewById(R.id.tvTitle);
        tvNoList = findViewById(R.id.tvNoList);
        buttonLayout = findViewById(R.id.buttonLayout);
        btnAddAlarm = findViewById(R.id.btnAddAlarm);
        transparentView = findViewById(R.id.transparentView);
        final Button button = findViewById(R.id.btnUnits);

        tvTitle.setText(AlarmEditActivity.sensor.getAssetName());

        // Fills tvType and tvData before the adapter is built over the same lists.
        initAlarmType();

        typeList.addAll(Arrays.asList(list));

        // Gives ListViewAlarmAdapter a static reference to this screen; onDestroy clears it again.
        ListViewAlarmAdapter.alarmEditActivity = this;
        adapter = new ListViewAlarmAdapter(this, tvType, tvData,false);
        listView.setAdapter(adapter);

        button.setOnClickListener(onUnitSetupClicked);

        // Sizes the list to its rows before the filler height is worked out from
        // ScrollViewDynamicHeight's total, the same order used after each later change.
        ScrollViewDynamicHeight.setDynamicHeight(listView);
        updateListView();
        updateScrollView();
        updateBtnAddAlarmEnable();

    }

    /**
     * Adds one row for each type that has at least a min or a max bound, in the fixed order X, Y,
     * Z, temperature.
     */
    private void initAlarmType() {
        if (alarmSetup.getAccXMax() != null || alarmSetup.getAccXMin() != null){
            initAlarm(list[0]);
        }

        if (alarmSetup.getAccYMax() != null || alarmSetup.getAccYMin() != null){
            initAlarm(list[1]);
        }

        if (alarmSetup.getAccZMax() != null || alarmSetup.getAccZMin() != null){
            initAlarm(list[2]);
        }

        if (alarmSetup.getTempMax() != null || alarmSetup.getTempMin() != null){
            initAlarm(list[3]);
        }
    }

    /**
     * Appends the row for alarmType. A min alone gives for example "< 1.50 " plus the unit, and a
     * max alone gives "> 3.00 " plus the unit. Both bounds give the max part, then " , ", then the
     * min part. Callers pass only types that have at least one bound.
     */
    private void initAlarm(String alarmType) {
        tvType.add(alarmType);
        setCurUnit(alarmType);
        setCurMaxMinValue(alarmType);
        if (curMaxValue == null && curMinValue!= null){
            tvData.add("< "+ toStr(curMinValue) +" " + curUnit);
        } else if (curMaxValue != null && curMinValue == null){
            tvData.add("> "+ toStr(curMaxValue) + " "  + curUnit);
        } else {
            tvData.add("> "+ toStr(curMaxValue)  + " " + curUnit + " , "
                    + "< "+ toStr(curMinValue) +" "+curUnit);
        }
    }

    /**
     * Temperature gets the setup's temperature unit with ACCELERATION.NONE, and any other label
     * gets the acceleration unit with TEMPERATURE.NONE, so the dialog receives one real unit and
     * one NONE. curUnit is the text shown after each value.
     */
    private void setCurUnit(String alarmType) {
        if (alarmType.equals("Temperature")) {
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
     * Loads the type's two bounds and their enable flags into the cur fields. A null bound counts
     * as not set, as it does in countAlarmNumber.
     */
    private void setCurMaxMinValue(String alarmType) {
        if (alarmType.equals(list[0])) {
            curMaxValue = alarmSetup.getAccXMax();
            curMinValue = alarmSetup.getAccXMin();
            isMinEnable = alarmSetup.getAccXMinEnable();
            isMaxEnable = alarmSetup.getAccXMaxEnable();
        } else if (alarmType.equals(list[1])) {
            curMaxValue = alarmSetup.getAccYMax();
            curMinValue = alarmSetup.getAccYMin();
            isMinEnable = alarmSetup.getAccYMinEnable();
            isMaxEnable = alarmSetup.getAccYMaxEnable();
        } else if (alarmType.equals(list[2])) {
            curMaxValue = alarmSetup.getAccZMax();
            curMinValue = alarmSetup.getAccZMin();
            isMinEnable = alarmSetup.getAccZMinEnable();
            isMaxEnable = alarmSetup.getAccZMaxEnable();
        } else {
            curMaxValue = alarmSetup.getTempMax();
            curMinValue = alarmSetup.getTempMin();
            isMinEnable = alarmSetup.getTempMinEnable();
            isMaxEnable = alarmSetup.getTempMaxEnable();
        }
    }

    /**
     * Clears both bounds of the type, which removes it from countAlarmNumber and from the next
     * initAlarmType rebuild.
     */
    private void removeAlarm(String alarmType) {
        if (alarmType.equals(list[0])) {
            alarmSetup.setAccX(null, null);
        } else if (alarmType.equals(list[1])) {
            alarmSetup.setAccY(null, null);
        } else if (alarmType.equals(list[2])) {
            alarmSetup.setAccZ(null, null);
        } else {
            alarmSetup.setTemperature(null, null);
        }
    }


    /**
     * Sizes transparentView to fill the screen space left below the list. Views report a height of
     * 0 until layout has run, so while buttonLayout has no height the method posts itself and
     * tries again later from the message queue.
     */
    private void updateScrollView() {
        if (buttonLayout.getHeight() == 0) {
            buttonLayout.post(new Runnable() {
                public void run() {
                    updateScrollView();
                }
            });
            return;
        }

        RelativeLayout.LayoutParams listParams = ((RelativeLayout.LayoutParams) listView.getLayoutParams());
        RelativeLayout.LayoutParams buttonParams = ((RelativeLayout.LayoutParams) buttonLayout.getLayoutParams());
        RelativeLayout.LayoutParams transParams = ((RelativeLayout.LayoutParams) transparentView.getLayoutParams());

        // Example: screen 1920, top 200, list margin 20, buttons 150, button margin 30 gives
        // freeHeight = 1520. A listHeight of 600 leaves a filler of 920.
        int freeHeight = PixelUtil.getScreenHeight(this) - topLayout.getHeight() - listParams.topMargin
                - buttonLayout.getHeight()  - buttonParams.topMargin;

        int listHeight = ScrollViewDynamicHeight.getListViewTotalHeight();

        int fillHeight;
        if (freeHeight > listHeight) {
            // A negative list height counts as 0. A list at least as tall as freeHeight gets no
            // filler.
            fillHeight = freeHeight - ( listHeight < 0 ? 0 : listHeight );
        } else {
            fillHeight = 0;
        }

        transParams.height = fillHeight;
        transparentView.setLayoutParams(transParams);
        transparentView.requestLayout();
    }
    /**
     * Counts the types with at least one bound, using the same test as initAlarmType, so after a
     * rebuild the count matches the number of rows.
     */
    private int countAlarmNumber() {
        alarmNumber = 0;
        if (alarmSetup.getAccXMax() != null || alarmSetup.getAccXMin() != null){
            alarmNumber ++;
        }
        if (alarmSetup.getAccYMax() != null || alarmSetup.getAccYMin() != null){
            alarmNumber ++;
        }
        if (alarmSetup.getAccZMax() != null || alarmSetup.getAccZMin() != null){
            alarmNumber ++;
        }
        if (alarmSetup.getTempMax() != null || alarmSetup.getTempMin() != null){
            alarmNumber ++;
        }
        return alarmNumber;
    }


    /**
     * Shows the empty-list text only when no type has a bound.
     */
    private void updateListView(){
        int n = countAlarmNumber();
        if (n == 0){
            tvNoList.setVisibility(View.VISIBLE);
        } else {
            tvNoList.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the bound dialog in edit mode for the row at position, which must be a valid index
     * into tvType.
     */
    public void editAlarmType(final int position) {
        curType = tvType.get(position);
        showUnitSet(position, true);
    }

    /**
     * Asks before deleting the row at position. On Delete, the setup's bounds are cleared first,
     * while tvType still holds the label. Only then are both lists shortened at the same index so
     * they stay aligned. After that the list height, empty text, add button and filler are
     * refreshed.
     */
    public void removeAlarm(final int position) {
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle("");
        myDialog.setMessage("Remove "+tvType.get(position)+"?");
        myDialog.setPositiveOnclickListener("Delete", new MyDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                isModify = true;
                removeAlarm(tvType.get(position));
                tvType.remove(position);
                tvData.remove(position);
                adapter.notifyDataSetChanged();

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
     * Disables adding once all four types have an alarm, because the type spinner would have
     * nothing left to offer.
     */
    private void updateBtnAddAlarmEnable(){
        int n = countAlarmNumber();
        if (n == 4){
            btnAddAlarm.setEnabled(false);
        } else {
            btnAddAlarm.setEnabled(true);
        }
    }

    /**
     * Shows the bound dialog for curType, prefilled with its unit, bounds, enable flags and the
     * setup's ISO setting. On NEXT, the dialog's values replace that type's bounds and flags in
     * alarmSetup. The row at position is then rewritten in edit mode, or a new row is appended in
     * add mode. curType must be set before the call.
     */
    private void showUnitSet(final int position, final boolean isEditUnit) {
        setCurUnit(curType);
        setCurMaxMinValue(curType);

        final DialogAlarmSetup myDialog = new DialogAlarmSetup();
        myDialog.init(curAccUnit,curTempUnit,curMinValue,curMaxValue, isMinEnable, isMaxEnable, alarmSetup.getIsoStandard());
        myDialog.setPositiveOnclickListener(getString(R.string.NEXT), new DialogAlarmSetup.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                // The ISO setting is held once for the whole setup, so confirming the dialog for
                // any type writes it.
                alarmSetup.setIsoStandard(myDialog.getIsoStandard());
                isModify = true;
                Double maxValue = myDialog.getMax();
                Double minValue = myDialog.getMin();
                boolean minEnable = myDialog.isMinEnable();
                boolean maxEnable = myDialog.isMaxEnable();

                if (curType.equals(list[0])) {
                    alarmSetup.setAccX(minValue,maxValue);
                    alarmSetup.setAccXMinEnable(minEnable);
                    alarmSetup.setAccXMaxEnable(maxEnable);
                } else if (curType.equals(list[1])) {
                    alarmSetup.setAccY(minValue,maxValue);
                    alarmSetup.setAccYMinEnable(minEnable);
                    alarmSetup.setAccYMaxEnable(maxEnable);
                } else if (curType.equals(list[2])) {
                    alarmSetup.setAccZ(minValue,maxValue);
                    alarmSetup.setAccZMinEnable(minEnable);
                    alarmSetup.setAccZMaxEnable(maxEnable);
                } else {
                    alarmSetup.setTemperature(minValue,maxValue);
                    alarmSetup.setTempMinEnable(minEnable);
                    alarmSetup.setTempMaxEnable(maxEnable);
                }

                if (isEditUnit){
                    // Relies on curUnit, which setCurUnit set for curType at the start of
                    // showUnitSet.
                    setAlarmValue(maxValue,minValue,position);
                } else {
                    // New rows go at the end, so after adds the rows can differ from the X, Y, Z,
                    // temperature order used by initAlarmType.
                    tvType.add(curType);
                    if (maxValue == null ) {
                        tvData.add("< " + toStr(minValue) + " " + curUnit);
                    } else if (minValue == null ) {
                        tvData.add("> " + toStr(maxValue) + " " + curUnit);
                    } else {
                        tvData.add("> " + toStr(maxValue) + " " + curUnit + " , " + "< " + toStr(minValue) + " " + curUnit);
                    }
                    adapter.notifyDataSetChanged();
                    ScrollViewDynamicHeight.setDynamicHeight(listView);
                    tvNoList.setVisibility(View.GONE);
                    updateBtnAddAlarmEnable();
                    updateScrollView();
                }
                myDialog.dismiss();
            }
        });
        myDialog.setNegativeOnclickListener(getString(R.string.cancel), new DialogAlarmSetup.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                myDialog.dismiss();
            }
        });

        myDialog.show(getSupportFragmentManager(), "DialogAlarmSetup");
    }

    /**
     * Rewrites the bound text of row index in the same format as initAlarm. The unit comes from
     * curUnit, so setCurUnit must already have run for that row's type.
     */
    public void setAlarmValue(Double maxValue, Double minValue, int index){
        if (maxValue == null && minValue != null) {
            tvData.set(index,"< " + toStr(minValue) + " " + curUnit);
        } else if (maxValue != null && minValue == null) {
            tvData.set(index,"> " + toStr(maxValue) + " " + curUnit);
        } else {
            tvData.set(index,"> " + toStr(maxValue) + " " + curUnit + " , " + "< " + toStr(minValue) + " " + curUnit);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key takes the same path as the on-screen back button, and returning
        // true consumes it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClicked(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackClicked(View view){
        // Without changes the screen closes at once. With changes, OK closes it without running
        // onSaveClicked, so the edits never reach ModuleBrigde.
        if (!isModify){
            finish();
        } else {
            final MyDialog myDialog = new MyDialog(this);
            myDialog.setTitle("");
            myDialog.setMessage("Do you want to quit setup?");
            myDialog.setPositiveOnclickListener(getString(R.string.ok), new MyDialog.onPositiveOnclickListener() {
                @Override
                public void onPositiveClick() {
                    myDialog.dismiss();
                    finish();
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
    }
    public void onAddAlarmClicked(View view){

        // Rebuilds the choices as all four labels minus those already shown, so each type can have
        // at most one row.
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
                // The picked label becomes curType, which showUnitSet reads.
                curType = myDialog.getName();
                myDialog.dismiss();
                showUnitSet(tvType.size() + 1,false);
            }
        });
        myDialog.setNegativeOnclickListener(R.string.cancel, new SpinnerDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                myDialog.dismiss();
            }
        });
        myDialog.show(getSupportFragmentManager(),"UnitSetDialog");
    }

    @Override
    protected void onDestroy() {
        // A newer screen may already have set the field; only this screen's own is cleared.
        if (ListViewAlarmAdapter.alarmEditActivity == this)
            ListViewAlarmAdapter.alarmEditActivity = null;
        super.onDestroy();
    }

    public void onSaveClicked(View view){
        // isModify is cleared before writing. Without changes nothing is written and no result is
        // set, so the caller gets the default activity result.
        if (isModify) {
            isModify = false;
            ModuleBrigde.setAlarmSetup(sensor,alarmSetup);
            setResult(UiResult.ALARM_SETUP_CHANGED);
        }

        finish();
    }

    /**
     * Formats with two decimals in the default locale, for example 2.5 gives "2.50"; the decimal
     * mark follows that locale.
     */
    String toStr(Number n) { return String.format("%.02f", n); }

    /**
     * Opens the unit dialog, handing it alarmSetup through a static field first. When the dialog
     * reports done, every row is rebuilt from alarmSetup because each row's text carries the unit.
     * The adapter is then pointed at the refreshed lists and redrawn.
     */
    View.OnClickListener onUnitSetupClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogSensorUnitSetup.alarmSetup = alarmSetup;
            final DialogSensorUnitSetup myDialog = new DialogSensorUnitSetup();
            myDialog.show(getSupportFragmentManager(),"DialogSensorUnitSetup");
            myDialog.setOnUnitSetup(new GeneralOnDone() {
                @Override
                public void onDone(Object data, int errCode, Object extraData) {
                    isModify = true;
                    tvType.clear();
                    tvData.clear();
                    initAlarmType();
                    adapter.type = tvType;
                    adapter.data = tvData;
                    adapter.notifyDataSetChanged();
                    updateListView();
                    updateScrollView();
                }
            });
        }
    };
}
