/*
 * Drives the app end to end under Robolectric against a StandInServer whose settings make the
 * robots play quickly and give the guest 4,000 chips, then checks the tournament list, bracket and
 * table, the table's scoreboard, magic box and profile, and the diamonds store. Setup logs in as a
 * guest and leaves the app on the Dashboard. Each test clicks through the AppDriver, then reads
 * views by their id names and the chips and diamonds stored in PreferenceManager. Teardown first
 * sends a message to any open table screen and clears the static screen handlers, then closes the
 * shared connection and stops the server.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velveza.callbreakmultiplayer.AppDriver;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.server.StandInServer;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import app.socket.ServerConnection;

/**
 * Tournaments (browse, enter, the bracket and its table, leaving, rejoining after a restart), and the table's extras:
 * the scoreboard, the magic box, a seat's profile; and the diamonds store (buying unpaid, the reward video).
 */
@RunWith(RobolectricTestRunner.class)
public class TournamentTest {
    /**
     * Started in each setup and stopped in each teardown.
     */
    private StandInServer server;
    /**
     * JUnit 4 makes a new test instance per test method, so each test gets its own driver.
     */
    private final AppDriver app = new AppDriver();

    /**
     * Unlike the settings in TableTest, these are local, because no test changes them after start.
     */
    @Before
    public void startAndLogIn() throws Exception {
        // frames come as the driver lets time pass, so the endless turn-ring animation cannot hold up an idle looper
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // Integer.parseInt throws on an unset port variable, so every test here fails in setup
        // without it.
        StandInServer.Settings settings = StandInServer.Settings.fast();
        settings.port = Integer.parseInt(System.getenv("CALLBREAK_SERVER_PORT"));
        settings.joinDelayMs = 3000;     // a screen is up before the next server event; the bracket shows ~6 s alone
        settings.dealWaitMs = 4000;      // as on the real server, bidding starts after the app's deal animation
        settings.turnTimeMs = 100;       // the server plays the user's turns quickly ...
        settings.kickAfterTimeouts = 0;  // ... and never sends him off the table for it
        settings.trickPauseMs = 20;
        settings.freeChips = 4000;       // enough for the 500 tournament, not for the 5,000 one
        server = StandInServer.start(settings);
        app.start();
        app.runUntil(LoginActivity.class, 20000);
        app.click("btnLoginWithGuest");
        app.runUntil(Dashboard.class, 20000);
        app.run(500);
    }

    /**
     * Runs after each test, including failed ones.
     */
    @After
    public void stopServer() throws Exception {
        // the table screen's timers are threads that outlive the test and write the magic-box time to the
        // preferences; the server's RL closes the screen and stops them, as when a table ends
        if (PlayingScreen.messageHandler != null) {
            // Sent only when a table screen registered a handler; the 200 ms run lets the screen
            // handle the message before the handler is cleared below.
            PlayingScreen.messageHandler.obtainMessage(1014, "{}").sendToTarget();
            app.run(200);
        }
        PlayingScreen.messageHandler = null;     // a new app process would start without these screens
        TournamentActivity.messageHandler = null;
        ServerConnection.getInstance().disconnect();
        server.stop();
    }

    /**
     * The list must show each tournament's fee and its two prizes in the right places; entering
     * the 500 tournament opens the bracket and takes the fee.
     */
    @Test
    public void tournamentListShowsFeesAndPrizesAndEnteringOpensTheBracket() {
        // Baseline for the fee check at the end.
        long chips = PreferenceManager.getUserChips();
        app.click("tournamentLayout");
        app.runUntil(TournamentSelectionActivity.class, 15000);
        // Expected texts go through the app's own number formatting, so the checks do not depend
        // on separators.
        assertEquals(format(500), text("txtBetAmountValue1"));
        assertEquals(format(4000), text("txtReward1Player1"));
        assertEquals(format(2000), text("txtReward1Player2"));
        assertEquals(format(5000), text("txtBetAmountValue2"));
        assertEquals(format(40000), text("txtReward2Player1"));
        assertEquals(format(20000), text("txtReward2Player2"));
        // each tournament's prizes in its own column, in the rows labelled 1st and 2nd
        for (int t = 1; t <= 2; t++) {
            for (int place = 1; place <= 2; place++) {
                // The prize's parent is its row, the row's parent must be the same container as
                // that tournament's Enter Now button, and the row's first child is the place
                // label.
                ViewGroup row = (ViewGroup) app.find("txtReward" + t + "Player" + place).getParent();
                assertSame(app.find("btnEnterNow" + t).getParent(), row.getParent());
                assertEquals(place == 1 ? "1st: " : "2nd: ", ((TextView) row.getChildAt(0)).getText().toString());
            }
        }

        app.click("btnEnterNow1");
        app.runUntil(TournamentActivity.class, 15000);
        assertEquals(format(4000), text("txtRank1Reward"));
        assertEquals(format(2000), text("txtRank2Reward"));
        assertEquals(PreferenceManager.getUserName(), bracketName("userLayout00"));
        // Polled, because the fee of 500 is taken from the stored chips after the bracket opens.
        waitFor("the entry fee paid", () -> PreferenceManager.getUserChips() == chips - 500);
    }

