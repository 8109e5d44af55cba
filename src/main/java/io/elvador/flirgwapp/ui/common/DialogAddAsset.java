/*
 * A dialog fragment for entering a new asset's name, type and ISO standard. onCreateDialog
 * inflates a custom layout into an AlertDialog, wires its two buttons to optional callbacks, and
 * fills the spinner with the names from FLIRISOStandard.all() in list order. It also links an info
 * view to ISOImageActivity. Neither button dismisses the dialog here, so closing it is left to the
 * callbacks. The getters read the views directly and work only after onCreateDialog has run.
 */
package io.elvador.flirgwapp.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRISOStandard;

import java.util.ArrayList;
import java.util.List;

public class DialogAddAsset extends DialogFragment {
    Context mContext;

    /**
     * Either callback may be null, and then its button does nothing; set them before the buttons
     * are tapped.
     */
    private onPositiveOnclickListener positiveOnclickListener;
    private onNegativeOnclickListener negativeOnclickListener;

    private Button btnPositive;
    private Button btnNegative;
    private EditText etName;
    private EditText etType;
    private Spinner spinner;
    private List<FLIRISOStandard> allStandards;

    public interface onNegativeOnclickListener {
        void onNegativeClick();
    }

    public void setNegativeOnclickListener(onNegativeOnclickListener onNegativeOnclickListener) {
        this.negativeOnclickListener = onNegativeOnclickListener;
    }

    public interface onPositiveOnclickListener {
        void onPositiveClick();
    }

    public void setPositiveOnclickListener(onPositiveOnclickListener onPositiveOnclickListener) {
        this.positiveOnclickListener = onPositiveOnclickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null parent because the AlertDialog hosts the view through setView.
        View mView = inflater.inflate(R.layout.dialog_add_asset, null);
        builder.setView(mView);


        btnPositive = mView.findViewById(R.id.btnPositive);
        btnNegative = mView.findViewById(R.id.btnNegative);
        etName = mView.findViewById(R.id.etName);
        etType = mView.findViewById(R.id.etType);
        spinner = mView.findViewById(R.id.spinnerISO);
        View viewISOInfo = mView.findViewById(R.id.viewISOInfo);

        // button click
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(positiveOnclickListener != null)
                    positiveOnclickListener.onPositiveClick();
            }
        });
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(negativeOnclickListener != null)
                    negativeOnclickListener.onNegativeClick();

            }
        });

        // allStandards and isoNames share one order, so a spinner position maps straight back to a
        // standard in getISOStandard.
        allStandards = FLIRISOStandard.all();
        List<String> isoNames = new ArrayList<>();
        for (FLIRISOStandard standard: allStandards) {
            isoNames.add(standard.getName());
        }

        ArrayAdapter<String> aa = new ArrayAdapter<String>(getContext(), R.layout.spinner_item , isoNames);
        aa.setDropDownViewResource(R.layout.spinner_dropdown_item_bg_white);

        // Posted, so it runs on a later pass, after the adapter set below is attached, and starts
        // on the first standard.
        spinner.post(new Runnable() {
            @Override
            public void run() {
                spinner.setSelection(0);
            }
        });

        spinner.setAdapter(aa);

        viewISOInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ISOImageActivity.class);
                startActivity(intent);
            }
        });

        AlertDialog dialog = builder.create();
        // Outside taps do not close the dialog; the back key still can, since the fragment stays
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);
        // The window background is transparent, so only the inflated layout's own background
        // shows.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    public String getAssetName() {
        return etName.getText().toString();
    }
    public String getType() {
        return etType.getText().toString();
    }
    public FLIRISOStandard getISOStandard() {
        // With no selection the position is INVALID_POSITION (-1), which List.get rejects with an
        // exception.
        int selectedPosition = spinner.getSelectedItemPosition();
        return allStandards.get(selectedPosition);
    }
}
