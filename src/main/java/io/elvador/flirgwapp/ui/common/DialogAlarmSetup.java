/*
 * A dialog fragment for editing an alarm's lower and upper bounds, each with an enable checkbox,
 * plus the ISO standard behind them. The caller sets button labels and callbacks and calls init
 * before showing it. onCreateDialog then runs initView, initData and initEvent in that order,
 * since the later two use the views the first one finds. The spinner and the two number fields
 * drive each other: picking a standard refills the fields when an acceleration unit is set, and
 * editing a field moves the spinner to the last standard. The positive callback fires only for a
 * usable range, and the results are read through the getters.
 */
package io.elvador.flirgwapp.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRISOStandard;
import io.elvador.flirgwapp.dataModel.FLIRUnit;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

public class DialogAlarmSetup extends DialogFragment {
    Context mContext;
    private onPositiveOnclickListener positiveOnclickListener;
    private onNegativeOnclickListener negativeOnclickListener;
    private String strPositive, strNegative;

    private TextView btnPositive;
    private TextView btnNegative;
    private TextView tvUnit;

    private EditText etMin;
    private EditText etMax;
    private View viewMinEnable;
    private View viewMaxEnable;
    private ImageView ivMinEnable;
    private ImageView ivMaxEnable;

    private Spinner spinner;
    private View viewISOInfo;

    /**
     * Set when the posted setup selects a non-zero index, so the next selection callback is used
     * up without refilling the fields from the standard.
     */
    private boolean skipSpinnerCall = false;
    // true while the dialog fills the fields itself, so textWatcher keeps the picked standard
    private boolean isFillingFields = false;
    private List<FLIRISOStandard> allStandards;

    private FLIRUnit.ACCELERATION accUnit;
    private FLIRUnit.TEMPERATURE tempUnit;
    private NumberFormat numberFormat;

    private boolean isMinEnable = true, isMaxEnable = true;
    private FLIRISOStandard isoStandard;

    /**
     * Null means no value was given; when both are null, initData fills the fields from the
     * standard instead.
     */
    private Number minValue, maxValue;

    public interface onNegativeOnclickListener {
        void onNegativeClick();
    }

    /**
     * A null label keeps the layout's own text, while the listener is stored even when null.
     */
    public void setNegativeOnclickListener(String negative, onNegativeOnclickListener onNegativeOnclickListener) {
        if(negative != null) {
            strNegative = negative;
        }
        this.negativeOnclickListener = onNegativeOnclickListener;
    }

    public interface onPositiveOnclickListener {
        void onPositiveClick();
    }

    public void setPositiveOnclickListener(String positive, onPositiveOnclickListener onPositiveOnclickListener) {
        if(positive != null) {
            strPositive = positive;
        }
        this.positiveOnclickListener = onPositiveOnclickListener;
    }

    /**
     * Must run before the dialog is created; a null accUnit makes onCreateDialog dismiss, and
     * ACCELERATION.NONE stops fields from being filled from a standard.
     */
    public void init(FLIRUnit.ACCELERATION accUnit, FLIRUnit.TEMPERATURE tempUnit, Number minValue, Number maxValue, boolean isMinEnable, boolean isMaxEnable, FLIRISOStandard isoStandard ) {
        this.accUnit = accUnit;
        this.tempUnit = tempUnit;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.isMinEnable = isMinEnable;
        this.isMaxEnable = isMaxEnable;
        this.isoStandard = isoStandard;
    }

