/*
 * Collects server address, user name, password and port, checks the address and port format, then
 * asks the server mode control to add the server while a closable waiting dialog is shown. Success
 * returns ADD_WIN_SERVER_SUCCESS to the caller and closes the screen; failure or bad input shows
 * the invalid-address dialog so the user can edit and retry.
 */
package io.elvador.flirgwapp.ui.winServerInit;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.common.CommonUiUtil;
import io.elvador.flirgwapp.ui.common.MyDialog;

public class WinServerAddActivity extends BaseActivity {
    EditText etServerIP, etUserName, etPsw, etPort;
    ProgressDialog waitingDlg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_winserver_add);

        etServerIP = findViewById(R.id.etServerIP);
        etUserName = findViewById(R.id.etUserName);
        etPsw = findViewById(R.id.etPsw);
        etPort = findViewById(R.id.etPort);
    }

    /**
     * Both buttons only dismiss the dialog, leaving the entered values in place for another try.
     */
    public void showNormalDialog(){
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle("");
        myDialog.setMessage(getString(R.string.inValidIp, etServerIP.getText()));
        myDialog.setPositiveOnclickListener(R.string.tryAgain, new MyDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                myDialog.dismiss();
            }
        });
        myDialog.setNegativeOnclickListener(R.string.cancel, new MyDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }

    @Override
    public void onBackClicked(View v)
    {
        finish();
    }

    public void onContinueClicked(View view)
    {
        String szIP = etServerIP.getText().toString();
        String szUserName = etUserName.getText().toString();
        String szPsw = etPsw.getText().toString();
        String szPort = etPort.getText().toString();
        // An empty IP, or a port that is not a number, shows the invalid-IP dialog.
        if (szIP == null || szIP.length() == 0 || !szPort.matches("\\d{1,5}")) {
            showNormalDialog();
            return;
        }
        // The pattern allows at most five digits, so parsing cannot overflow; "08080" parses to
        // 8080.
        int nPort = Integer.parseInt(szPort);

        // Closing the waiting dialog cancels the pending add and clears the field, so the later
        // result callback does not dismiss it again.
        waitingDlg = CommonUiUtil.showWaitingViewWithClose(this, R.string.connecting, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (waitingDlg != null) {
                    waitingDlg.dismiss();
                    waitingDlg = null;
                }

                AppSystem.getWinServerModeControl().cancelAddServer();
            }
        });

        AppSystem.getWinServerModeControl().tryAddServer(szIP, szUserName, szPsw, nPort, new GeneralOnDone() {
            @Override
            public void onDone(Object result, int resultCode, Object extra) {
                if (waitingDlg != null)
                {
                    waitingDlg.dismiss();
                    waitingDlg = null;
                }

                // Only code 0 counts as success; every other code shows the same invalid-address
                // dialog as bad input.
                if (resultCode == 0)
                {
                    setResult(UiResult.ADD_WIN_SERVER_SUCCESS);
                    finish();
                }else{
                    showNormalDialog();
                }
            }
        });
    }
}
