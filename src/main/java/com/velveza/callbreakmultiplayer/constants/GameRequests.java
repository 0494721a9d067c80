/*
 * Builds JSON requests for the game server and hands each one to a shared ServerConnection. Each
 * public send method fills a fresh inner object, then wraps it under "data" next to an "en" event
 * code and calls connection.send once, as its last step. Most of these inner objects start with
 * the stored user id from PreferenceManager. Callers reach the class through the lazily created
 * instance from getInstance, which keeps the connection and AppData it picked up when first built.
 * Three of the join methods empty AppData's message queue before sending, and no method waits for
 * or reads a reply. If building throws a JSONException, the error is only printed, nothing is
 * sent, and the caller is not told.
 */
package com.velveza.callbreakmultiplayer.constants;

import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.socket.ServerConnection;

/**
 * Every message has the same two-level shape; for example, sendTournamentList sends
 * {"en":"TL","data":{"user_id":<stored id>}}. Only the event code and the inner fields change from
 * method to method.
 */
public class GameRequests {
    /**
     * Set once in the constructor, so every send for the life of this object goes through this
     * same reference.
     */
    private ServerConnection connection;
    /**
     * Read only for its messageQueue, which the join methods clear before sending.
     */
    private AppData appData;

    /**
     * Stays null until the first getInstance call, then holds that one object.
     */
    private static GameRequests _instance;

    /**
     * Public, so code can also build separate instances; each one picks up whatever connection and
     * AppData singletons exist at that moment.
     */
    public GameRequests() {
        super();
        this.connection = ServerConnection.getInstance();
        this.appData = AppData.getInstance();
    }

    public static GameRequests getInstance() {
        // Only the first call constructs the object, because of the null check; later calls return
        // the same one.
        if (_instance == null) _instance = new GameRequests();
        return _instance;
    }

