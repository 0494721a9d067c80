package com.velveza.callbreakmultiplayer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveza.callbreakmultiplayer.AppDriver;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.server.StandInServer;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.socket.ServerConnection;

/** The mini-games hub, High-Low, Ander Bahar, Scratch card, and "Buy Coins" when out of coins. */
@RunWith(RobolectricTestRunner.class)
public class MiniGamesTest {
    /**
     * The starting coin balance for every test except those whose name starts with "withNoCoins";
     * one play leaves COINS - 1.
     */
    private static final long COINS = 10;

    @Rule
    public final TestName testName = new TestName();

    private StandInServer server;
    private final AppDriver app = new AppDriver();
    private long chipsBefore;

    @Before
    public void loginToDashboard() throws Exception {
        StandInServer.Settings settings = StandInServer.Settings.fast();
        settings.port = Integer.parseInt(System.getenv("CALLBREAK_SERVER_PORT"));
        // A name check picks the setup, so a new out-of-coins test only works if its method name
        // starts with "withNoCoins".
        settings.startCoins = testName.getMethodName().startsWith("withNoCoins") ? 0 : COINS;
        server = StandInServer.start(settings);
        app.start();
        app.runUntil(LoginActivity.class, 20000);
        app.click("btnLoginWithGuest");
        app.runUntil(Dashboard.class, 20000);
        app.run(300);
        // The chip balance after login is the baseline that every win or loss is measured against,
        // and it must be positive.
        chipsBefore = PreferenceManager.getUserChips();
        assertTrue(chipsBefore > 0);
    }

    @After
    public void stopServer() throws Exception {
        ServerConnection.getInstance().disconnect();
        server.stop();
    }

    @Test
    public void theMiniGamesHubShowsTheCoinBalance() {
        app.click("imgMiniGames");
        app.runUntil(MiniGames.class, 10000);

        assertEquals(COINS, PreferenceManager.getUserCoins());
        assertEquals(format(COINS), text("txtUserCoins"));
        assertTrue(app.find("btnPlayNowHighLow").isShown());
        assertTrue(app.find("btnAnderBahar").isShown());
        assertTrue(app.find("btnScratchCardPlayNow").isShown());
    }

    @Test
    public void highLowShowsACardAndTheOutcomeOfAGuess() {
        openMiniGames();
        app.click("btnPlayNowHighLow");
        app.runUntil(HighLowActivity.class, 10000);
        app.run(200);

        // The card's drawable name must be one of the letters c, f, k, l followed by a number from
        // 2 to 14.
        assertTrue(cardName("imgCardToCompare").matches("[cfkl]([2-9]|1[0-4])"));
        assertEquals(COINS - 1, PreferenceManager.getUserCoins());
        assertEquals(format(COINS - 1), text("txtUserCoins"));
        assertEquals(format(100), text("txtWonChips"));

        app.click("imgHigh");
        // A loss shows the info text while a win changes the chips, so the wait ends on whichever
        // happens first.
        waitFor(() -> app.find("txtWinLoseInfo").isShown() || PreferenceManager.getUserChips() != chipsBefore, 10000);
        app.run(1500);

        if (app.find("txtWinLoseInfo").isShown()) {
            assertTrue(text("txtWinLoseInfo").startsWith("oops!!! Better luck next time!"));
            assertTrue(app.find("btnPlayAgain").isShown());
            assertEquals(chipsBefore, PreferenceManager.getUserChips());
        } else {
            // A win adds exactly 100 chips, which must show in both chip fields.
            assertEquals(chipsBefore + 100, PreferenceManager.getUserChips());
            assertEquals(format(chipsBefore + 100), text("txtYourChipsValue"));
            assertEquals(format(chipsBefore + 100), text("txtUserChips"));
            // After a win the High button is enabled again for another guess.
            assertTrue(app.find("imgHigh").isEnabled());
        }
    }

    @Test
    public void anderBaharDealsToTheChosenSideAndShowsTheResult() {
        openMiniGames();
        app.click("btnAnderBahar");
        app.runUntil(AnderBaharActivity.class, 10000);
        app.run(200);
        assertEquals(format(100), text("txtWinChipsValue"));

        app.click("btnAnder");
        app.runUntil(AnderBaharPlaying.class, 10000);
        assertEquals("1", text("txtBetCoinsValue"));
        assertEquals("100", text("txtWinChipsValue"));
        assertEquals(COINS - 1, PreferenceManager.getUserCoins());

        // the cards are dealt one a second (up to nine), then the result closes the playing screen
        app.runUntil(AnderBaharActivity.class, 30000);
        // The result comes as a popup after the playing screen closes, so it is awaited
        // separately.
        waitFor(() -> popupText() != null, 5000);
        String result = popupText();
        if (result.startsWith("Congratulations")) {
            assertEquals("Congratulations, 100 chips added to your account.", result);
            // The chip balance is updated asynchronously, so the test waits until it is 100 above
            // the baseline.
            waitFor(() -> PreferenceManager.getUserChips() == chipsBefore + 100, 5000);
            assertEquals(format(200), text("txtWinChipsValue"));
            app.click("btnPositive");
            waitFor(() -> text("txtUserChips").equals(format(chipsBefore + 100)), 5000);
        } else {
            assertEquals("Oops!! Your hard luck. Better luck for next game.", result);
            assertEquals(chipsBefore, PreferenceManager.getUserChips());
            assertEquals(format(100), text("txtWinChipsValue"));
        }
        // Win or lose, the single play leaves the coin balance at COINS - 1.
        assertEquals(format(COINS - 1), text("txtUserCoins"));
    }

