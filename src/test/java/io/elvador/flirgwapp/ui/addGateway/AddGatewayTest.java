/*
 * Walks the add-gateway flow over simulated BLE and Wi-Fi. FakeGatewayBle answers the scan, the
 * connection and the network list, and FakeStandaloneGateway takes the TCP side once the gateway
 * has joined. The helper methods chain the screens in their fixed order: instructions, device
 * list, join, router list, password, confirmation. Each helper waits for its screen before
 * tapping, so a tap never lands on the previous one. The tests cover joining a listed or a typed
 * network, refusals across stand-alone and server mode, and the broker info a server gateway
 * receives and then loses. They also cover re-provisioning from a status screen, the phone's own
 * Wi-Fi scanner and failure paths.
 */
package io.elvador.flirgwapp.ui.addGateway;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import io.elvador.flirgwapp.AppDriver;
import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FakeMqttHandler;
import io.elvador.flirgwapp.dataModel.FakeStandaloneGateway;
import io.elvador.flirgwapp.stubs.FakeGatewayBle;
import io.elvador.flirgwapp.ui.GatewayListActivity;
import io.elvador.flirgwapp.ui.MainActivity;
import io.elvador.flirgwapp.ui.showGateway.DeleteGatewayActivity;
import io.elvador.flirgwapp.ui.showGateway.GatewayInfoActivity;
import io.elvador.flirgwapp.ui.showGateway.GatewayInfoFromGWHistoryActivity;
import io.elvador.flirgwapp.ui.winServerInit.WinServerDelActivity;
import io.elvador.flirgwapp.ui.winServerInit.WinServerListActivity;
import io.elvador.flirgwapp.ui.winServerInit.WinServerToGatewayActivity;
import io.elvador.flirgwapp.util.WifiScanner;

import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static io.elvador.flirgwapp.dataModel.FakeStandaloneGateway.GATEWAY_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a gateway over BLE: the gateway's BLE side is FakeGatewayBle, its TCP side FakeStandaloneGateway. */
@RunWith(RobolectricTestRunner.class)
public class AddGatewayTest {
    /**
     * The network the simulated phone is on. FakeGatewayBle is started with it, and picking it
     * goes straight to the password, unlike Office-5G, which first shows the different-network
     * warning.
     */
    static final String PHONE_SSID = "Plant-Floor";

    AppDriver app = new AppDriver();
    FakeGatewayBle gateway;

    @Before
    public void startStandIns() {
        // Both fake gateways are started before every test, so each flow finds the gateway over
        // BLE and over TCP.
        FakeStandaloneGateway.run();
        gateway = FakeGatewayBle.start(RuntimeEnvironment.getApplication(), PHONE_SSID);
    }

    /** From the instructions: Start → Connect, the device list. */
    void openDeviceList() {
        app.waitFor(GatewayAddInstructionActivity.class, 2000);
        app.click("Start");
        app.waitFor(GatewayAddInstructionActivityStep1.class, 2000);
        app.click("Connect");
        app.waitFor(GatewayConnectActivity.class, 3000);
        // The list is only usable once the scan has shown the gateway's id.
        app.waitForText(GATEWAY_ID, 3000);
    }

    /** Taps the gateway → Continue: the Wi-Fi list, until it shows every network the gateway sees. */
    void openGatewayWifiList() {
        app.click(GATEWAY_ID);
        app.waitFor(GatewayJoinActivity.class, 5000);
        app.click("Continue");
        app.waitFor(RouterSelectActivity.class, 2000);
        // Waiting for every network keeps a later tap from racing the list as it fills.
        for (FakeGatewayBle.Network network : FakeGatewayBle.NETWORKS) {
            app.waitForText(network.ssid, 5000);
        }
    }

    /** Types the password asked for the picked network and waits until the gateway has joined. */
    void enterPasswordAndJoin(String password) {
        app.waitForText("Enter the Wi-Fi password", 2000);
        ((EditText) app.view(R.id.etName)).setText(password);
        app.click("NEXT");
        confirmJoined();
    }

