/*
 * Draws a scrolling chart of sensor readings on a custom Android view: a white temperature line
 * plus green, yellow and red lines for the X, Y and Z channels of the ACC data type, over a grid
 * of scale lines. The sensor held in fakeSensor is given a listener in init, and both its group
 * updates and the completion callback of startPrepareData call invalidate, so onDraw repaints from
 * the sensor's interest data list. startPrepareData should run after layout because it sizes the
 * plotted point count from the current width, and releaseResource removes the listener.
 * getMaxViewSize separately queries the OpenGL ES maximum texture size.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.opengl.GLES10;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.dataModel.FLIRVSensorData;
import io.elvador.flirgwapp.dataModel.FLIRVSensorDataGroup;
import io.elvador.flirgwapp.ui.common.PixelUtil;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class SensorDataDrawView extends View {
    /**
     * Number of samples plotted per line, one per 10 pixels of width; it stays 0 until
     * startPrepareData runs, and with 0 each path gets only its starting point.
     */
    private int maxDrawPoint = 0;
    /**
     * Passed to getValue to choose which kind of reading the X, Y and Z lines show.
     */
    FLIRVSensorData.DATA_TYPE dataType = FLIRVSensorData.DATA_TYPE.ACC;
    FLIRVSensor.SensorDataListener sensorDataListener = new FLIRVSensor.SensorDataListener() {
        @Override
        public void sensorDataGroupUpdated(FLIRVSensor sensor, List<FLIRVSensorDataGroup> dataList) {
            // Only group updates trigger a repaint; sensorDataReceived is empty, so single
            // readings do not redraw the view.
            invalidate();
        }

        @Override
        public void sensorDataReceived(FLIRVSensor sensor, FLIRVSensorData sensorData) {
        }
    };
    private int displayHour;
    private int maxDisplayHour;

    public SensorDataDrawView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public SensorDataDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public SensorDataDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    /**
     * All three constructors store the context and then call this, so every instance has its
     * sensor listener and paints before the first onDraw.
     */
    private void init() {
        fakeSensor = new FLIRVSensor("", "");
        fakeSensor.addDataChangeListener(sensorDataListener);
        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#AAAAAA"));
        sensorDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sensorDataPaint.setStyle(Paint.Style.STROKE);
        sensorDataPaint.setStrokeWidth(2);
        sensorDataPaint.setColor(Color.WHITE);
        sensorDataXPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sensorDataXPaint.setStyle(Paint.Style.STROKE);
        sensorDataXPaint.setStrokeWidth(2);
        sensorDataXPaint.setColor(Color.GREEN);
        sensorDataYPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sensorDataYPaint.setStyle(Paint.Style.STROKE);
        sensorDataYPaint.setStrokeWidth(2);
        sensorDataYPaint.setColor(Color.YELLOW);
        sensorDataZPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sensorDataZPaint.setStyle(Paint.Style.STROKE);
        sensorDataZPaint.setStrokeWidth(2);
        sensorDataZPaint.setColor(Color.RED);

        scalePaint = new Paint();
        scalePaint.setAntiAlias(true);
        scalePaint.setColor(Color.WHITE);
        scalePaint.setStrokeWidth(2);
        scalePaint.setStyle(Paint.Style.FILL);
        scalePaint.setDither(true);

        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.textColor));
        // Converts 14sp to pixels with the display metrics, e.g. a scaled density of 2.0 gives a
        // 28-pixel text size.
        float defaultTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        textPaint.setTextSize(defaultTextSize);
    }

    /**
     * Undoes the addDataChangeListener call in init, so the sensor stops invalidating this view
     * once it is discarded.
     */
    public void releaseResource() {
        fakeSensor.removeDataChangeListener(sensorDataListener);
    }

    public void setDisplayHour(int displayHour) {
        this.displayHour = displayHour;
    }

    public void setMaxDisplayHour(int displayHour) {
        this.maxDisplayHour = displayHour;
    }

    public void startPrepareData() {
        // Matches the 10-pixel step used by the draw loops, e.g. a width of 1080 gives 108 points;
        // getWidth is 0 before layout, which leaves maxDrawPoint at 0.
        maxDrawPoint = getWidth() / 10;
        fakeSensor.startReceiveData(0,0,0, new GeneralOnDone() {
            @Override
            public void onDone(Object object, int code, Object data) {
                invalidate();
            }
        });
    }
    Paint borderPaint;
    Paint sensorDataPaint;
    Paint sensorDataXPaint;
    Paint sensorDataYPaint;
    Paint sensorDataZPaint;
    Context mContext;

    Paint scalePaint;

    Paint textPaint;
    /**
     * Refreshed in onDraw and read by the scale and data helpers; height excludes the bottom
     * padding reserved for labels.
     */
    int width, height;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // Space below the plot area, where drawXScale places its labels.
        int bottomPaddingSpace = PixelUtil.dpToPx(mContext, 30);

        // The scales run before width and height are refreshed below, so they use the values
        // stored by the previous onDraw.
        drawXScale(canvas);

        drawYScale(canvas);
        width = getWidth();
        height = getHeight() - bottomPaddingSpace;

        List<FLIRVSensorData> dataList = fakeSensor.getInterestDataList();

        int dataCount = dataList.size();


        if (dataCount > 0) {
            // Each value v maps to y = height - height * (v + 30) / 120, so -30 sits on the bottom
            // edge and 90 on the top; with height 600, v = 30 gives y = 300. The helpers index the
            // last element, so they rely on this non-empty check.
            drawDataX(canvas, dataList, 90, -30, 120);
            drawDataY(canvas, dataList, 90, -30, 120);
            drawDataZ(canvas, dataList, 90, -30, 120);
            Path path = new Path();

            // The newest sample is the last list element and starts at x = width - 10; the i-th
            // older sample is placed at width - 1 - i * 10, so the line runs leftward into older
            // data.
            double firstData = dataList.get(dataList.size() - 1).getTemperature();
            path.moveTo(width - 10, (float) (height - (height * (firstData - (-30)) / 120)));
            // Stops at whichever is smaller, the list size or maxDrawPoint, so no points are
            // placed beyond the left edge.
            for (int i = 1; i < dataCount && i < maxDrawPoint; i++) {
                firstData = dataList.get(dataCount - 1 - i).getTemperature();
                path.lineTo(width - 1 - i * 10, (float) (height - (height * (firstData - (-30)) / 120)));
            }

            canvas.drawPath(path, sensorDataPaint);
        }

        // Left, right and bottom border lines are drawn last so they sit on top of the data lines.
        canvas.drawLine(0, 0, 0, height, borderPaint);
        canvas.drawLine(width - 1, 0, width - 1, height - 1, borderPaint);
        canvas.drawLine(0, height - 1, width, height - 1, borderPaint);
    }

    private void drawXScale(Canvas canvas) {
        canvas.save();
        int lineLen = height - 1;


        int lineSpace = PixelUtil.dpToPx(mContext, 80);
        for (int i = 0; i < 1000; i++) {
            // Saving and restoring around each translate keeps the offset absolute (lineSpace * i)
            // instead of accumulating across iterations.
            canvas.save();
            canvas.translate(lineSpace * i, 0);
            if ((i == 0) || (i % 5 != 0)) {
                canvas.drawLine(0, lineLen, 0, 0, scalePaint);
                canvas.drawText("X" + i, 0, lineLen + 80, textPaint);
            } else {
                canvas.drawLine(0, lineLen, 0, 0, scalePaint);
                canvas.drawText("X" + i, 0, lineLen + 80, textPaint);
            }
            canvas.restore();
        }
        canvas.restore();
    }

    private void drawYScale(Canvas canvas) {
        canvas.save();
        int linelen = width - 1;
        int lineWidth = height - 1;
        int lineSpace = PixelUtil.dpToPx(mContext, 50);
        for (int i = 0; i < 100; i++) {
            canvas.save();
            canvas.translate(0, -lineSpace * i);
            if ((i == 0) || (i % 5 != 0)) {
                canvas.drawLine(linelen, lineWidth, 0, lineWidth, scalePaint);
            } else {
                canvas.drawLine(linelen, lineWidth, 0, lineWidth, scalePaint);
            }
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * Builds one path from the X channel using the same newest-at-right layout and value-to-y
     * mapping as the temperature line in onDraw; drawDataY and drawDataZ differ only in the
     * channel and paint.
     */
    private void drawDataX(Canvas canvas, List<FLIRVSensorData> dataList, int maxData, int minData, int dataRange) {
        //Draw Data X
        Path pathX = new Path();
        FLIRVSensorData data = dataList.get(dataList.size() - 1 );
        int dataCount = dataList.size();
        double firstData = data.getValue(FLIRVSensorData.DATA_SOURCE.X, dataType);
        pathX.moveTo(width - 10, (float) (height - (height * (firstData - (minData)) / dataRange)));
        for (int i = 1; i < dataCount && i < maxDrawPoint; i++) {
            firstData = dataList.get(dataCount - 1 - i).getValue(FLIRVSensorData.DATA_SOURCE.X, dataType);
            pathX.lineTo(width - 1 - i * 10, (float) (height - (height * (firstData - (minData)) / dataRange)));
        }
        canvas.drawPath(pathX, sensorDataXPaint);
    }
    private void drawDataY(Canvas canvas, List<FLIRVSensorData> dataList, int maxData, int minData, int dataRange) {
        //Draw Data Y
        Path pathY = new Path();
        FLIRVSensorData data = dataList.get(dataList.size() - 1);
        int dataCount = dataList.size();
        double firstData =data.getValue(FLIRVSensorData.DATA_SOURCE.Y, dataType);
        pathY.moveTo(width - 10, (float) (height - (height * (firstData - (minData)) / dataRange)));
        for (int i = 1; i < dataCount && i < maxDrawPoint; i++) {
            firstData = dataList.get(dataCount - 1 - i).getValue(FLIRVSensorData.DATA_SOURCE.Y, dataType);
            pathY.lineTo(width - 1 - i * 10, (float) (height - (height * (firstData - (minData)) / dataRange)));
        }
        canvas.drawPath(pathY, sensorDataYPaint);
    }

    private void drawDataZ(Canvas canvas, List<FLIRVSensorData> dataList, int maxData, int minData, int dataRange) {
        //Draw Data Z
        Path pathZ = new Path();
        FLIRVSensorData data = dataList.get(dataList.size() - 1);
        int dataCount = dataList.size();
        double firstData = data.getValue(FLIRVSensorData.DATA_SOURCE.Z, dataType);
        pathZ.moveTo(width - 10, (float) (height - (height * (firstData - (minData)) / dataRange)));
        for (int i = 1; i < dataCount && i < maxDrawPoint; i++) {
            firstData = dataList.get(dataCount - 1 - i).getValue(FLIRVSensorData.DATA_SOURCE.Z, dataType);
            pathZ.lineTo(width - 1 - i * 10, (float) (height - (height * (firstData - (minData)) / dataRange)));
        }
        canvas.drawPath(pathZ, sensorDataZPaint);
    }

    /**
     * Values of zero or below from either query are replaced with 4000, so callers always receive
     * a positive size.
     */
    public int getMaxViewSize(){
        int maxSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            maxSize = getGLESTextureLimitEqualAboveLollipop();
        } else {
            maxSize = getGLESTextureLimitBelowLollipop();
        }

        if (maxSize <= 0) {
            maxSize = 4000;
        }
        return maxSize;
    }

    /**
     * glGetIntegerv reads from whatever GL context is current on the calling thread.
     */
    private int getGLESTextureLimitBelowLollipop() {
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

        return maxTextureSize[0];
    }

    /**
     * Creates a throwaway EGL display, context and surface so that GL_MAX_TEXTURE_SIZE can be read
     * without depending on a context already being current.
     */
    private int getGLESTextureLimitEqualAboveLollipop() {
        // Get EGL 1.0 implementation
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The two-element array receives the EGL major and minor version, which are not used here.
        egl.eglInitialize(display, new int[2]);

        // Pick first config
        int[] configAttribs = {
                EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                EGL10.EGL_LEVEL, 0,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] configCounts = new int[1];
        // Asks for at most one RGB config that supports pbuffer surfaces and takes the first
        // entry.
        egl.eglChooseConfig(display, configAttribs, configs, 1, configCounts);
        EGLConfig configOut = configs[0];

        // Create pBuffer
        int[] surfaceAttribs = {
                EGL10.EGL_WIDTH, 64,
                EGL10.EGL_HEIGHT, 64,
                EGL10.EGL_NONE
        };
        // A small 64x64 pbuffer exists only so the context can be made current; nothing is drawn
        // into it.
        EGLSurface surface = egl.eglCreatePbufferSurface(display, configOut, surfaceAttribs);

        // Create context (0x3098 is EGL_CONTEXT_CLIENT_VERSION)
        int[] contextAttribs = {
                0x3098, 1,
                EGL10.EGL_NONE
        };

        // Client version 1 matches the GLES10 query below.
        EGLContext context = egl.eglCreateContext(display, configOut, EGL10.EGL_NO_CONTEXT, contextAttribs);
        // Bind current context/surface pair
        egl.eglMakeCurrent(display, surface, surface, context);

        // Get value
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

        // Cleanup
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        // The context and surface are unbound first, then destroyed, and the display is terminated
        // before returning the value read.
        egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);
        return maxTextureSize[0];
    }

    FLIRVSensor fakeSensor;
}
