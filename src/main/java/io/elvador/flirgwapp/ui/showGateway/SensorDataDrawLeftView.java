/*
 * Draws the left value axis of a chart: five labels from min to max, bottom to top, in equal
 * steps, and a vertical line at its right edge. updateMinMax sets the range, resizes the view to
 * fit the label text and asks for a redraw; it reads getLayoutParams, so the view must already be
 * in a layout.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.common.PixelUtil;

public class SensorDataDrawLeftView extends View{
    Paint textPaint;
    float textWidth;
    Context mContext;

    double min = 0;
    double max = 0;
    double value;

    public SensorDataDrawLeftView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public SensorDataDrawLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public SensorDataDrawLeftView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    private void init () {
        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.tabBarColor));
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
    }

    public void updateMinMax(double min, double max)
    {
        this.min = min;
        this.max = max;
        // Step between the five labels; for min 2 and max 10 it is 2, giving 2.000, 4.000, 6.000,
        // 8.000 and 10.000.
        value = (max - min) / 4;

        String text;
        // Above 600 labels are whole numbers, otherwise three decimals; the view width is measured
        // from the max label alone.
        if(max> 600) {
            text = String.format("%d", (long)max);
        }
        else {
            text = String.format("%.03f", max);
        }
        textWidth = textPaint.measureText(text);

        getLayoutParams().width = (int)textWidth + PixelUtil.dpToPx(mContext, 10);

        this.forceLayout();
        this.invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int padding = PixelUtil.dpToPx(mContext, 14);
        int width = this.getWidth();
        int height = this.getHeight() - padding;

        // Vertical step between labels; the lowest baseline sits 14dp padding plus 12dp above the
        // bottom, and label i is drawn i steps higher.
        int delimeter = (getHeight() + padding) / 5;

        canvas.save();
        int startCenterY = height - PixelUtil.dpToPx(mContext, 12);
        int separateWidth = PixelUtil.dpToPx(mContext, 36);
        // Every label starts at the same x, where text as wide as the measured max label would end
        // 5dp short of the view's width.
        float startCenterX = getLayoutParams().width - PixelUtil.dpToPx(mContext, 5) - textWidth;
        int shiftY = -delimeter;
        for (int i = 0; i < 5; i++) {

            canvas.save();
            canvas.translate(0, shiftY * i);
            String text;

            if(max > 600) {
                text = String.format("%d", (long)(this.min + this.value * i));
            }
            else
            {
                text = String.format("%.03f", this.min + this.value * i);
            }
            canvas.drawText(text, startCenterX, startCenterY , textPaint);

            canvas.restore();
        }
        canvas.restore();


        canvas.drawLine(width - 2 , 0 , width - 2, getHeight() - separateWidth , textPaint);
    }
}
