/*
 * An image button with a transparent background that fades to 40% opacity when disabled. When it
 * is inflated from XML and has a source image, it gains pressed and focused feedback. If the
 * CustomImageButton styleable supplies a drawable, the image swaps to it on press or focus.
 * Otherwise a translucent white fill is set as a state-dependent background behind the image.
 */
package io.elvador.flirgwapp.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import io.elvador.flirgwapp.R;

public class CustomImageButton extends AppCompatImageButton {
    public CustomImageButton(Context context) {
        super(context);
        init(context, null);
    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        setBackgroundColor(0);  //transparent
        if(attrs != null) {
            // Reads the raw android:scaleType attribute; FIT_CENTER is applied only when the XML
            // gives none, so an explicit value set by the superclass stays.
            String scale_type = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType");
            if(scale_type == null)
                setScaleType(ScaleType.FIT_CENTER);

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomImageButton);
            // Index 0 is the first attribute of the CustomImageButton styleable, used as the
            // pressed or focused image.
            Drawable drawAsPressed = a.getDrawable(0);
            Drawable drawOriginal = getDrawable();  // from xml android:src=...
            if(drawOriginal != null)
            {
                if(drawAsPressed != null) {
                    StateListDrawable drawableStates = new StateListDrawable();
                    // StateListDrawable uses the first entry whose states match, so the empty
                    // state set must come last as the fallback.
                    drawableStates.addState(new int[]{android.R.attr.state_pressed}, drawAsPressed);
                    drawableStates.addState(new int[]{android.R.attr.state_focused}, drawAsPressed);
                    drawableStates.addState(new int[]{}, drawOriginal);
                    setImageDrawable(drawableStates);
                }
                else {
                    StateListDrawable drawableStates = new StateListDrawable();
                    // Alpha 153 of 255 gives 60% opaque white.
                    drawableStates.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.argb(153,255,255,255)) );
                    drawableStates.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.argb(153,255,255,255)) );
                    drawableStates.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
                    setBackground(drawableStates);
                }
            }
            // The TypedArray is recycled on both branches, including when there is no source
            // image.
            a.recycle();
        }


    }

    public void setEnabled (boolean enabled)
    {
        // Alpha is set before the superclass updates the enabled state; re-enabling restores full
        // opacity of 1.0.
        if(enabled)
            setAlpha(1.0f);
        else
            setAlpha(0.4f);
        super.setEnabled(enabled);
    }
}
