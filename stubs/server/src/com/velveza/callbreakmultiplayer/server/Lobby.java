// The stand-in game server (a game's server is not rebuilt; this plain stand-in lets the app run): the
// in-memory state (users, robots, friends, notifications, tables, tournaments, mini games) and the answer
// to every request of the app. Every reply is built from the request and this state.
package com.velveza.callbreakmultiplayer.server;

import io.socket.socketio.server.SocketIoSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.velveza.callbreakmultiplayer.server.Table.put;

/**
 * Keeps users, robots, friends, notifications, tables and tournaments in memory and answers each
 * socket request by its "en" event code inside the synchronized handle method. GSP and TPSP log in
 * by a device or tId key, creating or reusing a User and binding the socket to it. Every other
 * event finds its user by user_id or by socket, replies sc 0 when none is found, and gets no
 * answer when the code is unknown. Twelve robots are made at start, and takeRobot makes more when
 * none is free. Replies addressed to robots are dropped, and a tournament advances through up to
 * three table stages via tournamentGameOver.
 */
class Lobby {

    static class User {
        final String id;
        final boolean robot;
        String un, pp = "/uploads/default.png", ult = "guest", osid = "";
        long chips, coins, weekChips;
        int gamesPlayed, gamesWon, tournamentsPlayed, tournamentsWon;
        int bonusDay = 0;
        String bonusTakenOn = "";
        SocketIoSocket socket;
        Table table;
        Tournament tournament;
        final Set<String> friends = new HashSet<>(), requestsIn = new HashSet<>(), blocked = new HashSet<>();
        final List<JSONObject> notifications = new ArrayList<>();
        String hlCard; int hlRound; boolean abWin; int abRound = 1; List<Long> scratch;

        User(String id, boolean robot) { this.id = id; this.robot = robot; }
    }

    static class Tournament {
        final String id;
        final long firstPrize, secondPrize;
        final User user;
        int stage = 1;
        final JSONObject[] groups = {new JSONObject(), new JSONObject(), new JSONObject()};

        Tournament(String id, long fee, User user) {
            this.id = id; this.user = user;
            firstPrize = fee * 8; secondPrize = fee * 4;
        }
    }

    private static final String[] ROBOT_NAMES = {"Aarav", "Vivaan", "Aditya", "Vihaan", "Arjun", "Sai", "Reyansh",
            "Krishna", "Ishaan", "Shaurya", "Ananya", "Diya", "Saanvi", "Aadhya", "Kiara", "Pari", "Myra", "Anika",
            "Riya", "Navya", "Kabir", "Rohan", "Meera", "Tara", "Dev", "Nisha", "Kavya", "Yash", "Neha", "Om"};
    static final long[] TABLE_BOOTS = {100, 500, 1000, 5000, 10000, 50000};

    final StandInServer server;
    final Random random = new Random();
    final Map<String, User> users = new LinkedHashMap<>();       // by id
    private final Map<String, User> byLogin = new HashMap<>();   // "guest:<dids|sno>" / "fb:<tId>"
    final Map<String, Table> tables = new ConcurrentHashMap<>();
    private final Map<String, Tournament> tournaments = new HashMap<>();
    private int nextId = 1000;

    Lobby(StandInServer server) {
        this.server = server;
        for (int i = 0; i < 12; i++) newRobot();
    }

    private User newRobot() {
        User r = new User("r" + (++nextId), true);
        r.un = ROBOT_NAMES[random.nextInt(ROBOT_NAMES.length)] + (10 + random.nextInt(90));
        r.chips = 20000 + random.nextInt(200) * 1000;
        r.coins = random.nextInt(50);
        r.gamesPlayed = random.nextInt(300);
        r.gamesWon = r.gamesPlayed / 4;
        users.put(r.id, r);
        return r;
    }

    synchronized User takeRobot() {
        List<User> free = new ArrayList<>();
        for (User u : users.values()) if (u.robot && u.table == null) free.add(u);
        User r = free.isEmpty() ? newRobot() : free.get(random.nextInt(free.size()));
        r.table = null;
        return r;
    }

    void freeRobot(User r) { r.table = null; }

    synchronized void shutdown() {
        for (Table t : new ArrayList<>(tables.values())) t.stop();
    }

    synchronized void onDisconnect(SocketIoSocket s) {
        for (User u : users.values()) if (u.socket == s) u.socket = null;
    }

    synchronized void setPicture(String userId, String path) {
        User u = users.get(userId);
        if (u != null) u.pp = path;
    }

