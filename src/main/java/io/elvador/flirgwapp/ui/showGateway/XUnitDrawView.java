/*
 * Draws a horizontal axis: a line along the top edge and eight value labels spread evenly across
 * the width, redrawn whenever setMinMax changes the range.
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

public class XUnitDrawView extends View {
    public XUnitDrawView(Context context){
        super(context);
        mContext = context;
        init();
    }
    public XUnitDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public XUnitDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    float density;
    Paint linePaint, textPaint;
    Context mContext;
    double min = 0, max = 800;

    private void init() {
        density  = getResources().getDisplayMetrics().density;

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
        // The range is split into eight steps and each label is truncated to an int; with the
        // default 0 to 800 the labels read 0, 100, ..., 700, so max itself is never printed.
        double xDivValue = (max - min) / 8;

        Rect textRect = new Rect();
        // The height of a sample digit string sets the text baseline, 5 dp below the label height,
        // so labels sit just under the line.
        textPaint.getTextBounds("123", 0, 3, textRect);
        int nTextHeight = textRect.height();
        //line
        canvas.drawLine(0,0,WIDTH,0,linePaint);
        //x ticker text
        for (int i=0;i<8;i++)
        {
            int val = (int)(min + i * xDivValue);
            // Label i starts at i eighths of the canvas width, e.g. x = 270 for i = 2 on a 1080 px
            // canvas.
            canvas.drawText("" + val, i * WIDTH / 8, nTextHeight + 5 * density, textPaint);
        }

    }

}
