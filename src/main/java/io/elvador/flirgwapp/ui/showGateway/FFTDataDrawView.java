/*
 * Custom view that plots the X, Y and Z FFT spectra of one reading as coloured line paths, scaled
 * between a fixed minimum of 0 and the largest value found at or above FILTER_HZ. setSensorData
 * must run before touches arrive, because onTouchEvent reads sensorData and calls back the owning
 * FFTDataDialog. A tap maps its x position to a bin index, stores the index with the marker's
 * pixel position and asks the dialog to refresh its tooltip. onDraw then puts a dot on each
 * visible curve at that bin and draws a vertical line.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FFTData;
import io.elvador.flirgwapp.dataModel.FLIRVSensorData;

import java.util.List;

public class FFTDataDrawView extends View {

    Context mContext;
    FLIRVSensorData sensorData;
    float density;
 
    Paint paintX;
    Paint paintDotX;
    Paint paintY;
    Paint paintDotY;
    Paint paintZ;
    Paint paintDotZ;

    Paint selectedLinePaint;

    /**
     * Index of the tapped bin, -1 until the first valid tap; FFTDataDialog reads it directly.
     */
    int selectedNdx ;
    /**
     * Pixel x of the marker line for selectedNdx, snapped to the bin's left edge rather than the
     * raw touch point.
     */
    int selectedX;

    boolean isXDataShow;
    boolean isYDataShow;
    boolean isZDataShow;
    double max;
    double min;

    FLIRVSensorData.DATA_TYPE dataType;
    FFTDataDialog parent;

    /**
     * Bins below this frequency are left out of the max, so they do not set the vertical scale.
     */
    final static float FILTER_HZ = 18.75f;
 
    public FFTDataDrawView(Context context) {
        super(context);
        mContext = context;
        selectedNdx = -1;
        selectedX = 0;
        init();
    }
 
    public FFTDataDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        selectedNdx = -1;
        selectedX = 0;
        init();
    }
 
    public FFTDataDrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        selectedNdx = -1;
        selectedX = 0;
        init();
    }

    /**
     * Shared by all three constructors; every axis starts visible, and stroke widths scale with
     * screen density, e.g. 2 dp is 6 px at density 3.
     */
    private void init() {
        density  = mContext.getResources().getDisplayMetrics().density;

        isZDataShow = true;
        isYDataShow = true;
        isXDataShow = true;

        paintX = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintX.setStyle(Paint.Style.STROKE);
        paintX.setStrokeWidth(2 * density);
        paintX.setColor(getResources().getColor(R.color.textDrawDataYellow));

        paintDotX = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDotX.setStyle(Paint.Style.FILL);
        paintDotX.setColor(getResources().getColor(R.color.textDrawDataYellow));

        paintY = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintY.setStyle(Paint.Style.STROKE);
        paintY.setStrokeWidth(2 * density);
        paintY.setColor(getResources().getColor(R.color.textDrawDataGreen));

        paintDotY = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDotY.setStyle(Paint.Style.FILL);
        paintDotY.setColor(getResources().getColor(R.color.textDrawDataGreen));

        paintZ = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintZ.setStyle(Paint.Style.STROKE);
        paintZ.setStrokeWidth(2 * density);
        paintZ.setColor(getResources().getColor(R.color.textDrawDataBlue));

        paintDotZ = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDotZ.setStyle(Paint.Style.FILL);
        paintDotZ.setColor(getResources().getColor(R.color.textDrawDataBlue));

        selectedLinePaint = new Paint();
        selectedLinePaint.setStyle(Paint.Style.STROKE);
        selectedLinePaint.setStrokeWidth(2 * density);
        selectedLinePaint.setColor(Color.BLACK);

    }

    void setSensorData(FLIRVSensorData sensorData,  FLIRVSensorData.DATA_TYPE dataType, FFTDataDialog parent) {
        this.sensorData = sensorData;
        this.dataType = dataType;

        this.parent = parent;

        // min stays 0 for every data type; only max is derived from the data.
        min =0;
        max = 0;

        //get max data
        for(FFTData item : sensorData.getFftDatas(FLIRVSensorData.DATA_SOURCE.X)) {
            double d = item.getAmp();

            if(item.getFeq() < FILTER_HZ)
                continue;

            // For VEL the velocity replaces the amplitude; the frequency filter above applies to
            // both.
            if(dataType== FLIRVSensorData.DATA_TYPE.VEL)
                d = item.getVel();
            if(d>max)
                max = d;
        }

        for(FFTData item : sensorData.getFftDatas(FLIRVSensorData.DATA_SOURCE.Y)) {
            double d = item.getAmp();

            if(item.getFeq() < FILTER_HZ)
                continue;

            if(dataType== FLIRVSensorData.DATA_TYPE.VEL)
                d = item.getVel();
            if(d>max)
                max = d;
        }

        for(FFTData item : sensorData.getFftDatas(FLIRVSensorData.DATA_SOURCE.Z)) {
            double d = item.getAmp();

            if(item.getFeq() < FILTER_HZ)
                continue;

            if(dataType== FLIRVSensorData.DATA_TYPE.VEL)
                d = item.getVel();
            if(d>max)
                max = d;
        }

        // 5% headroom keeps the tallest peak below the top edge, e.g. a peak of 2.0 gives a max of
        // 2.1.
        max *=1.05f;

        invalidate();
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    void setXDataVisible(boolean visible) {
        isXDataShow = visible;
        invalidate();
    }

    void setYDataVisible(boolean visible) {
        isYDataShow = visible;
        invalidate();
    }

    void setZDataVisible(boolean visible) {
        isZDataShow = visible;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int x =(int)event.getX();

        int sz = sensorData.getFftDatas(FLIRVSensorData.DATA_SOURCE.X).size();

        // Maps the touch to a bin in proportion to the width, e.g. x 500 on a 1000 px view with
        // 256 bins gives index 128 and a marker at 500; integer division snaps the marker to the
        // bin's edge.
        int ndx = (x*sz)/this.getWidth();
        if( ndx >= sz)
            return false;
        // The first three bins can never be selected, which matches drawAmp: its path starts at
        // bin 2 and it only marks bins from 3 up.
        if(ndx<3)
            return false;
        selectedNdx = ndx;
        selectedX = (this.getWidth()*selectedNdx)/sz;
        parent.sensorDataSelectedChanged();
        invalidate();
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(sensorData ==null)
            return;

        if(isXDataShow)
            drawAmp(canvas,sensorData.getFftDatas(FLIRVSensorData.DATA_SOURCE.X),paintX,paintDotX);
        if(isYDataShow)
            drawAmp(canvas,sensorData.getFftDatas(FLIRVSensorData.DATA_SOURCE.Y),paintY,paintDotY);
        if(isZDataShow)
            drawAmp(canvas,sensorData.getFftDatas(FLIRVSensorData.DATA_SOURCE.Z),paintZ,paintDotZ);
        // The marker line is drawn even when all axes are hidden.
        drawSelectedLine(canvas);
    }

    private void drawAmp(Canvas canvas, List<FFTData> list, Paint paint,Paint paintDot) {
        if(list==null || list.size()==0)
            return;

        int cHeight = canvas.getHeight();
        int cWidth = canvas.getWidth();

        Path path = new Path();


        FFTData item = list.get(0);

        int sz = list.size();

        // The path starts at bin 2, so bins 0 and 1 are never drawn; a list with fewer than 3
        // entries would throw here.
        double d = (list.get(2)).getAmp();
        if(dataType== FLIRVSensorData.DATA_TYPE.VEL)
            d = (list.get(2)).getVel();

        double h = d-min;
        // divK falls back to 1 when max is not above min, e.g. when no value above zero passes the
        // filter, which avoids a division by zero.
        double divK = max>min ? max-min : 1;

        // x uses integer division before it becomes a float, so points land on whole pixels; y
        // puts min at the bottom edge and max at the top, e.g. a height of 400, a max of 2.1 and a
        // value of 1.05 give y 200.
        float x = (2*cWidth)/sz;
        float y = (float)( cHeight-(h*cHeight)/divK ) ;
        path.moveTo(x,y);

        for(int i = 3; i< sz; ++i) {
            item = list.get(i);
            d = item.getAmp();

            if(dataType== FLIRVSensorData.DATA_TYPE.VEL)
                d = item.getVel();

            h = d-min;
            divK = max>min ? max-min : 1;

            x = (i*cWidth)/sz;
            y = (float)( cHeight-(h*cHeight)/divK ) ;
            path.lineTo(x,y);

            // The dot for the selected bin is drawn at once, so it lies under the path that is
            // stroked after the loop.
            if(selectedNdx == i) {
                canvas.drawCircle(x,y,4*density,paintDot);
            }
        }
        canvas.drawPath(path,paint);
    }

    private void drawSelectedLine(Canvas canvas) {
        if(selectedNdx<0)
            return;

        canvas.drawLine(selectedX,0,selectedX,canvas.getHeight(),selectedLinePaint);
    }

}
