/*
 * Drives the app end to end under Robolectric against a StandInServer on the port named by
 * CALLBREAK_SERVER_PORT, and checks the card-table screens through views found by their
 * resource-id names. Setup starts the server, starts the app and logs in as a guest, so every test
 * begins on the Dashboard; tests then click through the AppDriver and poll view state with waitFor
 * while server events arrive. The helpers read the 13 hand slots card0 to card12, using
 * visibility, enabled state and the resource id each face drawable was made from, to tell dealt,
 * playable and thrown cards apart. Teardown clears the static handlers of both table screens and
 * closes the shared connection before stopping the server.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveza.callbreakmultiplayer.AppDriver;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.server.StandInServer;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.socket.ServerConnection;

/**
 * The card table: joining a 1-deck and a 3-deck table, bidding, playing a card through a trick, leaving; rejoining after
 * a restart or a lost connection, the turn reminder in the background, the sound and vibrate switches.
 */
@RunWith(RobolectricTestRunner.class)
public class TableTest {
    /**
     * Started in each setup and stopped in each teardown.
     */
    private StandInServer server;
    /**
     * Kept as a field because some tests change robotDelayMs or startTimeMs after setup, and one
     * test reads its port to connect a second client.
     */
    private StandInServer.Settings settings;
    /**
     * JUnit 4 makes a new test instance per test method, so each test gets its own driver.
     */
    private final AppDriver app = new AppDriver();

    /**
     * Runs before each test: the server is started before the app, then each screen is awaited for
     * at most 20 s; the last 500 ms lets the Dashboard settle before a test clicks.
     */
    @Before
    public void startAndLogIn() throws Exception {
        // frames come as the driver lets time pass, so the endless turn-ring animation cannot hold up an idle looper
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        settings = StandInServer.Settings.fast();
        // Integer.parseInt throws NumberFormatException on null, so every test here fails in setup
        // when this variable is not set.
        settings.port = Integer.parseInt(System.getenv("CALLBREAK_SERVER_PORT"));
        settings.joinDelayMs = 3000;     // the table screen is up before the first table event
        settings.dealWaitMs = 6000;      // as on the real server, bidding starts after the app's deal animation (~3.6 s)
        settings.turnTimeMs = 60000;     // the server never plays the user's turn before the test does
        settings.trickPauseMs = 1500;    // the cards of a trick stay on the table long enough to be seen
        server = StandInServer.start(settings);
        app.start();
        app.runUntil(LoginActivity.class, 20000);
        // The guest login needs no stored account and always leads to the Dashboard that the tests
        // start from.
        app.click("btnLoginWithGuest");
        app.runUntil(Dashboard.class, 20000);
        app.run(500);
    }

    /**
     * Runs after each test, including failed ones.
     */
    @After
    public void stopServer() throws Exception {
        PlayingScreen.messageHandler = null;     // a new app process would start without a table screen
        PlayingScreen3Deck.messageHandler = null;
        // The connection is reached through getInstance, so it outlives the test unless it is
        // closed here.
        ServerConnection.getInstance().disconnect();
        server.stop();
    }

    /**
     * Play Now opens the 1-deck screen; seat 0 is the user's own, and seats 1 to 3 count as filled
     * only when they show a name that is neither empty nor the Invite placeholder.
     */
    @Test
    public void playNowSeatsFourPlayersAndDealsThirteenCards() {
        app.click("playNowLayout");
        app.runUntil(PlayingScreen.class, 20000);

        // The count is polled instead of read once, because the hand slots fill while the deal is
        // shown.
        waitFor("13 cards in the hand", () -> visibleCards() == 13);
        for (int i = 0; i < 13; i++) {
            ImageView card = (ImageView) app.find("card" + i);
            // A null drawable would mean the slot is shown with no face set yet.
            assertNotNull("card" + i + " shows a face", card.getDrawable());
        }
        assertEquals(PreferenceManager.getUserName(), text("txtUserName0"));
        for (int i = 1; i < 4; i++) {
            assertTrue("seat " + i + " filled", !text("txtUserName" + i).isEmpty() && !"Invite".equals(text("txtUserName" + i)));
            assertEquals(View.VISIBLE, app.find("txtUserChips" + i).getVisibility());
        }
    }

    /**
     * All the checks sit in joinOneDeckAndBid; bid 5 is one of the bid buttons, named bid1, bid2
     * and so on.
     */
    @Test
    public void theUserBidsWhenTheBidPanelShows() {
        joinOneDeckAndBid(5);
    }

