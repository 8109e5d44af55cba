/*
 * Lets the user pick an acceleration unit and a temperature unit for the setup held in the static
 * alarmSetup field, using two spinners of two items each inside an AlertDialog. onCreateDialog
 * copies the current units into curAccVel and curTemp, fills each spinner and registers selection
 * listeners. Each listener maps the chosen position back to a unit and resyncs both spinners. The
 * positive button writes both units into alarmSetup, notifies onUnitSetup, pushes the setup onto
 * its sensor if one is attached, and then dismisses. alarmSetup must be assigned before the dialog
 * is created, because onCreateDialog reads it directly.
 */
package io.elvador.flirgwapp.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmSetup;
import io.elvador.flirgwapp.dataModel.FLIRUnit;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;

import java.util.ArrayList;
import java.util.List;

public class DialogSensorUnitSetup extends DialogFragment {
    /**
     * Shared by every instance, and read with no null check in onCreateDialog and in the positive
     * click handler.
     */
    public static FLIRSensorAlarmSetup alarmSetup;
    GeneralOnDone onUnitSetup;
    Context mContext;
    Spinner spinnerAccVel;
    Spinner spinnerTemp;
    /**
     * Working copies of the chosen units; they change with each spinner selection and reach
     * alarmSetup only when the positive button is pressed.
     */
    FLIRUnit.ACCELERATION curAccVel;
    FLIRUnit.TEMPERATURE curTemp;
    AdapterView.OnItemSelectedListener onAccVelSelectd = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the MMS entry and any other position is INCHS, which matches the order
            // in which accVelList is filled.
            curAccVel = (position == 0 ? FLIRUnit.ACCELERATION.MMS : FLIRUnit.ACCELERATION.INCHS);
            updateSpinnerSelection();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    AdapterView.OnItemSelectedListener onTempSelectd = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            curTemp = (position == 0 ? FLIRUnit.TEMPERATURE.C : FLIRUnit.TEMPERATURE.F);
            updateSpinnerSelection();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    View.OnClickListener onPositiveClicked = new View.OnClickListener() {
        public void onClick(View v) {
            // The units are written back before the callback runs, so a callback that reads
            // alarmSetup already sees the new values.
            alarmSetup.setAccelerationUnit(curAccVel);
            alarmSetup.setTemperatureUnit(curTemp);
            // The callback receives no data; it only signals that the units were applied.
            if (onUnitSetup != null)
                onUnitSetup.onDone(null, 0, null);
            FLIRVSensor vSensor = alarmSetup.getSensor();
            if (vSensor != null)
                vSensor.setAlarmSetup(alarmSetup);
            dismiss();
        }
    };
    /**
     * Cancelling throws away curAccVel and curTemp and leaves alarmSetup unchanged.
     */
    View.OnClickListener onNegtiveClicked = new View.OnClickListener() {
        public void onClick(View v) {
            dismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_sensor_unit_setup, null);
        builder.setView(view);
        curAccVel = alarmSetup.getAccelerationUnit();
        curTemp = alarmSetup.getTemperatureUnit();
        spinnerAccVel = (Spinner) view.findViewById(R.id.spinnerAccVel);
        spinnerTemp = (Spinner) view.findViewById(R.id.spinnerTemp);
        TextView btnPositive = (TextView) view.findViewById(R.id.btnPositive);
        TextView btnNegative = (TextView) view.findViewById(R.id.btnNegative);
        btnPositive.setOnClickListener(onPositiveClicked);
        btnNegative.setOnClickListener(onNegtiveClicked);


        List<String> accVelList = new ArrayList<String>();
        // Both entries use the unitGMMs format string, with the unit's string form as its
        // argument.
        accVelList.add(getContext().getString(R.string.unitGMMs,""+FLIRUnit.ACCELERATION.MMS));
        accVelList.add(getContext().getString(R.string.unitGMMs,""+FLIRUnit.ACCELERATION.INCHS));
        ArrayAdapter<String> dataAdapterAccVel = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_unit_setup, accVelList);
        dataAdapterAccVel.setDropDownViewResource(R.layout.spinner_dropdown_item_bg_white);
        // The initial selection is posted instead of set at once, so it runs after this method
        // returns, when the adapter set just below is already in place.
        spinnerAccVel.post(new Runnable() {
            @Override
            public void run() {
                updateSpinnerSelection();
            }
        });
        spinnerAccVel.setAdapter(dataAdapterAccVel);
        spinnerAccVel.setOnItemSelectedListener(onAccVelSelectd);

        List<String> tempList = new ArrayList<String>();
        tempList.add(FLIRUnit.TEMPERATURE.C + "");
        tempList.add(FLIRUnit.TEMPERATURE.F + "");
        ArrayAdapter<String> dataAdapterTemp = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_unit_setup, tempList);
        dataAdapterTemp.setDropDownViewResource(R.layout.spinner_dropdown_item_bg_white);
        spinnerTemp.post(new Runnable() {
            @Override
            public void run() {
                updateSpinnerSelection();
            }
        });
        spinnerTemp.setAdapter(dataAdapterTemp);
        spinnerTemp.setOnItemSelectedListener(onTempSelectd);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return alert;
    }

    public void setOnUnitSetup(GeneralOnDone onUnitSetup) {
        this.onUnitSetup = onUnitSetup;
    }

    /**
     * Any acceleration unit other than MMS, null included, selects index 1; temperature works the
     * same way, with C at index 0.
     */
    void updateSpinnerSelection() {
        if (curAccVel == FLIRUnit.ACCELERATION.MMS)
            spinnerAccVel.setSelection(0);
        else spinnerAccVel.setSelection(1);

        if (curTemp == FLIRUnit.TEMPERATURE.C)
            spinnerTemp.setSelection(0);
        else spinnerTemp.setSelection(1);

    }
}