    // ---- requests ----

    synchronized void handle(SocketIoSocket socket, JSONObject req) throws JSONException {
        String en = req.optString("en");
        JSONObject d = req.optJSONObject("data");
        if (d == null) d = new JSONObject();
        if (en.equals("GSP") || en.equals("TPSP")) { login(socket, en, d); return; }
        User u = users.get(d.optString("user_id"));
        if (u != null && !u.robot) u.socket = socket;     // bind the socket to the user on every request
        else u = bySocket(socket);
        if (u == null) {
            reply(socket, put(msg(en, 0), "Message", "Please log in again."));
            return;
        }
        switch (en.toUpperCase()) {
            case "NC": reply(u, notificationCounts(u)); break;
            case "UOSID": u.osid = d.optString("osid"); reply(u, msg("UOSID", 1)); break;
            case "DB": dailyBonus(u); break;
            case "DBC": collectBonus(u, d.optInt("is_share") == 1); break;
            case "GTL": tableList(u); break;
            case "JT": joinTable(u, d); break;
            case "JFT": joinFriendTable(u, d.optString("roomId")); break;
            case "RJ": rejoin(u); break;
            case "RL": if (u.table != null) u.table.leave(u); reply(u, msg("RL", 1)); break;
            case "CB": if (u.table != null) u.table.userBid(u, d.optInt("bid", 1)); break;
            case "TC": if (u.table != null) u.table.userPlay(u, d.optString("card")); break;
            case "SB": reply(u, put(msg("GS", 1), "data", put(new JSONObject(), "score",
                    u.table != null ? u.table.scoreJson() : new JSONArray()))); break;
            case "CMB": u.chips += 100L * Math.max(1, d.optInt("cc", 1)); reply(u, put(msg("CMB", 1), "chips", u.chips)); break;
            case "UP": profile(u, users.get(d.optString("other_id"))); break;
            case "LB": leaderboard(u, d.optInt("ltime", 2)); break;
            case "EUN": editName(u, d.optString("un").trim()); break;
            case "CSL": reply(u, put(msg("CSL", 1), "data", chipsPacks())); break;
            case "COSL": reply(u, put(msg("COSL", 1), "data", coinPacks())); break;
            case "CIAP": purchase(u, d.optString("ptype"), d.optString("productId")); break;
            case "WRV": rewardVideo(u, d.optInt("isCoin") == 1); break;
            case "NL": notificationList(u); break;
            case "RN": removeNotification(u, d.optString("noti_id")); break;
            case "ASC": acceptSharedChips(u, d.optString("noti_id")); break;
            case "RSC": requestChips(u, d.optJSONArray("other_userid"), d.optLong("chips")); break;
            case "SM": message(u, d.optJSONArray("other_id"), d.optString("msg")); break;
            case "FL": friendList(u, d.optJSONArray("tIds")); break;
            case "LFR": friendRequests(u); break;
            case "SFR": friendRequest(u, users.get(d.optString("other_id"))); break;
            case "AFR": acceptFriend(u, users.get(d.optString("other_id")), d.optInt("IA") == 1); break;
            case "UF": unfriend(u, users.get(d.optString("other_id"))); break;
            case "BU": u.blocked.add(d.optString("other_id")); break;
            case "UBU": u.blocked.remove(d.optString("other_id")); break;
            case "IF": invite(u, d.optJSONArray("ifsids"), d.optString("roomId")); break;
            case "WWC": weeklyWinners(u, d.optInt("ctype", 2)); break;
            case "TL": tournamentList(u); break;
            case "TJ": joinTournament(u, d.optString("tid")); break;
            case "RJT": rejoinTournament(u, d.optString("tnmtId")); break;
            case "TRL": leaveTournament(u); break;
            case "HLGFC": highLowStart(u); break;
            case "HLNC": highLowNext(u, d.optString("card"), d.optInt("ih") == 1); break;
            case "ABGFC": anderBaharStart(u); break;
            case "ABUS": anderBaharBet(u, d.optInt("us", 1)); break;
            case "ABCA": anderBaharResult(u); break;
            case "GSC": scratchStart(u); break;
            case "SCCA": scratchReward(u, d.optLong("chips")); break;
            case "INV": u.chips += server.settings.rewardChips; pushChips(u); break;   // the WhatsApp invite's reward
            case "MM": maintenance(u); break;
            default: break;   // unknown events: no answer
        }
    }

    private User bySocket(SocketIoSocket s) {
        for (User u : users.values()) if (u.socket == s) return u;
        return null;
    }

