/*
 * Shows the same iso_standard drawable as a dialog, inside a GestureImageView that onCreate builds
 * in code and adds to viewContent at full parent size. It applies the same scale settings and
 * centering as the activity version. The dialog closes on a touch outside it or on a tap on
 * viewClose.
 */
package io.elvador.flirgwapp.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.gestureImageView.GestureImageView;

public class ISOImageDialog extends Dialog {
    public ISOImageDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    GestureImageView ivContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_iso_image);
        // Unlike the other dialogs here, this one is dismissed by a touch outside it.
        setCanceledOnTouchOutside(true);
        RelativeLayout viewContent = (RelativeLayout) findViewById(R.id.viewContent);
        // getContext supplies the context for the view and its resources, because a Dialog is not
        // a Context itself.
        this.ivContent = new GestureImageView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewContent.addView(ivContent, params);
        ivContent.setFitScale(1f, 3f);
        ivContent.setBackgroundColor(Color.TRANSPARENT);
        ivContent.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.iso_standard));
        ivContent.setStartingFitScale(1f);
        ivContent.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        findViewById(R.id.viewClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


}