    /**
     * The 5,000 tournament costs more than the 4,000 free chips, so entering it must offer the
     * chips store instead.
     */
    @Test
    public void buyChipsFromATournamentTheUserCannotAffordOpensTheChipsStore() {
        app.click("tournamentLayout");
        app.runUntil(TournamentSelectionActivity.class, 15000);
        app.click("btnEnterNow2");
        waitFor("the not-enough-chips alert", () -> app.find("btnPositive") != null && app.find("btnPositive").isShown());
        assertEquals("You need 5000 chips to enter this tournament.", text("txtDescription"));
        assertEquals("Buy Chips", text("btnPositive"));

        app.click("btnPositive");
        app.runUntil(ChipsStore.class, 15000);
        // At least one offer row must be bound in the store's list.
        waitFor("offers listed", () -> ((RecyclerView) app.find("chipsStoreRecycler")).getChildCount() > 0);
    }

    /**
     * Once the bracket is full the table opens with the players of its first table; leaving the
     * table returns to the bracket, and leaving that returns to the Dashboard.
     */
    @Test
    public void theFullBracketOpensTheTournamentTableAndLeavingReturnsToTheDashboard() {
        app.click("tournamentLayout");
        app.runUntil(TournamentSelectionActivity.class, 15000);
        app.click("btnEnterNow1");
        app.runUntil(TournamentActivity.class, 15000);
        // Zero players left to wait for means the bracket is already full on arrival.
        assertEquals("waiting for 0 more players.", text("txtWaiting"));
        String[] firstTable = new String[4];
        // Row 0 of the bracket, userLayout00 to userLayout03, is the first table.
        for (int j = 0; j < 4; j++) firstTable[j] = bracketName("userLayout0" + j);
        for (int i = 0; i < 4; i++) {
            // The grid has 4 rows of 4 places, and none may still read waiting....
            for (int j = 0; j < 4; j++) assertFalse("waiting...".equals(bracketName("userLayout" + i + j)));
        }

        app.runUntil(PlayingScreen.class, 20000);
        waitFor("the tournament round", () -> "Tournament Round : 1".equals(text("txtBet")));
        // A tournament table shows its round in txtBet and hides the boot value.
        assertEquals(View.GONE, app.find("txtBootValue").getVisibility());
        for (int s = 0; s < 4; s++) {
            boolean seated = false;
            // Each seat's name must match one of the first table's four names.
            for (String name : firstTable) seated |= name.equals(text("txtUserName" + s));
            assertTrue("seat " + s + " is one of the bracket's first table", seated);
        }

        app.back();                      // leave the table: "Leave"
        waitFor("the leave question", () -> app.find("btnPositive") != null && app.find("btnPositive").isShown());
        app.click("btnPositive");
        app.runUntil(TournamentActivity.class, 15000);
        app.click("imgCancel");          // leave the tournament
        app.runUntil(Dashboard.class, 15000);
        assertEquals(PreferenceManager.getUserName(), text("txtUserName"));
    }

    /**
     * Plays on until round 2 and opens the scoreboard from the table; it must show round 1, the
     * user in the first seat and a two-decimal total for each of the 4 seats.
     */
    @Test
    public void theScoreboardButtonShowsTheFinishedRoundsScores() {
        PlayingScreen table = openTable();
        // Checking app.current() keeps the wait from reading a different screen's views.
        waitFor("round 2 with the scoreboard enabled", () -> app.current() == table
                && app.find("btnScoreBoard").isEnabled() && "Round : 2".equals(text("txtRoundNumber")));
        String me = text("txtUserName0");

        app.click("btnScoreBoard");
        app.runUntil(ScoreBoard.class, 15000);
        assertEquals(View.VISIBLE, app.find("imgCancel").getVisibility());     // opened by the user, not timed
        assertEquals("Round 1", text("txtRound", "row0"));
        assertTrue(app.find("row0").findViewById(R.id.txtScore).isShown());
        assertEquals(me, ((TextView) app.find("seatLayout0").findViewById(R.id.txtUserName)).getText().toString());
        // Each total matches an optional minus sign, digits and two decimals, e.g. -3.10 or 12.00.
        for (int s = 0; s < 4; s++) assertTrue(text("txtTotalScore" + s).matches("-?\\d+\\.\\d\\d"));

        app.click("imgCancel");
        app.runUntil(PlayingScreen.class, 15000);
    }

