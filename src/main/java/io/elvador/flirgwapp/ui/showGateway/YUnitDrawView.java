/*
 * Draws a vertical axis: a line on the right edge and six labels with two decimals, from max at
 * the top down to min, redrawn after setMinMax.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import io.elvador.flirgwapp.R;

public class YUnitDrawView extends View {
    public YUnitDrawView(Context context){
        super(context);
        mContext = context;
        init();
    }
    public YUnitDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public YUnitDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    Paint linePaint, textPaint;
    Context mContext;

    double min = 0, max = 1.92f;
    private void init() {
        float density  = getResources().getDisplayMetrics().density;

        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.textColor));
        linePaint.setStrokeWidth(density * 2);

        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.textColor));
        final float fontSize = 12;
        float rawSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, getResources().getDisplayMetrics());
        textPaint.setTextSize(rawSize);
    }

    /*
    set min - max value
     */
    public void setMinMax(double _min, double _max)
    {
        min = _min;
        max = _max;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int WIDTH = canvas.getWidth();
        final int HEIGTH = canvas.getHeight();
        // Five steps between six labels, so the last label is min; the default range 0 to 1.92
        // gives 1.92, 1.54, 1.15, 0.77, 0.38, 0.00.
        double yDivValue = (max - min) / 5;

        //line
        canvas.drawLine(WIDTH,0,WIDTH,HEIGTH,linePaint);
        //y ticker text
        int nHeightStep = HEIGTH / 6;
        for (int i=0;i<6;i++)
        {
            // String.format uses the default locale, so the decimal separator follows the device
            // settings.
            String val = String.format("%.02f", max - i * yDivValue);
            Rect rect = new Rect();
            textPaint.getTextBounds(val, 0, val.length(), rect);
            int h = rect.height();
            // Baselines sit in the middle of six equal bands: a 600 px tall canvas gives a step of
            // 100 and y = 50, 150, ..., 550; text starts 10 px from the left edge.
            canvas.drawText(val, 10, nHeightStep * (i+1) - nHeightStep/2, textPaint);
        }

    }

}
