/*
 * Shows a modal confirmation dialog with an optional title, a message, and positive and negative
 * text buttons. Callers store the title, message, labels and listeners through setters before
 * showing it. onCreate finds the views, applies the stored strings and wires the buttons. If the
 * dialog is flagged, onCreate also colors the positive label red using the alarmColor resource. A
 * button with no listener dismisses the dialog, while a button with a listener leaves dismissal to
 * that listener.
 */
package io.elvador.flirgwapp.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.elvador.flirgwapp.R;

public class MyDialog extends Dialog {
    public MyDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    public void setNegativeOnclickListener(int strNegative, onNegativeOnclickListener negativeOnclickListener) {
        setNegativeOnclickListener(getContext().getString(strNegative), negativeOnclickListener);
    }

    public void setNegativeOnclickListener(String strNegative, onNegativeOnclickListener negativeOnclickListener) {
        if (strNegative != null)
            this.strNegative = strNegative;
        this.negativeOnclickListener = negativeOnclickListener;
    }

    public void setPositiveOnclickListener(int strPositive, onPositiveOnclickListener positiveOnclickListener) {
        setPositiveOnclickListener(getContext().getString(strPositive), positiveOnclickListener);
    }

    public void setPositiveOnclickListener(String strPositive, onPositiveOnclickListener positiveOnclickListener) {
        if (strPositive != null) {
            this.strPositive = strPositive;
            // The match is exact and case-sensitive, so "delete" or any other wording keeps the
            // default color.
            if (strPositive.equals("Delete"))
                isTextColorRed = true;
        }
        this.positiveOnclickListener = positiveOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_normal);
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();
        // The color is applied after initData, so it acts on the label initData has just written;
        // isTextColorRed is public, so callers can also set it directly before showing.
        if (isTextColorRed) {
            btnPositive.setTextColor(getContext().getResources().getColor(R.color.alarmColor));
        }
    }

    private TextView btnPositive;
    private TextView btnNegative;
    private TextView tvTitle;
    private TextView tvMessage;

    private void initView() {
        btnPositive = (TextView) findViewById(R.id.btnPositive);
        btnNegative = (TextView) findViewById(R.id.btnNegative);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvMessage = (TextView) findViewById(R.id.tvMessage);
    }

    private void initData() {
        // A null or empty title hides the title row.
        if (strTitle == null || strTitle.equals(""))
            tvTitle.setVisibility(View.GONE);
        else tvTitle.setText(strTitle);
        if (strMessage != null)
            tvMessage.setText(strMessage);

        if (strPositive != null)
            btnPositive.setText(strPositive);

        if (strNegative != null)
            btnNegative.setText(strNegative);
    }

    private void initEvent() {
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveOnclickListener != null)
                    positiveOnclickListener.onPositiveClick();
                else
                    MyDialog.this.dismiss();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeOnclickListener != null)
                    negativeOnclickListener.onNegativeClick();
                else MyDialog.this.dismiss();
            }
        });
    }

    /**
     * The int form resolves the resource and stores the text for tvTitle instead of setting the
     * window title.
     */
    @Override
    public void setTitle(int strTitle) {
        setTitle(getContext().getString(strTitle));
    }

    public void setTitle(String strTitle) {
        // tvTitle is still null before onCreate, so a null title hides the view at once only if
        // the dialog has already been created; otherwise initData hides it later. A non-null title
        // set after creation is stored but never shown.
        if (strTitle == null && tvTitle != null)
            tvTitle.setVisibility(View.GONE);
        this.strTitle = strTitle;
    }

    public void setMessage(int strMessage) {
        setMessage(getContext().getString(strMessage));
    }

    public void setMessage(String strMessage) {
        this.strMessage = strMessage;
    }

    private String strTitle;
    private String strMessage;
    private String strPositive;
    private String strNegative;
    private onPositiveOnclickListener positiveOnclickListener;
    private onNegativeOnclickListener negativeOnclickListener;
    public boolean isTextColorRed = false;

    public interface onPositiveOnclickListener {
        public void onPositiveClick();
    }

    public interface onNegativeOnclickListener {
        public void onNegativeClick();
    }

}
