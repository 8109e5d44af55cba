package io.elvador.flirgwapp.ui.winServerInit;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FakeMqttHandler;
import io.elvador.flirgwapp.dataModel.FakeStandaloneGateway;

import static org.junit.Assert.assertEquals;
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

    /** Servers → Add → address, login and the TLS port → Continue. */
    void addServer(String ip) {
        app.click("Servers");
        app.waitFor(WinServerListActivity.class, 2000);
        app.click("Add server");
        app.waitFor(WinServerAddActivity.class, 2000);
        ((EditText) app.view(R.id.etServerIP)).setText(ip);
        ((EditText) app.view(R.id.etUserName)).setText("operator");
        ((EditText) app.view(R.id.etPsw)).setText("secret");
        app.click("Continue");
    }

    @Test
    public void addedServerIsSavedAndOpensItsGatewayList() throws Exception {
        addServer("127.0.0.1");
        app.waitFor(WinServerToGatewayActivity.class, 30000);
        app.waitForText("Fake Server", 2000);
        assertEquals(1, AppSystem.getWinServerModeControl().getWinServerList().size());
        assertTrue(app.texts().toString(), app.texts().contains("Fake GW1"));
    }
}
