/*
 * Displays the iso_standard drawable full-screen in a zoomable GestureImageView, which onCreate
 * builds in code and adds to the viewContent layout. The view is sized to match its parent. It
 * then gets fit-scale values 1 and 3, a transparent background, the decoded bitmap and a starting
 * fit scale of 1, and is centered inside its bounds.
 */
package io.elvador.flirgwapp.ui.common;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.gestureImageView.GestureImageView;

public class ISOImageActivity extends BaseActivity {
    GestureImageView ivContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iso_image);
        RelativeLayout viewContent = (RelativeLayout) findViewById(R.id.viewContent);
        this.ivContent = new GestureImageView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewContent.addView(ivContent, params);
        ivContent.setFitScale(1f, 3f);
        ivContent.setBackgroundColor(Color.TRANSPARENT);
        // The resource is decoded into a full bitmap each time the activity is created.
        ivContent.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.iso_standard));
        ivContent.setStartingFitScale(1f);
        ivContent.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

}
