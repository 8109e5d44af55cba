/*
 * Draws a sensor's X, Y and Z readings and its temperature as polylines across the view's width,
 * with shaded alarm intervals, four time labels in a strip under the plot, and a touch-selected
 * marker. Callers first pass the sensor and activity to setSensor, then call startPrepareData. It
 * asks the sensor for data sized to the view width, and its callback swaps in the sensor's group
 * list, recomputes the value ranges and redraws. X, Y and Z share one vertical range while
 * temperature has its own. A touch stores the chosen group index, which the activity reads back
 * after sensorDataSelectedChanged.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarmGroup;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.dataModel.FLIRVSensorData;
import io.elvador.flirgwapp.dataModel.FLIRVSensorDataGroup;
import io.elvador.flirgwapp.ui.common.PixelUtil;
import io.elvador.flirgwapp.util.StrUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SensorDataDrawView2 extends View {

    /**
     * Set at the start of each onDraw, and every draw helper reads them, so they hold the last
     * drawn size. height leaves out the 48dp strip at the bottom that holds the time labels.
     */
    int width, height;
    Context mContext;
    float density;
    boolean isXDataShow, isYDataShow, isZDataShow, isTempDataShow;

    Paint borderPaint;
    Paint selectedLinePaint, sensorDataXPaint, sensorDataYPaint, sensorDataZPaint, sensorDataTempPaint;
    Paint xDotPaint, yDotPaint, zDotPaint, tempDotPaint;
    Paint scalePaint, alarmPaint;

    FLIRVSensor sensor;
    /**
     * One point per 10dp of width, passed to the sensor as its point count.
     */
    private int maxDrawPoint = 0;
    /**
     * Temperature axis bounds, padded by 2 degrees on each side in updateMinMaxValue.
     */
    double minTemp = 0, maxTemp = 0;
    /**
     * One range shared by the X, Y and Z lines so the three stay comparable on one axis.
     */
    double minAccVel = 0, maxAccVel = 0;
    /**
     * Window of the last load that returned data; an empty result leaves them unchanged.
     */
    long startTimes = 0, endTimes = 0;
    FLIRVSensorData.DATA_TYPE dataType = FLIRVSensorData.DATA_TYPE.ACC;
    ShowSensorDataActivity activity;
    TextPaint textPaint, textSmallPaint;

    /**
     * Index into dataList of the touched group; -1 means nothing is selected.
     */
    int selectedNdx = -1;
    /**
     * Left edge in pixels of the selected slot, snapped to the same grid the polylines use.
     */
    int selectedX = 0;

    List<FLIRVSensorDataGroup> dataList = new ArrayList<>();

    public SensorDataDrawView2(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public SensorDataDrawView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public SensorDataDrawView2(Context context,
                               AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        isTempDataShow = isZDataShow = isYDataShow = isXDataShow = true;

        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#AAAAAA"));

        selectedLinePaint = new Paint();
        selectedLinePaint.setStyle(Paint.Style.STROKE);
        // Stroke widths are multiplied by density so lines are 2dp wide on any screen.
        selectedLinePaint.setStrokeWidth(2 * density);
        selectedLinePaint.setColor(Color.BLACK);

        sensorDataTempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sensorDataTempPaint.setStyle(Paint.Style.STROKE);
        sensorDataTempPaint.setStrokeWidth(2 * density);
        sensorDataTempPaint.setColor(getResources().getColor(R.color.textDrawDataPurple));

        sensorDataXPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sensorDataXPaint.setStyle(Paint.Style.STROKE);
        sensorDataXPaint.setStrokeWidth(2 * density);
        sensorDataXPaint.setColor(getResources().getColor(R.color.textDrawDataYellow));

        sensorDataYPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sensorDataYPaint.setStyle(Paint.Style.STROKE);
        sensorDataYPaint.setStrokeWidth(2 * density);
        sensorDataYPaint.setColor(getResources().getColor(R.color.textDrawDataGreen));

        sensorDataZPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sensorDataZPaint.setStyle(Paint.Style.STROKE);
        sensorDataZPaint.setStrokeWidth(2 * density);
        sensorDataZPaint.setColor(getResources().getColor(R.color.textDrawDataBlue));

        xDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xDotPaint.setStyle(Paint.Style.FILL);
        xDotPaint.setColor(getResources().getColor(R.color.textDrawDataYellow));

        yDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        yDotPaint.setStyle(Paint.Style.FILL);
        yDotPaint.setColor(getResources().getColor(R.color.textDrawDataGreen));

        zDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        zDotPaint.setStyle(Paint.Style.FILL);
        zDotPaint.setColor(getResources().getColor(R.color.textDrawDataBlue));

        tempDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tempDotPaint.setStyle(Paint.Style.FILL);
        tempDotPaint.setColor(getResources().getColor(R.color.textDrawDataPurple));

        scalePaint = new Paint();
        scalePaint.setAntiAlias(true);
        scalePaint.setColor(Color.WHITE);
        scalePaint.setStrokeWidth(2 * density);
        scalePaint.setStyle(Paint.Style.FILL);
        scalePaint.setDither(true);

        alarmPaint = new Paint();
        alarmPaint.setAntiAlias(true);
        // The alpha byte of this ARGB string makes the alarm shading semi-transparent, so the data
        // lines under it stay visible.
        alarmPaint.setColor(Color.parseColor("#66FF0000"));
        alarmPaint.setStyle(Paint.Style.FILL);

        textPaint  = new TextPaint();
        textPaint.setColor(getResources().getColor(R.color.textColor));
        // scaledDensity follows the user's font-size setting, giving 11sp and 10sp text.
        float scale = getResources().getDisplayMetrics().scaledDensity;
        textPaint.setTextSize(11 * scale);

        textSmallPaint = new TextPaint();
        textSmallPaint.setColor(getResources().getColor(R.color.textColor));
        textSmallPaint.setTextSize(10 * scale);
    }
    

    /**
     * Must run before startPrepareData, updateMinMaxValue or any touch, since those dereference
     * sensor or activity.
     */
    void setSensor(FLIRVSensor sensor, ShowSensorDataActivity activity) {
        this.activity = activity;
        this.sensor = sensor;
    }

    /**
     * Ranges are recomputed before invalidate so the next frame scales the new type with its own
     * bounds; this needs sensor to be set already.
     */
    void setDataType(FLIRVSensorData.DATA_TYPE type) {
        dataType = type;
        updateMinMaxValue();
        invalidate();
    }

    /**
     * Returns null when nothing is selected, or when a reload shrank dataList below the stored
     * index.
     */
    FLIRVSensorDataGroup getSelectedDataGroup() {
        if (selectedNdx < 0)
            return null;
        int size = dataList.size();
        if (selectedNdx >= size) {
            return null;
        }
        return dataList.get(selectedNdx);
    }

    int getSelectedX() {
        return selectedX;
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

    void setTempDataVisible(boolean visible) {
        isTempDataShow = visible;
        invalidate();
    }

    /**
     * Maps the touch x to a slot, e.g. width 1000, 50 groups, x 430 gives index 21 and selectedX
     * 420. Every path returns false, so the event is not consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int size = dataList.size();
        if (size == 0) {
            return false;
        }
        // An x at or past the right edge yields an index equal to size, which is rejected here.
        int ndx = x * size / getWidth();
        if (ndx >= size)
            return false;
        selectedNdx = ndx;
        selectedX = getWidth() * selectedNdx / dataList.size();
        // The activity is told before the redraw so it can read the new selection through
        // getSelectedDataGroup.
        activity.sensorDataSelectedChanged();
        invalidate();
        return false;
    }

    public double getMinAccVel() {
        return minAccVel;
    }

    public double getMaxAccVel() {
        return maxAccVel;
    }

    public double getMinTemp() {
        return minTemp;
    }

    public double getMaxTemp() {
        return maxTemp;
    }

    /**
     * Without a sensor, onDone gets code -1 and null arguments and nothing is requested.
     */
    public void startPrepareData(long startTs, long endTs, GeneralOnDone onDone) {
        if (sensor == null) {
            if (onDone != null)
                onDone.onDone(null, -1, null);
            return;
        }

        // For example, width 1080 with density 3 gives 1080 / 30 = 36 points. Before layout the
        // width is 0, so this becomes 0.
        maxDrawPoint = (int) (getWidth() / (10 * density));
        sensor.startReceiveData(startTs, endTs, maxDrawPoint, new GeneralOnDone() {
            @Override
            public void onDone(Object object, int code, Object reason) {
                // dataList is replaced before the empty check. On an empty result the old chart
                // stays on screen until something else redraws, while getSelectedDataGroup already
                // returns null.
                dataList = sensor.getInteresDataGroupList();
                if (dataList.size() == 0) {
                    if (onDone != null)
                        onDone.onDone(object, -1, reason);
                    return;
                }
                // The ranges must be updated before invalidate, or the new list would be scaled
                // with the old bounds.
                updateMinMaxValue();
                startTimes = startTs;
                endTimes = endTs;
                invalidate();
                if (onDone != null)
                    onDone.onDone(object, code, reason);
            }
        });
    }

    /**
     * Takes the smallest minimum and largest maximum over X, Y and Z for the current dataType,
     * then widens the range. For example, min 2.0 and max 10.0 become 1.9 and 10.5, and
     * temperatures 20 to 30 become 18 to 32.
     */
    void updateMinMaxValue() {

        minTemp = sensor.getMinTempData().getTemperature() - 2;
        maxTemp = sensor.getMaxTempData().getTemperature() + 2;

        minAccVel = sensor.getMinData(FLIRVSensorData.DATA_SOURCE.X, dataType).
                getValue(FLIRVSensorData.DATA_SOURCE.X, dataType);
        minAccVel = Math.min(minAccVel, sensor.getMinData(FLIRVSensorData.DATA_SOURCE.Y, dataType).
                getValue(FLIRVSensorData.DATA_SOURCE.Y, dataType));
        minAccVel = Math.min(minAccVel, sensor.getMinData(FLIRVSensorData.DATA_SOURCE.Z, dataType).
                getValue(FLIRVSensorData.DATA_SOURCE.Z, dataType));

        maxAccVel = sensor.getMaxData(FLIRVSensorData.DATA_SOURCE.X, dataType).
                getValue(FLIRVSensorData.DATA_SOURCE.X, dataType);
        maxAccVel = Math.max(maxAccVel, sensor.getMaxData(FLIRVSensorData.DATA_SOURCE.Y, dataType).
                getValue(FLIRVSensorData.DATA_SOURCE.Y, dataType));
        maxAccVel = Math.max(maxAccVel, sensor.getMaxData(FLIRVSensorData.DATA_SOURCE.Z, dataType).
                getValue(FLIRVSensorData.DATA_SOURCE.Z, dataType));

        minAccVel *= 0.95;
        maxAccVel *= 1.05;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Reserves 48dp at the bottom for the time labels; all plotting uses the reduced height.
        int scaleH = PixelUtil.dpToPx(mContext, 48);
        width = getWidth();
        height = getHeight() - scaleH;

        // 先畫數字類橫軸標註
        drawXScale(canvas);
        drawYScale(canvas);

        if ( dataList.size() > 0 ) {
            if (isXDataShow)
                drawDataX(canvas, dataList);
            if (isYDataShow)
                drawDataY(canvas, dataList);
            if (isZDataShow)
                drawDataZ(canvas, dataList);
            if (isTempDataShow)
                drawDataTemp(canvas, dataList);
            // The alarm window spans from the first group's start to the last group's end, not the
            // sample timestamps used by drawXScale.
            long startMs = dataList.get(0).startTs;
            long endMs = dataList.get(dataList.size() -1).endTs;
            drawAlarmDatas(canvas, startMs, endMs);
        }

        drawSelectedLine(canvas);

        // Left, right and bottom border lines. The top edge has no line.
        canvas.drawLine(0, 0, 0, height, borderPaint);
        canvas.drawLine(width - 1, 0, width - 1, height - 1, borderPaint);
        canvas.drawLine(0, height - 1, width, height - 1, borderPaint);
    }

    private void drawSelectedLine(Canvas canvas) {
        if (selectedNdx < 0)
            return;
        // A newer, shorter dataList can leave the stored index past the end.
        if (selectedNdx >= dataList.size())
            return;
        // Same integer expression as the polyline vertices, so the marker sits exactly on a
        // vertex.
        float x = width * selectedNdx / dataList.size();

        canvas.drawLine(x, 0, x, height, selectedLinePaint);

        double val;
        // Each dot uses the plot mapping: min 0, max 10, height 400 and value 2.5 give y = 400 -
        // 100 = 300.
        double valRange = maxAccVel - minAccVel;
        FLIRVSensorData data = dataList.get(selectedNdx).sensorData;
        val = data.getValue(FLIRVSensorData.DATA_SOURCE.X, dataType);
        if (isXDataShow) {
            canvas.drawCircle(x, (float) (height - (height * (val - minAccVel) / valRange)), 4 * density, xDotPaint);
        }
        val = data.getValue(FLIRVSensorData.DATA_SOURCE.Y, dataType);
        if (isYDataShow) {
            canvas.drawCircle(x, (float) (height - (height * (val - minAccVel) / valRange)), 4 * density, yDotPaint);
        }
        val = data.getValue(FLIRVSensorData.DATA_SOURCE.Z, dataType);
        if (isZDataShow) {
            canvas.drawCircle(x, (float) (height - (height * (val - minAccVel) / valRange)), 4 * density, zDotPaint);
        }

        val = data.getTemperature();
        // Temperature dots switch to the temperature range, matching drawDataTemp.
        valRange = maxTemp - minTemp;
        if (isTempDataShow) {
            canvas.drawCircle(x, (float) (height - (height * (val - minTemp) / valRange)), 4 * density, tempDotPaint);
        }
    }

    /**
     * Places four labels at 0, 1/4, 1/2 and 3/4 of the width, with times stepping evenly from the
     * first to the last sample timestamp. A one-hour span gives steps of 900,000 ms. No label sits
     * at the right edge.
     */
    private void drawXScale(Canvas canvas) {

        if (this.dataList.size() == 0) {
            return;
        }

        // The outer save and restore bracket the per-label translations so the canvas state is
        // unchanged afterwards.
        canvas.save();

        final int BOTTOM = height - 1;
        // 橫軸每格的寬度（將畫面寬度分為4格）
        final int HORIZONTAL_X_SCALE_CROFFICIENT = getWidth() / 4;

        long startTimeMillis =  this.dataList.get(0).sensorData.getTs();
        long endTimeMillis = this.dataList.get(this.dataList.size() - 1).sensorData.getTs();

        long xValueTimeInterval = (endTimeMillis - startTimeMillis) / 4;

        int drawWidth = PixelUtil.dpToPx(mContext, 60);
        int TIME_LEFT_MARGIN = PixelUtil.dpToPx(mContext, 4);
        int TIME_TOP_MARGIN = PixelUtil.dpToPx(mContext, 6);

        // 畫橫軸數字類標註文字
        for (int i = 0; i < 4; i++) {

            canvas.save();

            // 將畫布坐標系的原點移動到畫面下方
            canvas.translate(HORIZONTAL_X_SCALE_CROFFICIENT * i + TIME_LEFT_MARGIN, BOTTOM + TIME_TOP_MARGIN);
            // 畫豎線. The origin now sits below the plot, so the line runs up from the plot's
            // bottom to its top.
            canvas.drawLine(0, -TIME_TOP_MARGIN, 0, -(BOTTOM + TIME_TOP_MARGIN), scalePaint);

            String str = StrUtil.formatDateTime(new Date(startTimeMillis + i * xValueTimeInterval));
            // Text wraps within 60dp, so a long date-time string breaks onto extra lines instead
            // of running into the next label.
            StaticLayout layout = new StaticLayout(str, this.textPaint, drawWidth, Layout.Alignment.ALIGN_NORMAL,1.0F, 0.0F, true);
            layout.draw(canvas);
            canvas.restore();

        }

        canvas.restore();
    }

    /**
     * Draws full-width horizontal lines every 50dp upward from the plot's bottom edge, for 100
     * steps. Steps past the top of the view fall outside the canvas.
     */
    private void drawYScale(Canvas canvas) {
        canvas.save();
        final int RIGHT = width - 1;
        final int BOTTOM = height - 1;

        // 縱軸像素間隔
        final double VERTICAL_Y_SCALE_CROFFICIENT = PixelUtil.dpToPx(mContext, 50);

        // 縱軸坐標移動量（用於控制坐標軸的位置）
        int vScaleY = 0;
        // 畫縱軸
        for (int i = 0; i < 100; i++) {

            canvas.save();

            vScaleY = (int) (VERTICAL_Y_SCALE_CROFFICIENT * i);
            // A negative translate moves each line up by i steps from BOTTOM.
            canvas.translate(0, -vScaleY);

            if (!(i == 0 || i % 5 == 0)) {
                canvas.drawLine(RIGHT, BOTTOM, 0, BOTTOM, scalePaint);
            } else {
                canvas.drawLine(RIGHT, BOTTOM, 0, BOTTOM, scalePaint);
            }

            canvas.restore();

        }
        canvas.restore();
    }

    /**
     * The first vertex is at x 0 and vertex i at width*i/size, using integer division. Width 1000
     * and size 4 give 0, 250, 500 and 750, so the line ends one slot short of the right edge.
     */
    private void drawDataX(Canvas canvas, List<FLIRVSensorDataGroup> dataList) {
        Path path = new Path();
        FLIRVSensorDataGroup firstData = dataList.get(0);
        int size = dataList.size();
        double val = firstData.sensorData.getValue(FLIRVSensorData.DATA_SOURCE.X, dataType);
        double valRange = maxAccVel - minAccVel;
        path.moveTo(0, (float) (height - (height * (val - minAccVel) / valRange)));
        for (int i = 1; i < size; i++) {
            val = dataList.get(i).sensorData.getValue(FLIRVSensorData.DATA_SOURCE.X, dataType);
            float x = width * i / size;
            path.lineTo(x, (float) (height - (height * (val - minAccVel ) / valRange)));
        }
        canvas.drawPath(path, sensorDataXPaint);
    }

    /**
     * Same layout and shared range as drawDataX, applied to the Y source.
     */
    private void drawDataY(Canvas canvas, List<FLIRVSensorDataGroup> dataList) {
        Path path = new Path();
        FLIRVSensorDataGroup firstData = dataList.get(0);
        int size = dataList.size();
        double val = firstData.sensorData.getValue(FLIRVSensorData.DATA_SOURCE.Y, dataType);
        double valRange = maxAccVel - minAccVel;
        path.moveTo(0, (float) (height - (height * (val - minAccVel) / valRange)));
        for (int i = 1; i < size; i++) {
            val = dataList.get(i).sensorData.getValue(FLIRVSensorData.DATA_SOURCE.Y, dataType);
            float x = width * i / size;
            path.lineTo(x, (float) (height - (height * (val - minAccVel ) / valRange)));
        }
        canvas.drawPath(path, sensorDataYPaint);
    }

    /**
     * Same layout and shared range as drawDataX, applied to the Z source.
     */
    private void drawDataZ(Canvas canvas, List<FLIRVSensorDataGroup> dataList) {
        Path path = new Path();
        FLIRVSensorDataGroup firstData = dataList.get(0);

        int size = dataList.size();
        double val = firstData.sensorData.getValue(FLIRVSensorData.DATA_SOURCE.Z, dataType);
        double valRange = maxAccVel - minAccVel;
        path.moveTo(0, (float) (height - (height * (val - minAccVel) / valRange)));
        for (int i = 1; i < size; i++) {
            val = dataList.get(i).sensorData.getValue(FLIRVSensorData.DATA_SOURCE.Z, dataType);
            float x = width * i / size;
            path.lineTo(x, (float) (height - (height * (val - minAccVel ) / valRange)));
        }
        canvas.drawPath(path, sensorDataZPaint);
    }

    /**
     * Same x layout as drawDataX, but scaled by the separate temperature range.
     */
    private void drawDataTemp(Canvas canvas, List<FLIRVSensorDataGroup> dataList) {
        Path path = new Path();
        long startMs = dataList.get(0).startTs;
        long endMs = dataList.get(dataList.size() -1).endTs;
        FLIRVSensorDataGroup firstData = dataList.get(0);
        int size = dataList.size();
        double val = firstData.sensorData.getTemperature();
        double valRange = maxTemp - minTemp;
        path.moveTo(0, (float) (height - (height * (val - minTemp) / valRange)));
        for (int i = 1; i < size; i++) {
            val = dataList.get(i).sensorData.getTemperature();
            float x = width * i / size;
            path.lineTo(x, (float) (height - (height * (val - minTemp ) / valRange)));
        }
        canvas.drawPath(path, sensorDataTempPaint);
    }

    /**
     * Clamps each alarm to the visible window and maps it to pixels. Window 0 to 3,600,000 ms on
     * 1080 px with an alarm from 900,000 to 1,800,000 ms gives a band from 270 to 540 px.
     */
    private void drawAlarmDatas(Canvas canvas, long startMs, long endMs) {
        // Pixels per millisecond. For example, 1080 px over 3,600,000 ms gives 0.0003.
        float pxPerMs = ((float) width) / (endMs - startMs);
        List<FLIRSensorAlarmGroup> interestDataList = sensor.getInteresAlarmGroupList();
        for (FLIRSensorAlarmGroup alarmGroup : interestDataList) {
            long drawStartMs = alarmGroup.getStartTs();
            long drawEndMs = alarmGroup.getEndTs();
            if (drawStartMs < startMs)
                drawStartMs = startMs;
            if (drawEndMs > endMs)
                drawEndMs = endMs;
            float drawStartPx = (float) (drawStartMs - startMs) * pxPerMs;
            int drawStartPxInt = (int) drawStartPx;
            float drawEndPx = (float) (drawEndMs - startMs) * pxPerMs;
            int drawEndPxInt = (int) drawEndPx;
            // When start and end truncate to the same pixel, the rectangle has no width, so a line
            // is drawn to keep a short alarm visible.
            if (drawStartPxInt == drawEndPxInt) {
                canvas.drawLine(drawStartPx, 0, drawEndPx, height, alarmPaint);
            }
            Rect rect = new Rect(drawStartPxInt, 0, drawEndPxInt, height);
            canvas.drawRect(rect, alarmPaint);
        }

    }

    /**
     * Has an empty body and does nothing when called.
     */
    public void releaseResource() {
    }
}