    /**
     * Bids 3, waits for a playable card, plays it with two taps and waits until some seat has
     * captured the first trick.
     */
    @Test
    public void theUserPlaysACardAndTheTrickIsCaptured() {
        joinOneDeckAndBid(3);
        waitFor("the deal to end", () -> visibleCards() == 13);
        // A hand card is enabled only on the user's play turn; before it, firstEnabledCard returns
        // -1.
        waitFor("the user's play turn", () -> firstEnabledCard() >= 0);
        int i = firstEnabledCard();
        View card = app.find("card" + i);
        // The face's source resource id identifies the card, so the card landing on the table can
        // be matched to this one.
        int faceRes = shadowOf(((ImageView) card).getDrawable()).getCreatedFromResId();

        // The first tap only raises the card, which shows as a positive bottom margin; the 500 ms
        // run lets the second tap count as a separate click that throws it.
        app.click("card" + i);       // raise
        assertTrue("the tapped card is raised", ((ViewGroup.MarginLayoutParams) card.getLayoutParams()).bottomMargin > 0);
        app.run(500);
        app.click("card" + i);       // throw

        // thrownCard0 is the user's place on the table, and its face must come from the same
        // resource as the hand card.
        waitFor("the card thrown onto the table", () -> app.find("thrownCard0").getVisibility() == View.VISIBLE
                && ((ImageView) app.find("thrownCard0")).getDrawable() != null
                && shadowOf(((ImageView) app.find("thrownCard0")).getDrawable()).getCreatedFromResId() == faceRes);
        // The thrown card's slot is hidden, so 13 visible slots become 12.
        assertEquals("the card left the hand", 12, visibleCards());

        // A seat's label reads tricks/bid, e.g. 0/3 after a bid of 3, so a label starting with 1/
        // means that seat has taken the first trick.
        waitFor("a seat captures the trick", () -> {
            for (int s = 0; s < 4; s++) if (text("txtBid" + s).startsWith("1/")) return true;
            return false;
        });
    }

    /**
     * Same checks as the 1-deck test, with six seats, 0 to 5, instead of four.
     */
    @Test
    public void threeDeckSeatsSixPlayersAndDealsThirteenCards() {
        app.click("deck3Layout");
        app.runUntil(PlayingScreen3Deck.class, 20000);

        waitFor("13 cards in the hand", () -> visibleCards() == 13);
        for (int i = 0; i < 13; i++) {
            assertNotNull("card" + i + " shows a face", ((ImageView) app.find("card" + i)).getDrawable());
        }
        assertEquals(PreferenceManager.getUserName(), text("txtUserName0"));
        for (int i = 1; i < 6; i++) {
            assertTrue("seat " + i + " filled", !text("txtUserName" + i).isEmpty() && !"Invite".equals(text("txtUserName" + i)));
        }
    }

    /**
     * Leaves through the exit panel and the confirm dialog; the Dashboard must show the user's
     * name again.
     */
    @Test
    public void leavingTheTableGoesBackToTheDashboard() {
        app.click("playNowLayout");
        PlayingScreen table = app.runUntil(PlayingScreen.class, 20000);
        // Seat 3 leaving the Invite placeholder shows the table is full before leaving.
        waitFor("the table to fill", () -> !"Invite".equals(text("txtUserName3")));

        app.click("btnBack");
        waitFor("the exit panel", () -> app.find("mainExitToLobbyLayout").getVisibility() == View.VISIBLE);
        app.run(500);                // the table's clicks less than 0.4 s apart count once
        app.click("txtExitToLobby");
        waitFor("the leave question", () -> app.find("btnPositive") != null && app.find("btnPositive").isShown());
        app.click("btnPositive");

        app.runUntil(Dashboard.class, 20000);
        // Either state passes, since the old screen may still be finishing or already destroyed
        // when the Dashboard comes up.
        assertTrue(table.isFinishing() || table.isDestroyed());
        assertEquals(PreferenceManager.getUserName(), text("txtUserName"));
    }