    /**
     * With 2 s left on the box, collecting it must add 100 chips and start a new 5-minute wait;
     * the next game's boot must then be taken from the credited chips.
     */
    @Test
    public void theMagicBoxOpensAndItsChipsStayAfterTheNextGamesBoot() {
        PreferenceManager.setRunningMagicBoxTime(2);     // the user has waited all but 2 s of the box's time
        PlayingScreen table = openTable();
        waitFor("the box ready to collect", () -> app.current() == table && app.find("magicBoxLayout").isEnabled()
                && "Collect\nBonus".equals(text("txtMagicBoxTime")));
        long chips = PreferenceManager.getUserChips();

        app.click("magicBoxLayout");
        // Expected: chips + 100; e.g. 3,500 before the click gives 3,600.
        waitFor("the bonus chips", () -> PreferenceManager.getUserChips() == chips + 100);
        assertEquals(format(chips + 100), text("txtUserChips0"));
        assertEquals(1, PreferenceManager.getCollectedMagicBoxCount());
        // The box stays disabled until its next wait has run out.
        assertFalse(app.find("magicBoxLayout").isEnabled());
        assertTrue(text("txtMagicBoxTime").matches("0[45]:\\d\\d"));          // the next box: 5 minutes

        // the next game's boot of 500 is taken from the credited chips (plus the pot of 2,000 if the user won)
        // (the seat shows it with the boot's CBV, which comes just after the chips' UC)
        app.waitFor("the next game's boot", () -> (PreferenceManager.getUserChips() == chips + 100 - 500
                || PreferenceManager.getUserChips() == chips + 100 - 500 + 2000) && format(PreferenceManager.getUserChips())
                .equals(((TextView) table.findViewById(R.id.txtUserChips0)).getText().toString()), 120000);
    }

    /**
     * Tapping seat 1's picture must open the profile screen titled with that seat's name.
     */
    @Test
    public void tappingARobotsSeatShowsItsProfile() {
        openTable();
        String name = text("txtUserName1");

        app.click("imgProfilePic1");
        app.runUntil(ProfileScreen.class, 15000);
        waitFor("the player's name", () -> name.equals(text("txtTitle")));
    }

    /**
     * The diamonds store lists two offers and a video tile, and the video tile shows only its
     * watch-video image.
     */
    @Test
    public void theDiamondsStoreListsOffersAndTheRewardVideoTile() {
        app.click("userCoinsLinear");
        app.runUntil(CoinsStore.class, 15000);
        // Exactly three rows: two offers and the reward-video tile.
        waitFor("offers listed", () -> ((RecyclerView) app.find("chipsStoreRecycler")).getChildCount() == 3);
        assertEquals(format(100), text("txtOfferChips1"));
        assertEquals(format(20), text("txtOfferChips2"));
        RecyclerView list = (RecyclerView) app.find("chipsStoreRecycler");
        assertEquals("10", ((TextView) list.getChildAt(0).findViewById(R.id.txtChips)).getText().toString());
        assertEquals("INR 19", ((TextView) list.getChildAt(0).findViewById(R.id.btnChipsPurchase)).getText().toString());
        assertEquals("50", ((TextView) list.getChildAt(1).findViewById(R.id.txtChips)).getText().toString());
        View last = list.getChildAt(2);
        assertEquals(View.VISIBLE, last.findViewById(R.id.imgWatchVideo).getVisibility());
        // The tile hides the offer frame that the other rows use.
        assertEquals(View.GONE, last.findViewById(R.id.chipsItemMainFrame).getVisibility());
    }

    /**
     * After entering a tournament and reaching its table, a restart offers Rejoin Tournament, and
     * accepting it must open the bracket with the user in the first place.
     */
    @Test
    public void afterARestartRejoinTournamentOpensTheBracket() {
        app.click("tournamentLayout");
        app.runUntil(TournamentSelectionActivity.class, 15000);
        app.click("btnEnterNow1");
        app.runUntil(TournamentActivity.class, 15000);
        app.runUntil(PlayingScreen.class, 20000);
        // Taken before the restart, because the restart leaves the old screen's handler in place
        // while the process state is replaced.
        Handler table = PlayingScreen.messageHandler;

        app.restart();
        table.obtainMessage(1014, "{}").sendToTarget();  // the old table screen's timers end with the process (see stopServer)
        app.runUntil(DailyBonus.class, 20000);       // today's bonus comes first, the rejoin question under it
        app.click("btnCollect");
        waitFor("the bonus alert", () -> app.find("btnPositive") != null && app.find("btnPositive").isShown());
        app.click("btnPositive");
        app.runUntil(Dashboard.class, 20000);
        waitFor("the rejoin question", () -> app.find("btnPositive") != null && app.find("btnPositive").isShown());
        // The title names the tournament rejoin rather than a plain table.
        assertEquals("Rejoin Tournament", text("txtTitle"));

        app.click("btnPositive");
        app.runUntil(TournamentActivity.class, 15000);
        assertEquals(format(4000), text("txtRank1Reward"));
        assertEquals(PreferenceManager.getUserName(), bracketName("userLayout00"));
    }