    // ---- login ----

    private void login(SocketIoSocket socket, String en, JSONObject d) throws JSONException {
        boolean fb = en.equals("TPSP");
        String guestKey = "guest:" + (d.optString("dids").isEmpty() ? d.optString("sno") : d.optString("dids"));
        String key = fb ? "fb:" + d.optString("tId") : guestKey;
        User u = byLogin.get(key);
        if (u == null && fb && byLogin.containsKey(guestKey)) {   // the device's guest connects to Facebook
            u = byLogin.remove(guestKey);
            if (!d.optString("un").isEmpty()) u.un = d.optString("un");
            u.chips += server.settings.freeChips;
            byLogin.put(key, u);
        }
        if (u == null) {
            u = new User("u" + (++nextId), false);
            u.un = fb && !d.optString("un").isEmpty() ? d.optString("un") : "Guest" + nextId;
            u.chips = server.settings.freeChips;
            u.coins = server.settings.startCoins;
            users.put(u.id, u);
            byLogin.put(key, u);
        }
        u.ult = fb ? "fb" : "guest";
        if (fb) {
            if (!d.optString("pp").isEmpty()) u.pp = d.optString("pp");
        }
        u.socket = socket;
        JSONObject data = userJson(u);
        put(data, "ult", u.ult); put(data, "coins", u.coins);
        put(data, "reflink", "http://127.0.0.1:" + server.getPort() + "/r/" + u.id);
        JSONObject m = msg(en, 1);
        put(m, "IR", u.table != null);
        if (u.table != null) {
            put(m, "type", u.table.tournament != null ? 2 : 1);
            put(data, "roomId", u.table.id);
            if (u.table.tournament != null) put(data, "tnmtId", u.table.tournament.id);
        } else {
            put(data, "roomId", "");
        }
        reply(u, put(m, "data", data));
    }

    /** MM: the time left before the maintenance the settings name, then m_mode with the time left of it; none: sc 0. */
    private void maintenance(User u) {
        StandInServer.Settings s = server.settings;
        long left = server.startedAt + s.maintenanceInSec * 1000L - System.currentTimeMillis();
        if (s.maintenanceInSec < 0 || left + s.maintenanceMs <= 0) { reply(u, msg("MM", 0)); return; }
        JSONObject m = put(put(msg("MM", 1), "m_mode", left <= 0), "time", Math.max(0, left));
        reply(u, put(m, "mtime", left > 0 ? s.maintenanceMs : left + s.maintenanceMs));
    }

    private JSONObject userJson(User u) {
        JSONObject o = new JSONObject();
        put(o, "_id", u.id); put(o, "userID", u.id); put(o, "uid", u.id);
        put(o, "un", u.un); put(o, "pp", u.pp); put(o, "chips", u.chips);
        return o;
    }

    private JSONObject notificationCounts(User u) {
        JSONObject m = msg("NC", 1);
        int online = 0;
        for (String f : u.friends) { User o = users.get(f); if (o != null && o.socket != null) online++; }
        put(m, "urmsg", u.notifications.size()); put(m, "online", online);
        put(m, "frc", u.requestsIn.size()); put(m, "ol", 0);
        return m;
    }

    // ---- daily bonus ----

    private static String today() { return new SimpleDateFormat("yyyy-MM-dd").format(new Date()); }

    private void dailyBonus(User u) {
        JSONArray days = new JSONArray();
        for (int i = 0; i < 7; i++) {
            days.put(put(put(put(new JSONObject(), "day", i + 1), "amount", 500L * (i + 1)), "amountShare", 1000L * (i + 1)));
        }
        JSONObject m = msg("DB", today().equals(u.bonusTakenOn) ? 0 : 1);
        reply(u, put(put(m, "index", u.bonusDay % 7), "data", days));
    }

    private void collectBonus(User u, boolean share) {
        if (today().equals(u.bonusTakenOn)) {
            reply(u, put(msg("DBC", 0), "Message", "Today's bonus is already collected."));
            return;
        }
        int day = u.bonusDay % 7;
        u.chips += (share ? 1000L : 500L) * (day + 1);
        u.bonusDay++;
        u.bonusTakenOn = today();
        reply(u, put(msg("DBC", 1), "chips", u.chips));
    }

    // ---- tables ----

