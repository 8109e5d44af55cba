/*
 * Robolectric tests of the app's server mode: adding a server and saving it, the gateway list and
 * its firmware-update mark, an invalid port, reopening after a restart, deleting a saved server, a
 * config sent again, and an unreachable server. Before each test, FakeStandaloneGateway and
 * FakeMqttHandler are started ahead of app.launch(). Several tests first save a server through
 * addServer; addServerAndOldServer then adds a second entry by editing Servers.json and
 * restarting, so that the app reads the edited file.
 */
package io.elvador.flirgwapp.ui.winServerInit;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FakeMqttHandler;
import io.elvador.flirgwapp.dataModel.FakeStandaloneGateway;
import io.elvador.flirgwapp.ui.showGateway.GatewayInfoFromGWHistoryActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerModeTest {
    AppDriver app = new AppDriver();

    @Before
    public void startStandIns() throws Exception {
        FakeStandaloneGateway.run();
        FakeMqttHandler.run();
        app.launch();
    }

    /** Adds the fake server and waits for its gateway list. */
    void addServer() {
        app.addServer("127.0.0.1");
        // Up to 30 s for the gateway list, which appears only after the server answers.
        app.waitFor(WinServerToGatewayActivity.class, 30000);
    }

    @Test
    public void addedServerIsSavedAndOpensItsGatewayList() throws Exception {
        addServer();
        app.waitForText("Fake Server", 2000);
        // Exactly one saved server: adding it once must not store duplicates.
        assertEquals(1, AppSystem.getWinServerModeControl().getWinServerList().size());
        assertTrue(app.texts().toString(), app.texts().contains("Fake GW1"));
    }

    @Test
    public void gatewayWithOlderFirmwareOffersTheUpdate() throws Exception {
        addServer();
        app.waitForText("Fake GW1", 2000);
        // The firmware-update mark on Fake GW1's row is visible.
        assertEquals(View.VISIBLE, app.row("Fake GW1").findViewById(R.id.viewFwUpdate).getVisibility());
    }

    @Test
    public void portThatIsNoNumberShowsTheInvalidDialog() throws Exception {
        app.click("Servers");
        app.waitFor(WinServerListActivity.class, 2000);
        app.click("Add server");
        app.waitFor(WinServerAddActivity.class, 2000);
        ((EditText) app.view(R.id.etServerIP)).setText("127.0.0.1");
        ((EditText) app.view(R.id.etPort)).setText("");
        app.click("Continue");
        app.waitForText(app.top().getString(R.string.inValidIp, "127.0.0.1"), 2000);
    }

    @Test
    public void savedServerOpensAfterRestartAndItsGatewayShowsItsStatus() throws Exception {
        addServer();
        // The restart shows that the server was kept on disk and not only in memory.
        app.restart();

        app.click("Servers");
        app.waitFor(WinServerListActivity.class, 2000);
        app.click("Fake Server");
        app.waitFor(WinServerToGatewayActivity.class, 30000);
        app.click("Fake GW1");
        GatewayInfoFromGWHistoryActivity status = app.waitFor(GatewayInfoFromGWHistoryActivity.class, 20000);
        assertEquals("Fake GW1", ((TextView) status.findViewById(R.id.tvGatewayName)).getText().toString());
        // The gateway's status reports two sensors.
        assertEquals("2", ((TextView) status.findViewById(R.id.tvSensorNumber)).getText().toString());
    }

    @Test
    public void pickedServerLeavesTheListAndServersJson() throws Exception {
        addServerAndOldServer();
        app.click(app.view(R.id.viewDelete));
        app.waitFor(WinServerDelActivity.class, 2000);
        // The tap goes to the row itself, which selects it for deletion.
        app.click(app.row("Old Server")); // the row takes the tap
        app.click("Delete");
        app.click("Delete"); // the confirmation's
        app.click("Back");

        app.waitFor(WinServerListActivity.class, 2000);
        // The exact texts in screen order: only Fake Server is left between the title and the add
        // button.
        assertEquals("[Back, Servers, Fake Server, Add server]", app.texts().toString());
        // Servers.json loses the entry with id YYY and still contains XXX, so only the picked
        // server was removed.
        assertFalse(read(serversJson()).contains("YYY"));
        assertTrue(read(serversJson()).contains("XXX"));
    }

    @Test
    public void configSentAgainShowsTheChangeAndOkGoesBackToTheServerList() throws Exception {
        addServer();
        // The config arrives again while the app is connected; the dialog's OK returns to the
        // server list.
        FakeMqttHandler.sendConfig();
        app.waitForText(app.top().getString(R.string.serverConfigChanged), 10000);
        app.click("OK");
        app.waitFor(WinServerListActivity.class, 2000);
    }

    @Test
    public void unreachableSavedServerShowsTheConnectFailure() throws Exception {
        addServerAndOldServer();
        app.click("Old Server");
        app.waitForText(app.top().getString(R.string.serverConnectFail), 30000);
        // The connecting text must be gone once the failure is shown, and the server list stays on
        // top.
        assertFalse(app.texts().contains(app.top().getString(R.string.connecting)));
        assertTrue(app.top() instanceof WinServerListActivity);
    }

    /**
     * The fake server added, then a second saved server ("Old Server") at an address where
     * nothing listens; after a restart the server list is open.
     */
    void addServerAndOldServer() throws Exception {
        addServer();
        // The copy is made through toString, so the new entry does not share the first entry's
        // object. It keeps all its fields except id, name and location.
        JSONArray saved = new JSONArray(read(serversJson()));
        saved.put(new JSONObject(saved.getJSONObject(0).toString())
                .put("id", "YYY").put("name", "Old Server").put("location", "127.0.0.9"));
        // Written before the restart, so the app reads both entries when it loads its saved
        // servers.
        Files.write(serversJson(), saved.toString().getBytes(StandardCharsets.UTF_8));
        app.restart();
        app.click("Servers");
        app.waitFor(WinServerListActivity.class, 2000);
    }

    static Path serversJson() {
        // Servers.json sits in the same ServersMode folder that ServerSensorTest.photos() walks.
        return RuntimeEnvironment.getApplication().getExternalFilesDir("ServersMode").toPath().resolve("Servers.json");
    }

    static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
