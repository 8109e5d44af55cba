/*
 * Shows a modal dialog with an optional title, a message, a drop-down list of strings and two text
 * buttons, and reports button taps to callbacks supplied by the caller. Callers configure it
 * through the setters before it is shown, because onCreateDialog reads the stored strings, list
 * and start position once while building the view. initData copies the texts into the views and
 * initEvent wires the buttons. Afterwards getName reads the current choice from the spinner.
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

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;

import java.util.ArrayList;
import java.util.List;

public class SpinnerDialog extends DialogFragment {

    private TextView btnPositive;
    private TextView btnNegative;
    private TextView tvTitle;
    private TextView tvMessage;
    Context mContext;

    private onPositiveOnclickListener positiveOnclickListener;
    private onNegativeOnclickListener negativeOnclickListener;
    private String strTitle;
    private String strMessage;
    private String strPositive;
    private String strNegative;
    private Spinner spinner;

    public interface onPositiveOnclickListener {
        void onPositiveClick();
    }

    public interface onNegativeOnclickListener {
        void onNegativeClick();
    }

    /**
     * initEvent later sets a new listener on the same button, which replaces this one, so a tap
     * runs the positive callback and does not dismiss the dialog; the caller has to dismiss it.
     */
    View.OnClickListener onPositiveClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Replaced by the listener from initEvent in the same way.
     */
    View.OnClickListener onNegativeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContext = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the builder's setView attaches it to the dialog.
        View view = inflater.inflate(R.layout.dialog_spinner, null);

        builder.setView(view);

        btnPositive = (TextView) view.findViewById(R.id.btnPositive);
        btnNegative = (TextView) view.findViewById(R.id.btnNegative);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        spinner = (Spinner) view.findViewById(R.id.spinner);

        btnPositive.setOnClickListener(onPositiveClicked);
        btnNegative.setOnClickListener(onNegativeClicked);

        // Built from whatever list setSpinnerList stored before the dialog was shown; with the
        // default empty list the spinner has no items.
        ArrayAdapter adp1 = new ArrayAdapter<String>(mContext, R.layout.spinner_item, list);
        adp1.setDropDownViewResource(R.layout.spinner_dropdown_item_bg_white);
        // Apply the initial selection once the spinner has been laid out
        spinner.post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable runs on a later pass of the UI thread, after setAdapter
                // below has executed, so the index refers to items already loaded.
                spinner.setSelection(curSpinnerPosition);
            }
        });
        spinner.setAdapter(adp1);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Both calls use the view references found above, so they must stay after the findViewById
        // calls.
        initData();
        initEvent();

        AlertDialog dialog = builder.create();
        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    /**
     * Resolves the resource ID through the context from AppSystem and delegates to the String
     * overload.
     */
    public void setNegativeOnclickListener(int strID, onNegativeOnclickListener negativeOnclickListener) {
        setNegativeOnclickListener(AppSystem.getContext().getString(strID), negativeOnclickListener);
    }

    public void setNegativeOnclickListener(String strNegative, onNegativeOnclickListener negativeOnclickListener) {
        // A null label keeps the earlier label, or the layout's text, but the callback is replaced
        // either way, even with null.
        if (strNegative != null) {
            this.strNegative = strNegative;
        }
        this.negativeOnclickListener = negativeOnclickListener;
    }

    public void setPositiveOnclickListener(int strID, onPositiveOnclickListener positiveOnclickListener) {
        setPositiveOnclickListener(AppSystem.getContext().getString(strID), positiveOnclickListener);
    }

    public void setPositiveOnclickListener(String strPositive, onPositiveOnclickListener positiveOnclickListener) {
        if (strPositive != null) {
            this.strPositive = strPositive;
        }
        this.positiveOnclickListener = positiveOnclickListener;
    }

    private void initData() {

        // A null or empty title hides the title view, so its space collapses; a null message or
        // button label leaves the layout's text.
        if (strTitle == null || strTitle.equals("")) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(strTitle);
        }
        if (strMessage != null) {
            tvMessage.setText(strMessage);
        }
        if (strPositive != null) {
            btnPositive.setText(strPositive);
        }
        if (strNegative != null) {
            btnNegative.setText(strNegative);
        }
    }

    private void initEvent() {
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback set, the tap does nothing and the dialog stays open.
                if (positiveOnclickListener != null) {
                    positiveOnclickListener.onPositiveClick();
                }
            }
        });
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeOnclickListener != null) {
                    negativeOnclickListener.onNegativeClick();
                }
            }
        });
    }


    public void setTitle(int strID) {
        setTitle(AppSystem.getContext().getString(strID));
    }

    /**
     * Takes effect only if set before onCreateDialog, since initData reads it there.
     */
    public void setTitle(String strTitle) {
        this.strTitle = strTitle;
    }

    public void setMessage(int strID) {
        setMessage(AppSystem.getContext().getString(strID));
    }

    public void setMessage(String strMessage) {
        this.strMessage = strMessage;
    }


    List<String> list = new ArrayList<>();

    /**
     * Keeps the given list reference, which is read when the dialog is created.
     */
    public void setSpinnerList(List<String> s) {
        this.list = s;
    }

    private int curSpinnerPosition = 0;

    /**
     * Applied after layout by the runnable posted in onCreateDialog; the default selects the first
     * item.
     */
    public void setCurSpinnerPosition(int position) {
        this.curSpinnerPosition = position;
    }

    /**
     * Valid only after onCreateDialog has set spinner, and only while an item is selected, because
     * toString is called on that item.
     */
    public String getName() {
        return spinner.getSelectedItem().toString();
    }

}