    View layout;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Recreated by the system, e.g. on rotation, init() has not run: the dialog closes.
        if (accUnit == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layout = inflater.inflate(R.layout.dialog_alarm_setup, null);
        builder.setView(layout);

        // The getters parse with this format, in the device's default locale.
        numberFormat = NumberFormat.getInstance();

        allStandards = FLIRISOStandard.all();

        initView();
        initData();
        initEvent();

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    private void initView() {
        btnPositive = layout.findViewById(R.id.btnPositive);
        btnNegative = layout.findViewById(R.id.btnNegative);
        tvUnit = layout.findViewById(R.id.tvUnit1);
        etMax = layout.findViewById(R.id.etMax);
        etMin = layout.findViewById(R.id.etMin);
        spinner = layout.findViewById(R.id.spinnerISO);
        viewISOInfo = layout.findViewById(R.id.viewISOInfo);
        viewMinEnable = layout.findViewById(R.id.viewMinEnable);
        viewMaxEnable = layout.findViewById(R.id.viewMaxEnable);
        ivMinEnable = layout.findViewById(R.id.ivMinEnable);
        ivMaxEnable = layout.findViewById(R.id.ivMaxEnable);

        etMin.addTextChangedListener(textWatcher);
        etMax.addTextChangedListener(textWatcher);
    }

    private void initData() {
        if(strPositive != null) {
            btnPositive.setText(strPositive);
        }
        if(strNegative != null) {
            btnNegative.setText(strNegative);
        }

        // The acceleration unit wins when both are set; with both NONE the unit label keeps the
        // layout's text.
        if(accUnit != FLIRUnit.ACCELERATION.NONE) {
            tvUnit.setText(accUnit.toString());
        } else if(tempUnit != FLIRUnit.TEMPERATURE.NONE) {
            tvUnit.setText(tempUnit.toString());
        }

        isFillingFields = true;
        // With no values at all, the fields come from the given standard; otherwise each value
        // shows with two decimals, e.g. 4.5 as 4.50 with the locale's decimal mark, and a missing
        // one leaves its field empty.
        if((minValue == null) && (maxValue == null)) {
            fillMinMaxWithISOStandard();
        } else {
            if(minValue != null) {
                etMin.setText(String.format("%.02f", minValue));
            }
            if(maxValue != null) {
                etMax.setText(String.format("%.02f", maxValue));
            }
        }
        isFillingFields = false;

        if(isMinEnable) {
            ivMinEnable.setImageDrawable(mContext.getDrawable(R.drawable.check_box_icon));
        } else {
            ivMinEnable.setImageDrawable(mContext.getDrawable(R.drawable.check_off_icon));
        }
        if(isMaxEnable) {
            ivMaxEnable.setImageDrawable(mContext.getDrawable(R.drawable.check_box_icon));
        } else {
            ivMaxEnable.setImageDrawable(mContext.getDrawable(R.drawable.check_off_icon));
        }

        // Posted, so it runs after the adapter set at the end of this method is attached; a null
        // standard selects the first entry.
        spinner.post(new Runnable() {
            @Override
            public void run() {
                int selectedIndex = 0;
                if(isoStandard != null) {
                    selectedIndex = allStandards.indexOf(isoStandard);
                }
                spinner.setSelection(selectedIndex);
                // A move to any index other than 0 is marked, so its selection callback does not
                // overwrite the values just given.
                if(selectedIndex != 0) {
                    skipSpinnerCall = true;
                }
                // Reapplied after the selection change, without textWatcher changing it.
                isFillingFields = true;
                if(minValue != null) {
                    etMin.setText(String.format("%.02f", minValue));
                }
                if(maxValue != null) {
                    etMax.setText(String.format("%.02f", maxValue));
                }
                isFillingFields = false;
                // Attached only after the initial selection; each later pick stores the chosen
                // standard and refills both fields from it.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if(skipSpinnerCall) {
                            skipSpinnerCall = false;
                        } else {
                            isoStandard = allStandards.get(i);
                            fillMinMaxWithISOStandard();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
        });

        List<String> isoNames = new ArrayList<>();
        for (FLIRISOStandard standard: allStandards) {
            isoNames.add(standard.getName());
        }
        ArrayAdapter<String> aa = new ArrayAdapter<String>(getContext(), R.layout.spinner_item , isoNames);
        aa.setDropDownViewResource(R.layout.spinner_dropdown_item_bg_white);
        spinner.setAdapter(aa);
    }

    private void initEvent() {
        // button click
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(positiveOnclickListener != null) {
                    // Confirms only when at least one bound parses and, if both do, max is
                    // strictly above min; e.g. min 2.00 with max 2.00 is ignored and the tap does
                    // nothing.
                    if((getMax() == null) && (getMin() == null)) return;
                    if((getMax() != null) && (getMin() != null) ) {
                        if(getMax() <= getMin()) return;
                    }
                    positiveOnclickListener.onPositiveClick();
                }
            }
        });
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(negativeOnclickListener != null) {
                    negativeOnclickListener.onNegativeClick();
                }

            }
        });

        viewISOInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ISOImageActivity.class);
                startActivity(intent);
            }
        });

        viewMinEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles only the flag and icon; the field text stays and is still checked on
                // confirm.
                isMinEnable = !isMinEnable;
                if (isMinEnable) {
                    ivMinEnable.setImageDrawable(mContext.getDrawable(R.drawable.check_box_icon));
                } else {
                    ivMinEnable.setImageDrawable(mContext.getDrawable(R.drawable.check_off_icon));
                }
            }
        });

        viewMaxEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMaxEnable = !isMaxEnable;
                if (isMaxEnable) {
                    ivMaxEnable.setImageDrawable(mContext.getDrawable(R.drawable.check_box_icon));
                } else {
                    ivMaxEnable.setImageDrawable(mContext.getDrawable(R.drawable.check_off_icon));
                }
            }
        });
    }

    private void fillMinMaxWithISOStandard() {
        // With no acceleration unit, no values are taken from the standard.
        if (accUnit == FLIRUnit.ACCELERATION.NONE) {
            return;
        }

        double min = isoStandard.getMin();
        double max = isoStandard.getMax();
        // When both limits are negative, the fields are left as they are.
        if ((min < 0) && (max < 0)) {
            return;
        }

        // The standard's limits are converted into the dialog's acceleration unit before display,
        // then shown with two decimals.
        double minVal = FLIRUnit.toAcc(min, accUnit);
        double maxVal = FLIRUnit.toAcc(max, accUnit);
        isFillingFields = true;
        etMin.setText(String.format("%.02f", minVal));
        etMax.setText(String.format("%.02f", maxVal));
        isFillingFields = false;
    }

    TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            // Any edit by the user selects the last standard unless it is already selected. The
            // dialog's own fills are skipped.
            if (!isFillingFields && spinner.getSelectedItemPosition() != allStandards.size() - 1) {
                // Unless a skip is pending, the resulting selection callback sets isoStandard to
                // the last entry and calls fillMinMaxWithISOStandard, whose own flag stops this
                // watcher from firing again.
                spinner.setSelection(allStandards.size() - 1);
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * An empty field, or one that holds no number, reads as null, meaning no bound. Otherwise the
     * text is parsed in the device's locale, as the fields are filled.
     */
    public Double getMax() {
        if(etMax.getText().toString().equals("")) return null;
        // Parsing starts at index 0 and reads only the leading number, so "3.5abc" gives 3.5, and
        // text with no leading number gives null.
        Number n = numberFormat.parse(etMax.getText().toString(), new ParsePosition(0));
        return n == null ? null : n.doubleValue();
    }
    /**
     * Reads the lower field by the same rules as getMax.
     */
    public Double getMin() {
        if(etMin.getText().toString().equals("")) return null;
        Number n = numberFormat.parse(etMin.getText().toString(), new ParsePosition(0));
        return n == null ? null : n.doubleValue();
    }

    public boolean isMinEnable() {
        return isMinEnable;
    }

    public boolean isMaxEnable() {
        return isMaxEnable;
    }

    /**
     * The standard last picked in the spinner, directly or through the text watcher, or else the
     * one passed to init.
     */
    public FLIRISOStandard getIsoStandard() {
        return isoStandard;
    }
}