    /**
     * Three restarts: the first accepts the rejoin question and must see the same hand, the second
     * declines it, and the third must not be asked at all.
     */
    @Test
    public void afterARestartRejoinSeatsTheUserWithTheSameHandAndCancelLeavesTheTable() {
        app.click("playNowLayout");
        app.runUntil(PlayingScreen.class, 20000);
        waitFor("the bid panel", () -> app.find("bidSelectionLayout").getVisibility() == View.VISIBLE);
        List<Integer> hand = hand();                 // dealt and sorted

        // Ends the running app and starts it again while the server keeps the user's seat.
        app.restart();
        app.runUntil(DailyBonus.class, 20000);      // today's bonus comes first, the rejoin question under it
        app.click("btnCollect");
        waitFor("the bonus alert", () -> app.find("btnPositive") != null && app.find("btnPositive").isShown());
        app.click("btnPositive");
        app.runUntil(Dashboard.class, 20000);
        waitFor("the rejoin question", () -> app.find("btnPositive") != null && app.find("btnPositive").isShown());
        assertEquals("would you like to join previous table?", text("txtDescription"));
        app.click("btnPositive");
        app.runUntil(PlayingScreen.class, 20000);
        // Compared in slot order, which matches only because the hand is sorted both times.
        waitFor("the same hand", () -> hand.equals(hand()));

        app.restart();
        app.runUntil(Dashboard.class, 20000);
        waitFor("the rejoin question", () -> app.find("btnNegative") != null && app.find("btnNegative").isShown());
        app.click("btnNegative");
        app.run(1000);                               // the leave reaches the server
        app.restart();
        app.runUntil(Dashboard.class, 20000);
        app.run(500);
        // Passes if the button is absent from the screen or present but not shown.
        assertTrue("no question on " + app.describe(), app.find("btnNegative") == null || !app.find("btnNegative").isShown());
    }

    /**
     * Takes the app offline before the deal, then checks that reconnecting restores the hand and
     * the seats.
     */
    @Test
    public void afterTheNetworkComesBackTheTableIsRestoredWithTheUsersCards() {
        app.click("playNowLayout");
        app.runUntil(PlayingScreen.class, 20000);

        app.network(false);                          // the deal and the players' arrival come while offline
        waitFor("the connection lost", () -> !ServerConnection.getInstance().isConnected());
        app.run(4000);                               // the server deals 3 s after the join
        // No card can show while offline, so any later 13 cards must come from the restore after
        // reconnecting.
        assertEquals(0, visibleCards());
        app.network(true);

        // hand() stores 0 for a visible slot with no face, so the wait ends only when all 13 faces
        // are set.
        waitFor("the restored hand", () -> visibleCards() == 13 && !hand().contains(0));
        assertFalse(app.find("txtWaiting") != null && app.find("txtWaiting").isShown());
        for (int i = 1; i < 4; i++) {
            assertTrue("seat " + i + " filled", !text("txtUserName" + i).isEmpty() && !"Invite".equals(text("txtUserName" + i)));
        }
    }

