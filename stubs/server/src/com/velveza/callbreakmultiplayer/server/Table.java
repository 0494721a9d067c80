// The stand-in game server (a game's server is not rebuilt; this plain stand-in lets the app run): one
// Callbreak table. The user sits at s0, invited friends in empty seats, robots in the seats still empty when
// the first start countdown ends (4 seats, or 6 at the 3-deck table); the game runs on the table's own
// scheduler thread: GST, CBV (round 1), DC, SB/CB bids, NT/TC tricks, CC, GS, five rounds, then the winner.
// Card strings are "S-R-D": suit C F K L, rank 2..14, deck index D. Trumps are "K" (Kali, spades, in the
// Indian suit names the letters stand for: Chokat, Fuli, Kali, Lal).
package com.velveza.callbreakmultiplayer.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class Table {
    static final char TRUMP = 'K';
    static final char[] SUITS = {'C', 'F', 'K', 'L'};

    final Lobby lobby;
    final StandInServer.Settings cfg;
    final String id;
    final int decks;
    final int seatCount;
    final long boot;
    final String tt;
    final Lobby.Tournament tournament;   // null at a cash table
    final Lobby.User[] seats;
    private final ScheduledThreadPoolExecutor exec;

    int round;              // 1..5, 0 before the first GST
    int dealer;
    boolean started, stopped, bidding;
    int turn = -1;
    private int token;      // a turn's number: a scheduled auto-act runs only if its turn is still current
    private long turnStarted;
    final List<List<String>> hands = new ArrayList<>();
    final int[] bids, captured, timeouts;
    final List<double[]> scores = new ArrayList<>();
    final List<Integer> trickSeats = new ArrayList<>();
    final List<String> trickCards = new ArrayList<>();

    Table(Lobby lobby, String id, int decks, long boot, String tt, Lobby.Tournament tournament) {
        this.lobby = lobby;
        this.cfg = lobby.server.settings;
        this.id = id;
        this.decks = decks;
        this.seatCount = decks == 3 ? 6 : 4;
        this.boot = boot;
        this.tt = tt;
        this.tournament = tournament;
        seats = new Lobby.User[seatCount];
        bids = new int[seatCount];
        captured = new int[seatCount];
        timeouts = new int[seatCount];
        for (int i = 0; i < seatCount; i++) hands.add(new ArrayList<>());
        exec = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "stand-in-table-" + id); t.setDaemon(true); return t; });
        exec.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);   // stop() drops what is scheduled
    }

    // ---- seats ----

    int seatOf(Lobby.User u) {
        for (int i = 0; i < seatCount; i++) if (seats[i] == u) return i;
        return -1;
    }

    boolean hasHumans() {
        for (Lobby.User u : seats) if (u != null && !u.robot) return true;
        return false;
    }

    /** Puts a human in the first empty or robot seat (s0 of a new table); a tournament table gets its robots at once. */
    int seatHuman(Lobby.User u) {
        int s = -1;
        for (int i = 0; i < seatCount && s < 0; i++) if (seats[i] == null || seats[i].robot) s = i;
        if (s < 0) return -1;
        if (seats[s] != null) lobby.freeRobot(seats[s]);
        seats[s] = u;
        u.table = this;
        timeouts[s] = 0;
        if (tournament != null) seatRobots(false);
        return s;
    }

    /** Robots take the empty seats (at a cash table when the start countdown ends, so that friends can be invited till then). */
    private void seatRobots(boolean show) {
        for (int i = 0; i < seatCount; i++) {
            if (seats[i] != null) continue;
            seats[i] = lobby.takeRobot();
            seats[i].table = this;
            if (show) showNewcomer(i);
        }
    }

    private void showNewcomer(int s) {
        JSONObject d = seatJson(s, null, false);
        put(d, "sno", "s" + s);
        broadcast(put(msg("NU"), "data", d));
    }

    /** The user leaves: a robot takes the seat (its hand, bid and tricks) and is shown with NU, unless the robots are
     *  still to come (a seat empty: the first start countdown runs), when the seat stays empty till then; no humans left
     *  ends the table. */
    void leave(Lobby.User u) {
        int s = seatOf(u);
        if (s < 0) return;
        u.table = null;
        boolean robotsToCome = false;
        for (Lobby.User o : seats) robotsToCome |= o == null;
        Lobby.User r = robotsToCome ? null : lobby.takeRobot();
        if (r != null) r.table = this;
        seats[s] = r;
        if (!hasHumans()) { stop(); return; }
        if (turn == s) { token++; scheduleAutoAct(s); }
        if (r != null) showNewcomer(s);
    }

    void stop() {
        stopped = true;
        exec.shutdown();    // not shutdownNow: stop() may run on this table's own thread, which then sends
        for (Lobby.User u : seats) {
            if (u == null) continue;
            if (u.robot) lobby.freeRobot(u); else if (u.table == this) u.table = null;
        }
        lobby.tables.remove(id);
    }

    // ---- JT reply (join and rejoin snapshot) ----

    JSONObject joinReply(Lobby.User me, boolean rejoin) {
        JSONObject d = new JSONObject();
        put(d, "_id", id); put(d, "totalDeck", decks);
        put(d, "type", tournament != null ? 2 : 1); put(d, "tbv", boot); put(d, "tt", tt);
        for (int i = 0; i < seatCount; i++) put(d, "s" + i, seatJson(i, me, rejoin));
        JSONObject m = put(msg("JT"), "data", d);
        if (rejoin) {
            put(m, "rejoin", true);
            JSONArray onTable = new JSONArray();
            for (int i = 0; i < trickCards.size(); i++) {
                onTable.put(put(put(new JSONObject(), "sno", "s" + trickSeats.get(i)), "card", trickCards.get(i)));
            }
            put(d, "cr", round); put(d, "deck", onTable);
            boolean playTurn = turn >= 0 && !bidding;
            put(d, "turn", playTurn ? "s" + turn : "");
            put(d, "nuthowcard", playTurn && seats[turn] == me ? new JSONArray(legal(turn)) : new JSONArray());
            long left = Math.max(0, cfg.turnTimeMs - (System.currentTimeMillis() - turnStarted));
            put(m, "time", put(put(new JSONObject(), "milliseconds", left), "totalMilli", cfg.turnTimeMs));
        }
        return m;
    }

    private JSONObject seatJson(int i, Lobby.User me, boolean rejoin) {
        Lobby.User u = seats[i];
        JSONObject o = new JSONObject();
        if (u == null) return o;
        put(o, "uid", u.id); put(o, "_id", u.id); put(o, "un", u.un); put(o, "pp", u.pp);
        put(o, "chips", u.chips); put(o, "coins", u.coins); put(o, "call", bids[i]); put(o, "captured", captured[i]);
        if (rejoin && u == me) put(o, "card", new JSONArray(hands.get(i)));
        return o;
    }

    /** A rejoining user whose bid turn is running gets the SB again (the rejoin snapshot shows play turns only). */
    void afterRejoin(Lobby.User u) {
        int s = seatOf(u);
        int t = token;
        if (bidding && turn == s) schedule(cfg.joinDelayMs, () -> {
            if (token != t) return;
            long left = Math.max(1000, cfg.turnTimeMs - (System.currentTimeMillis() - turnStarted));
            send(u, put(msg("SB"), "data", put(put(new JSONObject(), "seat", "s" + s), "time", left)));
        });
    }

    // ---- the game ----

    void startAfterJoin() {
        if (started) return;
        started = true;
        schedule(cfg.joinDelayMs, this::startGame);
    }

    private void startGame() {
        round = 0;
        scores.clear();
        nextRound();
    }

    private void nextRound() {
        round++;
        for (int i = 0; i < seatCount; i++) { bids[i] = 0; captured[i] = 0; hands.get(i).clear(); }
        trickSeats.clear(); trickCards.clear();
        turn = -1; bidding = false; token++;
        JSONObject d = put(put(new JSONObject(), "time", cfg.startTimeMs), "RN", round);
        if (tournament != null) put(d, "TRN", "r" + tournament.stage);
        broadcast(put(msg("GST"), "data", d));
        schedule(cfg.startTimeMs, () -> {
            if (round == 1) { seatRobots(true); collectBoot(); }
            deal();
        });
    }

    private void collectBoot() {
        for (Lobby.User u : seats) {
            if (u.robot && u.chips < boot) u.chips += 100 * boot;
            u.chips = Math.max(0, u.chips - boot);
            if (!u.robot) lobby.pushChips(u);
        }
        broadcast(put(msg("CBV"), "BV", boot));
    }

    private void deal() {
        List<String> deck = new ArrayList<>();
        for (int d = 0; d < decks; d++) for (char s : SUITS) for (int r = 2; r <= 14; r++) deck.add(s + "-" + r + "-" + d);
        Collections.shuffle(deck, lobby.random);
        for (int i = 0; i < seatCount; i++) {
            hands.get(i).addAll(deck.subList(13 * i, 13 * i + 13));
            send(seats[i], put(msg("DC"), "data", put(new JSONObject(), "card", new JSONArray(hands.get(i)))));
        }
        schedule(cfg.dealWaitMs, () -> bidTurn(next(dealer)));
    }

    private int next(int s) { return (s + 1) % seatCount; }

    private void bidTurn(int s) {
        turn = s; bidding = true; token++; turnStarted = System.currentTimeMillis();
        broadcast(put(msg("SB"), "data", put(put(new JSONObject(), "seat", "s" + s), "time", cfg.turnTimeMs)));
        scheduleAutoAct(s);
    }

    private void scheduleAutoAct(int s) {
        int t = token;
        boolean robot = seats[s].robot;
        schedule(robot ? cfg.robotDelayMs : cfg.turnTimeMs, () -> {
            if (token != t) return;
            Lobby.User u = seats[s];
            if (bidding) doBid(s, robotBid(hands.get(s))); else doPlay(s, robotCard(s));
            if (!robot && !u.robot && cfg.kickAfterTimeouts > 0 && ++timeouts[s] >= cfg.kickAfterTimeouts) {
                send(u, put(msg("RL"), "reason", "timeout"));
                leave(u);
            }
        });
    }

    /** CB from the app. */
    void userBid(Lobby.User u, int bid) {
        int s = seatOf(u);
        if (!bidding || s < 0 || turn != s) return;
        timeouts[s] = 0;
        doBid(s, Math.max(1, Math.min(13, bid)));
    }

    private void doBid(int s, int bid) {
        bids[s] = bid;
        token++;
        broadcast(put(msg("CB"), "data", put(put(new JSONObject(), "seat", "s" + s), "bid", bid)));
        if (next(s) == next(dealer)) { bidding = false; playTurn(next(dealer)); } else bidTurn(next(s));
    }

    private void playTurn(int s) {
        turn = s; bidding = false; token++; turnStarted = System.currentTimeMillis();
        for (int i = 0; i < seatCount; i++) {
            if (seats[i].robot) continue;
            JSONObject d = put(put(new JSONObject(), "seat", "s" + s), "time", cfg.turnTimeMs);
            if (i == s) put(d, "NTTC", new JSONArray(legal(s)));
            send(seats[i], put(msg("NT"), "data", d));
        }
        scheduleAutoAct(s);
    }

    /** TC from the app: a card that is not playable now gets the NT again. */
    void userPlay(Lobby.User u, String card) {
        int s = seatOf(u);
        if (bidding || s < 0 || turn != s) return;
        if (!legal(s).contains(card)) {
            send(u, put(msg("NT"), "data", put(put(put(new JSONObject(), "seat", "s" + s), "time",
                    cfg.turnTimeMs), "NTTC", new JSONArray(legal(s)))));
            return;
        }
        timeouts[s] = 0;
        doPlay(s, card);
    }

    private void doPlay(int s, String card) {
        hands.get(s).remove(card);
        trickSeats.add(s);
        trickCards.add(card);
        turn = -1; token++;
        broadcast(put(msg("TC"), "data", put(put(new JSONObject(), "seat", "s" + s), "card", card)));
        if (trickCards.size() < seatCount) playTurn(next(s)); else schedule(cfg.trickPauseMs, this::finishTrick);
    }

    private void finishTrick() {
        int w = trickSeats.get(trickWinner(trickCards));
        captured[w]++;
        broadcast(put(msg("CC"), "data", put(put(new JSONObject(), "seat", "s" + w), "captured", captured[w])));
        trickSeats.clear(); trickCards.clear();
        schedule(cfg.trickPauseMs, () -> { if (hands.get(w).isEmpty()) endRound(); else playTurn(w); });
    }

    private void endRound() {
        scores.add(roundScores(bids, captured));
        JSONObject d = put(new JSONObject(), "score", scoreJson());
        put(d, "time", cfg.scoreTimeMs);
        if (round < 5) {
            broadcast(put(msg("GS"), "data", d));
            dealer = next(dealer);
            schedule(cfg.scoreTimeMs, this::nextRound);
            return;
        }
        double[] total = new double[seatCount];
        for (double[] row : scores) for (int i = 0; i < seatCount; i++) total[i] += row[i];
        int w = 0;
        for (int i = 1; i < seatCount; i++) if (total[i] > total[w]) w = i;
        Lobby.User winner = seats[w];
        long pot = tournament != null ? 0 : boot * seatCount;
        winner.chips += pot;
        winner.weekChips += pot;
        for (Lobby.User u : seats) u.gamesPlayed++;
        winner.gamesWon++;
        put(d, "winner", "s" + w); put(d, "wc", winner.chips);
        broadcast(put(msg("GS"), "data", d));
        if (!winner.robot) lobby.pushChips(winner);
        schedule(cfg.scoreTimeMs, this::afterGame);
    }

    private void afterGame() {
        dealer = next(dealer);
        if (tournament != null) { lobby.tournamentGameOver(this, ranking()); return; }
        for (int i = 0; i < seatCount; i++) {
            Lobby.User u = seats[i];
            if (!u.robot && u.chips < boot) { send(u, put(msg("RL"), "reason", "nochips")); leave(u); }
        }
        if (!stopped) startGame();
    }

    /** Seats' users ordered by their total score, best first. */
    List<Lobby.User> ranking() {
        double[] total = new double[seatCount];
        for (double[] row : scores) for (int i = 0; i < seatCount; i++) total[i] += row[i];
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < seatCount; i++) order.add(i);
        order.sort((a, b) -> Double.compare(total[b], total[a]));
        List<Lobby.User> r = new ArrayList<>();
        for (int i : order) r.add(seats[i]);
        return r;
    }

    JSONArray scoreJson() {
        JSONArray a = new JSONArray();
        for (double[] row : scores) {
            JSONObject o = new JSONObject();
            for (int i = 0; i < seatCount; i++) put(o, "s" + i, row[i]);
            a.put(o);
        }
        return a;
    }

    // ---- rules ----

    static char suit(String c) { return c.charAt(0); }

    static int rank(String c) { return Integer.parseInt(c.split("-")[1]); }

    /** Follow the led suit if possible, else trump if possible, else any card. */
    List<String> legal(int s) {
        List<String> hand = hands.get(s);
        if (trickCards.isEmpty()) return new ArrayList<>(hand);
        char led = suit(trickCards.get(0));
        List<String> follow = new ArrayList<>(), trumps = new ArrayList<>();
        for (String c : hand) { if (suit(c) == led) follow.add(c); if (suit(c) == TRUMP) trumps.add(c); }
        if (!follow.isEmpty()) return follow;
        if (!trumps.isEmpty()) return trumps;
        return new ArrayList<>(hand);
    }

    /** Does c beat the best card so far (b, of the led suit or a trump)? Equal cards: the first played wins. */
    static boolean beats(String c, String b) {
        if (suit(c) == TRUMP && suit(b) != TRUMP) return true;
        return suit(c) == suit(b) && rank(c) > rank(b);
    }

    /** Index of the winning card of a trick, in play order. */
    static int trickWinner(List<String> cards) {
        int best = 0;
        for (int i = 1; i < cards.size(); i++) if (beats(cards.get(i), cards.get(best))) best = i;
        return best;
    }

    /** Made bid b with c tricks: b + 0.1 (c - b); missed: -b. */
    static double[] roundScores(int[] bids, int[] captured) {
        double[] row = new double[bids.length];
        for (int i = 0; i < bids.length; i++) {
            row[i] = captured[i] >= bids[i] ? Math.round(10 * bids[i] + (captured[i] - bids[i])) / 10.0 : -bids[i];
        }
        return row;
    }

    /** A robot's bid: aces, trump honours and long trumps, half the other kings. */
    static int robotBid(List<String> hand) {
        int trumps = 0, kings = 0, bid = 0;
        for (String c : hand) {
            int r = rank(c);
            if (suit(c) == TRUMP) { trumps++; if (r >= 12) bid++; }
            else if (r == 14) bid++;
            else if (r == 13) kings++;
        }
        bid += kings / 2 + Math.max(0, trumps - 4);
        return Math.max(1, Math.min(8, bid));
    }

    private static int cost(String c) { return (suit(c) == TRUMP ? 100 : 0) + rank(c); }

    /** A robot's card: the cheapest card that wins the trick, else the cheapest legal card; it leads its highest ace. */
    String robotCard(int s) {
        List<String> legal = legal(s);
        legal.sort((a, b) -> cost(a) - cost(b));
        if (trickCards.isEmpty()) {
            for (int i = legal.size() - 1; i >= 0; i--) {
                if (rank(legal.get(i)) == 14 && suit(legal.get(i)) != TRUMP) return legal.get(i);
            }
            return legal.get(0);
        }
        String best = trickCards.get(trickWinner(trickCards));
        for (String c : legal) if (beats(c, best)) return c;
        return legal.get(0);
    }

    // ---- messages ----

    JSONObject msg(String en) {
        JSONObject m = new JSONObject();
        put(m, "en", en); put(m, "sc", 1);
        return m;
    }

    void send(Lobby.User u, JSONObject m) {
        if (u != null && !u.robot && u.table == this) lobby.server.send(u.socket, m);
    }

    void broadcast(JSONObject m) {
        for (Lobby.User u : seats) send(u, m);
    }

    void schedule(long ms, Runnable r) {
        if (stopped) return;
        try {
            exec.schedule(() -> {
                synchronized (lobby) {
                    if (stopped) return;
                    try { r.run(); } catch (Exception e) { e.printStackTrace(); }
                }
            }, ms, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.RejectedExecutionException ignored) { }
    }

    static JSONObject put(JSONObject o, String k, Object v) {
        try { return o.put(k, v); } catch (JSONException e) { throw new IllegalStateException(e); }
    }
}