    /**
     * Joins a table by value: bootValue goes out as "tblvalue" and "tt" is fixed. sendJoinTableRequest
     * uses the same "JT" event but lets the caller pick "tt".
     */
    public void sendCreatePrivateTable(long bootValue, int deck) {
        // Drops anything still queued before the join goes out. sendJoinTableRequest and
        // sendJoinFriendTable do the same, while sendEnterTournament and sendRejoinTournament leave the
        // queue as it is. A null queue is skipped, not created.
        if (appData.messageQueue != null) {
            appData.messageQueue.clear();
        }
        JSONObject mainjobj = new JSONObject();
        try {
            mainjobj.put("user_id", PreferenceManager.getStoredUserId());
            mainjobj.put("tt", "PJ");
            // bootValue is put as a JSON number; for example, 5000 becomes "tblvalue":5000 in the
            // inner object.
            mainjobj.put("tblvalue", bootValue);
            mainjobj.put("deck", deck);

            JSONObject jobj = new JSONObject();
            jobj.put("en", "JT");
            jobj.put("data", mainjobj);
            connection.send(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Login request with event "TPSP". It sends no "user_id"; instead it carries the login type,
     * third-party id, name, picture, gender, email, serial number and device id, all read from
     * PreferenceManager at call time.
     */
    public void sendFacebookLogin() {

        JSONObject data = new JSONObject();
        try {
            data.put("ult", PreferenceManager.getLoginType());
            // "det" is the literal "android" on every call.
            data.put("det", "android");
            data.put("tId", PreferenceManager.getThirdPartyId());
            data.put("un", PreferenceManager.getUserName());
            // "ver" goes out as the JSON string "1", while "speed" below is the number 1, so the
            // two differ in type on the wire.
            data.put("ver", "1");
            data.put("pp", PreferenceManager.getProfilePic());
            data.put("gender", PreferenceManager.getGender());
            data.put("email", PreferenceManager.getEmail());
            data.put("sno", PreferenceManager.getSno());
            data.put("dids", PreferenceManager.getStoredDeviceId());
            data.put("speed", 1);

            JSONObject jobj = new JSONObject();
            jobj.put("data", data);
            jobj.put("en", "TPSP");

            connection.send(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * tableId is sent only when joinType equals "tj" in any letter case, e.g. "TJ" or "tj"; for other
     * values it is dropped. A null joinType throws NullPointerException from equalsIgnoreCase. The
     * JSONException handler does not catch it, and the queue has already been cleared by then.
     */
    public void sendJoinTableRequest(String joinType, String tableId, int deck) {
        if (appData.messageQueue != null) {
            appData.messageQueue.clear();
        }
        JSONObject mainjobj = new JSONObject();
        try {
            mainjobj.put("user_id", PreferenceManager.getStoredUserId());
            // joinType is sent unchanged, in its own letter case, even though the check below
            // ignores case.
            mainjobj.put("tt", joinType);
            mainjobj.put("deck", deck);
            if (joinType.equalsIgnoreCase("tj"))
                mainjobj.put("tbl_id", tableId);
            JSONObject jobj = new JSONObject();
            jobj.put("en", "JT");
            jobj.put("data", mainjobj);
            connection.send(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "UP" with both of the player's ids: the stored user id under "user_id" and the friends
     * id under "user_uid". otherId is added as given.
     */
    public void sendUserProfileRequest(String otherId) {
        JSONObject mainJObj = new JSONObject();
        try {
            mainJObj.put("user_id", PreferenceManager.getStoredUserId());
            mainJObj.put("other_id", otherId);
            mainJObj.put("user_uid", PreferenceManager.getUserIdForFriends());

            JSONObject jObject = new JSONObject();
            jObject.put("en", "UP");
            jObject.put("data", mainJObj);
            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "COSL" with only the stored user id; sendChipsList uses the same shape with "CSL".
     */
    public void sendCoinShopList() {

        JSONObject mainJobj = new JSONObject();

        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());

            JSONObject jObject = new JSONObject();
            jObject.put("en", "COSL");
            jObject.put("data", mainJobj);
            connection.send(jObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the daily bonus with "DB". Collecting it is a separate "DBC" request in
     * sendCollectDailyBonus.
     */
    public void sendDailyBonusRequest() {
        JSONObject mainJobj = new JSONObject();
        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());

            JSONObject jObject = new JSONObject();

            jObject.put("en", "DB");
            jObject.put("data", mainJobj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the stored user id goes out, under event "GTL".
     */
    public void sendGetTableList() {
        JSONObject mainJobj = new JSONObject();

        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());

            JSONObject jObject = new JSONObject();
            jObject.put("en", "GTL");
            jObject.put("data", mainJobj);
            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends "HLGFC" with only the stored user id. Each choice is sent separately by
     * sendHighLowChoice.
     */
    public void sendStartHighLow() {
        JSONObject mainJobj = new JSONObject();

        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());

            JSONObject jObject = new JSONObject();
            jObject.put("en", "HLGFC");
            jObject.put("data", mainJobj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * roomId goes under "roomId", the same key used by sendScoreboardRequest, sendJoinFriendTable
     * and sendInviteFriends. A null roomId drops the key, because put with a null value removes
     * it.
     */
    public void sendLeaveRoom(String roomId) {
        JSONObject mainJObj = new JSONObject();
        try {
            mainJObj.put("user_id", PreferenceManager.getStoredUserId());
            mainJObj.put("roomId", roomId);

            JSONObject jObject = new JSONObject();
            jObject.put("en", "RL");
            jObject.put("data", mainJObj);
            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "NC" with only the stored user id; unlike the join methods, it does not touch AppData
     * or the queue.
     */
    public void sendNewConnection() {
        JSONObject mainJobj = new JSONObject();
        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());

            JSONObject jObject = new JSONObject();
            jObject.put("en", "NC");
            jObject.put("data", mainJobj);
            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The friends id goes under "uid" here, while the friend and profile requests put the same
     * value under "user_uid".
     */
    public void sendNotificationList() {
        JSONObject mainJobj = new JSONObject();
        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());
            mainJobj.put("uid", PreferenceManager.getUserIdForFriends());

            JSONObject jobj = new JSONObject();
            jobj.put("en", "NL");
            jobj.put("data", mainJobj);

            connection.send(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "GSC" with only the stored user id. The reward amount is reported separately through
     * sendScratchReward.
     */
    public void sendStartScratchCard() {
        JSONObject mainJobj = new JSONObject();
        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());

            JSONObject jObject = new JSONObject();
            jObject.put("en", "GSC");
            jObject.put("data", mainJobj);
            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "TL" with only the stored user id.
     */
    public void sendTournamentList() {
        JSONObject mainJobj = new JSONObject();
        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());

            JSONObject jObject = new JSONObject();
            jObject.put("en", "TL");
            jObject.put("data", mainJobj);
            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same device fields as sendFacebookLogin, minus third-party id, name, picture,
     * gender and email. It also has no "user_id".
     */
    public void sendGuestLogin() {

        JSONObject data = new JSONObject();
        try {
            data.put("ult", PreferenceManager.getLoginType());
            data.put("det", "android");
            data.put("ver", "1");
            data.put("sno", PreferenceManager.getSno());
            data.put("dids", PreferenceManager.getStoredDeviceId());
            data.put("speed", 1);
            JSONObject jobj = new JSONObject();
            jobj.put("data", data);
            // Event code "GSP", where the third-party login uses "TPSP".
            jobj.put("en", "GSP");

            connection.send(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "LFR" with only the stored user id, not the friends id that the other friend requests
     * add.
     */
    public void sendLoadFriendRequests() {
        JSONObject mainJObj = new JSONObject();
        try {
            mainJObj.put("user_id", PreferenceManager.getStoredUserId());

            JSONObject jObject = new JSONObject();
            jObject.put("en", "LFR");
            jObject.put("data", mainJObj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "RJ" with only the stored user id. Unlike the join methods, it leaves the message
     * queue untouched.
     */
    public void sendResumeJoin() {
        JSONObject mainJObj = new JSONObject();
        try {
            mainJObj.put("user_id", PreferenceManager.getStoredUserId());

            JSONObject jObject = new JSONObject();
            jObject.put("en", "RJ");
            jObject.put("data", mainJObj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "TRL" with no tournament id, only the stored user id.
     */
    public void sendLeaveTournament() {
        JSONObject mainJObj = new JSONObject();
        try {
            mainJObj.put("user_id", PreferenceManager.getStoredUserId());

            JSONObject jObject = new JSONObject();
            jObject.put("en", "TRL");
            jObject.put("data", mainJObj);
            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * "osid" carries the value from PreferenceManager.getOneSignalUid. If that value is null, the
     * key is left out by JSONObject.put's null rule.
     */
    public void sendUpdateOsId() {
        JSONObject mainJobj = new JSONObject();
        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());
            mainJobj.put("osid", PreferenceManager.getOneSignalUid());

            JSONObject jobj = new JSONObject();
            jobj.put("en", "UOSID");
            jobj.put("data", mainJobj);

            connection.send(jobj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins by room rather than by table type, under its own event "JFT" instead of "JT".
     */
    public void sendJoinFriendTable(String roomId) {
        if (appData.messageQueue != null) {
            appData.messageQueue.clear();
        }
        JSONObject mainJobj = new JSONObject();
        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());
            mainJobj.put("roomId", roomId);
            JSONObject jObject = new JSONObject();
            jObject.put("en", "JFT");
            jObject.put("data", mainJobj);
            connection.send(jObject);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Sends tournamentId under "tid". Unlike sendJoinFriendTable and sendJoinTableRequest, it leaves the
     * message queue as it is.
     */
    public void sendEnterTournament(String tournamentId) {
        JSONObject mainJobj = new JSONObject();
        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());
            mainJobj.put("tid", tournamentId);

            JSONObject jObject = new JSONObject();
            jObject.put("en", "TJ");
            jObject.put("data", mainJobj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * tournamentId is sent under "tnmtId", and the queue is left as it is.
     */
    public void sendRejoinTournament(String tournamentId) {
        JSONObject mainJobj = new JSONObject();
        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());
            mainJobj.put("tnmtId", tournamentId);

            JSONObject jObject = new JSONObject();
            // Event "RJT". The id key is "tnmtId" here but "tid" in sendEnterTournament, so the
            // two payloads cannot share one builder without changing what goes out.
            jObject.put("en", "RJT");
            jObject.put("data", mainJobj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * notificationId goes under "noti_id", the same key sendAcceptSharedChips uses.
     */
    public void sendReadNotification(String notificationId) {
        JSONObject mainJObj = new JSONObject();
        try {
            mainJObj.put("user_id", PreferenceManager.getStoredUserId());
            mainJObj.put("noti_id", notificationId);

            JSONObject jObject = new JSONObject();
            jObject.put("en", "RN");
            jObject.put("data", mainJObj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "INV" with only the stored user id; which invite was shared is not included.
     */
    public void sendInviteShared() {

        JSONObject mainjobj = new JSONObject();
        try {
            mainjobj.put("user_id", PreferenceManager.getStoredUserId());
            JSONObject jObject = new JSONObject();
            jObject.put("en", "INV");
            jObject.put("data", mainjobj);
            connection.send(jObject);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Sends "CSL", the counterpart of the "COSL" request in sendCoinShopList, with only the stored
     * user id.
     */
    public void sendChipsList() {
        JSONObject mainJobj = new JSONObject();

        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());

            JSONObject jObject = new JSONObject();
            jObject.put("en", "CSL");
            jObject.put("data", mainJobj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no "user_id"; the caller's sno and rid are the only identifying fields. card is sent as
     * "card".
     */
    public void sendCardPlay(String sno, String rid, String card) {
        JSONObject data = new JSONObject();
        try {
            // sno comes from the caller here. The two login requests read sno from
            // PreferenceManager instead.
            data.put("sno", sno);
            data.put("card", card);
            data.put("rid", rid);
            JSONObject jobj = new JSONObject();
            jobj.put("en", "TC");
            jobj.put("data", data);
            connection.send(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "SB" for roomId along with the stored user id.
     */
    public void sendScoreboardRequest(String roomId) {
        JSONObject mainJObj = new JSONObject();
        try {

            mainJObj.put("user_id", PreferenceManager.getStoredUserId());
            mainJObj.put("roomId", roomId);

            JSONObject jObject = new JSONObject();
            jObject.put("en", "SB");
            jObject.put("data", mainJObj);
            connection.send(jObject);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries the same four fields as sendBlockUser and sendUnfriend; only the event code "UBU"
     * differs.
     */
    public void sendUnblockUser(String otherId, String otherUid) {
        JSONObject mainJobj = new JSONObject();
        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());
            mainJobj.put("user_uid", PreferenceManager.getUserIdForFriends());
            mainJobj.put("other_id", otherId);
            mainJobj.put("other_uid", otherUid);

            JSONObject jobj = new JSONObject();
            jobj.put("en", "UBU");
            jobj.put("data", mainJobj);

            connection.send(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends no "user_id". The bid goes out as a JSON number, so a bid of 3 becomes "bid":3, beside
     * the caller's sno and rid, as in sendCardPlay.
     */
    public void sendCallBid(String sno, String rid, int bid) {
        JSONObject data = new JSONObject();
        try {
            data.put("sno", sno);
            data.put("bid", bid);
            data.put("rid", rid);

            JSONObject jobj = new JSONObject();
            jobj.put("en", "CB");
            jobj.put("data", data);
            connection.send(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * period and scope are forwarded unchanged as ltime and ltype, with no check.
     */
    public void sendLeaderboard(int period, int scope) {
        JSONObject mainjobj = new JSONObject();
        try {
            mainjobj.put("user_id", PreferenceManager.getStoredUserId());
            mainjobj.put("ltime", period);
            mainjobj.put("ltype", scope);

            JSONObject jobj = new JSONObject();
            jobj.put("en", "LB");
            jobj.put("data", mainjobj);

            connection.send(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "ABGFC" with only the stored user id. The choice and the result are separate requests,
     * in sendAnderBaharChoice and sendRoundResult.
     */
    public void sendStartAnderBahar() {
        JSONObject mainjobj = new JSONObject();
        try {
            mainjobj.put("user_id", PreferenceManager.getStoredUserId());
            JSONObject jobj = new JSONObject();
            jobj.put("en", "ABGFC");
            jobj.put("data", mainjobj);
            connection.send(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * newUserName goes out as given under "un", the key the third-party login fills from the
     * stored name. Nothing here trims it or checks its length.
     */
    public void sendEditUserName(String newUserName) {
        JSONObject mainJobj = new JSONObject();

        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());
            mainJobj.put("un", newUserName);

            JSONObject jObject = new JSONObject();
            jObject.put("en", "EUN");
            jObject.put("data", mainJobj);
            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * otherId is wrapped in a one-element array, so "other_id" is a list here. For example,
     * otherId "42" gives "other_id":["42"], while the friend requests send "other_id" as a plain
     * string.
     */
    public void sendMessage(String otherId, String message) {
        JSONObject mainjobj = new JSONObject();
        try {
            JSONArray jArray = new JSONArray();
            jArray.put(otherId);
            mainjobj.put("user_id", PreferenceManager.getStoredUserId());
            mainjobj.put("other_id", jArray);
            mainjobj.put("msg", message);

            JSONObject jobj = new JSONObject();
            jobj.put("en", "SM");
            jobj.put("data", mainjobj);
            connection.send(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Event "DBC"; isShare becomes 1 or 0 under "is_share".
     */
    public void sendCollectDailyBonus(boolean isShare) {

        JSONObject mainjobj = new JSONObject();
        try {
            mainjobj.put("user_id", PreferenceManager.getStoredUserId());
            mainjobj.put("is_share", isShare ? 1 : 0);

            JSONObject jobj = new JSONObject();
            jobj.put("en", "DBC");
            jobj.put("data", mainjobj);
            connection.send(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * week is sent unchanged as "ctype".
     */
    public void sendWeeklyWinnersRequest(int week) {
        JSONObject mainjobj = new JSONObject();
        try {
            mainjobj.put("user_id", PreferenceManager.getStoredUserId());
            mainjobj.put("ctype", week);

            JSONObject jobj = new JSONObject();
            jobj.put("en", "WWC");
            jobj.put("data", mainjobj);
            connection.send(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * isHigh becomes "ih" 1 or 0; card and round are sent as given.
     */
    public void sendHighLowChoice(String card, int round, boolean isHigh) {
        JSONObject mainjobj = new JSONObject();
        try {


            mainjobj.put("user_id", PreferenceManager.getStoredUserId());
            mainjobj.put("round", round);
            mainjobj.put("card", card);
            mainjobj.put("ih", isHigh ? 1 : 0);

            JSONObject jobj = new JSONObject();
            jobj.put("en", "HLNC");
            jobj.put("data", mainjobj);
            connection.send(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Ander is sent as 1 and bahar as 2, not 0, unlike the other boolean flags in this class.
     */
    public void sendAnderBaharChoice(int round, boolean isAnder) {
        JSONObject mainjobj = new JSONObject();
        try {
            mainjobj.put("user_id", PreferenceManager.getStoredUserId());
            mainjobj.put("us", isAnder ? 1 : 2);
            mainjobj.put("round", round);

            JSONObject jobj = new JSONObject();
            jobj.put("en", "ABUS");
            jobj.put("data", mainjobj);
            connection.send(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * is_win is 1 or 0.
     */
    public void sendRoundResult(int round, boolean isWinner) {

        JSONObject mainjobj = new JSONObject();
        try {


            mainjobj.put("user_id", PreferenceManager.getStoredUserId());
            mainjobj.put("round", round);
            mainjobj.put("is_win", isWinner ? 1 : 0);

            JSONObject jobj = new JSONObject();
            // Event "ABCA". It carries the same round value as sendAnderBaharChoice.
            jobj.put("en", "ABCA");
            jobj.put("data", mainjobj);
            connection.send(jobj);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Sends "SFR" with both of the player's ids and both of the other player's ids.
     */
    public void sendFriendRequest(String otherId, String otherUid, boolean isRobot) {
        JSONObject mainJObj = new JSONObject();
        try {
            mainJObj.put("user_id", PreferenceManager.getStoredUserId());
            mainJObj.put("user_uid", PreferenceManager.getUserIdForFriends());
            mainJObj.put("other_id", otherId);
            mainJObj.put("other_uid", otherUid);
            // isRobot is put as a JSON boolean, true or false, unlike the flags in this class that
            // are turned into numbers.
            mainJObj.put("is_robot", isRobot);

            JSONObject jObject = new JSONObject();
            jObject.put("en", "SFR");
            jObject.put("data", mainJObj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * chips is a long, so values beyond int range reach the payload intact. sendCollectMagicBox takes
     * an int instead.
     */
    public void sendScratchReward(long chips) {
        JSONObject mainJobj = new JSONObject();
        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());
            mainJobj.put("chips", chips);

            JSONObject jObject = new JSONObject();
            jObject.put("en", "SCCA");
            jObject.put("data", mainJobj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fields as sendBlockUser, under event "UF".
     */
    public void sendUnfriend(String otherId, String otherUid) {
        JSONObject mainJObj = new JSONObject();
        try {
            mainJObj.put("user_id", PreferenceManager.getStoredUserId());
            mainJObj.put("user_uid", PreferenceManager.getUserIdForFriends());
            mainJObj.put("other_id", otherId);
            mainJObj.put("other_uid", otherUid);

            JSONObject jObject = new JSONObject();
            jObject.put("en", "UF");
            jObject.put("data", mainJObj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * collectionNumber goes out under "cc".
     */
    public void sendCollectMagicBox(int collectionNumber) {
        JSONObject mainJObj = new JSONObject();

        try {
            mainJObj.put("user_id", PreferenceManager.getStoredUserId());
            mainJObj.put("cc", collectionNumber);

            JSONObject jObject = new JSONObject();
            jObject.put("en", "CMB");
            jObject.put("data", mainJObj);

            connection.send(jObject);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * isCoinReward becomes "isCoin": 1 for true, 0 for false.
     */
    public void sendWatchRewardVideo(boolean isCoinReward) {
        JSONObject mainJobj = new JSONObject();

        try {
            mainJobj.put("user_id", PreferenceManager.getStoredUserId());
            mainJobj.put("isCoin", isCoinReward ? 1 : 0);
            JSONObject jObject = new JSONObject();
            jObject.put("en", "WRV");
            jObject.put("data", mainJobj);
            connection.send(jObject);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * A null thirdPartyIds leaves "tIds" out, because JSONObject.put with a null value removes the key.
     * An empty array is sent as [].
     */
    public void sendFriendList(JSONArray thirdPartyIds, int filter) {
        JSONObject mainJObj = new JSONObject();

        try {

            mainJObj.put("user_id", PreferenceManager.getStoredUserId());
            mainJObj.put("tIds", thirdPartyIds);
            // filter is sent as given under "flt", with no range check.
            mainJObj.put("flt", filter);
            JSONObject jObject = new JSONObject();
            jObject.put("en", "FL");
            jObject.put("data", mainJObj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * action is sent unchanged under "IA"; its value is not checked here.
     */
    public void sendAcceptFriendRequest(String otherId, String otherUid, int action) {
        JSONObject mainJObj = new JSONObject();
        try {
            mainJObj.put("user_id", PreferenceManager.getStoredUserId());
            mainJObj.put("user_uid", PreferenceManager.getUserIdForFriends());
            mainJObj.put("other_id", otherId);
            mainJObj.put("other_uid", otherUid);
            mainJObj.put("IA", action);

            JSONObject jObject = new JSONObject();
            jObject.put("en", "AFR");
            jObject.put("data", mainJObj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "BU" with the stored user id, the friends id and the other player's two ids.
     */
    public void sendBlockUser(String otherId, String otherUid) {
        JSONObject mainJObj = new JSONObject();
        try {
            mainJObj.put("user_id", PreferenceManager.getStoredUserId());
            mainJObj.put("user_uid", PreferenceManager.getUserIdForFriends());
            mainJObj.put("other_id", otherId);
            mainJObj.put("other_uid", otherUid);

            JSONObject jObject = new JSONObject();
            jObject.put("en", "BU");
            jObject.put("data", mainJObj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null friendsArray leaves out "ifsids", by the same rule as in sendFriendList.
     */
    public void sendInviteFriends(JSONArray friendsArray, String roomId) {
        JSONObject mainJObj = new JSONObject();
        try {
            mainJObj.put("user_id", PreferenceManager.getStoredUserId());
            mainJObj.put("ifsids", friendsArray);
            // roomId follows the same null rule as the array above; a null value leaves the key
            // out.
            mainJObj.put("roomId", roomId);

            JSONObject jObject = new JSONObject();
            jObject.put("en", "IF");
            jObject.put("data", mainJObj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * chips goes out as "chips" and the recipients as the array "other_userid"; a null
     * array leaves that key out.
     */
    public void sendRequestChips(JSONArray otherUserIds, long chips) {

        JSONObject mainJObj = new JSONObject();
        try {

            mainJObj.put("user_id", PreferenceManager.getStoredUserId());
            mainJObj.put("other_userid", otherUserIds);
            // chips is put as a long with no bound, so 0 or a negative value goes out as it is.
            mainJObj.put("chips", chips);

            JSONObject jObject = new JSONObject();
            jObject.put("en", "RSC");
            jObject.put("data", mainJObj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "ASC" with notificationId under "noti_id".
     */
    public void sendAcceptSharedChips(String notificationId) {
        JSONObject mainJObj = new JSONObject();
        try {
            mainJObj.put("user_id", PreferenceManager.getStoredUserId());
            mainJObj.put("noti_id", notificationId);

            JSONObject jObject = new JSONObject();
            jObject.put("en", "ASC");
            jObject.put("data", mainJObj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "ptype" is the string "chips" when isChip is true and "coin" otherwise. The receipt goes out
     * unchanged under "pdata".
     */
    public void sendInAppPurchase(String receipt, String productId, boolean isChip) {
        JSONObject mainJObj = new JSONObject();
        try {
            mainJObj.put("user_id", PreferenceManager.getStoredUserId());
            mainJObj.put("ptype", isChip ? "chips" : "coin");
            mainJObj.put("pdata", receipt);
            mainJObj.put("productId", productId);

            JSONObject jObject = new JSONObject();
            jObject.put("en", "CIAP");
            jObject.put("data", mainJObj);

            connection.send(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends "MM" with only the stored user id, the same shape as sendNewConnection.
     */
    public void sendMaintenanceCheck() {
        JSONObject mainjobj = new JSONObject();
        try {
            mainjobj.put("user_id", PreferenceManager.getStoredUserId());

            JSONObject jobj = new JSONObject();
            jobj.put("en", "MM");
            jobj.put("data", mainjobj);
            connection.send(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