    /**
     * Tapping both a grid offer and the banner offer while billing answers unpaid must change
     * nothing: same screen, same diamonds, no alert.
     */
    @Test
    public void buyingWhileBillingAnswersUnpaidCreditsNothingAndTheStoreStaysOpen() {
        long coins = PreferenceManager.getUserCoins();
        app.click("userCoinsLinear");
        CoinsStore store = app.runUntil(CoinsStore.class, 15000);
        waitFor("offers listed", () -> ((RecyclerView) app.find("chipsStoreRecycler")).getChildCount() == 3);

        app.click("chipsItemMainFrame", 1);           // a grid offer
        app.click("btnOfferChipsPurchase");           // the banner's offer
        app.run(1000);

        assertSame(store, app.current());
        assertFalse(store.isFinishing());
        // The store shows the diamond count in txtUserChips, so it must still read the starting
        // count.
        assertEquals(format(coins), text("txtUserChips"));
        assertEquals(coins, PreferenceManager.getUserCoins());
        assertFalse("no purchase alert", app.find("btnPositive") != null && app.find("btnPositive").isShown());
    }

    /**
     * Each watched video adds the 1 diamond named in the alert; two videos add 2, shown both in
     * the store and on the Dashboard.
     */
    @Test
    public void theRewardVideoInTheDiamondsStoreAddsTheServersDiamond() {
        long coins = PreferenceManager.getUserCoins();
        app.click("userCoinsLinear");
        app.runUntil(CoinsStore.class, 15000);
        waitFor("offers listed", () -> ((RecyclerView) app.find("chipsStoreRecycler")).getChildCount() == 3);

        app.click("imgWatchVideo", 1);
        waitFor("the reward alert", () -> app.find("btnPositive") != null && app.find("btnPositive").isShown());
        assertEquals("1 diamond is credited to your account.", text("txtDescription"));
        app.click("btnPositive");
        // Expected: coins + 1; e.g. 10 diamonds before the video gives 11.
        waitFor("the store's diamonds", () -> format(coins + 1).equals(text("txtUserChips")));
        app.click("imgWatchVideo", 1);                // the next video is ready
        waitFor("the second reward alert", () -> app.find("btnPositive") != null && app.find("btnPositive").isShown());
        app.click("btnPositive");
        waitFor("the store's diamonds", () -> format(coins + 2).equals(text("txtUserChips")));
        app.click("imgCancel");
        app.runUntil(Dashboard.class, 15000);
        // The Dashboard reads the same stored count, so it must also show coins + 2.
        waitFor("the Dashboard's diamonds", () -> format(coins + 2).equals(text("txtUserCoins")));
    }

    // ---- helpers ----

    private PlayingScreen openTable() {
        // Opens a 1-deck table, waits for seats 1 and 3 to fill, and waits 500 ms so the first
        // click a test makes is not swallowed by the table's 0.4 s click guard.
        app.click("playNowLayout");
        PlayingScreen table = app.runUntil(PlayingScreen.class, 20000);
        waitFor("the table to fill", () -> !"Invite".equals(text("txtUserName1")) && !text("txtUserName1").isEmpty()
                && !"Invite".equals(text("txtUserName3")));
        app.run(500);                // the table's clicks less than 0.4 s apart count once
        return table;
    }

    /**
     * Reads the name view inside one bracket place, e.g. userLayout00 for the first place of the
     * first table.
     */
    private String bracketName(String seatLayout) {
        return ((TextView) app.find(seatLayout).findViewById(R.id.txtUserName)).getText().toString();
    }

    private String text(String id) {
        View v = app.find(id);
        // Fails with the current screen described, which shows which screen was reached in place
        // of the expected one.
        if (v == null) throw new AssertionError("no view " + id + " on " + app.describe());
        return ((TextView) v).getText().toString();
    }

    /**
     * Resolves the id name to a resource id in the current activity's package, then looks it up
     * only inside the named container, e.g. txtRound inside row0.
     */
    private String text(String id, String inside) {
        return ((TextView) app.find(inside).findViewById(
                app.find(inside).getResources().getIdentifier(id, "id", app.current().getPackageName()))).getText().toString();
    }

    /**
     * Uses the app's formatting, so expected texts match what the screens show.
     */
    private static String format(long n) {
        return AppData.getInstance().formatNumber(n);
    }

    /**
     * Every wait here uses the same 40 s limit.
     */
    private void waitFor(String what, BooleanSupplier condition) {
        app.waitFor(what, condition, 40000);
    }
}
