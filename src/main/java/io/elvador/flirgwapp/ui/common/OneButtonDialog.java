/*
 * Shows a modal dialog with a title and a single button, and passes presses to a listener supplied
 * by the caller. The setters store the title and button label, and onCreate copies them into the
 * views, so both must be set before the dialog is first shown. The button does not dismiss the
 * dialog by itself.
 */
package io.elvador.flirgwapp.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.elvador.flirgwapp.R;

public class OneButtonDialog extends Dialog {
    public OneButtonDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    public void setPositiveOnclickListener(int strPositive, onPositiveOnclickListener positiveOnclickListener) {
        setPositiveOnclickListener(getContext().getString(strPositive), positiveOnclickListener);
    }

    public void setPositiveOnclickListener(String strPositive, onPositiveOnclickListener positiveOnclickListener) {
        // A null label keeps the earlier label; the listener is replaced even when it is null.
        if (strPositive != null)
            this.strPositive = strPositive;
        this.positiveOnclickListener = positiveOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_one_button);
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();
    }

    private Button btnPositive;
    private TextView tvTitle;

    private void initView() {
        btnPositive = (Button) findViewById(R.id.btnPositive);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
    }

    private void initData() {
        // Unlike the two-button dialogs, a null title leaves the layout's own title text visible
        // instead of hiding the view, and an empty title shows as blank.
        if (titleStr != null)
            tvTitle.setText(titleStr);
        if (strPositive != null)
            btnPositive.setText(strPositive);
    }

    private void initEvent() {
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveOnclickListener != null)
                    positiveOnclickListener.onPositiveClick();
            }
        });
    }

    @Override
    public void setTitle(int strTitle) {
        setTitle(getContext().getString(strTitle));
    }

    public void setTitle(String strTitle) {
        this.titleStr = strTitle;
    }

    private String titleStr;
    private String strPositive;
    private onPositiveOnclickListener positiveOnclickListener;

    public interface onPositiveOnclickListener {
        public void onPositiveClick();
    }
}
