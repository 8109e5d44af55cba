package io.elvador.flirgwapp.dataModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.elvador.flirgwapp.AppDriver;

import java.lang.reflect.Field;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** FLIRTcpGateway's link to FakeStandaloneGateway, which installs ABCDE0 and ABCDE1. */
@RunWith(RobolectricTestRunner.class)
public class TcpGatewayTest {
    private final AppDriver app = new AppDriver();
    private FLIRTcpGateway gw;

    private void connect() throws Exception {
        FakeStandaloneGateway.run();
        app.launch();
        gw = new FLIRTcpGateway(FakeStandaloneGateway.GATEWAY_ID, "Boiler room");
        gw.setIp("127.0.0.1");
        gw.connect(null);
        assertTrue(app.waitUntil(gw::isConnect, 30000));
    }

    @After
    public void end() {
        gw.setNeedAutoReconnect(false);
        gw.disconnect();
    }

    /** The gateway closes the connection: the app sees it and connects again. */
    @Test
    public void connectionClosedByTheGatewayIsMadeAgain() throws Exception {
        connect();
        gw.setNeedAutoReconnect(true);
        // The fake gateway's socket field is private, so reflection reaches it. Closing it drops
        // the link from the gateway's side; the client must first notice the loss and then connect
        // again.
        Field socket = FakeStandaloneGateway.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(FakeStandaloneGateway.gateway)).close();
        assertTrue(app.waitUntil(() -> !gw.isConnect(), 10000));
        assertTrue(app.waitUntil(gw::isConnect, 30000));
    }

    /** One poll: the gateway writes both sensors' samples at once, and both are taken. */
    @Test
    public void framesOfOneReadAreAllTaken() throws Exception {
        connect();
        // The periodic fetch timer is cancelled so that the only poll is the explicit one below.
        gw.getUpdatedSensorDataTimer.cancel();
        // The explicit poll is only sent once the history file list has been fetched.
        assertTrue(app.waitUntil(() -> gw.isHisFileListFetched, 10000));
        gw.fetchUpdatedSensorDatas();
        // Both installed sensors must end with current data from that single poll; the size check
        // then rules out extra sensors created by it.
        assertTrue(app.waitUntil(() -> gw.getSensorList().stream().allMatch(s -> s.getCurrentData() != null), 20000));
        assertEquals(2, gw.getSensorList().size());
    }

    /** The broker's login goes to the gateway whole, whatever its characters. */
    @Test
    public void loginOfAnyCharactersReachesTheGateway() throws Exception {
        connect();
        FLIRWinServer server = new FLIRWinServer(null, "1", "127.0.0.1", "Plant");
        // The non-ASCII user name and password check that multibyte characters survive the way to
        // the gateway.
        server.updateMqttInfo("J\u00fcrgen", "Passw\u00f6rt", 8883);
        gw.sendWinServerInfo(server, null);
        // The fake gateway reports the info as "ip:port user", so the expected text joins the
        // server's address, the port given above and the user name. The password is not part of
        // it.
        assertTrue(app.waitUntil(() -> "127.0.0.1:8883 J\u00fcrgen".equals(FakeStandaloneGateway.getMqttInfo()), 10000));
    }
}
