/*
 * Builds modal waiting views and alert or info dialogs from resource IDs. Each waiting view starts
 * from ProgressDialog.show as an indeterminate, non-cancelable dialog, makes its window background
 * transparent and swaps in a custom layout; the caller keeps the returned dialog and must dismiss
 * it. The alert and info helpers differ only in their icon, and every one of them ends in showDlg,
 * where a title below zero leaves out that button.
 */
package io.elvador.flirgwapp.ui.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import io.elvador.flirgwapp.R;

public class CommonUiUtil {
/////////////////////////////////////////////////////////////////////////////////
//	Waiting View
/////////////////////////////////////////////////////////////////////////////////
	public static ProgressDialog showWaitingView(Context context)
	{
		// Indeterminate is true and cancelable is false, so the back key does not close it; title
		// and message are null because the content view is replaced right after.
		ProgressDialog dlg = ProgressDialog.show(context, null, null, true, false);
		dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// Calling setContentView after show replaces the stock progress look; this layout holds
		// two variants, and only the bar without text is left visible.
		dlg.setContentView(R.layout.progress_layout);
		View progressBarWithTextLayout = dlg.findViewById(R.id.progressBarWithTextLayout);
		progressBarWithTextLayout.setVisibility(View.INVISIBLE);
		View progressBarNoText = dlg.findViewById(R.id.progressBarNoText);
		progressBarNoText.setVisibility(View.VISIBLE);

		return dlg;
	}

	public static ProgressDialog showWaitingView(Context context, int nMessageID)
	{
		ProgressDialog dlg = ProgressDialog.show(context, null, null, true, false);
		dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dlg.setContentView(R.layout.progress_layout);
		// nMessageID must be a string resource, since setText(int) resolves it as one.
		TextView tv = (TextView)dlg.findViewById(R.id.tvText);
		tv.setText(nMessageID);
		View progressBarWithTextLayout = dlg.findViewById(R.id.progressBarWithTextLayout);
		progressBarWithTextLayout.setVisibility(View.VISIBLE);
		View progressBarNoText = dlg.findViewById(R.id.progressBarNoText);
		progressBarNoText.setVisibility(View.INVISIBLE);

		return dlg;
	}

	public static ProgressDialog showWaitingViewWithClose(Context context, int nMessageID, View.OnClickListener clicklistener)
	{
		ProgressDialog dlg = ProgressDialog.show(context, null, null, true, false);
		dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// A second layout that carries a close button; with a null listener, no click handler is
		// attached here.
		dlg.setContentView(R.layout.progress_layout2);
		TextView tv = (TextView)dlg.findViewById(R.id.tvText);
		tv.setText(nMessageID);

		if(clicklistener != null) {
			View btnClose = dlg.findViewById(R.id.btnClose);
			btnClose.setOnClickListener(clicklistener);
		}
		return dlg;
	}
/////////////////////////////////////////////////////////////////////////////////
//	Alert Dialog
/////////////////////////////////////////////////////////////////////////////////
	public static void showAlertDlg(Context context, int messageID)
	{
		// A cancel title of -1 means no negative button; the OK button has no listener, so tapping
		// it only closes the dialog.
		showAlertDlg(context, messageID, android.R.string.ok, null, -1, null);
	}

	public static void showAlertDlg(Context context, int messageID, int ok_title, DialogInterface.OnClickListener ok_listener)
	{
		showDlg(context, messageID, android.R.drawable.ic_dialog_alert, ok_title, ok_listener, -1, null);
	}

	public static void showAlertDlg(Context context, int messageID, int ok_title, DialogInterface.OnClickListener ok_listener, int cancel_title, DialogInterface.OnClickListener cancel_listener)
	{
		showDlg(context, messageID, android.R.drawable.ic_dialog_alert, ok_title, ok_listener, cancel_title, cancel_listener);
	}


/////////////////////////////////////////////////////////////////////////////////
//	Info Dialog
/////////////////////////////////////////////////////////////////////////////////
	public static void showInfoDlg(Context context, int messageID)
	{
		showDlg(context, messageID, android.R.drawable.ic_dialog_info, android.R.string.ok, null, -1, null);
	}
	public static void showInfoDlg(Context context, int messageID, int ok_title, DialogInterface.OnClickListener ok_listener)
	{
		showDlg(context, messageID, android.R.drawable.ic_dialog_info, ok_title, ok_listener, -1, null);
	}

	public static void showInfoDlg(Context context, int messageID, int ok_title, DialogInterface.OnClickListener ok_listener, int cancel_title, DialogInterface.OnClickListener cancel_listener)
	{
		showDlg(context, messageID, android.R.drawable.ic_dialog_info, ok_title, ok_listener, cancel_title, cancel_listener);
	}

/////////////////////////////////////////////////////////////////////////////////
//	Dialog
/////////////////////////////////////////////////////////////////////////////////

	static void showDlg(Context context, int nMessageID, int nIconID, int ok_title, DialogInterface.OnClickListener ok_listener, int cancel_title, DialogInterface.OnClickListener cancel_listener)
	{
		// Buttons the builder adds close the dialog after calling their listener;
		// setCancelable(false) keeps back presses and outside taps from closing it.
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setMessage(nMessageID);
		ad.setIcon(nIconID);
		ad.setCancelable(false);

		// Any title below zero omits the button, e.g. the -1 the one-button wrappers pass as
		// cancel title.
		if (ok_title >= 0) {
			ad.setPositiveButton(ok_title, ok_listener);
		}

		if (cancel_title >= 0) {
			ad.setNegativeButton(cancel_title, cancel_listener);
		}
		ad.show();
	}

}
