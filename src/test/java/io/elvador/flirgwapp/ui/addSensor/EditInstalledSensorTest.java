/*
 * Edits an installed sensor's asset, test point and alarms in both modes, then restarts the app
 * and checks that all three edits were kept. Each test opens the first asset of Group A through
 * AddSensorSteps, using firstAsset() for its name before the rename. After the restart the asset
 * is found under its new name, "Pump 1B". The second test checks that a camera photo survives the
 * recreation of TestPointEditActivity.
 */
package io.elvador.flirgwapp.ui.addSensor;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.ui.showGateway.AssetDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An installed sensor's asset, test point and alarms edited from its asset's screen, in
 * stand-alone and in server mode, where the server's configuration replaces the phone's when it
 * reconnects.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EditInstalledSensorTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> modes() {
        return Arrays.asList(new Object[][]{{AddSensorSteps.Mode.STAND_ALONE}, {AddSensorSteps.Mode.SERVER}});
    }

    /**
     * The colour of the photo chosen in these tests; shows later matches the displayed image
     * against it.
     */
    static final int GREEN = Color.rgb(40, 200, 40);

    final AddSensorSteps steps;
    final AppDriver app;

    public EditInstalledSensorTest(AddSensorSteps.Mode mode) {
        steps = new AddSensorSteps(mode);
        app = steps.app;
    }

    @After
    public void endApp() {
        steps.end();
    }

    @Test
    public void assetTestPointAndAlarmEditsAreKept() throws Exception {
        steps.start();
        steps.openGateway();
        // firstAsset() gives the asset's name as it is before the rename below.
        steps.openAsset("Group A", steps.firstAsset());

        app.click(app.view(R.id.btnMenu));
        app.clickMenuItem(R.id.edit);
        ((EditText) app.view(R.id.etName)).setText("Pump 1B");
        app.click("Save");

        // layout1 of a sensor row opens its test point for editing, while layout2 opens its
        // alarms.
        app.click(app.row("SV87ABCDE0").findViewById(R.id.layout1));
        app.waitFor(TestPointEditActivity.class, 2000);
        ((EditText) app.view(R.id.etTestPointName)).setText("Bearing");
        app.click(app.view(R.id.imageLayout));
        // The chosen photo is GREEN, which is what the sensor row must show after the restart.
        app.choosePhoto(true, GREEN);
        app.click("Save");
        app.waitFor(AssetDetailActivity.class, 2000);

        app.click(app.row("SV87ABCDE0").findViewById(R.id.layout2));
        app.waitFor(AlarmEditActivity.class, 2000);
        steps.addAlarm("Acceleration Z", null, "4");
        app.click("Save");
        app.waitFor(AssetDetailActivity.class, 2000);

        // After the restart the asset can be found only by its new name, so finding it shows the
        // rename was saved.
        app.restart();
        steps.openGateway();
        steps.openAsset("Group A", "Pump 1B");
        View sensor = app.row("SV87ABCDE0");
        assertEquals("Bearing", ((TextView) sensor.findViewById(R.id.tvTestPointName)).getText().toString());
        assertTrue("new photo", AddSensorSteps.shows(sensor.findViewById(R.id.img), GREEN));
        app.click(sensor.findViewById(R.id.layout2));
        app.waitFor(AlarmEditActivity.class, 2000);
        List<String> alarms = AddSensorSteps.textsOf(app.view(R.id.listView));
        // containsAll allows other alarms of the sensor to stay in the list beside the new "> 4.00
        // mm/s" one.
        assertTrue(alarms.toString(), alarms.containsAll(Arrays.asList("Acceleration Z", "> 4.00 mm/s")));
    }

    @Test
    public void cameraPhotoTakenWhileTheTestPointEditIsRecreatedIsShown() throws Exception {
        steps.start();
        steps.openGateway();
        steps.openAsset("Group A", steps.firstAsset());
        app.click(app.row("SV87ABCDE0").findViewById(R.id.layout1));
        app.waitFor(TestPointEditActivity.class, 2000);
        // As in the add flow, the photo result goes to the recreated instance with no data intent.
        TestPointEditActivity screen = (TestPointEditActivity) steps.cameraAcrossRecreation(GREEN);
        screen.onActivityResult(TestPointEditActivity.REQ_CAPTURE_PHOTO, Activity.RESULT_OK, null);
        assertTrue(AddSensorSteps.shows(screen.findViewById(R.id.ivImage), GREEN));
    }
}
