/*
 * Opens an asset of a stand-alone gateway through Monitoring list, checks its sensor on both
 * pages, then renames and deletes it. The health is only shown after a live sample, so the test
 * first waits for every sensor to have one. Deleting Pump 1 also removes Group A from the list,
 * because Pump 1 is its only asset, while Group B stays.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MonitoringAssetTest {

    @Test
    public void assetShowsItsSensorsThenIsRenamedAndDeleted() throws Exception {
        AppDriver app = new AppDriver();
        AppDriver.saveStandaloneGateway("Boiler room", "ABCDE0/Group A/Pump 1", "ABCDE1/Group B/Fan 2");
        app.restart();
        app.openStandaloneGateway("Boiler room");
        // the health needs a live sample: the gateway is polled every few seconds
        assertTrue(app.waitUntil(() -> GatewayInfoFromGWHistoryActivity.gateway.getSensorList().stream()
                .allMatch(s -> s.getCurrentData() != null), 15000));
        app.click("Monitoring list");
        app.click("Group A");
        app.click("Pump 1");
        app.waitFor(AssetDetailActivity.class, 2000);
        // The first page names the asset's sensor.
        assertEquals("SV87ABCDE0", ((TextView) app.view(R.id.tvSensorName)).getText().toString());

        ((ViewPager) app.view(R.id.viewPager)).setCurrentItem(1);
        // Idling lets the second page lay out before it is read.
        app.idle(200);
        assertEquals("SV87ABCDE0", ((TextView) app.view(R.id.tvData)).getText().toString());
        String health = ((TextView) app.view(R.id.tvHealth)).getText().toString();
        // The rating depends on the live sample, so any of the four health values is accepted.
        assertTrue(health, Arrays.asList("GOOD", "SATISFACTORY", "UNSATISFACTORY", "UNACCEPTABLE").contains(health));

        app.click(app.view(R.id.btnMenu));
        app.clickMenuItem(R.id.edit);
        ((EditText) app.view(R.id.etName)).setText("Pump 7");
        app.click("Save");
        app.idle(3000); // the gateway answers the saved sensor list meanwhile
        // Both the title and the asset name field take the new name.
        assertEquals("Pump 7", ((TextView) app.view(R.id.tvTitle)).getText().toString());
        assertEquals("Pump 7", ((TextView) app.view(R.id.tvAssetName)).getText().toString());

        app.click(app.view(R.id.btnMenu));
        // The delete menu item opens a confirmation, answered by Delete.
        app.clickMenuItem(R.id.delete);
        app.click("Delete");
        app.waitFor(MonitoringListActivity.class, 2000);
        // Group A goes with its only asset.
        assertFalse(app.texts().contains("Group A"));
        assertTrue(app.texts().contains("Group B"));
    }
}
