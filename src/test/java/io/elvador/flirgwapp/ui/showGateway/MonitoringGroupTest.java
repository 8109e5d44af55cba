/*
 * Renames Group A of a stand-alone gateway to Hall A through the edit menu, then deletes it.
 * Deleting returns to the monitoring list, where Group B must remain.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MonitoringGroupTest {

    @Test
    public void groupIsRenamedThenDeleted() throws Exception {
        AppDriver app = new AppDriver();
        AppDriver.saveStandaloneGateway("Boiler room", "ABCDE0/Group A/Pump 1", "ABCDE1/Group B/Fan 2");
        app.restart();
        app.openStandaloneGateway("Boiler room");
        app.click("Monitoring list");
        app.click("Group A");
        app.waitFor(AssetListActivity.class, 2000);
        // Group A's only asset shows on the asset list.
        assertTrue(app.texts().contains("Pump 1"));

        app.click(app.view(R.id.btnMenu));
        app.clickMenuItem(R.id.edit);
        ((EditText) app.view(R.id.etName)).setText("Hall A");
        app.click("Save");
        app.idle(3000); // the gateway answers the saved sensor list meanwhile
        // The new name shows once the gateway has answered the saved list.
        assertTrue(app.texts().contains("Hall A"));

        app.click(app.view(R.id.btnMenu));
        app.clickMenuItem(R.id.delete);
        app.click("Delete");
        app.waitFor(MonitoringListActivity.class, 2000);
        // The renamed group is gone and the other group is kept.
        assertFalse(app.texts().contains("Hall A"));
        assertTrue(app.texts().contains("Group B"));
    }
}
