package com.velveza.callbreakmultiplayer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soundcloud.android.crop.CropImageActivity;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import app.socket.ServerConnection;

/** The lobby's jobs from the Dashboard: profile, picture, name, leaderboard, chips store, tables, notifications, settings, weekly winners, promoted games. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    private StandInServer server;
    private final AppDriver app = new AppDriver();

    @Before
    public void loginAsGuest() throws Exception {
        StandInServer.Settings settings = StandInServer.Settings.fast();
        // Integer.parseInt throws NumberFormatException when the environment variable is missing,
        // so the suite needs CALLBREAK_SERVER_PORT set before it runs.
        settings.port = Integer.parseInt(System.getenv("CALLBREAK_SERVER_PORT"));
        settings.turnTimeMs = 3000;        // the server plays the user's turns quickly, and never sends him off the table
        settings.kickAfterTimeouts = 0;
        server = StandInServer.start(settings);
        app.start();
        // The server is started before the app, so the login screen has a server to reach once it
        // appears.
        app.runUntil(LoginActivity.class, 20000);
        app.click("btnLoginWithGuest");
        app.runUntil(Dashboard.class, 20000);
        // A short extra run after reaching the Dashboard lets its first server replies land before
        // any test clicks.
        app.run(300);
    }

    @After
    public void stopServer() throws Exception {
        PlayingScreen.messageHandler = null;     // a new app process would start without a table screen
        // getInstance hands back a shared connection, so it is closed here, before the server goes
        // away, rather than being left open for the next test.
        ServerConnection.getInstance().disconnect();
        server.stop();
    }

    private String text(String id) {
        // The id must name a TextView or a subclass such as a Button or Switch; any other view
        // type fails with a ClassCastException.
        return ((TextView) app.find(id)).getText().toString();
    }

    private int rows(String recyclerId) {
        RecyclerView r = (RecyclerView) app.find(recyclerId);
        // Counts the adapter's items rather than the laid-out children, so rows off screen count
        // too; with no adapter yet the count is 0, which lets a waitFor keep polling instead of
        // throwing.
        return r.getAdapter() == null ? 0 : r.getAdapter().getItemCount();
    }

    private String firstRowText(String recyclerId, String viewId) {
        RecyclerView r = (RecyclerView) app.find(recyclerId);
        // Only the first laid-out row is read; before any row is bound this gives an empty string,
        // so equality checks simply keep waiting.
        if (r.getChildCount() == 0) return "";
        // The view id is resolved by name at runtime, and a row without that view also yields an
        // empty string.
        View v = r.getChildAt(0).findViewById(r.getResources().getIdentifier(viewId, "id", r.getContext().getPackageName()));
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private void waitFor(String what, java.util.function.BooleanSupplier cond) {
        app.waitFor(what, cond, 15000);
    }

    @Test
    public void myProfileShowsMyNameAndUserId() {
        app.click("profileLayout");
        app.runUntil(ProfileScreen.class, 15000);
        // The user id is filled in after the profile screen opens, so the check waits for it
        // before comparing with the stored values.
        waitFor("user id shown", () -> !text("txtUserIdValue").isEmpty());

        assertEquals(PreferenceManager.getUserName(), text("txtTitle"));
        assertEquals(PreferenceManager.getFormattedUserId(), text("txtUserIdValue"));
    }

    @Test
    public void tappingTheCameraHandsACaptureIntentToTheCamera() {
        app.click("profileLayout");
        app.runUntil(ProfileScreen.class, 15000);
        app.click("imgCamera");

        // Exactly one intent leaves the app; the intent's own text is the assertion message, so a
        // failure prints what was actually sent.
        assertEquals(1, app.externalIntents().size());
        assertTrue(app.externalIntents().get(0), app.externalIntents().get(0).contains("act=android.media.action.IMAGE_CAPTURE"));
    }

    @Test
    public void editingMyNameChangesItOnScreenAndInPreferences() {
        app.click("profileLayout");
        app.runUntil(ProfileScreen.class, 15000);
        app.click("userNameLinear");
        app.type("edtName", "Ace Player");
        app.click("btnDone");
        waitFor("new name shown", () -> text("txtTitle").equals("Ace Player"));

        assertEquals("Ace Player", PreferenceManager.getUserName());
    }

    @Test
    public void leaderboardListsUsersAndRefreshesWhenSwitchedToAllTime() {
        app.click("btnLeaderboard");
        app.runUntil(LeaderBoard.class, 15000);
        // More than one row is needed before the first row's chips are read.
        waitFor("leaderboard rows", () -> rows("leaderboardRecycler") > 1);
        // this week's winnings: nobody has won yet
        waitFor("this week's chips", () -> firstRowText("leaderboardRecycler", "txtUserChips").equals("0"));

        app.click("txtAllTime");
        // After switching to all time, the first row is expected to show a non-zero total, in
        // contrast to this week's 0.
        waitFor("all-time chips of the richest user",
                () -> !firstRowText("leaderboardRecycler", "txtUserChips").equals("0"));
        assertTrue(rows("leaderboardRecycler") > 1);
    }

    @Test
    public void chipsStoreListsOffers() {
        app.click("userChipsLinear");
        app.runUntil(ChipsStore.class, 15000);
        waitFor("offers listed", () -> rows("chipsStoreRecycler") > 0);
        assertFalse(firstRowText("chipsStoreRecycler", "txtChips").isEmpty());
        // The purchase button's label is read as the row's price text.
        assertTrue(firstRowText("chipsStoreRecycler", "btnChipsPurchase").startsWith("INR"));
    }

    @Test
    public void pickingATableFromTheListOpensThePlayingScreenAtThatBoot() {
        app.click("playOnTableLayout");
        app.runUntil(PlayOnTable.class, 15000);
        waitFor("tables listed", () -> rows("tablesRecycler") > 1);
        // Child 1 is the second laid-out row, which is why the wait above asks for more than one
        // row.
        View row = ((RecyclerView) app.find("tablesRecycler")).getChildAt(1);
        // Thousands separators are stripped before parsing, so a shown "1,000" gives a boot of
        // 1000.
        long boot = Long.parseLong(((TextView) row.findViewById(R.id.txtBootValue)).getText().toString().replace(",", ""));
        row.findViewById(R.id.btnSelect).performClick();
        app.run(100);
        app.click("rdoDeck1");
        ShadowChoreographer.setPaused(true);   // the table's turn ring animates without end
        app.click("btnPositive");
        app.runUntil(PlayingScreen.class, 15000);

        // the pot shown is four boots of the chosen table
        String pot = AppData.getInstance().formatNumber(4 * boot);
        // The pot is compared in the app's own number format, e.g. a boot of 1000 must appear as
        // formatNumber(4000).
        waitFor("pot of the chosen table", () -> text("txtBootValue").equals(pot));
    }

    @Test
    public void privateTableOpensThePlayingScreenWithTheChosenBoot() {
        app.click("privateTableLayout");
        app.runUntil(PrivateTable.class, 15000);
        ((SeekBar) app.find("seekPrivateTable")).setProgress(15);   // the user drags to the third boot value
        app.run(100);
        // A progress of 15 must map to a boot of 2,500; the pot then checked is 4 × 2500 = 10000,
        // formatted.
        assertEquals("2,500", text("txtSeekChips"));
        app.click("btnCreateTable");
        app.click("rdoDeck1");
        ShadowChoreographer.setPaused(true);   // the table's turn ring animates without end
        app.click("btnPositive");
        app.runUntil(PlayingScreen.class, 15000);

        String pot = AppData.getInstance().formatNumber(4 * 2500);
        waitFor("pot of the chosen boot", () -> text("txtBootValue").equals(pot));
    }

    @Test
    public void notificationsShowTheEmptyStateWhenNobodyWrote() {
        app.click("notificationsFrame");
        app.runUntil(NotificationsActivity.class, 15000);
        // An empty list gives nothing to wait for, so the test runs a fixed time before checking
        // the empty state.
        app.run(300);

        assertEquals(View.VISIBLE, app.find("txtNoData").getVisibility());
        assertEquals(0, rows("notificationsRecycler"));
    }

    @Test
    public void settingsSoundSwitchChangesThePreference() {
        // Comparing against the starting value lets the test pass from either initial setting, and
        // the second click restores it.
        boolean before = PreferenceManager.isSoundEnabled();
        app.click("btnSettings");
        assertEquals(before, ((Switch) app.find("switchSound")).isChecked());
        app.click("switchSound");
        assertNotEquals(before, PreferenceManager.isSoundEnabled());
        app.click("switchSound");
        assertEquals(before, PreferenceManager.isSoundEnabled());
    }

    @Test
    public void weeklyWinnersOpenFromTheSettingsMenuWithTheWinnersAndPrizes() {
        app.click("btnSettings");
        app.click("btnWeeklyWinners");
        app.runUntil(WeeklyWinner.class, 15000);

        // nobody has won this week: three of the server's players with 0 chips won, and the prizes
        String[] prizes = {"10,000", "5,000", "2,500"};
        // The three winner slots use view ids built with an index suffix, e.g. txtWinnerName0,
        // each paired with prizes[i].
        for (int i = 0; i < 3; i++) {
            assertFalse(text("txtWinnerName" + i).isEmpty());
            assertEquals("0", text("txtWinnerChips" + i));
            assertEquals(prizes[i], text("txtWinnerChipsPrize" + i));
        }
        assertEquals(PreferenceManager.getUserName(), text("txtUserName"));
        assertEquals("0", text("txtUserWonChips"));
    }

    @Test
    public void eachPromotedGameTapHandsItsStorePageToTheStore() {
        String[] images = {"imgTinpattiAd", "imgMindiAd"};
        // images and packages are parallel arrays: the tap on images[i] must open the store page
        // of packages[i].
        int[] packages = {R.string.tinpatti_ad_package, R.string.mindi_ad_package};
        for (int i = 0; i < images.length; i++) {
            app.run(1000);   // the Dashboard drops a tap within a second of the one before
            app.click(images[i]);
            // Intents accumulate across the loop, so after the i-th tap there must be exactly i +
            // 1.
            assertEquals(i + 1, app.externalIntents().size());
            String page = "https://play.google.com/store/apps/details?id=" + app.current().getString(packages[i]);
            // The trailing space ends the data part, so a package id that is only a prefix of the
            // real one cannot match.
            assertTrue(app.externalIntents().get(i), app.externalIntents().get(i).contains("act=android.intent.action.VIEW dat=" + page + " "));
        }
    }

    @Test
    public void aPickedPictureIsCroppedUploadedAndShownOnMyProfile() throws Exception {
        File picture = File.createTempFile("picked", ".png");
        picture.deleteOnExit();
        // An all-black 8×8 PNG in a temp file stands as the picture the user picks from the
        // gallery.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        String before = PreferenceManager.getProfilePic();
        // the address the picture view was given to load (Glide keeps its request on the view)
        Supplier<Object> shown = () -> ReflectionHelpers.getField(app.find("imgUserProfile").getTag(R.id.glide_custom_view_target_tag), "model");
        app.click("profileLayout");
        app.runUntil(ProfileScreen.class, 15000);
        app.click("imgGallery");
        // The temp file's path is fed back as the pick result, which then leads into the crop
        // screen.
        app.result(true, picture.getPath());
        app.runUntil(CropImageActivity.class, 15000);
        app.click("btn_done");
        app.runUntil(ProfileScreen.class, 15000);
        // The stored picture path changes only once the upload's reply arrives, so the test waits
        // for any value different from the one before.
        waitFor("the uploaded picture's path stored", () -> !PreferenceManager.getProfilePic().equals(before));

        String path = PreferenceManager.getProfilePic();
        assertTrue(path, path.startsWith("/uploads/"));
        // The view loads from the server URL joined to the stored relative path, e.g. serverUrl
        // followed by "/uploads/…".
        assertEquals(AppData.getInstance().serverUrl + path, shown.get());
        // the server keeps it: my profile opens again with it
        app.click("imgCancel");
        app.runUntil(Dashboard.class, 5000);
        app.click("profileLayout");
        app.runUntil(ProfileScreen.class, 15000);
        waitFor("the new picture on my profile", () -> shown.get() != null && shown.get().equals(AppData.getInstance().serverUrl + path));
    }
}
