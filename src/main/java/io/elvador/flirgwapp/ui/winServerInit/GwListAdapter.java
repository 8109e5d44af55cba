/*
 * Fills a gateway list with one row per gateway, highlighting the chosen row and offering a
 * firmware update entry when a gateway's firmware number is below the packaged one. Tapping that
 * entry runs a chain: a confirmation dialog, a forced reconnect with one retry, the update with a
 * live percentage dialog, and a result message. The retry counter and the progress dialog are
 * fields shared by every row.
 */
package io.elvador.flirgwapp.ui.winServerInit;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.common.GeneralOnProgress;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.modeControl.FwUpdateInfo;
import io.elvador.flirgwapp.ui.common.CommonUiUtil;

import java.util.List;

public class GwListAdapter extends BaseAdapter {
    List<FLIRGateway> gwList;
    Context context;
    FwUpdateInfo updateInfo;
    /**
     * Reset to 0 each time an update is confirmed, so each confirmed update gets its own single
     * reconnect retry.
     */
    int retryCount = 0;

    public GwListAdapter(Context context, List<FLIRGateway> data){
        this.context = context;
        gwList = data;
        updateInfo = new FwUpdateInfo();
    }

    public void setData(List<FLIRGateway> data)
    {
        gwList = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reads the list passed last through the constructor or setData, which also refreshes the
        // rows.
        return gwList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
        {
            convertView = View.inflate(context, R.layout.list_view_gateway, null);
        }

        final FLIRGateway gw = gwList.get(position);

        // Views are recycled, so the click listener is set again on every call to bind it to this
        // row's gateway.
        final View viewFwUpdate = convertView.findViewById(R.id.viewFwUpdate);
        viewFwUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askFwUpdate(gw, viewFwUpdate);
            }
        });

        TextView textView = convertView.findViewById(R.id.tvData);
        textView.setText(gw.getName());

        View rowLayout = convertView.findViewById(R.id.layout);

        // The background is cleared for other rows because a recycled view may still carry the
        // highlight of another position.
        if (clickedPosition == position)
        {
            rowLayout.setBackgroundResource(R.color.listViewItemBackground);
        }else{
            rowLayout.setBackground(null);
        }

        // The update entry appears only when the gateway's firmware number is lower than the
        // packaged one.
        if (gw.getFwNum() < updateInfo.verison())
            viewFwUpdate.setVisibility(View.VISIBLE);
        else
            viewFwUpdate.setVisibility(View.INVISIBLE);
        return convertView;
    }

    int clickedPosition = -1;
    /**
     * Only stores the position; the highlight appears when rows are next bound by getView.
     */
    public void setCurItem(int position)
    {
        clickedPosition = position;
    }

    ProgressDialog fwUpdatingDlg;
    void askFwUpdate(final FLIRGateway gw, final View viewFwUpdate)
    {
        String szUpdateVer = updateInfo.displayStr();

        // The message is filled with the gateway name, its current firmware text and the packaged
        // version text.
        String szConfirm = context.getString(R.string.fwUpdatingConfirm, gw.getName(), gw.getFwText(), szUpdateVer);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(szConfirm);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                retryCount = 0;
                prepareFwUpdate(gw, viewFwUpdate);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    void prepareFwUpdate(final FLIRGateway gw, final View viewFwUpdate)
    {
        final ProgressDialog dlg = CommonUiUtil.showWaitingView(context, R.string.connecting);
        // Called again from its own callback after one failure, so each attempt shows and
        // dismisses its own connecting dialog.
        gw.forceReconnect(new GeneralOnDone() {
            @Override
            public void onDone(Object result, int resultCode, Object extra) {
                dlg.dismiss();
                if (resultCode == 0)
                    doFwUpdate(gw, viewFwUpdate);
                else{
                    // retry the connection once before reporting an error
                    if (retryCount == 0)
                    {
                        retryCount ++;
                        Log.e("xx", "Connect failed, retry again");
                        prepareFwUpdate(gw, viewFwUpdate);
                    } else{
                        CommonUiUtil.showAlertDlg(context,R.string.connectError);
                    }
                }
            }
        });
    }

    void doFwUpdate(final FLIRGateway gw, final View viewFwUpdate)
    {
        // Checked again after the reconnect; if the gateway is already current, the entry is
        // hidden and no update starts.
        if (gw.getFwNum() >= updateInfo.verison())
        {
            CommonUiUtil.showAlertDlg(context, R.string.cirFwIsLatest);
            viewFwUpdate.setVisibility(View.INVISIBLE);
            return;
        }
        String szInfo = context.getString(R.string.fwUpdating, 0);
        // Not cancelable by back, so its close button dismisses it and cancels the update on the
        // gateway.
        fwUpdatingDlg = ProgressDialog.show(context, null, null,true, false);
        fwUpdatingDlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        fwUpdatingDlg.setContentView(R.layout.progress_layout2);
        ((TextView)fwUpdatingDlg.findViewById(R.id.tvText)).setText(szInfo);
        fwUpdatingDlg.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fwUpdatingDlg.dismiss();
                gw.cancelFwUpdate();
            }
        });
        gw.doFwUpdate(updateInfo.fwData(), updateInfo.verison(), new GeneralOnProgress() {
            @Override
            public void onProgress(Object result, float val) {
                // Progress arrives as a fraction; 0.456 becomes 45 percent after the int cast
                // truncates.
                String szInfo = context.getString(R.string.fwUpdating, (int) (val * 100));
                ((TextView)fwUpdatingDlg.findViewById(R.id.tvText)).setText(szInfo);
            }
        }, new GeneralOnDone() {
            @Override
            public void onDone(Object result, int resultCode, Object extra) {
                fwUpdatingDlg.dismiss();
                handleFwUpdateResult(resultCode, viewFwUpdate);
            }
        });
    }

    void handleFwUpdateResult(int resultCode, View viewFwUpdate)
    {
        // Result code 100 ends the flow with no message.
        if (resultCode == 100)
            return;

        String szInfo = context.getString(R.string.fwUpdateFinish);
        // Any other non-zero code is shown in the failure message; only 0 hides the update entry,
        // as the row then no longer needs it.
        if (resultCode != 0)
            szInfo = context.getString(R.string.fwUpdateFail, resultCode);

        if (resultCode == 0)
            viewFwUpdate.setVisibility(View.INVISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(szInfo);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok,null);
        builder.show();
    }
}