    @Test
    public void aScratchCardCostsACoinAndTheScratchedPrizeIsClaimed() {
        openMiniGames();
        app.click("btnScratchCardPlayNow");
        app.runUntil(ScratchCardActivity.class, 10000);
        app.run(200);

        app.click("playForLinear");
        // The action area hides once the card is bought, which marks the coin as spent.
        waitFor(() -> !app.find("actionLinear").isShown(), 10000);
        waitFor(() -> text("txtUserCoins").equals(format(COINS - 1)), 5000);
        assertEquals(COINS - 1, PreferenceManager.getUserCoins());

        View card = app.find("txtChips0");
        // The prize is read before scratching by keeping only digits, so "1,000" gives 1000; a
        // hidden prize view counts as a losing card worth 0.
        long prize = card.isShown() ? Long.parseLong(text("txtChips0").replaceAll("[^0-9]", "")) : 0;
        scratch(app.find("scratchImage0"));
        waitFor(() -> popupText() != null, 10000);

        String expected = prize == 0 ? "Oops!! Hard luck this time. Wish you better luck for next game."
                : "Congratulations, " + format(prize) + " chips added to your account.";
        assertEquals(expected, popupText());
        // Chips rise by exactly the prize, which for a losing card means they stay at the
        // baseline.
        waitFor(() -> PreferenceManager.getUserChips() == chipsBefore + prize, 5000);
        assertTrue(app.find("actionLinear").isShown());
    }

    @Test
    public void withNoCoinsAMiniGameOffersToBuyCoins() {
        openMiniGames();
        assertEquals(format(0), text("txtUserCoins"));

        app.click("btnPlayNowHighLow");
        waitFor(() -> popupText() != null, 10000);
        // Without coins the game does not open; the hub stays current and offers to buy coins
        // instead.
        assertTrue(app.current() instanceof MiniGames);
        assertEquals("You don't have enough coins. Buy coins to play.", popupText());
        assertEquals("Buy Coins", text("btnPositive"));

        app.click("btnPositive");
        app.runUntil(CoinsStore.class, 10000);
    }

    // ---- helpers ----

    private void openMiniGames() {
        app.click("imgMiniGames");
        app.runUntil(MiniGames.class, 10000);
    }

    private String text(String id) {
        View v = app.find(id);
        // A missing view fails with the current screen's description in the message rather than
        // with a NullPointerException.
        assertNotNull("no view " + id + " on " + app.describe(), v);
        return ((TextView) v).getText().toString();
    }

    private static String format(long n) {
        return AppData.getInstance().formatNumber(n);
    }

    /** The drawable name of the card an ImageView shows. */
    private String cardName(String id) {
        ImageView image = (ImageView) app.find(id);
        // Robolectric's shadow records the resource id the drawable was created from, which is
        // turned back into its entry name.
        int res = shadowOf(image.getDrawable()).getCreatedFromResId();
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(res);
    }

    /** The description of the alert popup (rejoin_popup) showing, or null. */
    private String popupText() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shown list, so only ones still showing are read; the
            // first with a txtDescription wins, and null means none is up yet.
            if (!d.isShowing()) continue;
            View v = d.findViewById(RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier("txtDescription", "id", RuntimeEnvironment.getApplication().getPackageName()));
            if (v != null) return ((TextView) v).getText().toString();
        }
        return null;
    }

    /** A finger rubs over the whole card, row by row through the middle of each twentieth of its height. */
    private void scratch(View view) {
        int w = view.getWidth(), h = view.getHeight();
        // A view not yet laid out has zero size, and the gesture would then touch nothing.
        assertTrue("scratch card not laid out", w > 0 && h > 0);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at h/40, the middle of the first twentieth, e.g. y = 5 on a card
        // 200 high.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, h / 40f, 0));
        for (int row = 0; row < 20; row++) {
            float y = (row + 0.5f) * h / 20f;
            // Rows alternate direction, left to right then right to left, so the finger never
            // lifts; on a card 200 high the rows run at y = 5, 15, … 195.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, row % 2 == 0 ? 0 : w, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, row % 2 == 0 ? w : 0, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, h, 0));
        // A short run lets the card react to the gesture before the test looks for the popup.
        app.run(50);
    }

    private void waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
        app.waitFor("the condition", condition, timeoutMs);
    }
}
