/*
 * Shows a modal dialog from the dialog_connect_success layout with one button, and the dialog
 * stays open when touched outside. It passes a press of that button to a listener supplied by the
 * caller. onCreate inflates the layout, finds the button and then wires its click handler. The
 * handler reads the listener only when a click happens, so the listener can be set before or after
 * the dialog is shown.
 */
package io.elvador.flirgwapp.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import io.elvador.flirgwapp.R;

public class DialogConnectSuccess extends Dialog {
    public DialogConnectSuccess(Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connect_success);
        setCanceledOnTouchOutside(false);
        initView();
        initEvent();
    }

    private Button btnPositive;

    private void initView() {
        btnPositive = (Button) findViewById(R.id.btnPositive);
    }

    private void initEvent() {
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a press does nothing, and the dialog never dismisses
                // itself here.
                if (positiveOnclickListener != null)
                    positiveOnclickListener.onPositiveClick();
            }
        });
    }

    private onPositiveOnclickListener positiveOnclickListener;

    public void setPositiveOnclickListener(onPositiveOnclickListener positiveOnclickListener) {
        this.positiveOnclickListener = positiveOnclickListener;
    }

    public interface onPositiveOnclickListener {
        public void onPositiveClick();
    }

}
