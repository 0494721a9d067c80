/*
 * Covers the app's start and shutdown against a StandInServer on the CALLBREAK_SERVER_PORT port.
 * The cases are guest login to the Dashboard, start-up without network, reconnection after a
 * network loss, the click sound after an exit and reopen, the routing of server answers to the
 * connection's Handler, and the exit dialog. setUp starts only the server; each test calls
 * app.start itself, so a test can cut the network before the app starts. Teardown disconnects the
 * ServerConnection singleton and stops the server.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.velveza.callbreakmultiplayer.AppDriver;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.server.StandInServer;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.socket.ServerConnection;
import io.socket.client.Socket;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private StandInServer server;
    private final AppDriver app = new AppDriver();

    @Before
    public void startServer() throws Exception {
        StandInServer.Settings settings = StandInServer.Settings.fast();
        settings.port = Integer.parseInt(System.getenv("CALLBREAK_SERVER_PORT"));
        server = StandInServer.start(settings);
    }

    @After
    public void stopServer() throws Exception {
        ServerConnection.getInstance().disconnect();
        server.stop();
    }

    @Test
    public void aNewPlayerLogsInAsGuestAndReachesTheDashboardWithNameAndChips() {
        app.start();
        app.runUntil(LoginActivity.class, 20000);
        app.click("btnLoginWithGuest");
        app.runUntil(Dashboard.class, 20000);
        // Half a second for the Dashboard to fill its views before they are read.
        app.run(500);

        String name = ((TextView) app.find("txtUserName")).getText().toString();
        assertFalse(name.isEmpty());
        assertEquals(PreferenceManager.getUserName(), name);
        assertTrue(PreferenceManager.getUserChips() > 0);
        // The chips text must be exactly the formatter's output for the stored count.
        assertEquals(AppData.getInstance().formatNumber(PreferenceManager.getUserChips()),
                ((TextView) app.find("txtUserChips")).getText().toString());
    }

    @Test
    public void theNetworkComingBackBeforeTheServerIsKnownLetsTheStartGoOnWithoutACrash() {
        // The network is cut before the app starts, so the first screen is the no-internet dialog.
        app.network(false);
        app.start();
        app.run(500);
        assertEquals("Please make sure your device is connected to internet and try again.",
                ((TextView) app.find("txtDescription")).getText().toString());

        app.network(true);          // the connectivity broadcast: nothing to reconnect to yet
        // Reconnect with the network back lets the start continue to the login screen.
        app.click("btnReconnect");
        app.runUntil(LoginActivity.class, 20000);
        app.click("btnLoginWithGuest");
        app.runUntil(Dashboard.class, 20000);
    }

    @Test
    public void afterTheNetworkComesBackOnlyTheNewConnectionRuns() {
        app.start();
        app.runUntil(LoginActivity.class, 20000);
        app.click("btnLoginWithGuest");
        app.runUntil(Dashboard.class, 20000);
        // The private "socket" field is read by reflection to keep hold of the socket in use
        // before the loss.
        Socket lost = ReflectionHelpers.getField(ServerConnection.getInstance(), "socket");
        app.network(false);
        // Up to 40 s for the lost network to drop this socket.
        app.waitFor("the connection lost", () -> !lost.connected(), 40000);
        app.network(true);
        app.click("btnLeaderboard");   // a request while disconnected connects again
        app.waitFor("the connection back", () -> ServerConnection.getInstance().isConnected(), 20000);
        app.run(8000);              // socket.io retries a lost socket within 5 s
        // Fails if the old socket reconnected next to the new one.
        assertFalse("the lost socket came back beside the new one", lost.connected());
    }

    @Test
    public void theAppOpenedAgainAfterExitPlaysItsClickSound() {
        app.start();
        app.runUntil(LoginActivity.class, 20000);
        app.click("btnLoginWithGuest");
        app.runUntil(Dashboard.class, 20000);
        app.back();
        // Back on the Dashboard opens the exit dialog; its positive button exits.
        app.click("btnPositive");   // Exit
        app.run(1000);
        // Reopened in the same process, so static state such as PreferenceManager.soundPlayer
        // carries over from before the exit.
        app.open();
        // Still logged in, the reopened app shows DailyBonus first.
        app.runUntil(DailyBonus.class, 20000);
        app.click("btnCollect");
        // The private soundPool field is read by reflection; null would mean the pool was released
        // and not built again.
        SoundPool sounds = ReflectionHelpers.getField(PreferenceManager.soundPlayer, "soundPool");
        assertNotNull("the sounds stay released", sounds);
        // Exactly one playback of the click sound: the tap on Collect.
        assertEquals(1, shadowOf(sounds).getResourcePlaybacks(R.raw.button_click1).size());
    }

    @Test
    public void aResMessageReachesTheScreensHandlerUnderItsCode() throws Exception {
        Activity screen = app.start();
        app.runUntil(LoginActivity.class, 20000);
        final List<Message> received = new ArrayList<>();
        ServerConnection connection = ServerConnection.getInstance();
        // Replaces the connection's handler. It is bound to the main looper, so it runs while
        // app.run drains that looper.
        connection.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message, because the looper recycles the original
                // once handleMessage returns.
                received.add(Message.obtain(msg));
            }
        });
        GameRequests.getInstance().sendGuestLogin();
        GameRequests.getInstance().sendLeaderboard(1, 2);
        long end = System.currentTimeMillis() + 10000;
        while (received.size() < 2 && System.currentTimeMillis() < end) app.run(100);

        // Answers must arrive in send order, each under its own code: the guest login's under 1001
        // with en "GSP", the leaderboard's under 1017 with en "LB". If fewer than two arrived, get
        // throws and the test fails.
        assertEquals(1001, received.get(0).what);
        assertEquals("GSP", ((JSONObject) received.get(0).obj).getString("en"));
        assertEquals(1017, received.get(1).what);
        assertEquals("LB", ((JSONObject) received.get(1).obj).getString("en"));
    }

    @Test
    public void backOnTheDashboardAsksToExitCancelStaysAndExitDisconnects() {
        app.start();
        app.runUntil(LoginActivity.class, 20000);
        app.click("btnLoginWithGuest");
        app.runUntil(Dashboard.class, 20000);
        app.run(300);

        app.back();
        assertEquals("Are you sure, You want to exit from game?", ((TextView) app.find("txtDescription")).getText().toString());
        app.click("btnNegative");
        // Cancel closes the dialog; the Dashboard and the connection stay.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(app.current() instanceof Dashboard);
        assertTrue(ServerConnection.getInstance().isConnected());

        app.back();
        app.click("btnPositive");
        long end = System.currentTimeMillis() + 5000;
        while ((app.current() != null || ServerConnection.getInstance().isConnected()) && System.currentTimeMillis() < end) app.run(100);
        assertNull(app.current());   // the app closed
        assertFalse(ServerConnection.getInstance().isConnected());
    }
}