    private void tableList(User u) {
        JSONArray a = new JSONArray();
        for (long boot : TABLE_BOOTS) {
            int players = 0;
            for (Table t : tables.values()) if (t.boot == boot && t.tournament == null) players += t.seatCount;
            JSONObject o = put(put(new JSONObject(), "_id", "tbl" + boot), "tblname", "Table " + boot);
            a.put(put(put(o, "tblbet_value", boot), "totalplayer", players));
        }
        reply(u, put(msg("GTL", 1), "data", a));
    }

    private void joinTable(User u, JSONObject d) {
        String tt = d.optString("tt", "DJ");
        int deck = Math.max(1, Math.min(3, d.optInt("deck", 1)));
        long boot = 500L * deck;
        if (tt.equals("TJ")) {
            try { boot = Long.parseLong(d.optString("tbl_id").replace("tbl", "")); } catch (NumberFormatException ignored) { }
        } else if (tt.equals("PJ")) {
            boot = Math.max(1, d.optLong("tblvalue", boot));
        }
        if (u.chips < boot) {
            reply(u, put(msg("JT", 501), "Message", "You need at least " + boot + " chips to join this table."));
            return;
        }
        if (tt.equals("TJ")) {    // a listed table: the running one of that boot and decks, while a seat is empty or a robot's
            for (Table t : tables.values()) {
                for (User s : t.seats) {
                    if (t.tt.equals("TJ") && t.boot == boot && t.decks == deck && t != u.table && (s == null || s.robot)) {
                        joinFriendTable(u, t.id);
                        return;
                    }
                }
            }
        }
        if (u.table != null) u.table.leave(u);
        Table t = new Table(this, "room" + (++nextId), deck, boot, tt, null);
        tables.put(t.id, t);
        t.seatHuman(u);
        reply(u, t.joinReply(u, false));
        t.startAfterJoin();
    }

    private void joinFriendTable(User u, String roomId) {
        Table t = tables.get(roomId);
        if (u.table == t && t != null) { rejoin(u); return; }
        if (t == null || t.tournament != null) {
            reply(u, put(msg("JT", 0), "Message", "This table is not running any more."));
            return;
        }
        if (u.chips < t.boot) {
            reply(u, put(msg("JT", 501), "Message", "You need at least " + t.boot + " chips to join this table."));
            return;
        }
        if (u.table != null) u.table.leave(u);
        int s = t.seatHuman(u);
        if (s < 0) {
            reply(u, put(msg("JT", 0), "Message", "This table is full."));
            return;
        }
        reply(u, t.joinReply(u, t.round > 0));
        JSONObject nu = t.joinReply(u, false).optJSONObject("data").optJSONObject("s" + s);
        put(nu, "sno", "s" + s);
        for (User o : t.seats) if (o != u) t.send(o, put(msg("NU", 1), "data", nu));
        if (t.round > 0) t.afterRejoin(u);
    }

    private void rejoin(User u) {
        if (u.table == null) {
            reply(u, put(msg("RJ", 0), "Message", "The game is over."));   // any RJ reply closes the table screen
            return;
        }
        reply(u, u.table.joinReply(u, true));
        u.table.afterRejoin(u);
    }

    void pushChips(User u) {
        reply(u, put(msg("UC", 1), "chips", u.chips));
    }

    private void pushCoins(User u) {
        reply(u, put(msg("UCO", 1), "coins", u.coins));
    }

    // ---- profile, leaderboard, weekly winners ----

    private void profile(User me, User o) {
        if (o == null) { reply(me, put(msg("UP", 0), "Message", "No such user.")); return; }
        JSONObject d = userJson(o);
        put(d, "is_robot", o.robot);
        JSONObject result = put(put(new JSONObject(), "gp", o.gamesPlayed), "gw", o.gamesWon);
        put(d, "result", put(put(result, "tp", o.tournamentsPlayed), "tw", o.tournamentsWon));
        put(d, "isFriend", me.friends.contains(o.id) ? 1 : 0);
        put(d, "isBlocked", me.blocked.contains(o.id) ? 1 : 0);
        put(d, "isAccept", o.requestsIn.contains(me.id) ? 1 : me.requestsIn.contains(o.id) ? 2 : 0);
        reply(me, put(msg("UP", 1), "data", d));
    }

    private void leaderboard(User u, int ltime) {
        List<User> all = new ArrayList<>(users.values());
        boolean week = ltime == 1;
        all.sort(Comparator.comparingLong((User x) -> week ? x.weekChips : x.chips).reversed());
        JSONArray a = new JSONArray();
        for (User x : all.subList(0, Math.min(50, all.size()))) {
            JSONObject o = userJson(x);
            if (week) put(o, "cwchips", x.weekChips);
            a.put(put(o, "socketId", x.socket != null ? x.socket.getId() : ""));
        }
        reply(u, put(msg("LB", 1), "data", a));
    }

