/*
 * Drives the app end to end under Robolectric against a StandInServer that each test starts on the
 * CALLBREAK_SERVER_PORT port, with a reward of 400 chips. setUp starts the server and the app and
 * runs until the login screen, so every test begins there. A test then acts like the user through
 * AppDriver, clicking views by their id names and running the main looper until a screen or a
 * condition appears. It then checks both the views and what PreferenceManager stored. Expected
 * chip texts come from AppData.formatNumber, and teardown disconnects the app's ServerConnection
 * before the server stops.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velveza.callbreakmultiplayer.AppDriver;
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

/** The account's jobs: Facebook login, connecting a guest to Facebook, logout, daily bonus, reward video, WhatsApp invite, sharing, maintenance. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Handed to the server's settings. It is also the gain a reward video or a WhatsApp invite
     * must add to the chips.
     */
    private static final long REWARD_CHIPS = 400;
    /** The name the Facebook stand-in gives its local user. */
    private static final String FB_NAME = System.getenv("FACEBOOK_USER_NAME") == null
            || System.getenv("FACEBOOK_USER_NAME").isEmpty() ? "Facebook User" : System.getenv("FACEBOOK_USER_NAME");

    private StandInServer server;
    private StandInServer.Settings settings;
    /**
     * Not final: the daily bonus test replaces it with a new driver to open the app a second time.
     */
    private AppDriver app = new AppDriver();

    @Before
    public void startAtLogin() throws Exception {
        settings = StandInServer.Settings.fast();
        // Integer.parseInt throws on a missing variable, so setUp fails at once if
        // CALLBREAK_SERVER_PORT is unset.
        settings.port = Integer.parseInt(System.getenv("CALLBREAK_SERVER_PORT"));
        settings.rewardChips = REWARD_CHIPS;
        server = StandInServer.start(settings);
        app.start();
        // Each test starts from the login screen; app start-up has up to 20 s to reach it.
        app.runUntil(LoginActivity.class, 20000);
    }

    @After
    public void stopServer() throws Exception {
        // The app's shared connection is closed before the server stops, so no connection outlives
        // the server of its test.
        ServerConnection.getInstance().disconnect();
        server.stop();
    }

    private void loginAsGuest() {
        app.click("btnLoginWithGuest");
        app.runUntil(Dashboard.class, 20000);
        // 300 ms more of looper time after the Dashboard opens, before the test goes on.
        app.run(300);
    }

    private String text(String id) {
        // Throws if the view is missing or not a TextView, which fails the test at that point.
        return ((TextView) app.find(id)).getText().toString();
    }

    private String chips(long n) {
        // Uses the app's own formatter, so expected texts follow its grouping and K/M/B/T rules.
        // For example, 1500 gives "1,500".
        return AppData.getInstance().formatNumber(n);
    }

    private void waitFor(String what, BooleanSupplier cond) {
        // A 15 s limit shared by every condition these tests wait for.
        app.waitFor(what, cond, 15000);
    }

    @Test
    public void facebookLoginOpensTheDashboardWithTheFacebookName() {
        app.click("btnLoginWithFb");
        app.runUntil(Dashboard.class, 20000);
        waitFor("facebook name shown", () -> text("txtUserName").equals(FB_NAME));

        assertEquals("fb", PreferenceManager.getLoginType());
        assertTrue(PreferenceManager.isLoggedIn());
        // a Facebook user is offered the WhatsApp invite instead of "connect with Facebook"
        assertEquals(View.VISIBLE, app.find("inviteLinear").getVisibility());
        assertEquals(View.GONE, app.find("btnInviteFriends").getVisibility());
    }

    @Test
    public void connectingAGuestToFacebookKeepsHisUserAndChipsPlusTheFreeChips() {
        // The commas are stripped so a grouped amount such as "1,000" parses as 1000. This works
        // only while the amount is shown grouped, not abbreviated.
        long promised = Long.parseLong(text("txtFreeChipsAmount").replace(",", ""));   // the login screen's free chips
        loginAsGuest();
        // Saved before connecting, so the checks below can prove the guest's account was kept, not
        // replaced.
        String guestName = text("txtUserName"), guestId = PreferenceManager.getStoredUserId();
        long guestChips = PreferenceManager.getUserChips();
        assertEquals(View.VISIBLE, app.find("btnInviteFriends").getVisibility());

        app.click("btnInviteFriends");
        waitFor("facebook name shown", () -> text("txtUserName").equals(FB_NAME));

        assertFalse(guestName.equals(FB_NAME));
        assertEquals(guestId, PreferenceManager.getStoredUserId());
        // The expected text is the guest's chips plus the promised free chips. For example, 1,000
        // and 500 must show "1,500".
        waitFor("his chips plus the free chips", () -> text("txtUserChips").equals(chips(guestChips + promised)));
        assertEquals("fb", PreferenceManager.getLoginType());
        assertEquals(View.GONE, app.find("btnInviteFriends").getVisibility());
        assertEquals(View.VISIBLE, app.find("inviteLinear").getVisibility());
        assertTrue(app.current() instanceof Dashboard);
    }

    @Test
    public void settingsLoginButtonConnectsAGuestToFacebookThenLogsOut() {
        loginAsGuest();
        app.click("btnSettings");
        // The settings screen shows the same button for login and logout; its text follows the
        // login type.
        assertEquals("Login with Facebook", text("btnLogin"));
        app.click("btnLogin");
        waitFor("facebook name shown", () -> text("txtUserName").equals(FB_NAME));

        app.run(1100);   // the Dashboard takes one click a second
        app.click("btnSettings");
        assertEquals("Logout", text("btnLogin"));
        app.click("btnLogin");
        app.runUntil(LoginActivity.class, 20000);

        assertFalse(PreferenceManager.isLoggedIn());
        // After logout the stored name is the empty string.
        assertEquals("", PreferenceManager.getUserName());
        // the login screen works again after logout
        app.click("btnLoginWithGuest");
        app.runUntil(Dashboard.class, 20000);
        assertEquals("guest", PreferenceManager.getLoginType());
    }

    @Test
    public void dailyBonusOnALoggedInStartIsCollected() {
        loginAsGuest();
        long before = PreferenceManager.getUserChips();
        // the user closes the app and opens it again: still logged in, so Splash logs in by itself
        ServerConnection.getInstance().disconnect();
        app.run(300);
        // A new driver starts the app again in the same process. Later helpers use this new driver
        // through the field.
        app = new AppDriver();
        app.start();
        // Still logged in, the reopened app shows DailyBonus before the Dashboard.
        app.runUntil(DailyBonus.class, 20000);
        app.run(300);

        app.click("btnCollect");
        waitFor("bonus alert", () -> app.find("btnPositive") != null && app.find("btnPositive").isShown());
        // The bonus adds a fixed 500 chips to storage by the time its alert is shown.
        assertEquals(before + 500, PreferenceManager.getUserChips());
        app.click("btnPositive");
        app.runUntil(Dashboard.class, 15000);
        waitFor("new chips on the Dashboard", () -> text("txtUserChips").equals(chips(before + 500)));
    }

    @Test
    public void rewardVideoAddsTheServersRewardToTheChips() {
        loginAsGuest();
        long before = PreferenceManager.getUserChips();
        // Waiting until the stored count is shown means the later change can come only from the
        // video.
        waitFor("chips shown", () -> text("txtUserChips").equals(chips(before)));

        app.click("watchVideoLayout");
        waitFor("reward chips shown", () -> text("txtUserChips").equals(chips(before + REWARD_CHIPS)));
        assertEquals(before + REWARD_CHIPS, PreferenceManager.getUserChips());
    }

    @Test
    public void aNearMaintenanceShowsItsCountdownOnTheDashboard() {
        // Maintenance set to 600 s after the server's start means less than ten minutes are left
        // when the Dashboard opens, so the countdown reads 09:mm.
        settings.maintenanceInSec = 600;   // ten minutes after the server's start
        loginAsGuest();
        waitFor("maintenance countdown", () -> app.find("txtMaintenance").isShown()
                && text("txtMaintenance").matches("Server will go in maintenance mode\\n in 09:[0-5][0-9]"));
    }

    @Test
    public void maintenanceShowsItsDialogAndReconnectBringsTheUserBack() {
        settings.maintenanceInSec = 0;        // maintenance from the server's start ...
        settings.maintenanceMs = 10000;       // ... for ten seconds
        loginAsGuest();
        waitFor("maintenance dialog with its countdown", () -> app.find("btnReconnect") != null
                && text("txtDescription").matches("(?s).*We'll be right back in 00:0[0-9]"));
        assertEquals("MAINTENANCE MODE", text("txtTitle"));
        // The reconnect button stays disabled while the maintenance countdown runs.
        assertFalse(app.find("btnReconnect").isEnabled());

        // Polls for up to 15 s in 200 ms steps: the ten seconds of maintenance plus a margin.
        long end = System.currentTimeMillis() + 15000;
        while (!app.find("btnReconnect").isEnabled() && System.currentTimeMillis() < end) app.run(200);
        app.click("btnReconnect");
        // a new connection logs in by itself; the day's bonus comes first, over the Dashboard
        app.runUntil(DailyBonus.class, 20000);
        // Back dismisses the daily bonus, which lies over the Dashboard.
        app.back();
        app.runUntil(Dashboard.class, 10000);
        assertEquals(PreferenceManager.getUserName(), text("txtUserName"));
    }

    @Test
    public void whatsAppInviteCreditsTheRewardShownOnTheDashboard() throws Exception {
        app.click("btnLoginWithFb");
        app.runUntil(Dashboard.class, 20000);
        long before = PreferenceManager.getUserChips();
        waitFor("chips shown", () -> text("txtUserChips").equals(chips(before)));

        app.click("inviteLinear");
        // The intent's own text is the failure message, so a wrong target shows which package was
        // asked for.
        assertTrue(app.externalIntents().get(0), app.externalIntents().get(0).contains("pkg=com.whatsapp"));
        app.result(true, null);     // WhatsApp returns after the invite was sent

        waitFor("the reward shown", () -> text("txtUserChips").equals(chips(before + REWARD_CHIPS)));
        assertEquals(REWARD_CHIPS + " chips credited to your account.", text("txtDescription"));
        // The pattern accepts only 29:mm or 30:mm, so the invite timer has just started from
        // thirty minutes.
        assertTrue(app.find("txtInviteTimer").isShown() && text("txtInviteTimer").matches("(29|30):[0-5][0-9]"));
    }

    @Test
    public void shareOpensTheChooserWithTheShareLink() {
        loginAsGuest();
        app.click("imgShare");
        app.run(200);

        // Exactly one external intent, the chooser, and the Dashboard stays the current screen.
        assertEquals(1, app.externalIntents().size());
        assertTrue(app.externalIntents().get(0), app.externalIntents().get(0).contains(Intent.ACTION_CHOOSER));
        assertTrue(app.current() instanceof Dashboard);
    }
}