    void confirmJoined() {
        // Joining the router takes the longest of all steps, hence the 40 s wait.
        app.waitForText("The gateway is connected to the Wi-Fi router.", 40000);
        app.click("OK");
    }

    /** From the instructions: the gateway joins the phone's network and its info screen opens. */
    void addOnThePhonesNetwork() {
        openDeviceList();
        openGatewayWifiList();
        app.click(PHONE_SSID);
        enterPasswordAndJoin("floor-secret");
        app.waitFor(GatewayInfoActivity.class, 5000);
    }

    /** Taps the gateway in the device list: it is refused with message, and the list stays. */
    void assertRefused(String message) {
        app.click(GATEWAY_ID);
        app.waitForText(message, 2000);
        // The short idle gives any late navigation time to happen, so the check below catches a
        // screen that opens after the message.
        app.idle(500);
        assertTrue(app.top() instanceof GatewayConnectActivity);
    }

    void openStandaloneList() {
        app.click("Stand-alone");
        app.waitFor(GatewayListActivity.class, 2000);
    }

    /** Main screen → Stand-alone → Add gateway → ... → the gateway's Wi-Fi list. */
    void startAddingFromStandaloneList() throws Exception {
        app.launch();
        openStandaloneList();
        app.click("Add gateway");
        openDeviceList();
        openGatewayWifiList();
    }

    /** The added gateway's info screen shows it on ssid, and the gateway holds these credentials. */
    void assertAddedOn(String ssid, String password, int security) {
        app.waitFor(GatewayInfoActivity.class, 5000);
        // Both the screen and the fake gateway are checked. A screen showing the right network but
        // a gateway holding other credentials fails.
        assertEquals(GATEWAY_ID, text(R.id.tvID));
        assertEquals(ssid, text(R.id.tvWifiRouterName));
        assertEquals(ssid, gateway.getSsid());
        assertEquals(password, gateway.getPassword());
        assertEquals(security, gateway.getSecurity());
    }