    /**
     * Bids, sends the app to the background and expects a turn reminder whose tap brings back the
     * same table screen, where play goes on.
     */
    @Test
    public void theUsersTurnInTheBackgroundPostsANotificationThatOpensTheTable() throws Exception {
        // Set before joining, so the delay covers this table's robots.
        settings.robotDelayMs = 1000;                // the user's turn comes a second or more after his bid
        joinOneDeckAndBid(3);
        // Kept so that after the tap the test can check it is the same screen instance, not a new
        // one.
        PlayingScreen table = (PlayingScreen) app.current();
        app.home();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Exactly one notification must be posted.
        waitFor("the turn reminder", () -> notifications.size() == 1);
        Notification reminder = notifications.getAllNotifications().get(0);
        assertEquals("Take your turn...", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Fires the notification's PendingIntent as a tap would, then app.open brings the app to
        // the foreground.
        reminder.contentIntent.send();               // the user taps it
        app.open();
        assertSame(table, app.current());
        // The reminder is removed once the table is back in front.
        assertEquals(0, notifications.size());
        int i = firstEnabledCard();
        app.click("card" + i);
        app.run(500);
        app.click("card" + i);
        waitFor("the table plays on: a seat captures the trick", () -> {
            for (int s = 0; s < 4; s++) if (text("txtBid" + s).startsWith("1/")) return true;
            return false;
        });
    }

    /**
     * The first turn must vibrate and sound; after both switches are turned off from the exit
     * panel, the next turn must do neither.
     */
    @Test
    public void theSoundAndVibrateSwitchesAreStoredAndTheUsersTurnFollowsThem() {
        // The SoundPool is read from a private field by reflection; the playback count taken
        // before joining is the baseline, so only this table's turn sounds are counted.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(PreferenceManager.soundPlayer, "soundPool"));
        int turnSounds = sounds.getResourcePlaybacks(R.raw.user_turns_come).size();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        joinOneDeckAndBid(3);
        waitFor("the user's play turn", () -> firstEnabledCard() >= 0);
        // The turn vibration lasts 500 ms.
        assertEquals("the turn vibrates", 500, shadowOf(vibrator).getMilliseconds());
        assertEquals("the turn sounds", turnSounds + 1, sounds.getResourcePlaybacks(R.raw.user_turns_come).size());

        app.run(500);                // the table's clicks less than 0.4 s apart count once
        app.click("btnBack");
        waitFor("the exit panel", () -> app.find("mainExitToLobbyLayout").getVisibility() == View.VISIBLE);
        // Each click flips one switch, and the first turn showed both were on, so both must now
        // read false.
        app.click("switchSound");
        app.click("switchVibrate");
        assertFalse(PreferenceManager.isSoundEnabled());
        assertFalse(PreferenceManager.isVibrateEnabled());
        app.run(500);
        app.click("imgCancelLobby");
        // The turn is still the user's, since the exit panel does not play a card.
        int i = firstEnabledCard();
        app.click("card" + i);
        app.run(500);
        app.click("card" + i);
        waitFor("the card thrown", () -> firstEnabledCard() < 0);
        waitFor("the user's next turn", () -> firstEnabledCard() >= 0);
        // The shadow keeps the last vibrate duration, so the check is whether a vibration is
        // running now.
        assertFalse("no vibration", shadowOf(vibrator).isVibrating());
        // Still the baseline plus the single sound of the first turn.
        assertEquals("no turn sound", turnSounds + 1, sounds.getResourcePlaybacks(R.raw.user_turns_come).size());
    }

    /**
     * A second client joins a table first and bids 7, then invites the user; the user's table must
     * show that bid at the other player's seat, for 4 and then 6 seats.
     */
    @Test
    public void joiningARunningTableAfterAnotherPlayerShowsHisBidInHisPlace() throws Exception {
        // A second client connected to the same server, sharing the driver.
        FriendsTest.Other other = new FriendsTest.Other(app, settings.port);
        for (int seats : new int[]{4, 6}) {
            // Four seats use the 1-deck screen and six seats the 3-deck screen.
            Class<? extends Activity> screen = seats == 4 ? PlayingScreen.class : PlayingScreen3Deck.class;
            // The reply's data._id is the room id that the invite below must name.
            JSONObject jt = other.request("JT", new JSONObject().put("tt", "DJ").put("deck", seats == 4 ? 1 : 3));
            // The lambda returns a non-null object once the last SB names seat s0, and null to
            // keep waiting.
            other.waitFor("his bid turn", () -> other.last("SB") != null
                    && other.last("SB").getJSONObject("data").getString("seat").equals("s0") ? new JSONObject() : null);
            other.send("CB", new JSONObject().put("bid", 7));
            other.send("IF", new JSONObject().put("ifsids", new JSONArray().put(PreferenceManager.getStoredUserId()))
                    .put("roomId", jt.getJSONObject("data").getString("_id")));
            waitFor("the challenge", () -> app.find("btnAccept") != null && app.find("btnAccept").isShown());
            app.click("btnAccept");
            app.runUntil(screen, 20000);
            // he sits at s0 and the user at s1, so his place is the user's last one
            waitFor("his bid in his place", () -> "0/7".equals(text("txtBid" + (seats - 1))));
            app.click("btnBack");
            waitFor("the exit panel", () -> app.find("mainExitToLobbyLayout").getVisibility() == View.VISIBLE);
            app.run(500);
            app.click("txtExitToLobby");
            waitFor("the leave question", () -> app.find("btnPositive") != null && app.find("btnPositive").isShown());
            app.click("btnPositive");
            app.runUntil(Dashboard.class, 20000);
        }
        // Closed only after both tables have been left.
        other.socket.close();
    }

    /**
     * The other player joins, invites the user and leaves, so the user sits at s1 with s0 empty;
     * after a restart and rejoin, the user must still be drawn in seat 0.
     */
    @Test
    public void rejoiningAfterTheLowerSeatsPlayerLeftKeepsTheUserInHisPlace() throws Exception {
        // Set before any table is joined, so it holds for both.
        settings.startTimeMs = 60000;      // the seat he leaves stays empty till robots come
        FriendsTest.Other other = new FriendsTest.Other(app, settings.port);
        for (int deck : new int[]{1, 3}) {
            Class<? extends Activity> screen = deck == 1 ? PlayingScreen.class : PlayingScreen3Deck.class;
            JSONObject jt = other.request("JT", new JSONObject().put("tt", "DJ").put("deck", deck));
            other.send("IF", new JSONObject().put("ifsids", new JSONArray().put(PreferenceManager.getStoredUserId()))
                    .put("roomId", jt.getJSONObject("data").getString("_id")));
            waitFor("the challenge", () -> app.find("btnAccept") != null && app.find("btnAccept").isShown());
            app.click("btnAccept");
            app.runUntil(screen, 20000);
            // The other player leaves the room and waits for the server's answer before the app
            // restarts.
            other.request("RL", new JSONObject().put("roomId", jt.getJSONObject("data").getString("_id")));

            app.restart();                               // the user now sits at s1 after an empty s0
            // Only the first loop passes through DailyBonus; in the second the restart goes
            // straight to the Dashboard.
            if (deck == 1) {                             // today's bonus comes first
                app.runUntil(DailyBonus.class, 20000);
                app.click("btnCollect");
                waitFor("the bonus alert", () -> app.find("btnPositive") != null && app.find("btnPositive").isShown());
                app.click("btnPositive");
            }
            app.runUntil(Dashboard.class, 20000);
            waitFor("the rejoin question", () -> app.find("btnPositive") != null && app.find("btnPositive").isShown());
            app.click("btnPositive");
            app.runUntil(screen, 20000);
            waitFor("the user in his place", () -> PreferenceManager.getUserName().equals(text("txtUserName0")));
            // The user must not also show in seat 1, where the server places him.
            assertNotEquals(PreferenceManager.getUserName(), text("txtUserName1"));
            app.restart();
            app.runUntil(Dashboard.class, 20000);
            // Declining the rejoin question frees the seat, so the next loop starts with no table.
            waitFor("the rejoin question", () -> app.find("btnNegative") != null && app.find("btnNegative").isShown());
            app.click("btnNegative");
            app.run(1000);                               // the leave reaches the server
        }
        other.socket.close();
    }

    // ---- helpers ----

    /** The faces of the cards in the hand. */
    private List<Integer> hand() {
        // Each entry is the face's source resource id, listed in slot order for visible slots
        // only.
        List<Integer> faces = new ArrayList<>();
        for (int i = 0; i < 13; i++) {
            ImageView card = (ImageView) app.find("card" + i);
            if (card.getVisibility() == View.VISIBLE) faces.add(card.getDrawable() == null ? 0 : shadowOf(card.getDrawable()).getCreatedFromResId());
        }
        return faces;
    }

    /**
     * Joins with Play Now and bids; the label must not already read 0/bid, so the final wait
     * proves this bid set it.
     */
    private void joinOneDeckAndBid(int bid) {
        app.click("playNowLayout");
        app.runUntil(PlayingScreen.class, 20000);
        waitFor("the bid panel", () -> app.find("bidSelectionLayout").getVisibility() == View.VISIBLE);
        assertNotEquals("0/" + bid, text("txtBid0"));

        app.click("bid" + bid);

        // The panel must be gone right after the click, before any answer from the server.
        assertEquals(View.GONE, app.find("bidSelectionLayout").getVisibility());
        waitFor("the bid on the user's seat", () -> ("0/" + bid).equals(text("txtBid0"))
                && app.find("txtBid0").isShown());
    }

    /**
     * Counts visible hand slots from 0 to 13; thrown and undealt slots are hidden.
     */
    private int visibleCards() {
        int n = 0;
        for (int i = 0; i < 13; i++) if (app.find("card" + i).getVisibility() == View.VISIBLE) n++;
        return n;
    }

    /**
     * Returns the lowest slot that is both visible and enabled, or -1 outside the user's play
     * turn.
     */
    private int firstEnabledCard() {
        for (int i = 0; i < 13; i++) {
            View card = app.find("card" + i);
            if (card.getVisibility() == View.VISIBLE && card.isEnabled()) return i;
        }
        return -1;
    }

    /**
     * Fails with ClassCastException if the view is not a TextView.
     */
    private String text(String id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    /**
     * Every wait here uses the same 40 s limit.
     */
    private void waitFor(String what, BooleanSupplier condition) {
        app.waitFor(what, condition, 40000);     // a lost connection may show only at the ping timeout (25 + 5 s)
    }
}