    private void weeklyWinners(User u, int ctype) {
        // This week's winnings are counted since the server started; last week's are none.
        String key = ctype == 2 ? "cwchips" : "lwchips";
        List<User> all = new ArrayList<>(users.values());
        all.sort(Comparator.comparingLong((User x) -> ctype == 2 ? x.weekChips : 0).reversed());
        JSONArray a = new JSONArray();
        for (User x : all.subList(0, Math.min(3, all.size()))) {
            a.put(put(put(put(new JSONObject(), "un", x.un), "pp", x.pp), key, ctype == 2 ? x.weekChips : 0));
        }
        JSONObject m = put(msg("WWC", 1), "data", a);
        put(m, "prize", new JSONArray().put(10000).put(5000).put(2500));
        reply(u, put(m, key, ctype == 2 ? u.weekChips : 0));
    }

    private void editName(User u, String name) {
        if (name.isEmpty()) { reply(u, put(msg("EUN", 0), "Message", "Please enter a name.")); return; }
        u.un = name;
        reply(u, put(msg("EUN", 1), "name", name));
    }

    // ---- stores ----

    private static JSONObject pack(int offer, String amountKey, long amount, String freeKey, long free, int price, String sku) {
        JSONObject o = put(put(new JSONObject(), "is_offer", offer), amountKey, amount);
        return put(put(put(o, freeKey, free), "price", price), "sku_id", sku);
    }

    private static JSONArray chipsPacks() {
        return new JSONArray().put(pack(1, "chips", 500000, "free_chips", 100000, 199, "chips_500k"))
                .put(pack(0, "chips", 50000, "free_chips", 5000, 49, "chips_50k"))
                .put(pack(0, "chips", 150000, "free_chips", 20000, 99, "chips_150k"))
                .put(pack(0, "chips", 1000000, "free_chips", 250000, 299, "chips_1m"));
    }

    private static JSONArray coinPacks() {
        return new JSONArray().put(pack(1, "coin", 100, "free_coin", 20, 99, "coins_100"))
                .put(pack(0, "coin", 10, "free_coin", 0, 19, "coins_10"))
                .put(pack(0, "coin", 50, "free_coin", 5, 59, "coins_50"));
    }

    private void purchase(User u, String ptype, String sku) {
        boolean coin = ptype.equals("coin");
        JSONArray packs = coin ? coinPacks() : chipsPacks();
        for (int i = 0; i < packs.length(); i++) {
            JSONObject p = packs.optJSONObject(i);
            if (!p.optString("sku_id").equals(sku)) continue;
            if (coin) {
                long add = p.optLong("coin") + p.optLong("free_coin");
                u.coins += add;
                reply(u, put(put(put(msg("CIAP", 1), "ptype", "coin"), "coins", u.coins), "pcoin", add));
            } else {
                long add = p.optLong("chips") + p.optLong("free_chips");
                u.chips += add;
                reply(u, put(put(put(msg("CIAP", 1), "ptype", "chips"), "chips", u.chips), "pchips", add));
            }
            return;
        }
        reply(u, put(put(msg("CIAP", 1), "ptype", "none"), "Message", "Purchase Failed"));
    }

    private void rewardVideo(User u, boolean coin) {
        if (coin) { u.coins += 1; pushCoins(u); } else { u.chips += server.settings.rewardChips; pushChips(u); }
    }

    // ---- notifications ----

