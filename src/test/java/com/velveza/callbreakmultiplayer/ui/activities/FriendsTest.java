/*
 * Tests social features with two players on one StandInServer. The first is the app's user, logged
 * in as a guest through the UI; the second is Other, another guest on his own socket.io connection
 * who sends the same encrypted "req" messages and decrypts the "res" ones. Tests make Other send
 * requests or invites, then check the app's screens through the row helpers, or check what the
 * server sent Other. Other has no looper of his own: his waits run the app's main looper through
 * the shared AppDriver, so the app keeps handling messages while he waits. Teardown closes his
 * socket, clears PlayingScreen.messageHandler and then disconnects the app and stops the server.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.onesignal.OneSignal;
import com.velveza.callbreakmultiplayer.AppDriver;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.server.StandInServer;
import com.velveza.callbreakmultiplayer.utils.AesCrypto;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.chips.FriendRequestsAdapter;
import app.socket.ServerConnection;
import io.socket.client.IO;
import io.socket.client.Socket;

/** Friends, friend requests, blocking, asking for chips, chip requests, table challenges and invites, joining and messaging a friend, friend actions on a profile, push registration. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    private StandInServer server;
    private StandInServer.Settings settings;
    private final AppDriver app = new AppDriver();
    private Other other;
    /**
     * The app user's stored id, the target of Other's requests.
     */
    private String me;

    @Before
    public void loginBothPlayers() throws Exception {
        settings = StandInServer.Settings.fast();
        settings.port = Integer.parseInt(System.getenv("CALLBREAK_SERVER_PORT"));
        settings.kickAfterTimeouts = 0;    // the other player never plays his turns, and stays at his table
        server = StandInServer.start(settings);
        app.start();
        app.runUntil(LoginActivity.class, 20000);
        app.click("btnLoginWithGuest");
        app.runUntil(Dashboard.class, 20000);
        app.run(300);
        me = PreferenceManager.getStoredUserId();
        // Created only after the app user has logged in, so his requests can already name "me".
        other = new Other(app, settings.port);
    }

    @After
    public void stopServer() throws Exception {
        // Null when setUp failed before Other was built.
        if (other != null) other.socket.close();
        PlayingScreen.messageHandler = null;     // a new app process would start without a table screen
        ServerConnection.getInstance().disconnect();
        server.stop();
    }

    @Test
    public void friendsListShowsAFriendUnderAllAndUnderOnlineWhileHeIsConnected() throws Exception {
        befriend();
        openFriends();
        waitFor("friend under All", () -> rows("friendsRecycler") == 1 && rowText("friendsRecycler", 0, "txtUserName").equals(other.name));
        app.click("txtOnline");
        waitFor("friend under Online", () -> rows("friendsRecycler") == 1 && rowText("friendsRecycler", 0, "txtUserName").equals(other.name));

        // Closing his socket disconnects him; with reconnection off he stays away.
        other.socket.close();
        app.click("imgCancel");
        // the server notes the disconnect on its own thread: open the list again until it shows him offline
        long end = System.currentTimeMillis() + 15000;
        do {
            openFriends();
            waitFor("offline friend under All", () -> rows("friendsRecycler") == 1);
            app.click("txtOnline");
            // Stops once Online is empty or 15 s have passed; otherwise the screen is closed and
            // opened again.
            if (rows("friendsRecycler") == 0 || System.currentTimeMillis() > end) break;
            app.click("imgCancel");
        } while (true);
        // If the time ran out with him still online, this assertion fails.
        assertEquals(0, rows("friendsRecycler"));
        assertEquals("None of your friends is online.", text("txtNoData"));
    }

    @Test
    public void acceptingAFriendRequestListsTheNewFriend() throws Exception {
        // Only a pending request: he is not yet a friend, so All stays empty.
        other.request("SFR", new JSONObject().put("other_id", me));
        openFriends();
        // rows() also returns 0 with no adapter, so the wait makes sure zero means loaded and
        // empty.
        waitFor("friends loaded", () -> ((RecyclerView) app.find("friendsRecycler")).getAdapter() != null);
        assertEquals(0, rows("friendsRecycler"));
        app.click("txtRequests");
        // The Requests tab swaps in its own adapter type.
        assertTrue(((RecyclerView) app.find("friendsRecycler")).getAdapter() instanceof FriendRequestsAdapter);
        waitFor("request shown", () -> rows("friendsRecycler") == 1 && rowText("friendsRecycler", 0, "txtUserName").equals(other.name));
        // The button inside the first row is clicked directly, found through rowView.
        rowView("friendsRecycler", 0, "btnAccept").performClick();
        app.run(100);
        app.click("txtBuddies");
        waitFor("new friend listed", () -> rows("friendsRecycler") == 1 && rowText("friendsRecycler", 0, "txtUserName").equals(other.name));

        // the server keeps the friendship: the list comes back with him when the screen opens again
        app.click("imgCancel");
        openFriends();
        waitFor("friend listed again", () -> rows("friendsRecycler") == 1 && rowText("friendsRecycler", 0, "txtUserName").equals(other.name));
    }

    @Test
    public void blockingMovesTheFriendToBlockedAndUnblockingBringsHimBack() throws Exception {
        befriend();
        openFriends();
        waitFor("friend under All", () -> rows("friendsRecycler") == 1);
        assertEquals("Block", rowText("friendsRecycler", 0, "btnBlock"));
        View block = rowView("friendsRecycler", 0, "btnBlock");
        block.performClick();
        // Neither tap may move him to Blocked twice or leave him under All.
        block.performClick();   // a quick second tap, before the list is laid out again
        waitFor("All empty", () -> rows("friendsRecycler") == 0);
        app.click("txtOnline");   // blocked, he is gone from Online too
        assertEquals(0, rows("friendsRecycler"));

        app.click("imgCancel");
        openFriends();   // blocked on the server too
        // Waiting for the adapter for the same reason as above: zero rows must mean loaded and
        // empty.
        waitFor("friends loaded", () -> ((RecyclerView) app.find("friendsRecycler")).getAdapter() != null);
        assertEquals(0, rows("friendsRecycler"));
        app.click("txtBlocked");
        waitFor("friend under Blocked", () -> rows("friendsRecycler") == 1 && rowText("friendsRecycler", 0, "txtUserName").equals(other.name));
        assertEquals("Unblock", rowText("friendsRecycler", 0, "btnBlock"));
        rowView("friendsRecycler", 0, "btnBlock").performClick();
        waitFor("Blocked empty", () -> rows("friendsRecycler") == 0);

        app.click("imgCancel");
        openFriends();   // unblocked on the server too
        waitFor("friend back under All", () -> rows("friendsRecycler") == 1 && rowText("friendsRecycler", 0, "btnBlock").equals("Block"));
    }

    @Test
    public void askingAFriendForChipsReachesHimAsAChipRequest() throws Exception {
        befriend();
        app.click("btnSendChips");
        app.runUntil(SendChipsActivity.class, 15000);
        waitFor("friend listed", () -> rows("friendsRecycler") == 1 && rowText("friendsRecycler", 0, "txtUserName").equals(other.name));
        rowView("friendsRecycler", 0, "chkUser").performClick();
        app.click("btnAsk");
        waitFor("chips dialog", () -> rows("chipsRecycler") > 2);
        app.click("rdoChips", 3);   // the radio of 2,500 chips
        app.run(100);
        app.click("btnPositive");

        // Polls his notification list until it has a first entry, which must be the app user's
        // chip request of 2,500.
        JSONObject n = other.waitFor("the chip request", () -> {
            JSONArray list = other.request("NL", new JSONObject()).getJSONArray("data");
            return list.length() > 0 ? list.getJSONObject(0) : null;
        });
        assertEquals("RSC", n.getString("type"));
        assertEquals(2500, n.getLong("chips"));
        assertEquals(me, n.getString("from"));
        assertEquals(PreferenceManager.getUserName(), n.getJSONObject("user_data").getString("un"));
    }

    @Test
    public void sendingChipsAFriendAskedForMovesThemToHim() throws Exception {
        // He asks the app user for 1000 chips. This request gets no answer of its own, so request
        // returns on the NC it sends afterwards.
        other.request("RSC", new JSONObject().put("other_userid", new JSONArray().put(me)).put("chips", 1000));
        long mine = PreferenceManager.getUserChips();
        app.click("notificationsFrame");
        app.runUntil(NotificationsActivity.class, 15000);
        waitFor("request row", () -> rows("notificationsRecycler") == 1);
        assertEquals(other.name + " requested you to send 1000 chips. would you like to send it?",
                rowText("notificationsRecycler", 0, "txtMessage"));
        assertEquals("Send Now", rowText("notificationsRecycler", 0, "btnPositive"));
        rowView("notificationsRecycler", 0, "btnPositive").performClick();

        // The chips leave the app user's stored count: for example, 5000 becomes 4000.
        waitFor("my chips down by 1000", () -> PreferenceManager.getUserChips() == mine - 1000);
        // The handled request leaves the list, so its no-data text shows.
        assertEquals(View.VISIBLE, app.find("txtNoData").getVisibility());
        JSONObject uc = other.waitFor("his chips update", () -> other.last("UC"));
        // His update carries the chips he logged in with plus the 1000 sent.
        assertEquals(other.chips + 1000, uc.getLong("chips"));
    }

    @Test
    public void acceptingATableChallengeSeatsMeAtTheChallengersTable() throws Exception {
        JSONObject jt = other.request("JT", new JSONObject().put("tt", "DJ").put("deck", 1));
        // The "_id" of the table he joined is the room he then invites the app user to.
        String roomId = jt.getJSONObject("data").getString("_id");
        // send, not request: the invite gets no answer for him to wait on.
        other.send("IF", new JSONObject().put("ifsids", new JSONArray().put(me)).put("roomId", roomId));
        waitFor("challenge popup", () -> app.find("btnAccept") != null && app.find("btnAccept").isShown());
        // The challenge popup names the challenger.
        assertEquals(other.name, text("txtUserName"));
        app.click("btnAccept");
        app.runUntil(PlayingScreen.class, 15000);

        waitFor("the challenger at my table", () -> {
            // The four seats' name views are txtUserName0 to txtUserName3.
            for (int i = 0; i < 4; i++) if (text("txtUserName" + i).equals(other.name)) return true;
            return false;
        });
        // robots may be shown after me, as they take the seats still empty when the start countdown ends
        other.waitFor("me joining his table", () -> {
            // Every message he received is scanned, not only the last, since others may follow the
            // one for the app user joining.
            for (JSONObject m : other.received) {
                if (m.optString("en").equals("NU") && m.getJSONObject("data").getString("un").equals(PreferenceManager.getUserName())) return m;
            }
            return null;
        });
    }

    @Test
    public void anEmptySeatInvitesAFriendWhoAcceptsAndIsSeatedThere() throws Exception {
        settings.startTimeMs = 60000;      // robots take the empty seats only when the start countdown ends
        befriend();
        ShadowChoreographer.setPaused(true);   // the table's turn ring animates without end
        app.click("playNowLayout");
        app.runUntil(PlayingScreen.class, 15000);
        waitFor("me at the table", () -> text("txtUserName0").equals(PreferenceManager.getUserName()));
        // Empty seats 1 to 3 read "Invite" while the start countdown runs.
        for (int i = 1; i < 4; i++) assertEquals("Invite", text("txtUserName" + i));

        // Tapping seat 2's picture opens the friend list for inviting.
        app.click("imgProfilePic2");
        app.runUntil(InviteFriends.class, 15000);
        waitFor("friend to invite", () -> rows("inviteFriendsRecycler") == 1
                && rowText("inviteFriendsRecycler", 0, "txtUserName").equals(other.name));
        View inviteButton = rowView("inviteFriendsRecycler", 0, "btnInvite");
        inviteButton.performClick();
        inviteButton.performClick();   // a quick second tap, before the list is laid out again
        JSONObject invite = other.waitFor("the invite", () -> other.last("IF"));
        // The invite he receives carries the app user's name and the room id he needs to accept.
        assertEquals(PreferenceManager.getUserName(), invite.getString("un"));

        other.send("JFT", new JSONObject().put("roomId", invite.getString("roomId")));   // he accepts
        other.waitFor("his seat", () -> other.last("JT"));
        // Closing the invite list returns to the table.
        app.click("imgCancel");
        app.runUntil(PlayingScreen.class, 15000);
        waitFor("the friend in an empty seat", () -> {
            for (int i = 1; i < 4; i++) if (text("txtUserName" + i).equals(other.name)) return true;
            return false;
        });
    }

    @Test
    public void myPushIdFromOneSignalReachesTheServerAndMyFriendGetsIt() throws Exception {
        String pushId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
        // The push id must exist before befriending, or there is nothing for the server to pass
        // on.
        assertTrue(pushId != null && !pushId.isEmpty());
        befriend();
        // his friends list carries the push id the server keeps for me, to reach me while I'm away
        JSONObject mine = other.waitFor("me in his friends list", () -> {
            JSONArray list = other.request("FL", new JSONObject()).getJSONArray("data");
            return list.length() > 0 ? list.getJSONObject(0) : null;
        });
        assertEquals(me, mine.getString("_id"));
        // His friends-list entry carries the app user's id and, under "osid", the push id.
        assertEquals(pushId, mine.getString("osid"));
    }

    @Test
    public void joiningAFriendsTableFromTheFriendsListSeatsMeThere() throws Exception {
        settings.startTimeMs = 60000;      // robots take the empty seats only when the start countdown ends
        // He sits at a table before the friendship, so the app user's friend row can offer Join.
        other.request("JT", new JSONObject().put("tt", "DJ").put("deck", 1));
        befriend();
        openFriends();
        waitFor("join enabled", () -> rows("friendsRecycler") == 1 && rowView("friendsRecycler", 0, "btnJoin").isEnabled());
        ShadowChoreographer.setPaused(true);   // the table's turn ring animates without end
        rowView("friendsRecycler", 0, "btnJoin").performClick();
        app.runUntil(PlayingScreen.class, 15000);

        waitFor("me and my friend at the table", () -> {
            if (!text("txtUserName0").equals(PreferenceManager.getUserName())) return false;
            for (int i = 1; i < 4; i++) if (text("txtUserName" + i).equals(other.name)) return true;
            return false;
        });
    }

    @Test
    public void joiningAFriendsTableICannotAffordOffersTheChipsStore() throws Exception {
        settings.startTimeMs = 60000;
        other.send("INV", new JSONObject());   // his WhatsApp invite's reward: he has more chips than I
        // The table costs settings.freeChips plus settings.rewardChips, say 500 plus 400 = 900. He
        // reaches that with the invite reward; the app user is expected not to, so Join ends at
        // the not-enough-chips alert.
        other.request("JT", new JSONObject().put("tt", "PJ").put("deck", 1).put("tblvalue", settings.freeChips + settings.rewardChips));
        befriend();
        openFriends();
        waitFor("join enabled", () -> rows("friendsRecycler") == 1 && rowView("friendsRecycler", 0, "btnJoin").isEnabled());
        rowView("friendsRecycler", 0, "btnJoin").performClick();
        waitFor("the not-enough-chips alert", () -> app.find("btnPositive") != null && app.find("btnPositive").isShown());
        // The alert's positive button reads "Buy Chips" and leads to ChipsStore.
        assertEquals("Buy Chips", text("btnPositive"));
        app.click("btnPositive");
        app.runUntil(ChipsStore.class, 15000);
    }

    @Test
    public void aMessageToAFriendReachesHimAsANotificationWithItsText() throws Exception {
        befriend();
        openFriends();
        waitFor("friend under All", () -> rows("friendsRecycler") == 1);
        rowView("friendsRecycler", 0, "btnMessage").performClick();
        // The message dialog's title names the friend.
        assertEquals("Message to " + other.name, text("txtTitle"));
        app.type("edtMessage", "Up for a game tonight?");
        app.click("btnPositive");

        JSONObject n = other.waitFor("the message", () -> {
            JSONArray list = other.request("NL", new JSONObject()).getJSONArray("data");
            return list.length() > 0 ? list.getJSONObject(0) : null;
        });
        // The message reaches him as a notification of type "msg" with the typed text and the
        // sender's name.
        assertEquals("msg", n.getString("type"));
        assertEquals("Up for a game tonight?", n.getString("msg"));
        assertEquals(PreferenceManager.getUserName(), n.getJSONObject("user_data").getString("un"));
    }

    @Test
    public void addFriendOnAProfileReachesHimAsARequestAndBlockUnblockChangeTheButtons() throws Exception {
        settings.startTimeMs = 60000;      // no robots and no game yet: he and I at his table
        JSONObject jt = other.request("JT", new JSONObject().put("tt", "DJ").put("deck", 1));
        other.send("IF", new JSONObject().put("ifsids", new JSONArray().put(me)).put("roomId", jt.getJSONObject("data").getString("_id")));
        waitFor("challenge popup", () -> app.find("btnAccept") != null && app.find("btnAccept").isShown());
        ShadowChoreographer.setPaused(true);   // the table's turn ring animates without end
        app.click("btnAccept");
        app.runUntil(PlayingScreen.class, 15000);
        // A one-element array, because the lambda below may not assign a captured local but may
        // change its element.
        int[] seat = {0};
        waitFor("him at my table", () -> {
            // Searches seats 1 to 3 only; seat 0 is the app user's own.
            for (int i = 1; i < 4; i++) if (text("txtUserName" + i).equals(other.name)) seat[0] = i;
            return seat[0] > 0;
        });
        app.click("imgProfilePic" + seat[0]);
        app.runUntil(ProfileScreen.class, 15000);
        assertEquals(other.name, text("txtTitle"));

        assertEquals("Add friend", text("btnAddFriend"));
        app.click("btnAddFriend");
        // The text changes as soon as the button is clicked, before the server's side is checked
        // below.
        assertEquals("Request sent", text("btnAddFriend"));
        JSONObject request = other.waitFor("my friend request", () -> {
            // His pending list must show the request with the app user's id and name.
            JSONArray list = other.request("LFR", new JSONObject()).getJSONArray("data");
            return list.length() > 0 ? list.getJSONObject(0) : null;
        });
        assertEquals(me, request.getString("_id"));
        assertEquals(PreferenceManager.getUserName(), request.getString("un"));

        app.click("btnBlock");
        assertEquals("Unblock", text("btnBlock"));
        // Add friend is disabled while he is blocked.
        assertFalse(app.find("btnAddFriend").isEnabled());
        app.click("btnBlock");
        assertEquals("Block", text("btnBlock"));
        // After unblocking, the button goes back to "Request sent", not to "Add friend".
        assertEquals("Request sent", text("btnAddFriend"));
    }

    // ---- helpers ----

    /** The other player asks the user for friendship, and the user accepts it through the app's request. */
    private void befriend() throws Exception {
        other.request("SFR", new JSONObject().put("other_id", me));
        // The accept goes out through the app's own GameRequests singleton over the app's
        // connection, naming Other's id.
        GameRequests.getInstance().sendAcceptFriendRequest(other.id, other.id, 1);
        // The short run lets the app send the accept before the test goes on.
        app.run(200);
    }

    private void openFriends() {
        // Fails if the Dashboard is not current within 5 s.
        app.runUntil(Dashboard.class, 5000);
        // the Dashboard drops a click within a second of the last one it took, so the user taps again
        long end = System.currentTimeMillis() + 15000;
        while (!(app.current() instanceof FriendsActivity) && System.currentTimeMillis() < end) {
            app.click("btnFriends");
            app.run(300);
        }
        // Fails here if no tap opened the Friends screen in time.
        app.runUntil(FriendsActivity.class, 1000);
    }

    private String text(String id) {
        View v = app.find(id);
        // A missing view or one that is not a TextView gives "", so polling lambdas need no null
        // checks.
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    private int rows(String recyclerId) {
        RecyclerView r = (RecyclerView) app.find(recyclerId);
        // A missing recycler or adapter counts as 0 rows.
        return r == null || r.getAdapter() == null ? 0 : r.getAdapter().getItemCount();
    }

    private View rowView(String recyclerId, int row, String viewId) {
        RecyclerView r = (RecyclerView) app.find(recyclerId);
        // Works on laid-out children: row is a child index on screen, not an adapter position, and
        // rows past the laid-out ones give null.
        if (r == null || r.getChildCount() <= row) return null;
        // The view's id name is resolved to its resource id within the app's package.
        return r.getChildAt(row).findViewById(r.getResources().getIdentifier(viewId, "id", r.getContext().getPackageName()));
    }

    private String rowText(String recyclerId, int row, String viewId) {
        View v = rowView(recyclerId, row, viewId);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    private void waitFor(String what, BooleanSupplier cond) {
        app.waitFor(what, cond, 15000);
    }

    /**
     * Like a Supplier that may throw; a null result means "not yet" to Other.waitFor.
     */
    interface Probe {
        JSONObject get() throws Exception;
    }

    /** The other player: a second guest on his own socket, framing "req"/"res" as the app's ServerConnection does. */
    static class Other {
        final AppDriver app;
        final Socket socket;
        final AesCrypto crypto = new AesCrypto();
        /**
         * The socket's thread adds to this list while the test thread reads and clears it, hence a
         * copy-on-write list.
         */
        final List<JSONObject> received = new CopyOnWriteArrayList<>();
        final String id, name;
        /**
         * His id, name and chips as the login answer gave them, fixed for the test.
         */
        final long chips;

        /**
         * Connects, then logs in synchronously: request waits for the connection, then for the
         * "GSP" answer, whose data gives his id, name and chips.
         */
        Other(AppDriver app, int port) throws Exception {
            this.app = app;
            IO.Options options = new IO.Options();
            options.forceNew = true;          // his own connection, not the app's
            // No reconnection, so closing the socket ends him for the rest of the test.
            options.reconnection = false;
            socket = IO.socket("http://127.0.0.1:" + port, options);
            // Each "res" payload is decrypted with the app's key and IV and kept as JSON. A
            // payload that fails to decrypt or parse is printed and dropped.
            socket.on("res", a -> {
                try {
                    String plain;
                    // Every use of crypto is under a lock on it, since the socket's thread
                    // decrypts while the test thread encrypts.
                    synchronized (crypto) {
                        plain = crypto.decrypt(String.valueOf(a[0]), AppData.getInstance().encryptionKey, AppData.getInstance().initVector);
                    }
                    received.add(new JSONObject(plain));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            socket.connect();
            JSONObject login = new JSONObject().put("ult", "guest").put("det", "android").put("ver", "1")
                    .put("sno", "other-player").put("dids", "other-player").put("speed", 1);
            JSONObject data = request("GSP", login).getJSONObject("data");
            id = data.getString("_id");
            name = data.getString("un");
            chips = data.getLong("chips");
        }

        void send(String en, JSONObject data) throws Exception {
            // Adds his user_id unless it is already there or the message is the login. This
            // changes the caller's JSONObject.
            if (!data.has("user_id") && !en.equals("GSP")) data.put("user_id", id);
            String cipherText;
            synchronized (crypto) {
                // Framed as {"en": name, "data": body}, then encrypted and emitted as "req".
                cipherText = crypto.encrypt(new JSONObject().put("en", en).put("data", data).toString(),
                        AppData.getInstance().encryptionKey, AppData.getInstance().initVector);
            }
            socket.emit("req", cipherText);
        }

        JSONObject last(String en) {
            // Newest first; null when nothing with that en has arrived.
            for (int i = received.size() - 1; i >= 0; i--) if (received.get(i).optString("en").equals(en)) return received.get(i);
            return null;
        }

        /** Sends, then waits for the answer; for requests the server does not answer, an NC after them. */
        JSONObject request(String en, JSONObject data) throws Exception {
            // "SFR" and "RSC" get no reply of their own. For them the wait is for the answer to an
            // "NC" sent right after, which relies on the server answering in order.
            boolean answered = !(en.equals("SFR") || en.equals("RSC"));
            String replyEn = answered ? en : "NC";
            if (!socket.connected()) waitFor("connected", () -> { if (socket.connected()) return new JSONObject(); return null; });
            // Cleared first, so last finds only messages received after this send. Earlier
            // messages are lost, so tests read them before a request.
            received.clear();
            send(en, data);
            if (!answered) send("NC", new JSONObject());
            return waitFor(en + " answer", () -> last(replyEn));
        }

        JSONObject waitFor(String what, Probe probe) throws Exception {
            // Polls every 100 ms of app looper time for up to 15 s. A failure names the wait and
            // the app's state from app.describe().
            long end = System.currentTimeMillis() + 15000;
            JSONObject r;
            while ((r = probe.get()) == null && System.currentTimeMillis() < end) app.run(100);
            assertTrue("other player: " + what + " on " + app.describe(), r != null);
            return r;
        }
    }
}
