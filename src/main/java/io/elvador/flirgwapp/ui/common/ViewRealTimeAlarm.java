/*
 * A row view for one alarm that inflates its layout into itself and shows a sensor name, alarm
 * value and date. It passes taps on its delete button and on its body area to optional listeners.
 * The constructor must inflate before initView looks up the children and before initEvent attaches
 * handlers to them.
 */
package io.elvador.flirgwapp.ui.common;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;

public class ViewRealTimeAlarm extends RelativeLayout {

    private TextView tvSensorName;
    private TextView tvAlarm;
    private TextView tvDate;
    private CustomImageButton btnDelete;
    private RelativeLayout layout;

    private onDeleteOnclickListener deleteOnclickListener;
    private onLayoutOnClickListener layoutOnclickListener;
    private String strSensorName;
    private String strCurAlarmValue;
    private String strDate;

    public void setDeleteOnclickListener(ViewRealTimeAlarm.onDeleteOnclickListener deleteOnclickListener) {
        this.deleteOnclickListener = deleteOnclickListener;
    }

    public void setLayoutOnclickListener(ViewRealTimeAlarm.onLayoutOnClickListener layoutOnclickListener) {
        this.layoutOnclickListener = layoutOnclickListener;
    }

    public ViewRealTimeAlarm(Context context) {
        super(context);
        // Attaches the layout's children to this RelativeLayout, so the findViewById calls in
        // initView find them.
        inflate(context, R.layout.view_real_time_alarm, this);
        initView();
        initEvent();
    }

    private void initView() {
        tvSensorName = (TextView) findViewById(R.id.tvSensorName);
        tvAlarm = (TextView) findViewById(R.id.tvAlarm);
        tvDate = (TextView) findViewById(R.id.tvDate);
        btnDelete = (CustomImageButton) findViewById(R.id.btnDelete);
        layout = (RelativeLayout) findViewById(R.id.layout);
    }


    private void initEvent() {
        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read on each click, so a listener set at any time applies; with
                // none set the tap is ignored.
                if (deleteOnclickListener != null) deleteOnclickListener.onDeleteClick();
            }
        });

        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutOnclickListener != null) {
                    layoutOnclickListener.onLayoutClick();
                }
            }
        });
    }

    /**
     * Each setter stores the string and updates its text view at once, so it can be called any
     * time after construction.
     */
    public void setSensorName(String strSensorName) {
        this.strSensorName = strSensorName;
        tvSensorName.setText(this.strSensorName);
    }

    public void setStrCurAlarmValue(String strCurAlarmValue) {
        this.strCurAlarmValue = strCurAlarmValue;
        tvAlarm.setText(this.strCurAlarmValue);
    }

    public void setStrDate(String strDate) {
        this.strDate = strDate;
        tvDate.setText(this.strDate);
    }

    public interface onDeleteOnclickListener {
        void onDeleteClick();
    }

    public interface onLayoutOnClickListener {
        void onLayoutClick();
    }
}