    private void addNotification(User to, User from, String type, long chips, String text) {
        JSONObject n = put(put(put(new JSONObject(), "_id", "n" + (++nextId)), "type", type), "from", from.id);
        put(n, "at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        if (type.equals("RSC")) put(n, "chips", chips); else put(n, "msg", text);
        put(n, "user_data", put(put(new JSONObject(), "un", from.un), "pp", from.pp));
        to.notifications.add(n);
        if (to.socket != null) reply(to, notificationCounts(to));
    }

    private void notificationList(User u) {
        reply(u, put(msg("NL", 1), "data", new JSONArray(u.notifications)));
    }

    private JSONObject takeNotification(User u, String id) {
        for (Iterator<JSONObject> it = u.notifications.iterator(); it.hasNext(); ) {
            JSONObject n = it.next();
            if (n.optString("_id").equals(id)) { it.remove(); return n; }
        }
        return null;
    }

    private void removeNotification(User u, String id) {
        takeNotification(u, id);
    }

    /** "Send Now" on a chip request: the user sends the asked chips to the friend who asked. */
    private void acceptSharedChips(User u, String id) {
        JSONObject n = takeNotification(u, id);
        if (n == null || !n.optString("type").equals("RSC")) return;
        User asker = users.get(n.optString("from"));
        long chips = Math.min(u.chips, n.optLong("chips"));
        if (asker == null || chips <= 0) return;
        u.chips -= chips;
        asker.chips += chips;
        pushChips(u);
        if (asker.socket != null) pushChips(asker);
    }

    private void requestChips(User u, JSONArray to, long chips) {
        if (to == null || chips <= 0) return;
        for (int i = 0; i < to.length(); i++) {
            User o = users.get(to.optString(i));
            if (o != null && !o.robot && !o.blocked.contains(u.id)) addNotification(o, u, "RSC", chips, null);
        }
    }

    private void message(User u, JSONArray to, String text) {
        if (to == null) return;
        for (int i = 0; i < to.length(); i++) {
            User o = users.get(to.optString(i));
            if (o != null && !o.robot && !o.blocked.contains(u.id)) addNotification(o, u, "msg", 0, text);
        }
    }

    // ---- friends ----

    private JSONObject friendJson(User f) {
        JSONObject o = userJson(f);
        put(o, "roomId", f.table != null && f.table.tournament == null ? f.table.id : "");
        put(o, "osid", f.osid);
        return put(o, "socketId", f.socket != null ? f.socket.getId() : "");
    }

    private void friendList(User u, JSONArray tIds) {
        if (tIds != null) {   // Facebook friends who play here become friends
            for (int i = 0; i < tIds.length(); i++) {
                User f = byLogin.get("fb:" + tIds.optString(i));
                if (f != null && f != u) { u.friends.add(f.id); f.friends.add(u.id); }
            }
        }
        JSONArray a = new JSONArray();
        for (String id : u.friends) { User f = users.get(id); if (f != null) a.put(friendJson(f)); }
        JSONObject m = put(msg("FL", 1), "data", a);
        reply(u, put(m, "block", new JSONArray(u.blocked)));
    }

    private void friendRequests(User u) {
        JSONArray a = new JSONArray();
        for (String id : u.requestsIn) {
            User f = users.get(id);
            if (f != null) a.put(put(userJson(f), "socketId", f.socket != null ? f.socket.getId() : ""));
        }
        reply(u, put(msg("LFR", 1), "data", a));
    }

    private void friendRequest(User u, User o) {
        if (o == null || o == u || u.friends.contains(o.id)) return;
        if (o.robot || u.requestsIn.remove(o.id)) { u.friends.add(o.id); o.friends.add(u.id); return; }  // robots accept at once
        o.requestsIn.add(u.id);
        if (o.socket != null) reply(o, notificationCounts(o));
    }

    private void acceptFriend(User u, User o, boolean accept) {
        if (o == null || !u.requestsIn.remove(o.id)) return;
        if (accept) { u.friends.add(o.id); o.friends.add(u.id); }
    }

    private void unfriend(User u, User o) {
        if (o == null) return;
        u.friends.remove(o.id); o.friends.remove(u.id);
        u.requestsIn.remove(o.id); o.requestsIn.remove(u.id);
    }

    private void invite(User u, JSONArray ids, String roomId) {
        if (ids == null) return;
        for (int i = 0; i < ids.length(); i++) {
            User o = users.get(ids.optString(i));
            if (o == null || o.robot || o.socket == null || o.blocked.contains(u.id)) continue;
            reply(o, put(put(put(msg("IF", 1), "pp", u.pp), "un", u.un), "roomId", roomId));
        }
    }

    // ---- tournaments: 16 players, two of each table of four go on, the last table's two best win ----

    private void tournamentList(User u) {
        int online = 0;
        for (User x : users.values()) if (x.socket != null) online++;
        JSONArray a = new JSONArray();
        for (long fee : new long[]{500, 5000}) {
            JSONObject o = put(put(new JSONObject(), "_id", "tn" + fee), "ba", fee);
            a.put(put(put(put(o, "1p", fee * 8), "2p", fee * 4), "to", "" + online));
        }
        reply(u, put(msg("TL", 1), "data", a));
    }

    private JSONObject bracket(Tournament t) {
        JSONObject d = put(put(put(new JSONObject(), "g1", t.groups[0]), "g2", t.groups[1]), "g3", t.groups[2]);
        return put(put(d, "fprice", t.firstPrize), "sprice", t.secondPrize);
    }

    private void joinTournament(User u, String tid) {
        long fee;
        try { fee = Long.parseLong(tid.replace("tn", "")); } catch (NumberFormatException e) { fee = -1; }
        if (fee < 0) { reply(u, put(msg("TJ", 0), "Message", "No such tournament.")); return; }
        if (u.chips < fee) {
            reply(u, put(msg("TJ", 501), "Message", "You need " + fee + " chips to enter this tournament."));
            return;
        }
        if (u.table != null) u.table.leave(u);
        u.chips -= fee;
        pushChips(u);
        Tournament t = new Tournament("tnmt" + (++nextId), fee, u);
        tournaments.put(t.id, t);
        u.tournament = t;
        u.tournamentsPlayed++;
        Table table = tournamentTable(t);
        for (int i = 0; i < 16; i++) {
            String name = i < 4 ? table.seats[i].un : ROBOT_NAMES[random.nextInt(ROBOT_NAMES.length)] + (10 + random.nextInt(90));
            put(t.groups[0], "s" + i, put(put(new JSONObject(), "un", name), "pp", "/uploads/default.png"));
        }
        put(t.groups[0], "s0", put(put(new JSONObject(), "un", u.un), "pp", u.pp));
        reply(u, put(put(msg("TJ", 1), "tp", 16), "data", bracket(t)));
        startTournamentTable(t, table);
    }

    private Table tournamentTable(Tournament t) {
        Table table = new Table(this, "room" + (++nextId), 1, 0, "DJ", t);
        tables.put(table.id, table);
        table.seatHuman(t.user);
        return table;
    }

    /** The bracket screen opens on the TJ reply; the table's JT follows later, then the game. */
    private void startTournamentTable(Tournament t, Table table) {
        table.schedule(2 * server.settings.joinDelayMs, () -> {
            if (t.user.table == table) reply(t.user, table.joinReply(t.user, false));
        });
        table.schedule(2 * server.settings.joinDelayMs, table::startAfterJoin);
    }

    /** Called on the table's thread (lobby lock held) when a tournament table's five rounds are over. */
    void tournamentGameOver(Table table, List<User> ranking) {
        Tournament t = table.tournament;
        User u = t.user;
        int place = ranking.indexOf(u);
        boolean seated = u.table == table;
        table.stop();
        tournaments.remove(t.id);
        if (!seated || place < 0) return;
        if (place >= 2) {                                   // out: closes the table and the bracket
            u.tournament = null;
            reply(u, msg("TRL", 1));
            return;
        }
        reply(u, msg("RL", 1));                             // the table screen closes; the bracket stays
        if (t.stage == 3) {
            u.tournament = null;
            long prize = place == 0 ? t.firstPrize : t.secondPrize;
            u.chips += prize;
            u.weekChips += prize;
            if (place == 0) u.tournamentsWon++;
            pushChips(u);
            JSONArray w = new JSONArray();
            for (int i = 0; i < 2; i++) {
                User x = ranking.get(i);
                w.put(put(put(put(new JSONObject(), "un", x.un), "pp", x.pp), "wchips", i == 0 ? t.firstPrize : t.secondPrize));
            }
            reply(u, put(msg("TW", 1), "winner", w));
            return;
        }
        tournaments.put(t.id, t);
        t.stage++;
        Table next = tournamentTable(t);
        JSONObject g = t.groups[t.stage - 1];
        int size = t.stage == 2 ? 8 : 4;
        for (int i = 0; i < size; i++) {
            User x = i < 4 ? next.seats[i] : null;
            String name = x != null ? x.un : ROBOT_NAMES[random.nextInt(ROBOT_NAMES.length)] + (10 + random.nextInt(90));
            String pp = x != null ? x.pp : "/uploads/default.png";
            put(g, "s" + i, put(put(new JSONObject(), "un", name), "pp", pp));
            JSONObject tnu = put(msg("TNU", 1), "group", "g" + t.stage);
            reply(u, put(tnu, "data", put(put(put(new JSONObject(), "un", name), "pp", pp), "sno", "s" + i)));
        }
        startTournamentTable(t, next);
    }

    private void rejoinTournament(User u, String id) {
        Tournament t = tournaments.get(id);
        if (t == null || t.user != u) { reply(u, put(msg("RJT", 0), "Message", "The tournament is over.")); return; }
        reply(u, put(put(msg("RJT", 1), "tp", 16), "data", bracket(t)));
    }

    private void leaveTournament(User u) {
        Tournament t = u.tournament;
        u.tournament = null;
        if (t == null) return;
        tournaments.remove(t.id);
        if (u.table != null && u.table.tournament == t) u.table.stop();
    }

    // ---- mini games: each play costs one coin (UCO push), chips won come with a UC push ----

    private String randomCard() {
        return Table.SUITS[random.nextInt(Table.SUITS.length)] + "-" + (2 + random.nextInt(13)) + "-0";
    }

    private boolean payCoin(User u, String en) {
        if (u.coins < 1) {
            reply(u, put(msg(en, 502), "Message", "You don't have enough coins. Buy coins to play."));
            return false;
        }
        u.coins -= 1;
        pushCoins(u);
        return true;
    }

    private void highLowStart(User u) {
        if (!payCoin(u, "HLGFC")) return;
        u.hlCard = randomCard();
        u.hlRound = 1;
        reply(u, put(put(put(msg("HLGFC", 1), "card", u.hlCard), "bc", 100L), "round", 1));
    }

    /** The next card is drawn; a right guess (strictly higher / lower) pays 100 x round, an equal rank loses. */
    private void highLowNext(User u, String card, boolean high) {
        String current = u.hlCard != null ? u.hlCard : card;
        if (current == null || current.isEmpty()) { reply(u, put(msg("HLNC", 0), "Message", "Start a new game.")); return; }
        String nc = randomCard();
        while (nc.equals(current)) nc = randomCard();
        int a = Table.rank(current), b = Table.rank(nc);
        boolean win = high ? b > a : b < a;
        long prize = 100L * Math.max(1, u.hlRound);
        JSONObject m = put(put(put(msg("HLNC", 1), "nc", nc), "bc", prize), "iw", win ? 1 : 0);
        if (win) {
            u.chips += prize;
            u.hlRound++;
            u.hlCard = nc;
            put(put(put(m, "wc", prize), "chips", u.chips), "round", u.hlRound);
            reply(u, m);
            pushChips(u);
        } else {
            u.hlCard = null;
            reply(u, m);
        }
    }

    private JSONObject anderBaharState(String en, User u) {
        JSONObject m = put(put(msg(en, 1), "card", randomCard()), "bc", 100 * u.abRound);
        return put(put(m, "round", u.abRound), "price", 1);
    }

    private void anderBaharStart(User u) {
        if (u.coins < 1) { reply(u, put(msg("ABGFC", 502), "Message", "You don't have enough coins. Buy coins to play.")); return; }
        u.abRound = 1;
        reply(u, anderBaharState("ABGFC", u));
    }

    /** A bet on Andar (1) or Bahar (2) costs a coin; the matching card falls on either side with even odds. */
    private void anderBaharBet(User u, int us) {
        if (!payCoin(u, "ABUS")) return;
        u.abWin = random.nextBoolean();
        reply(u, put(put(msg("ABUS", 1), "is_win", u.abWin ? 1 : 0), "us", us));
    }

    /** After the animation: a win pays 100 x round and goes on to the next round, a loss starts again at 1. */
    private void anderBaharResult(User u) {
        if (u.abWin) {
            u.chips += 100L * u.abRound;
            u.abRound++;
            pushChips(u);
        } else {
            u.abRound = 1;
        }
        u.abWin = false;
        reply(u, anderBaharState("ABCA", u));
    }

    private void scratchStart(User u) {
        if (!payCoin(u, "GSC")) return;
        long[] prizes = {0, 0, 50, 100, 200, 500, 1000};
        u.scratch = new ArrayList<>();
        JSONArray a = new JSONArray();
        for (int i = 0; i < 5; i++) { long p = prizes[random.nextInt(prizes.length)]; u.scratch.add(p); a.put(p); }
        reply(u, put(msg("GSC", 1), "data", a));
    }

    /** The scratched card's prize, if it is one of the five drawn for this play. */
    private void scratchReward(User u, long chips) {
        if (u.scratch == null || !u.scratch.contains(chips)) { reply(u, msg("SCCA", 0)); return; }
        u.scratch = null;
        u.chips += chips;
        reply(u, put(msg("SCCA", 1), "chips", u.chips));
        pushChips(u);
    }

    // ---- messages ----

    static JSONObject msg(String en, int sc) {
        return put(put(new JSONObject(), "en", en), "sc", sc);
    }

    void reply(User u, JSONObject m) {
        if (u != null && !u.robot) server.send(u.socket, m);
    }

    void reply(SocketIoSocket s, JSONObject m) {
        server.send(s, m);
    }
}
