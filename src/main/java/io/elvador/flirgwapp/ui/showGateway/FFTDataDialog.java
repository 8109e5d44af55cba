/*
 * Shows a popup that plots the FFT spectrum of one vibration reading on three axes, with axis
 * scales, the reading time and a tooltip for a tapped frequency bin. The caller must call init
 * before the dialog is shown, because onCreateDialog builds the views straight from the stored
 * sensor, data type and axis flags. FFTDataDrawView draws the curves and, after a tap, calls back
 * sensorDataSelectedChanged, which reads the view's selected index and x position to fill and
 * place the tooltip. Click listeners on the three max labels toggle an axis in both this dialog
 * and the draw view.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FFTData;
import io.elvador.flirgwapp.dataModel.FLIRUnit;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.dataModel.FLIRVSensorData;
import io.elvador.flirgwapp.util.StrUtil;

import java.util.List;

public class FFTDataDialog   extends DialogFragment {

    Context mContext;
    View mainLayout;

    TextView tvXMax;
    TextView tvYMax;
    TextView tvZMax;
    /**
     * Which axes are currently plotted; the click listeners keep these in step with the draw
     * view's own flags, and the tooltip reads them when it is filled.
     */
    boolean isXDataShow;
    boolean isYDataShow;
    boolean isZDataShow;

    FLIRVSensor sensor;
    FLIRVSensorData.DATA_TYPE dataType;
    FLIRVSensorData sensorData;
    FFTDataDrawView fftDataDrawView;
    SensorSingleDataView sensorSingleDataView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainLayout = inflater.inflate(R.layout.dialog_fft_data, null);
        builder.setView(mainLayout);
        final AlertDialog dialog = builder.create();
        // A transparent window background means only the inflated layout's own shapes show around
        // the content.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Runs after create so the views exist in mainLayout; initView dereferences sensor and
        // sensorData, so init must have run first.
        initView(mainLayout);
        return dialog;
    }

    public void init(FLIRVSensor sensor, FLIRVSensorData.DATA_TYPE dataType, FLIRVSensorData sensorData, boolean isXDataShow, boolean isYDataShow, boolean isZDataShow) {
        this.sensor = sensor;
        this.dataType = dataType;
        this.sensorData = sensorData;
        this.isXDataShow = isXDataShow;
        this.isYDataShow = isYDataShow;
        this.isZDataShow = isZDataShow;
    }

    private void initView(View mainLayout) {

        // Unit that readings are converted to when the data type is not ACC; the same unit is used
        // for the Y axis label.
        FLIRUnit.ACCELERATION unit = sensor.getAlarmSetup().getAccelerationUnit();

        View viewClose = mainLayout.findViewById(R.id.viewClose);
        XUnitDrawView xUnitDrawView = mainLayout.findViewById(R.id.viewXUnit);
        YUnitDrawView yUnitDrawView = mainLayout.findViewById(R.id.viewYUnit);
        fftDataDrawView = mainLayout.findViewById(R.id.viewFFTDraw);
        TextView tvTime = mainLayout.findViewById(R.id.tvTime);
        TextView tvYUnit = mainLayout.findViewById(R.id.tvYUnit);
        tvXMax = mainLayout.findViewById(R.id.tvXMax);
        tvYMax = mainLayout.findViewById(R.id.tvYMax);
        tvZMax = mainLayout.findViewById(R.id.tvZMax);

        tvXMax.setOnClickListener(onXClicked);
        tvYMax.setOnClickListener(onYClicked);
        tvZMax.setOnClickListener(onZClicked);

        // The per-axis labels start hidden, and their colours are only set by updateTextColor once
        // an axis is toggled.
        tvXMax.setVisibility(View.INVISIBLE);
        tvYMax.setVisibility(View.INVISIBLE);
        tvZMax.setVisibility(View.INVISIBLE);

        // setSensorData computes the draw view's min and max, so the Y scale below must be read
        // after this call.
        fftDataDrawView.setSensorData(sensorData,dataType,this);
        fftDataDrawView.setXDataVisible(isXDataShow);
        fftDataDrawView.setYDataVisible(isYDataShow);
        fftDataDrawView.setZDataVisible(isZDataShow);
        // The X scale runs from 0 to the frequency of the last X bin, e.g. a last bin at 1600 Hz
        // gives 0 to 1600; an empty X list would throw here.
        List<FFTData> list = sensorData.getFftDatas(FLIRVSensorData.DATA_SOURCE.X);
        xUnitDrawView.setMinMax(0,list.get(list.size()-1).getFeq());

        // For ACC the plotted range passes through unchanged; any other type converts both ends
        // with FLIRUnit.toAcc into the sensor's unit, so the scale matches the tooltip values.
        if(dataType== FLIRVSensorData.DATA_TYPE.ACC) {
            yUnitDrawView.setMinMax(fftDataDrawView.getMin(),fftDataDrawView.getMax());
        }
        else {
            yUnitDrawView.setMinMax(
                    FLIRUnit.toAcc(fftDataDrawView.getMin(),unit),
                    FLIRUnit.toAcc(fftDataDrawView.getMax(),unit));
        }

        viewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FFTDataDialog.this.dismiss();
            }
        });

        String sTime = StrUtil.formatDateTime(sensorData.getTime());
        tvTime.setText(sTime);

        if(dataType== FLIRVSensorData.DATA_TYPE.ACC) {
            tvYUnit.setText("g's rms");
        }
        else {
            tvYUnit.setText(unit.toString());
        }

        // The tooltip view is created in code and added to the plot's container, and it stays
        // hidden until the first bin is selected.
        RelativeLayout relativeLayout = mainLayout.findViewById(R.id.drawDataLayout);
        sensorSingleDataView = new SensorSingleDataView(mContext);
        relativeLayout.addView(sensorSingleDataView);
        sensorSingleDataView.setVisibility(View.INVISIBLE);

    }

    /**
     * Each listener flips one axis flag, pushes it to the draw view, recolours the labels and
     * refreshes the tooltip so that it drops or adds that axis's value.
     */
    View.OnClickListener onXClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isXDataShow=!isXDataShow;
            fftDataDrawView.setXDataVisible(isXDataShow);
            updateTextColor();
            sensorDataSelectedChanged();
        }
    };

    View.OnClickListener onYClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isYDataShow=!isYDataShow;
            fftDataDrawView.setYDataVisible(isYDataShow);
            updateTextColor();
            sensorDataSelectedChanged();
        }
    };

    View.OnClickListener onZClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isZDataShow=!isZDataShow;
            fftDataDrawView.setZDataVisible(isZDataShow);
            updateTextColor();
            sensorDataSelectedChanged();
        }
    };

    /**
     * Called by FFTDataDrawView after a tap and by the axis listeners; fills the tooltip for the
     * draw view's selectedNdx and places it beside the vertical marker.
     */
    void sensorDataSelectedChanged() {

        int ndx = fftDataDrawView.selectedNdx;
        // -1 means no bin has been tapped yet, so the tooltip stays hidden.
        if(ndx<0)
            return;

        boolean isToLeft = true;
        // In the right half of the plot the tooltip flips to the left of the marker so it stays
        // inside the view; e.g. a width of 800 and a selectedX of 500 picks the right branch.
        if(fftDataDrawView.selectedX > fftDataDrawView.getWidth()/2 ) {
            sensorSingleDataView.showRightBranch();
            isToLeft = false;
        }
        else
            sensorSingleDataView.showLeftBranch();

        // The title frequency always comes from the X list, so all three axis lists are expected
        // to share the same bins and indices.
        FFTData item = sensorData.getFftDatas(FLIRVSensorData.DATA_SOURCE.X).get(ndx);
        // The cast truncates, e.g. 93.75 Hz is shown as 93 Hz.
        int feq = (int)(item.getFeq());
        String sFeq = String.format("%d Hz",feq);
        sensorSingleDataView.setTitle(sFeq);

        // All values are cleared first so that a hidden axis keeps no stale value from an earlier
        // selection.
        sensorSingleDataView.hideXYZTemp();
        if(isXDataShow)
        {
            item = sensorData.getFftDatas(FLIRVSensorData.DATA_SOURCE.X).get(ndx);
            sensorSingleDataView.setX( toDisplayStr(item));
        }

        if(isYDataShow)
        {
            item = sensorData.getFftDatas(FLIRVSensorData.DATA_SOURCE.Y).get(ndx);
            sensorSingleDataView.setY(toDisplayStr(item));
        }

        if(isZDataShow)
        {
            item = sensorData.getFftDatas(FLIRVSensorData.DATA_SOURCE.Z).get(ndx);
            sensorSingleDataView.setZ(toDisplayStr(item));
        }

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams )sensorSingleDataView.getLayoutParams();
        int x = (int)fftDataDrawView.getX();

        // Margins are in the container's coordinates, so the plot's x offset is added; on the
        // right branch the tooltip width is subtracted so its end sits on the marker, e.g. x 40,
        // selectedX 500 and width 200 give a start margin of 340.
        if(!isToLeft)
            p.setMarginStart(x+ fftDataDrawView.selectedX -sensorSingleDataView.getWidth());
        else
            p.setMarginStart(x+ fftDataDrawView.selectedX);
        sensorSingleDataView.setLayoutParams(p);

        sensorSingleDataView.setVisibility(View.VISIBLE);
    }

    /**
     * Negative values are shown as 0. ACC appends "g"; other types are converted to the sensor's
     * acceleration unit and append its name.
     */
    String toDisplayStr(FFTData data) {
        String str = "";

        FLIRUnit.ACCELERATION unit = sensor.getAlarmSetup().getAccelerationUnit();
        String unitStr = unit.toString();

        double d;
        if(dataType== FLIRVSensorData.DATA_TYPE.ACC)  {
            d = data.getAmp();
        }
        else  {
            // Non-ACC values are taken from getVel, not getAmp, before conversion.
            d = FLIRUnit.toAcc(data.getVel(), unit);
        }
        if(d<0)
            d=0;
        if(dataType== FLIRVSensorData.DATA_TYPE.ACC)
            str = String.format("%sg",StrUtil.toString(d));
        else
            str = String.format("%s%s", StrUtil.toString(d), unitStr);
        return str;
    }

    /**
     * Each axis label is drawn in its curve's colour (yellow, green or blue, as in
     * FFTDataDrawView's paints) while that axis is shown, and in light gray while it is hidden.
     */
    void updateTextColor() {

        int color = getResources().getColor(R.color.textDrawDataYellow);
        tvXMax.setTextColor(isXDataShow?color:Color.LTGRAY);

        color = getResources().getColor(R.color.textDrawDataGreen);
        tvYMax.setTextColor(isYDataShow?color:Color.LTGRAY);

        color = getResources().getColor(R.color.textDrawDataBlue);
        tvZMax.setTextColor(isZDataShow?color:Color.LTGRAY);
    }
}
