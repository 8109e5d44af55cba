/*
 * Shows a modal dialog with an optional title, a message, one text field and two buttons, and
 * passes button presses to listeners supplied by the caller. Callers set the title, message,
 * initial text and button labels through the setters before the dialog is shown. onCreate then
 * finds the views, copies those stored strings into them and wires the buttons. The setters only
 * store strings, so values set after onCreate has run do not reach the views. getName reads the
 * field's current text and works only after onCreate.
 */
package io.elvador.flirgwapp.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.elvador.flirgwapp.R;

public class EditTextDialog extends Dialog {
    /**
     * When true, the text field masks its input as a password.
     */
    private boolean pswStyle = false;

    public EditTextDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    public EditTextDialog(Context context, boolean pswStyle) {
        super(context, R.style.MyDialog);
        this.pswStyle = pswStyle;
    }

    /**
     * The int overloads resolve a string resource and hand it to the String versions.
     */
    public void setNegativeOnclickListener(int strNegative, onNegativeOnclickListener negativeOnclickListener) {
        setNegativeOnclickListener(getContext().getString(strNegative), negativeOnclickListener);
    }

    public void setNegativeOnclickListener(String strNegative, onNegativeOnclickListener negativeOnclickListener) {
        // A null label keeps any earlier label, but the listener is always replaced, so passing
        // null as the listener clears it.
        if (strNegative != null)
            this.strNegative = strNegative;
        this.negativeOnclickListener = negativeOnclickListener;
    }

    public void setPositiveOnclickListener(int strPositive, onPositiveOnclickListener positiveOnclickListener) {
        setPositiveOnclickListener(getContext().getString(strPositive), positiveOnclickListener);
    }

    public void setPositiveOnclickListener(String strPositive, onPositiveOnclickListener positiveOnclickListener) {
        if (strPositive != null)
            this.strPositive = strPositive;
        this.positiveOnclickListener = positiveOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_text);
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();
    }

    private Button btnPositive;
    private Button btnNegative;
    private TextView tvTitle;
    private TextView tvMessage;
    private EditText etName;

    private void initView() {
        btnPositive = (Button) findViewById(R.id.btnPositive);
        btnNegative = (Button) findViewById(R.id.btnNegative);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvMessage = (TextView) findViewById(R.id.tvMessage);
        etName = (EditText) findViewById(R.id.etName);
        if (pswStyle)
            etName.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
    }

    private void initData() {
        // A null or empty title hides the title view completely instead of leaving a blank line.
        if (strTitle == null || strTitle.equals(""))
            tvTitle.setVisibility(View.GONE);
        else tvTitle.setText(strTitle);
        if (strMessage != null)
            tvMessage.setText(strMessage);

        if (strName != null)
            etName.setText(strName);

        // When no label was set, each button keeps the text its layout gives it.
        if (strPositive != null)
            btnPositive.setText(strPositive);

        if (strNegative != null)
            btnNegative.setText(strNegative);

    }

    private void initEvent() {
        // Neither button dismisses the dialog; the listener has to do that if it is needed.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveOnclickListener != null)
                    positiveOnclickListener.onPositiveClick();

            }
        });
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeOnclickListener != null)
                    negativeOnclickListener.onNegativeClick();
            }
        });
    }

    /**
     * The int form stores the resolved text for tvTitle instead of setting the window title that
     * Dialog.setTitle would set.
     */
    @Override
    public void setTitle(int strTitle) {
        setTitle(getContext().getString(strTitle));
    }

    public void setTitle(String strTitle) {
        this.strTitle = strTitle;
    }

    public void setMessage(int strMessage) {
        setMessage(getContext().getString(strMessage));
    }

    public void setMessage(String strMessage) {
        this.strMessage = strMessage;
    }

    public void setName(String strName) {
        this.strName = strName;
    }

    public void setName(int strName) {
        setName(getContext().getString(strName));
    }

    /**
     * Valid only after onCreate, because etName is assigned in initView.
     */
    public String getName() {
        return etName.getText().toString();
    }

    private String strTitle;
    private String strMessage;
    private String strName;

    private String strPositive;
    private String strNegative;
    private onPositiveOnclickListener positiveOnclickListener;
    private onNegativeOnclickListener negativeOnclickListener;

    public interface onPositiveOnclickListener {
        public void onPositiveClick();
    }

    public interface onNegativeOnclickListener {
        public void onNegativeClick();
    }

}