    String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    @Test
    public void gatewayJoinsThePickedNetworkAndIsAdded() throws Exception {
        startAddingFromStandaloneList();
        app.click(PHONE_SSID);
        enterPasswordAndJoin("floor-secret");
        // The picked listed network must reach the gateway with WPA2-PSK security.
        assertAddedOn(PHONE_SSID, "floor-secret", FakeGatewayBle.WPA2_PSK);

        app.click("Back");
        app.waitFor(GatewayListActivity.class, 2000);
        // The texts are passed as the message, so a failure shows what the list held.
        assertTrue(app.texts().toString(), app.texts().contains(GATEWAY_ID));
        // the BLE session is over: its GATT client is closed, not only disconnected
        for (BluetoothGatt gatt : shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(FakeGatewayBle.ADDRESS)).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }
        // The restart checks that the gateway was stored, not only kept in memory.
        app.restart();
        openStandaloneList();
        assertTrue(app.texts().toString(), app.texts().contains(GATEWAY_ID));
    }

    @Test
    public void gatewayJoinsANetworkTypedByHand() throws Exception {
        startAddingFromStandaloneList();
        app.click("Add network manually");
        app.waitFor(NetworkAddActivity.class, 2000);
        ((EditText) app.view(R.id.etNetworkName)).setText("Labor-Süd");
        ((EditText) app.view(R.id.etPassword)).setText("läb-pass-7");
        ((Spinner) app.view(R.id.spinner)).setSelection(2); // WPA
        // Lets the spinner selection settle before Continue. Entry 2 must arrive at the gateway as
        // WPA_PSK, and the non-ASCII name and password must arrive unchanged.
        app.idle(100);
        app.click("Continue");
        confirmJoined();
        assertAddedOn("Labor-Süd", "läb-pass-7", FakeGatewayBle.WPA_PSK);
    }

    /** Bluetooth turned off while the device list scans: leaving the list does not crash. */
    @Test
    public void deviceListClosesWithBluetoothOff() throws Exception {
        app.launch();
        openStandaloneList();
        app.click("Add gateway");
        openDeviceList();
        // Always-available scanning is switched off as well, so with the adapter disabled no scan
        // can run while the list is still open.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.click("Back");
        // Reaching the previous step means that leaving the list with Bluetooth off did not crash.
        app.waitFor(GatewayAddInstructionActivityStep1.class, 2000);
    }

    /** The phone's own Wi-Fi scan: one list a scan however often it starts, each network rated by its level, none after stop. */
    @Test
    public void phoneWifiScanListsOnceByEachNetworksLevelUntilStopped() throws Exception {
        // app.launch returns the started activity, used here as the scanner's context.
        WifiScanner scanner = new WifiScanner(app.launch());
        List<List<WifiScanner.WifiScanInfo>> lists = new ArrayList<>();
        scanner.setListener((code, list) -> lists.add(list));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        // One stored scan result, which the broadcast below makes the scanner read.
        shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("Near", "02:00:00:00:00:01", "[WPA2-PSK]", -50, 2437)));
        Intent done = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
        // The scanner is started twice before one results broadcast, and only one list may reach
        // the listener.
        scanner.start();
        scanner.start();
        RuntimeEnvironment.getApplication().sendBroadcast(done);
        app.idle(500);
        assertEquals(1, lists.size());
        assertEquals(100, lists.get(0).get(0).signalStrength); // Robolectric rates every level full
        // After stop, the same broadcast must not produce another list.
        scanner.stop();
        RuntimeEnvironment.getApplication().sendBroadcast(done);
        app.idle(500);
        assertEquals(1, lists.size());
    }

    /** A password too long for the gateway's field: it never joins, and the failure shows once the wait ends. */
    @Test
    public void gatewayThatNeverJoinsShowsTheFailure() throws Exception {
        startAddingFromStandaloneList();
        app.click(PHONE_SSID);
        app.waitForText("Enter the Wi-Fi password", 2000);
        ((EditText) app.view(R.id.etName)).setText(new String(new char[64]).replace('\0', 'x'));
        // 64 characters is too long for the gateway's field, so the join never succeeds.
        app.click("NEXT");
        // The main looper clock is moved forward 51 s at once, so the app's join wait ends without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
        app.waitForText("The gateway could not join the Wi-Fi network.", 5000);
    }

    /** The other mode's list here is the stand-alone one: a server's Add gateway refuses its gateway. */
    @Test
    public void gatewayInTheStandaloneListIsRefusedInServerMode() throws Exception {
        // Saved with no sensors; only the gateway's identity matters for the refusal.
        AppDriver.saveStandaloneGateway("Boiler room");
        FakeMqttHandler.run();
        app.restart();
        app.addServer("127.0.0.1");
        // Adding a server connects to the MQTT fake; the long wait lets its gateway list load.
        app.waitFor(WinServerToGatewayActivity.class, 30000);

        app.click("Add gateway");
        openDeviceList();
        assertRefused("This gateway is already added in stand-alone mode.");
    }

    /**
     * Added to a server, the gateway gets the broker's address and login (MQTT_INFO) and joins
     * the server's gateway list; once no server holds it, added stand-alone, it forgets them.
     */
    @Test
    public void serverGatewayGetsTheBrokerAndAStandaloneOneForgetsIt() throws Exception {
        FakeMqttHandler.run();
        app.launch();
        app.addServer("127.0.0.1");
        app.waitFor(WinServerToGatewayActivity.class, 30000);
        // the server's own gateway is taken off it first, so that the add is a new join
        app.click(app.view(R.id.viewDelete));
        app.waitFor(DeleteGatewayActivity.class, 2000);
        app.click(app.row("Fake GW1"));
        // Delete is tapped twice: once on the screen, then once more on what that tap opens.
        app.click("Delete");
        app.click("Delete");
        // The model's gateway list, not the screen, decides when the removal is done.
        assertTrue(app.waitUntil(() -> AppSystem.getWinServerModeControl().getGatewayList().isEmpty(), 30000));
        app.click("Back");
        app.waitFor(WinServerToGatewayActivity.class, 2000);

        app.click("Add gateway");
        addOnThePhonesNetwork();
        // The gateway must now hold the server's broker address, port 8883 and the user operator.
        assertTrue(app.waitUntil(() -> "127.0.0.1:8883 operator".equals(FakeStandaloneGateway.getMqttInfo()), 10000));
        app.click("Back");
        app.waitFor(WinServerToGatewayActivity.class, 2000);
        // The new gateway shows in the server's gateway list.
        assertTrue(app.texts().toString(), app.texts().contains(GATEWAY_ID));

        // the server is deleted, then the gateway is added stand-alone
        app.click("Back");
        app.waitFor(WinServerListActivity.class, 2000);
        app.click(app.view(R.id.viewDelete));
        app.waitFor(WinServerDelActivity.class, 2000);
        app.click(app.row("Fake Server"));
        app.click("Delete");
        // The same double Delete, this time removing the server.
        app.click("Delete");
        app.click("Back");
        app.waitFor(WinServerListActivity.class, 2000);
        app.click("Back");
        app.waitFor(MainActivity.class, 2000);
        openStandaloneList();
        app.click("Add gateway");
        addOnThePhonesNetwork();
        // With no server holding it, adding the gateway stand-alone clears the broker info, so
        // getMqttInfo turns null.
        assertTrue(app.waitUntil(() -> FakeStandaloneGateway.getMqttInfo() == null, 15000));
    }

    /** The other way round: a gateway that a server holds is refused in stand-alone mode. */
    @Test
    public void serverGatewayIsRefusedInStandaloneMode() throws Exception {
        FakeMqttHandler.run();
        app.launch();
        app.addServer("127.0.0.1");
        app.waitFor(WinServerToGatewayActivity.class, 30000);
        // Backing out twice returns to the main screen while the server and its gateway stay
        // stored.
        app.click("Back");
        app.waitFor(WinServerListActivity.class, 2000);
        app.click("Back");
        app.waitFor(MainActivity.class, 2000);

        openStandaloneList();
        app.click("Add gateway");
        openDeviceList();
        assertRefused("This gateway is already added to a server.");
    }

    /** A saved gateway's status screen → Wi-Fi router: the add screens, then back to that screen. */
    @Test
    public void editWifiRouterProvisionsTheGatewayAgain() throws Exception {
        AppDriver.saveStandaloneGateway("Boiler room");
        app.restart();
        openStandaloneList();
        app.click("Boiler room");
        GatewayInfoFromGWHistoryActivity info = app.waitFor(GatewayInfoFromGWHistoryActivity.class, 20000);

        // The router name's parent row starts re-provisioning.
        app.click((View) app.view(R.id.tvWifiRouterName).getParent());
        openDeviceList();
        openGatewayWifiList();
        app.click("Office-5G");
        // Office-5G is not the phone's network, so the app asks before going on.
        app.waitForText("The phone is connected to another Wi-Fi network. Continue?", 2000);
        app.click("OK");
        enterPasswordAndJoin("office-pass");

        // assertSame shows that the flow returns to the same status screen instance, not a new
        // one.
        assertSame(info, app.waitFor(GatewayInfoFromGWHistoryActivity.class, 5000));
        assertEquals("Office-5G", text(R.id.tvWifiRouterName));
        assertEquals("office-pass", gateway.getPassword());
    }

    /** Nothing in the app opens the not-found screen; it is opened here as Step1.showGatewayNotFound would. */
    @Test
    public void notFoundScreenSearchesAgain() throws Exception {
        app.launch();
        openStandaloneList();
        app.click("Add gateway");
        app.waitFor(GatewayAddInstructionActivity.class, 2000);
        app.click("Start");
        GatewayAddInstructionActivityStep1 step1 = app.waitFor(GatewayAddInstructionActivityStep1.class, 2000);
        // step1 is handed to the not-found screen before that screen is started from step1 for a
        // result.
        GatewayConnectNotFoundActivity.setGatewayAddInstruction(step1);
        step1.startActivityForResult(new Intent(step1, GatewayConnectNotFoundActivity.class), 0);
        app.waitFor(GatewayConnectNotFoundActivity.class, 2000);

        // Search again must lead back to the device list and a new scan that finds the gateway.
        app.click("Search again");
        app.waitFor(GatewayConnectActivity.class, 3000);
        app.waitForText(GATEWAY_ID, 3000);
    }
}
