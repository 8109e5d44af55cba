/*
 * A RelativeLayout built from view_sensor_single_data that shows a title, up to four value rows
 * for X, Y, Z and temperature, and one of two branch views. Rows start hidden. Each setter fills
 * its text and reveals its row, and hideXYZTemp hides all four again.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.R;

public class SensorSingleDataView extends RelativeLayout {

    TextView tvTitle, tvX, tvY, tvZ, tvTemp;
    View viewX, viewY, viewZ, viewTemp;

    View viewLeftBranch, viewRightBranch;

    public SensorSingleDataView(Context context) {
        super(context);

        inflate(context, R.layout.view_sensor_single_data, this);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvX = (TextView) findViewById(R.id.tvX);
        tvY = (TextView) findViewById(R.id.tvY);
        tvZ = (TextView) findViewById(R.id.tvZ);
        tvTemp = (TextView) findViewById(R.id.tvTemp);

        viewX = findViewById(R.id.viewX);
        viewY = findViewById(R.id.viewY);
        viewZ = findViewById(R.id.viewZ);
        viewTemp = findViewById(R.id.viewTemp);

        viewLeftBranch = findViewById(R.id.viewLeftBranch);
        viewRightBranch = findViewById(R.id.viewRightBranch);

        // Rows stay hidden until a setter supplies a value, so unset values never show.
        viewX.setVisibility(GONE);
        viewY.setVisibility(GONE);
        viewZ.setVisibility(GONE);
        viewTemp.setVisibility(GONE);
    }

    void setTitle(String title) {
        tvTitle.setText(title);
    }

    void hideXYZTemp() {
        viewX.setVisibility(GONE);
        viewY.setVisibility(GONE);
        viewZ.setVisibility(GONE);
        viewTemp.setVisibility(GONE);
    }

    void setX(String x) {
        tvX.setText(x);
        viewX.setVisibility(VISIBLE);
    }

    void setY(String y) {
        tvY.setText(y);
        viewY.setVisibility(VISIBLE);
    }

    void setZ(String z) {
        tvZ.setText(z);
        viewZ.setVisibility(VISIBLE);
    }

    void setTemp(String temp) {
        tvTemp.setText(temp);
        viewTemp.setVisibility(VISIBLE);
    }

    /**
     * The branch methods each keep exactly one of the two branch views visible and set the other
     * to GONE.
     */
    void showLeftBranch() {
        viewLeftBranch.setVisibility(VISIBLE);
        viewRightBranch.setVisibility(GONE);
    }

    void showRightBranch() {
        viewLeftBranch.setVisibility(GONE);
        viewRightBranch.setVisibility(VISIBLE);
    }
}
