/*
 * Draws the right value axis: five labels from min to max with one decimal, bottom to top, and a
 * vertical line near its left edge. updateMinMax stores the range, resizes the view to fit the
 * labels and asks for a redraw; it reads getLayoutParams, so the view must already be in a layout.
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

public class SensorDataDrawRightView extends View {
    Paint textPaint;
    float textWidth;
    Context mContext;

    double min = 0;
    double max = 0;
    double value;

    public SensorDataDrawRightView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public SensorDataDrawRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public SensorDataDrawRightView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public void updateMinMax(double min, double max)
    {
        this.min = min;
        this.max = max;
        // Quarter of the range; for min 0 and max 2 the labels read 0.0, 0.5, 1.0, 1.5 and 2.0.
        value = (max - min) / 4;

        String text;
        // The width is measured from the wider of the min label (a whole number above 1000,
        // otherwise one decimal) and the max label.
        if(min> 1000) {
            text = String.format("%d", (long)min);
        }
        else {
            text = String.format("%.01f", min);
        }

        textWidth = Math.max(textPaint.measureText(text), textPaint.measureText(String.format("%.01f", max)));

        // The 18dp extra covers the 9dp right margin used in onDraw and leaves the rest as space
        // on the left beside the line.
        getLayoutParams().width = (int)(textWidth + PixelUtil.dpToPx(mContext, 18));

        this.forceLayout();
        this.invalidate();
    }

    private void init() {
        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.textColor));
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int padding = PixelUtil.dpToPx(mContext, 14);

        int width = this.getWidth();
        int height = this.getHeight() - padding;
        int separateHeight = 12;
        int separateWidth = PixelUtil.dpToPx(mContext, 36);

        // The lowest baseline is 14dp padding plus 12dp above the bottom, and each next label sits
        // one fifth of (height plus 14dp) higher; on a 300px view where 14dp is 42px the step is
        // 68px.
        int delimeter = (getHeight() + padding) / 5;

        canvas.save();
        int startCenterY = height - PixelUtil.dpToPx(mContext, separateHeight );
        float startCenterX = getLayoutParams().width - PixelUtil.dpToPx(mContext, 9) - textWidth;
        int shiftY = -delimeter;
        for (int i = 0; i < 5; i++) {

            String text = String.format("%.01f", this.min + this.value * i);

            canvas.save();
            canvas.translate(0, shiftY * i);
            canvas.drawText(text, startCenterX, startCenterY , textPaint);
            canvas.restore();
        }
        canvas.restore();

        // The line stops 36dp short of the bottom, the same cut the left axis view uses for its
        // line.
        canvas.drawLine(1, 0 , 1, getHeight() - separateWidth , textPaint );
    }
}
