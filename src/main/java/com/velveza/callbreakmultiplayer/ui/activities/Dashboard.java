/*
 * Runs the home screen of the card game after login. Taps in onClick show a loader and send a
 * request through the GameRequests singleton. ServerConnection returns the reply as a Message to
 * the static messageHandler, which hides the loader and usually opens the next screen with the
 * reply JSON in a "data" extra. User identity, balances, counters and the invite cooldown live in
 * PreferenceManager and are redrawn by refreshUserInfo on every resume. The loginPending and
 * logoutPending flags let a deliberate disconnect lead into the platform login or back to
 * LoginActivity. Two Timers run the invite cooldown and the maintenance countdown, and rewarded
 * and interstitial ads are shown from here.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.ads.InterstitialAdManager;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.popups.RejoinPopup;
import app.popups.InternetDialog;
import callbreak.game.core.ui.SettingsMenu;
import app.socket.ServerConnection;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view wired in bindViews reports to onClick here, and SettingsMenu calls back into
 * onLoginRequested through the SettingsListener interface.
 */
public class Dashboard extends AppCompatActivity implements View.OnClickListener, SettingsMenu.SettingsListener {

    /**
     * This is the process-wide socket singleton. onResume attaches it to this activity and hands
     * it messageHandler, and logout, the exit dialog and the login flow each disconnect it on
     * purpose.
     */
    private ServerConnection connectionManager;
    private LayoutHelper layoutSizer;

    /**
     * Requests sent through this object are not answered by a return value; the replies arrive
     * later as Messages in messageHandler, keyed by msg.what.
     */
    private GameRequests gameApi;
    private AppData appData;
    /**
     * Most requests are preceded by showLoader and most reply branches call hideLoader. Both calls
     * sit in try/catch so that a dialog failure never stops the request or the reply handling.
     */
    private LoaderDialog progressHelper;
    /**
     * One popup serves every alert on this screen. Each caller runs showRejoin and then
     * setListener, so the latest setListener decides what the buttons do.
     */
    private RejoinPopup alertDialogHelper;


    private LinearLayout topPanelLayout;
    private RelativeLayout profileLayout;
    private LinearLayout userChipsLayout, userCoinsLayout;
    private ImageView userProfileImage, chipsIcon, coinsIcon;
    private ProgressBar levelProgressBar;
    private TextView userNameText, userChipsText, userCoinsText, plusChipsText, plusCoinsText, maintenanceText;
    private ImageView sendChipsButton, leaderboardButton, notificationsButton, friendsButton, settingsButton;

    private FrameLayout buddiesFrame, notificationsFrame;
    private FrameLayout buddiesCountFrame, notificationsCountFrame;
    private TextView buddiesCountText, notificationsCountText;


    private LinearLayout mainScrollLayout;
    private FrameLayout playNowLayout, privateTableLayout, tournamentLayout, playOnTableLayout, deck2Layout, deck3Layout;
    private FrameLayout playNowWheel, privateTableWheel, tourneyWheel, selectTableWheel, deck2Wheel, deck3Wheel;
    private ImageView playNowBoyImage, privateBoyImage, tourneyImage, selectTableImage, deck2Image, deck3Image;



    /**
     * The six spinning wheels share this one animation instance. onCreate configures it as a full
     * turn about the centre every 15 seconds, repeating forever.
     */
    private RotateAnimation wheelSpinAnimation;
    private SettingsMenu settingsMenu;

    /**
     * Acquired in onCreate and released in onDestroy, so it is held for the whole lifetime of this
     * activity.
     */
    protected PowerManager.WakeLock wakeLock;

    /**
     * Holds the time in milliseconds of the last accepted tap. It starts at 0, so the first tap
     * always passes the one-second guard in onClick.
     */
    private long lastClickTime = 0;
    /**
     * loginPending is set before a disconnect that should lead to the platform login.
     * logoutPending is set by logout so the next code 101 message opens LoginActivity.
     */
    private boolean loginPending = false, logoutPending = false;

    /**
     * This field is static, so each newly created Dashboard overwrites the handler the previous
     * one stored. onResume passes the current value to connectionManager.
     */
    public static Handler messageHandler;
    /**
     * Stays null until loginWithFacebook creates it. onActivityResult forwards results to it only
     * when it is non-null.
     */
    private com.facebook.CallbackManager facebookCallbackManager;



    /**
     * Reads the launching intent's extras and never throws on a missing key, because each key is
     * checked first. With type 1, a true isRejoin offers the table rejoin for roomId, and
     * otherwise a true isJoinTable joins a friend's table at once. With any other type, a true
     * isRejoin offers the tournament rejoin for tnmtId. For example, extras {type:1,
     * isJoinTable:true, roomId:"r1"} show the loader and call sendJoinFriendTable("r1") without
     * asking. With no "type" key nothing happens.
     */
    private void processLaunchExtras() {
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("type")) {
                if (getIntent().getExtras().getInt("type") == 1) {
                    System.out.println(">>>> jointable:::111");
                    if (getIntent().getExtras().containsKey("isRejoin") && getIntent().getExtras().getBoolean("isRejoin")) {
                        System.out.println(">>>> jointable:::4444");
                        if (getIntent().getExtras().getBoolean("isRejoin")) {
                            showRejoinDialog(getIntent().getExtras().getString("roomId"), "Rejoin", "would you like to join previous table?", false);
                        }
                    } else {
                        if (getIntent().getExtras().containsKey("isJoinTable")) {
                            boolean isJoinTable = getIntent().getExtras().getBoolean("isJoinTable");
                            System.out.println(">>>> jointable:::" + isJoinTable);
                            if (isJoinTable) {
                                // A true isJoinTable without a roomId extra makes getString return
                                // null, and that null is what gets sent.
                                String roomId = getIntent().getExtras().getString("roomId");
                                try {
                                    progressHelper.showLoader("Joining friend's table...");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                gameApi.sendJoinFriendTable(roomId);
                            }
                        } else {
                            System.out.println(">>>> jointable:::3333");
                        }
                    }
                } else {
                    // Any type value other than 1, such as 2, is handled as a tournament. There
                    // the id is read from "tnmtId" rather than "roomId".
                    if (getIntent().getExtras().containsKey("isRejoin") && getIntent().getExtras().getBoolean("isRejoin")) {
                        System.out.println(">>>> jointable:::4444");
                        if (getIntent().getExtras().getBoolean("isRejoin")) {
                            showRejoinDialog(getIntent().getExtras().getString("tnmtId"), "Rejoin Tournament", "would you like to join previous tournament?", true);
                        }
                    }
                }
            }
        } else {
            System.out.println(">>>> jointable:::222");
        }
    }

    private LinearLayout watchVideoLayout;
    private TextView shareText, miniGamesText, getText, freeChipsAmountText, inviteTimerText;
    private TextView watchVideoText;
    private Button inviteFriendsButton;
    private FrameLayout bottomBarLayout;
    private LinearLayout freeChipsLayout, inviteLayout;
    private ImageView fbChipsIcon, miniGamesImage, shareImage, watchVideoImage;


    private ImageView tinpattiAdImage, mindiAdImage;
    /**
     * Must run before any method that touches these fields, so onCreate calls it before the
     * handler, sizing and launch-extras steps. Notification taps are caught on notificationsFrame
     * rather than notificationsButton. buddiesFrame, the wheels and the images inside the play
     * tiles get no listener of their own.
     */
    private void bindViews() {
        topPanelLayout = (LinearLayout) findViewById(R.id.topPanel);
        profileLayout = (RelativeLayout) findViewById(R.id.profileLayout);
        userChipsLayout = (LinearLayout) findViewById(R.id.userChipsLinear);
        userCoinsLayout = (LinearLayout) findViewById(R.id.userCoinsLinear);
        userProfileImage = (ImageView) findViewById(R.id.imgUserProfile);
        chipsIcon = (ImageView) findViewById(R.id.icnChips);
        coinsIcon = (ImageView) findViewById(R.id.icnCoins);
        levelProgressBar = (ProgressBar) findViewById(R.id.prgLevel);
        userNameText = (TextView) findViewById(R.id.txtUserName);
        userChipsText = (TextView) findViewById(R.id.txtUserChips);
        userCoinsText = (TextView) findViewById(R.id.txtUserCoins);
        plusChipsText = (TextView) findViewById(R.id.txtPlusChips);
        plusCoinsText = (TextView) findViewById(R.id.txtPlusCoins);
        maintenanceText = (TextView) findViewById(R.id.txtMaintenance);
        // The maintenance notice starts hidden. Only startMaintenanceCountdown makes it visible,
        // after a code 1051 reply says maintenance has not started yet.
        maintenanceText.setVisibility(View.GONE);
        sendChipsButton = (ImageView) findViewById(R.id.btnSendChips);
        friendsButton = (ImageView) findViewById(R.id.btnFriends);
        leaderboardButton = (ImageView) findViewById(R.id.btnLeaderboard);
        notificationsButton = (ImageView) findViewById(R.id.btnNotifications);
        settingsButton = (ImageView) findViewById(R.id.btnSettings);
        buddiesFrame = (FrameLayout) findViewById(R.id.buddiesFrame);
        notificationsFrame = (FrameLayout) findViewById(R.id.notificationsFrame);
        buddiesCountFrame = (FrameLayout) findViewById(R.id.buddiesCountFrame);
        notificationsCountFrame = (FrameLayout) findViewById(R.id.notificationsCountFrame);
        buddiesCountText = (TextView) findViewById(R.id.txtBuddiesCount);
        notificationsCountText = (TextView) findViewById(R.id.txtNotificationsCount);
        mainScrollLayout = (LinearLayout) findViewById(R.id.mainScrollLinear);
        playNowLayout = (FrameLayout) findViewById(R.id.playNowLayout);
        privateTableLayout = (FrameLayout) findViewById(R.id.privateTableLayout);
        tournamentLayout = (FrameLayout) findViewById(R.id.tournamentLayout);
        playOnTableLayout = (FrameLayout) findViewById(R.id.playOnTableLayout);
         deck2Layout = (FrameLayout) findViewById(R.id.deck2Layout);
        deck3Layout = (FrameLayout) findViewById(R.id.deck3Layout);
        playNowWheel = (FrameLayout) findViewById(R.id.playNowWheel);
        privateTableWheel = (FrameLayout) findViewById(R.id.privateTableWheel);
        deck2Wheel = (FrameLayout) findViewById(R.id.deck2Wheel);
        deck3Wheel = (FrameLayout) findViewById(R.id.deck3Wheel);
        tourneyWheel = (FrameLayout) findViewById(R.id.tourneyWheel);
        selectTableWheel = (FrameLayout) findViewById(R.id.selectTableWheel);
        playNowBoyImage = (ImageView) findViewById(R.id.imgPlayNowBoy);
        privateBoyImage = (ImageView) findViewById(R.id.imgPrivateBoy);
        tourneyImage = (ImageView) findViewById(R.id.imgTourney);
        selectTableImage = (ImageView) findViewById(R.id.imgSelectTable);
        deck2Image = (ImageView) findViewById(R.id.img2Deck);
        deck3Image = (ImageView) findViewById(R.id.img3Deck);
        watchVideoText = (TextView) findViewById(R.id.txtWatchVideo);
        shareText = (TextView) findViewById(R.id.txtShare);
        miniGamesText = (TextView) findViewById(R.id.txtMiniGames);
        bottomBarLayout = (FrameLayout) findViewById(R.id.bottomBar);
        freeChipsLayout = (LinearLayout) findViewById(R.id.getFreeChipsLinear);
        fbChipsIcon = (ImageView) findViewById(R.id.icnChipsFb);
        miniGamesImage = (ImageView) findViewById(R.id.imgMiniGames);
        shareImage = (ImageView) findViewById(R.id.imgShare);
        watchVideoImage = (ImageView) findViewById(R.id.imgWatchVideo);
        getText = (TextView) findViewById(R.id.txtGet);
        freeChipsAmountText = (TextView) findViewById(R.id.txtFreeChipsAmount);
        inviteFriendsButton = (Button) findViewById(R.id.btnInviteFriends);
        inviteLayout = (LinearLayout) findViewById(R.id.inviteLinear);
        inviteTimerText = (TextView) findViewById(R.id.txtInviteTimer);
        watchVideoLayout = (LinearLayout) findViewById(R.id.watchVideoLayout);
        tinpattiAdImage = (ImageView) findViewById(R.id.imgTinpattiAd);
        mindiAdImage = (ImageView) findViewById(R.id.imgMindiAd);

        // Keeps a long user name on one line so it cannot grow the fixed-height top panel.
        userNameText.setSingleLine();

        // Each listener set here is matched by identity (view == field) in onClick. A view added
        // to the layout needs both a listener here and a branch there.
        playNowLayout.setOnClickListener(this);
        privateTableLayout.setOnClickListener(this);
        tournamentLayout.setOnClickListener(this);
        playOnTableLayout.setOnClickListener(this);
        deck2Layout.setOnClickListener(this);
        deck3Layout.setOnClickListener(this);
        profileLayout.setOnClickListener(this);
        sendChipsButton.setOnClickListener(this);
        leaderboardButton.setOnClickListener(this);
        friendsButton.setOnClickListener(this);
        freeChipsLayout.setOnClickListener(this);
        inviteFriendsButton.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);
        notificationsFrame.setOnClickListener(this);
        shareImage.setOnClickListener(this);
        watchVideoLayout.setOnClickListener(this);
        mindiAdImage.setOnClickListener(this);
        tinpattiAdImage.setOnClickListener(this);
        userChipsLayout.setOnClickListener(this);
        userCoinsLayout.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        miniGamesImage.setOnClickListener(this);
    }

    /**
     * Nothing is stored unless "sc" is 1. The data fields are written one at a time, so a missing
     * key throws JSONException after the earlier values have been saved, and setLoggedIn(true) is
     * then never reached. The caller catches that exception.
     */
    private void applyLoginResponse(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        int statusCode = jsonObject.getInt("sc");

        if (statusCode == 1) {
            PreferenceManager.setUserId(jsonObject.getJSONObject("data").getString("_id"));
            PreferenceManager.setUserName(jsonObject.getJSONObject("data").getString("un"));
            PreferenceManager.setLoginType(jsonObject.getJSONObject("data").getString("ult"));
            PreferenceManager.setUserChips(jsonObject.getJSONObject("data").getLong("chips"));
            PreferenceManager.setUserCoins(jsonObject.getJSONObject("data").getLong("coins"));
            PreferenceManager.setProfilePic(jsonObject.getJSONObject("data").getString("pp"));
            PreferenceManager.setLoginType(jsonObject.getJSONObject("data").getString("ult"));
            PreferenceManager.setFormattedUserId(jsonObject.getJSONObject("data").getString("userID"));
            PreferenceManager.setUserIdForFriends(jsonObject.getJSONObject("data").getString("uid"));
            PreferenceManager.setRefLink(jsonObject.getJSONObject("data").getString("reflink"));
            // Marked logged in only after every data field above has parsed and been stored.
            PreferenceManager.setLoggedIn(true);

            // Passing false reloads inviteSecondsLeft from preferences, so a freshly logged-in
            // account shows its own saved cooldown rather than the value left in memory.
            refreshUserInfo(false);
            // The optional "IR" flag offers a table rejoin using data.roomId. A response without
            // "IR", or with it false, skips the dialog.
            if (jsonObject.has("IR")) {
                if (jsonObject.getBoolean("IR")) {
                    showRejoinDialog(jsonObject.getJSONObject("data").getString("roomId"), "Rejoin", "would you like to join previous table?", false);
                }
            }
        }
    }

    // Dispatches socket events and server responses by their message code; "sc" == 1 means success.
    private void createMessageHandler() {
        // The Callback constructor binds this Handler to the looper of the thread running
        // onCreate, the main thread, so every branch may update views directly. Branches compare
        // msg.what in turn and expect msg.obj to hold the reply JSON as text.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // On success the whole reply, not just its data object, goes to PlayOnTable in the
                // "data" extra. Any other status only hides the loader.
                if (msg.what == 1016) {
                    try {
                        progressHelper.hideLoader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int statusCode = jsonObject.getInt("sc");
                        if (statusCode == 1) {
                            Intent intent = new Intent(Dashboard.this, PlayOnTable.class);
                            intent.putExtra("data", msg.obj.toString());
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1003) {
                    try {
                        progressHelper.hideLoader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int statusCode = jsonObject.getInt("sc");
                        if (statusCode == 1) {
                            if (jsonObject.getJSONObject("data").getInt("totalDeck") == 3) {
                                Intent intent = new Intent(Dashboard.this, PlayingScreen3Deck.class);
                                intent.putExtra("data", msg.obj.toString());
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(Dashboard.this, PlayingScreen.class);
                                intent.putExtra("data", msg.obj.toString());
                                startActivity(intent);
                            }
                        } else if (statusCode == 501) {
                            // Buy Chips calls sendChipsList, and its 1020 reply opens ChipsStore.
                            alertDialogHelper.showRejoin("Alert", jsonObject.getString("Message"), "Buy Chips", "Cancel");
                            alertDialogHelper.setListener(new RejoinPopup.ButtonCallback() {

                                @Override
                                public void onPositive(Dialog dialog) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        progressHelper.showLoader("Getting chips data...");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    gameApi.sendChipsList();
                                }

                                @Override
                                public void onNegative(Dialog dialog) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            alertDialogHelper.showRejoin("Alert", jsonObject.getString("Message"), "Ok", "");
                            alertDialogHelper.setListener(new RejoinPopup.ButtonCallback() {
                                @Override
                                public void onPositive(Dialog dialog) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNegative(Dialog dialog) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (msg.what == 1015) {
                    try {
                        progressHelper.hideLoader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int statusCode = jsonObject.getInt("sc");
                        if (statusCode == 1) {
                            Intent intent = new Intent(Dashboard.this, ProfileScreen.class);
                            intent.putExtra("data", msg.obj.toString());
                            intent.putExtra("isFromPlaying", false);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 101) {
                    // loginPending is checked before logoutPending. loginPending is cleared once
                    // the facebook login ends: its profile reply, a cancel or an error.
                    if (loginPending) {
                        // Restarts the platform login on this reconnect message. loginWithFacebook
                        // leaves loginPending set until its own callbacks clear it.
                        loginWithFacebook();
                    } else if (logoutPending) {
                        try {
                            progressHelper.hideLoader();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The flag is cleared before LoginActivity opens. finish() then removes
                        // this screen, so Back from the login screen does not return here.
                        logoutPending = false;
                        Intent intent = new Intent(Dashboard.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        try {
                            progressHelper.hideLoader();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (msg.what == 102) {
                    // 102 reconnects to appData.serverUrl only while a login or logout is in
                    // progress; otherwise it is ignored.
                    if (loginPending || logoutPending) {
                        try {
                            connectionManager.connect(appData.serverUrl);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (msg.what == 1017) {
                    try {
                        progressHelper.hideLoader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int statusCode = jsonObject.getInt("sc");
                        if (statusCode == 1) {
                            Intent intent = new Intent(Dashboard.this, LeaderBoard.class);
                            intent.putExtra("data", msg.obj.toString());
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1001 || msg.what == 1019) {
                    try {
                        progressHelper.hideLoader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // sendNewConnection runs after any response that parses, even one whose sc
                        // is not 1. A JSONException skips it.
                        applyLoginResponse(msg.obj.toString());
                        gameApi.sendNewConnection();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1020) {
                    try {
                        progressHelper.hideLoader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int statusCode = jsonObject.getInt("sc");
                        if (statusCode == 1) {
                            Intent intent = new Intent(Dashboard.this, ChipsStore.class);
                            intent.putExtra("data", msg.obj.toString());
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1021) {
                    try {
                        progressHelper.hideLoader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int statusCode = jsonObject.getInt("sc");
                        if (statusCode == 1) {
                            Intent intent = new Intent(Dashboard.this, CoinsStore.class);
                            intent.putExtra("data", msg.obj.toString());
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1024) {
                    try {
                        progressHelper.hideLoader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int statusCode = jsonObject.getInt("sc");
                        if (statusCode == 1) {
                            Intent intent = new Intent(Dashboard.this, WeeklyWinner.class);
                            intent.putExtra("data", msg.obj.toString());
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 103) {
                    alertDialogHelper.showRejoin("Alert", "You are removed from playing as you didn't take turn 2 times.", "Ok", "");
                    alertDialogHelper.setListener(new RejoinPopup.ButtonCallback() {
                        @Override
                        public void onPositive(Dialog dialog) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNegative(Dialog dialog) {
                        }
                    });
                } else if (msg.what == 501) {
                    alertDialogHelper.showRejoin("Alert", "You are removed from playing as you don't have enough chips to play more game.", "Buy Chips", "Cancel");
                    alertDialogHelper.setListener(new RejoinPopup.ButtonCallback() {
                        @Override
                        public void onPositive(Dialog dialog) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                progressHelper.showLoader("Getting chips data...");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            gameApi.sendChipsList();
                        }

                        @Override
                        public void onNegative(Dialog dialog) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (msg.what == 1042) {
                    // Unlike refreshUserInfo, this badge counts only getOnlineCount, without
                    // pending buddies. Each badge is hidden when its count is zero.
                    buddiesCountText.setText("" + PreferenceManager.getOnlineCount());
                    notificationsCountText.setText("" + PreferenceManager.getNotificationCount());

                    if (PreferenceManager.getOnlineCount() > 0) {
                        buddiesCountFrame.setVisibility(View.VISIBLE);
                    } else {
                        buddiesCountFrame.setVisibility(View.GONE);
                    }

                    if (PreferenceManager.getNotificationCount() > 0) {
                        notificationsCountFrame.setVisibility(View.VISIBLE);
                    } else {
                        notificationsCountFrame.setVisibility(View.GONE);
                    }
                } else if (msg.what == 1043) {
                    try {
                        progressHelper.hideLoader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int statusCode = jsonObject.getInt("sc");
                        if (statusCode == 1) {
                            Intent intent = new Intent(Dashboard.this, NotificationsActivity.class);
                            intent.putExtra("data", msg.obj.toString());
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1032) {
                    userChipsText.setText("" + appData.formatNumber(PreferenceManager.getUserChips()));
                } else if (msg.what == 1044) {
                    try {
                        progressHelper.hideLoader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int statusCode = jsonObject.getInt("sc");
                        if (statusCode == 1) {
                            Intent intent = new Intent(Dashboard.this, TournamentSelectionActivity.class);
                            intent.putExtra("data", msg.obj.toString());
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1049) {
                    try {
                        progressHelper.hideLoader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int statusCode = jsonObject.getInt("sc");
                        if (statusCode == 1) {
                            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("roomId")) {
                                String roomId = getIntent().getExtras().getString("roomId");

                                Intent intent = new Intent(Dashboard.this, TournamentActivity.class);
                                intent.putExtra("data", msg.obj.toString());
                                intent.putExtra("roomId", roomId);
                                startActivity(intent);
                                overridePendingTransition(android.R.anim.slide_in_left, 0);

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1051) {
                    // Maintenance schedule: countdown before it starts, or the dialog while it is running
                    try {
                        progressHelper.hideLoader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int statusCode = jsonObject.getInt("sc");
                        if (statusCode == 1) {
                            // "time" is in milliseconds, because startMaintenanceCountdown divides
                            // by 1000. For example, 90500 becomes 90 seconds, first shown as
                            // 01:30.
                            long remainingTime = jsonObject.getLong("time");

                            if (!jsonObject.getBoolean("m_mode")) {
                                startMaintenanceCountdown(remainingTime);
                            } else {
                                // While maintenance is running, "mtime" is handed to
                                // connectionManager.showMaintenanceDialog instead of starting the
                                // on-screen countdown.
                                long downTime = jsonObject.getLong("mtime");
                                connectionManager.showMaintenanceDialog(downTime);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false lets Handler.handleMessage run as well after this callback. The
                // plain Handler built here adds no behaviour of its own.
                return false;
            }
        });
    }

    /**
     * Serves as the retry action of the no-internet dialog. If the network is still down, the
     * dialog stays open and no ad is requested.
     */
    private void retryWatchVideo(Dialog dialog) {
        if (appData.isNetworkAvailable(this)) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadRewardAd(this);
        }
    }

    /**
     * inviteSecondsLeft is saved to preferences on every tick, which lets refreshUserInfo(false)
     * resume the cooldown after a restart. maintenanceSecondsLeft lives only in memory.
     */
    private int inviteSecondsLeft, maintenanceSecondsLeft;
    /**
     * Each timer is replaced by its start method and cancelled in onDestroy. The invite timer is
     * also cancelled and set to null when its countdown reaches zero.
     */
    private Timer inviteTimer, maintenanceTimer;

    /**
     * The platform SDK session is logged out only for "fb" accounts. Every account type then
     * disconnects the socket, and logoutPending makes the following code 101 message open
     * LoginActivity. Afterwards the stored identity and balances are cleared.
     */
    private void logout() {
        if (PreferenceManager.getLoginType().equalsIgnoreCase("fb")) {
            try {
                LoginManager.getInstance().logOut();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        connectionManager.disconnect();
        logoutPending = true;

        PreferenceManager.setUserId("");
        PreferenceManager.setUserName("");
        PreferenceManager.setLoginType("");
        PreferenceManager.setUserChips(0);
        PreferenceManager.setUserCoins(0);
        PreferenceManager.setProfilePic("");
        PreferenceManager.setLoggedIn(false);
        PreferenceManager.setLoginType("");
    }

    /**
     * Holds an ad between its load callback and showRewardAd. It is cleared once that ad appears
     * full screen.
     */
    private com.google.android.gms.ads.rewarded.RewardedAd rewardedAd;

    /**
     * isRestore true keeps inviteSecondsLeft as held in memory; false reloads it from preferences.
     * A profile picture value without "http" in it is prefixed with appData.serverUrl before
     * loading.
     */
    private void refreshUserInfo(boolean isRestore) {
        userNameText.setText(PreferenceManager.getUserName());

        if (PreferenceManager.getProfilePic().contains("http")) {
            Glide.with(this).load(PreferenceManager.getProfilePic()).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(userProfileImage);
        } else {
            Glide.with(this).load(appData.serverUrl + PreferenceManager.getProfilePic()).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(userProfileImage);
        }

        userChipsText.setText("" + appData.formatNumber(PreferenceManager.getUserChips()));
        userCoinsText.setText("" + appData.formatNumber(PreferenceManager.getUserCoins()));

        // Accounts of login type "fb" get the invite button and its cooldown. All other types get
        // the connect button, which starts the platform login through onClick.
        if (PreferenceManager.getLoginType().equalsIgnoreCase("fb")) {
            freeChipsLayout.setVisibility(View.VISIBLE);
            inviteFriendsButton.setVisibility(View.GONE);

            inviteLayout.setVisibility(View.VISIBLE);
            // Shows rewardChips as plain text. The non-fb branch below runs freeChips through
            // formatNumber instead.
            freeChipsAmountText.setText("" + appData.rewardChips);

            if (!isRestore) {
                inviteSecondsLeft = PreferenceManager.getRunningInviteTimer();
            }

            // A zero or negative remainder means the invite is available now. Any positive value
            // disables the button and resumes the countdown from that many seconds.
            if (inviteSecondsLeft <= 0) {
                inviteLayout.setBackgroundResource(R.drawable.whatsapp_invite);
                inviteLayout.setEnabled(true);
                inviteTimerText.setText("Invite Friends");
            } else {
                inviteLayout.setBackgroundResource(R.drawable.whatsapp_invite_disabled);
                inviteLayout.setEnabled(false);
                // startInviteCountdown also hides freeChipsLayout, so during a cooldown the
                // VISIBLE set a few steps above does not last.
                startInviteCountdown();
            }
        } else {
            inviteLayout.setVisibility(View.GONE);
            inviteFriendsButton.setVisibility(View.VISIBLE);
            freeChipsLayout.setVisibility(View.VISIBLE);
            inviteFriendsButton.setBackgroundResource(R.drawable.btn_connect_fb);

            // Non-fb accounts show freeChips only when it is positive; otherwise the amount text
            // keeps its earlier value.
            if (appData.freeChips > 0) {
                freeChipsAmountText.setText("" + appData.formatNumber(appData.freeChips));
            }
        }

        // The friends badge adds online friends and friend requests; for example, 3 online and 2
        // requests show 5. A total of 0 hides the badge.
        int totalFriends = PreferenceManager.getOnlineCount() + PreferenceManager.getFriendRequestCount();
        buddiesCountText.setText("" + totalFriends);
        if (totalFriends > 0) {
            buddiesCountFrame.setVisibility(View.VISIBLE);
        } else {
            buddiesCountFrame.setVisibility(View.GONE);
        }

        notificationsCountText.setText("" + PreferenceManager.getNotificationCount());
        if (PreferenceManager.getNotificationCount() > 0) {
            notificationsCountFrame.setVisibility(View.VISIBLE);
        } else {
            notificationsCountFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes come from PreferenceManager.getScaledWidth and getScaledHeight and are applied by
     * LayoutHelper. The top-bar icons use the scaled height 77 for both sides, so they stay square
     * and fill the panel's height. All six wheels share one 320 by 320 box and all six play tiles
     * share one left margin of 50, so a new tile should follow the same values.
     */
    private void applyLayoutSizes() {
        // One scaled margin of 25 surrounds both the top panel and the bottom bar.
        int margin = PreferenceManager.getScaledWidth(25);

        layoutSizer.setSizeAndMargins(topPanelLayout, LayoutParams.MATCH_PARENT, PreferenceManager.getScaledHeight(77), margin, margin, margin, margin);
        layoutSizer.setSize(findViewById(R.id.topPanel1), LayoutParams.MATCH_PARENT, PreferenceManager.getScaledHeight(77));
        layoutSizer.setSizeAndMargins(userChipsLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, PreferenceManager.getScaledWidth(7), 0, 0, 0);
        userChipsLayout.setPadding(PreferenceManager.getScaledWidth(2), 0, 0, 0);

        layoutSizer.setSizeAndMargins(userCoinsLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, PreferenceManager.getScaledWidth(14), 0, PreferenceManager.getScaledWidth(3), 0);
        userCoinsLayout.setPadding(PreferenceManager.getScaledWidth(10), 0, 0, 0);

        layoutSizer.setSizeAndMargins(profileLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0, PreferenceManager.getScaledWidth(7), 0);
        profileLayout.setPadding(PreferenceManager.getScaledWidth(5), 0, PreferenceManager.getScaledWidth(5), 0);

        layoutSizer.setSizeAndMargins(userProfileImage, PreferenceManager.getScaledWidth(55), PreferenceManager.getScaledWidth(55), PreferenceManager.getScaledWidth(5), 0, 0, 0);
        layoutSizer.setSizeAndMargins(levelProgressBar, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, PreferenceManager.getScaledHeight(8), 0, PreferenceManager.getScaledHeight(8));
        layoutSizer.setSize(chipsIcon, LayoutParams.MATCH_PARENT, PreferenceManager.getScaledWidth(45));
        layoutSizer.setSize(coinsIcon, LayoutParams.MATCH_PARENT, PreferenceManager.getScaledWidth(35));
        layoutSizer.setSizeAndMargins(sendChipsButton, PreferenceManager.getScaledHeight(77), PreferenceManager.getScaledHeight(77), 0, 0, PreferenceManager.getScaledWidth(14), 0);
        layoutSizer.setSizeAndMargins(leaderboardButton, PreferenceManager.getScaledHeight(77), PreferenceManager.getScaledHeight(77), 0, 0, PreferenceManager.getScaledWidth(14), 0);
        layoutSizer.setSize(notificationsButton, PreferenceManager.getScaledHeight(77), PreferenceManager.getScaledHeight(77));

        layoutSizer.setSizeAndMargins(buddiesFrame, PreferenceManager.getScaledHeight(77), PreferenceManager.getScaledHeight(77), 0, 0, PreferenceManager.getScaledWidth(14), 0);
        layoutSizer.setSizeAndMargins(notificationsFrame, PreferenceManager.getScaledHeight(77), PreferenceManager.getScaledHeight(77), 0, 0, PreferenceManager.getScaledWidth(14), 0);

        layoutSizer.setSize(friendsButton, PreferenceManager.getScaledHeight(77), PreferenceManager.getScaledHeight(77));
        layoutSizer.setSize(settingsButton, PreferenceManager.getScaledHeight(77), PreferenceManager.getScaledHeight(77));

        // The count badges get negative values among their margins, which moves them outside the
        // normal bounds of their frame so they overlap the icon corner.
        layoutSizer.setSizeAndMargins(buddiesCountFrame, PreferenceManager.getScaledHeight(40), PreferenceManager.getScaledHeight(40), 0, PreferenceManager.getScaledHeight(-10), PreferenceManager.getScaledWidth(-15), 0);
        layoutSizer.setSizeAndMargins(notificationsCountFrame, PreferenceManager.getScaledHeight(40), PreferenceManager.getScaledHeight(40), 0, PreferenceManager.getScaledHeight(-10), PreferenceManager.getScaledWidth(-15), 0);

        layoutSizer.setSize(deck2Wheel, PreferenceManager.getScaledWidth(320), PreferenceManager.getScaledHeight(320));
        layoutSizer.setSize(deck3Wheel, PreferenceManager.getScaledWidth(320), PreferenceManager.getScaledHeight(320));

        layoutSizer.setSize(playNowWheel, PreferenceManager.getScaledWidth(320), PreferenceManager.getScaledHeight(320));
        layoutSizer.setSize(privateTableWheel, PreferenceManager.getScaledWidth(320), PreferenceManager.getScaledHeight(320));
        layoutSizer.setSize(tourneyWheel, PreferenceManager.getScaledWidth(320), PreferenceManager.getScaledHeight(320));
        layoutSizer.setSize(selectTableWheel, PreferenceManager.getScaledWidth(320), PreferenceManager.getScaledHeight(320));

        layoutSizer.setSizeAndMargins(deck2Layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, PreferenceManager.getScaledWidth(50), 0, 0, 0);
        layoutSizer.setSizeAndMargins(deck3Layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, PreferenceManager.getScaledWidth(50), 0, 0, 0);
        layoutSizer.setSizeAndMargins(playNowLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, PreferenceManager.getScaledWidth(50), 0, 0, 0);
        layoutSizer.setSizeAndMargins(privateTableLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, PreferenceManager.getScaledWidth(50), 0, 0, 0);
        layoutSizer.setSizeAndMargins(tournamentLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, PreferenceManager.getScaledWidth(50), 0, 0, 0);
        layoutSizer.setSizeAndMargins(playOnTableLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, PreferenceManager.getScaledWidth(50), 0, 0, 0);
        layoutSizer.setSizeAndMargins(mainScrollLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);

        layoutSizer.setSizeAndMargins(deck2Image, PreferenceManager.getScaledWidth(340), PreferenceManager.getScaledHeight(280), PreferenceManager.getScaledWidth(5), 0, 0, 0);
        layoutSizer.setSizeAndMargins(deck3Image, PreferenceManager.getScaledWidth(340), PreferenceManager.getScaledHeight(280), PreferenceManager.getScaledWidth(5), 0, 0, 0);

        layoutSizer.setSizeAndMargins(playNowBoyImage, PreferenceManager.getScaledWidth(350), PreferenceManager.getScaledHeight(270), PreferenceManager.getScaledWidth(-2), PreferenceManager.getScaledHeight(20), 0, 0);
        layoutSizer.setSizeAndMargins(privateBoyImage, PreferenceManager.getScaledWidth(360), PreferenceManager.getScaledHeight(280), 0, 0, 0, 0);
        layoutSizer.setSizeAndMargins(tourneyImage, PreferenceManager.getScaledWidth(360), PreferenceManager.getScaledHeight(280), 0, PreferenceManager.getScaledHeight(10), 0, 0);
        layoutSizer.setSizeAndMargins(selectTableImage, PreferenceManager.getScaledWidth(360), PreferenceManager.getScaledHeight(280), 0, 0, 0, 0);

        layoutSizer.setSizeAndMargins(bottomBarLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, margin, margin, margin, margin);

        layoutSizer.setSize(inviteFriendsButton, PreferenceManager.getScaledWidth(170), PreferenceManager.getScaledHeight(80));
        layoutSizer.setSizeAndMargins(fbChipsIcon, PreferenceManager.getScaledWidth(30), PreferenceManager.getScaledWidth(30), PreferenceManager.getScaledWidth(7), 0, PreferenceManager.getScaledWidth(7), 0);

        layoutSizer.setSize(miniGamesImage, PreferenceManager.getScaledHeight(67), PreferenceManager.getScaledHeight(67));
        layoutSizer.setSize(shareImage, PreferenceManager.getScaledHeight(67), PreferenceManager.getScaledHeight(67));
        layoutSizer.setSize(watchVideoImage, PreferenceManager.getScaledHeight(67), PreferenceManager.getScaledHeight(67));

        layoutSizer.setSize(inviteLayout, PreferenceManager.getScaledWidth(187), PreferenceManager.getScaledHeight(77));
    }

    /**
     * TypedValue.COMPLEX_UNIT_PX makes each size a raw pixel value, so all scaling comes from
     * getScaledTextSize and none from the system font scale. Every text view sized here also gets
     * the shared fontTypeface.
     */
    private void applyTextSizes() {
        userNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(22));
        userChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(26));
        userCoinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(26));

        plusChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(22));
        plusCoinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(22));

        getText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(22));
        freeChipsAmountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(22));

        buddiesCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(20));
        notificationsCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(20));
        maintenanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(24));

        watchVideoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(18));
        inviteTimerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(18));
        shareText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(18));
        miniGamesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(18));

        userNameText.setTypeface(PreferenceManager.fontTypeface);
        userChipsText.setTypeface(PreferenceManager.fontTypeface);
        userCoinsText.setTypeface(PreferenceManager.fontTypeface);

        plusChipsText.setTypeface(PreferenceManager.fontTypeface);
        plusCoinsText.setTypeface(PreferenceManager.fontTypeface);

        getText.setTypeface(PreferenceManager.fontTypeface);
        freeChipsAmountText.setTypeface(PreferenceManager.fontTypeface);

        buddiesCountText.setTypeface(PreferenceManager.fontTypeface);
        notificationsCountText.setTypeface(PreferenceManager.fontTypeface);
        maintenanceText.setTypeface(PreferenceManager.fontTypeface);

        watchVideoText.setTypeface(PreferenceManager.fontTypeface);
        inviteTimerText.setTypeface(PreferenceManager.fontTypeface);
        shareText.setTypeface(PreferenceManager.fontTypeface);
        miniGamesText.setTypeface(PreferenceManager.fontTypeface);
    }

    /**
     * When a referral link is stored, one send intent carrying that link is built per app that can
     * handle plain text, except one excluded package. Without a link, a single generic intent
     * carries the store listing URL. The first intent becomes the chooser's main target and the
     * rest are added through EXTRA_INITIAL_INTENTS. For example, four matching apps with one
     * excluded give three intents: one main and two extra.
     */
    private void shareApp() {
        List<Intent> targetShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);

        if (!TextUtils.isEmpty(PreferenceManager.getRefLink())) {
            for (ResolveInfo info : resInfos) {
                String packageName = info.activityInfo.packageName;
                if (!packageName.equals("com.facebook.katana")) {
                    Intent targetShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    targetShareIntent.setType("text/plain");

                    if (!TextUtils.isEmpty(PreferenceManager.getRefLink())) {
                        targetShareIntent.putExtra(Intent.EXTRA_TEXT, PreferenceManager.getRefLink());
                    }

                    targetShareIntent.setPackage(packageName);
                    targetShareIntents.add(targetShareIntent);
                }
            }
        } else {
            Intent targetShareIntent = new Intent(android.content.Intent.ACTION_SEND);
            targetShareIntent.setType("text/plain");
            targetShareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.velveza.callbreakmultiplayer");
            targetShareIntents.add(targetShareIntent);
        }

        // remove(0) takes the first intent out of the list so it is not also listed among the
        // initial intents.
        Intent intent = targetShareIntents.remove(0);
        Intent chooserIntent = Intent.createChooser(intent, "Share Callbreak");
        chooserIntent.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
        startActivity(chooserIntent);
    }

    /**
     * Sends the invite text plus the referral link to one fixed package. Request code 1 is what
     * onActivityResult checks before starting the cooldown and crediting the reward. If that
     * package is not installed, startActivityForResult throws ActivityNotFoundException and a
     * toast is shown instead.
     */
    private void shareToWhatsApp() {
        try {
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");
            waIntent.setPackage("com.whatsapp");
            waIntent.putExtra(Intent.EXTRA_TEXT, "Hey, check out this lovely card game CallbrakMultiplayer and experience the real fun of playing any card game.\n" + PreferenceManager.getRefLink());
            startActivityForResult(waIntent, 1);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "Please make sure whatsApp is installed in your phone and try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exit disconnects the socket, resets the three magic-box counters, releases the shared sound
     * player and finishes the activity. Cancel only closes the popup.
     */
    private void confirmExit() {
        alertDialogHelper.showRejoin("Alert", "Are you sure, You want to exit from game?", "Exit", "Cancel");
        alertDialogHelper.setListener(new RejoinPopup.ButtonCallback() {
            @Override
            public void onPositive(Dialog dialog) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                connectionManager.disconnect();
                PreferenceManager.setTimedOutMagicBoxCount(0);
                PreferenceManager.setCollectedMagicBoxCount(0);

                PreferenceManager.setRunningMagicBoxTime(0);
                PreferenceManager.soundPlayer.release();
                finish();
            }

            @Override
            public void onNegative(Dialog dialog) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * roomId is passed to sendRejoinTournament and sendLeaveRoom; sendResumeJoin and
     * sendLeaveTournament take no id. Rejoin logs an event, but Cancel does not.
     */
    private void showRejoinDialog(final String roomId, String title, String message, final boolean isTournament) {
        alertDialogHelper.showRejoin(title, message, "Rejoin", "Cancel");
        alertDialogHelper.setListener(new RejoinPopup.ButtonCallback() {
            @Override
            public void onPositive(Dialog dialog) {
                try {
                    // The loader call shares a try block with dismiss, so if dismiss throws the
                    // loader is never shown. The rejoin request is still sent.
                    dialog.dismiss();
                    progressHelper.showLoader("Joining previous table...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isTournament) {
                    gameApi.sendRejoinTournament(roomId);
                    appData.logEvent("Rejoin Tournament", "Tournament Rejoin", "Tournament Rejoin");
                } else {
                    gameApi.sendResumeJoin();
                    appData.logEvent("Rejoin", "Normal Rejoin", "Normal Rejoin");
                }
            }

            @Override
            public void onNegative(Dialog dialog) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isTournament) {
                    gameApi.sendLeaveTournament();
                } else {
                    gameApi.sendLeaveRoom(roomId);
                }
            }
        });
    }

    /**
     * Any running invite timer is cancelled first, so only one ever ticks. The new task fires at
     * once and then every 1000 ms on the Timer's own thread, and each tick posts its view work to
     * the UI thread. A tick first shows the current value and then decrements and saves it, so
     * 1800 shows 30:00 and stores 1799.
     */
    private void startInviteCountdown() {
        if (inviteTimer != null) {
            inviteTimer.cancel();
            inviteTimer = null;
        }

        inviteTimer = new Timer();
        inviteLayout.setEnabled(false);
        inviteLayout.setBackgroundResource(R.drawable.whatsapp_invite_disabled);
        freeChipsLayout.setVisibility(View.GONE);

        inviteTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // At zero the button is re-enabled, the free-chips panel returns, a sound
                        // plays, the timer ends and the saved remainder is reset to 0.
                        if (inviteSecondsLeft <= 0) {
                            inviteLayout.setEnabled(true);
                            inviteLayout.setBackgroundResource(R.drawable.whatsapp_invite);
                            inviteTimerText.setText("Invite\nFriends");
                            freeChipsLayout.setVisibility(View.VISIBLE);
                            freeChipsAmountText.setText("" + appData.rewardChips);
                            try {
                                PreferenceManager.soundPlayer.playMagicFull();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (inviteTimer != null) {
                                inviteTimer.cancel();
                                inviteTimer = null;
                            }
                            PreferenceManager.setRunningInviteTimer(0);
                        } else {
                            // Minutes and seconds come from integer division and remainder; for
                            // example, 125 seconds shows 02:05.
                            int minutes = inviteSecondsLeft / 60;
                            int seconds = inviteSecondsLeft % 60;
                            String remainingTime = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
                            inviteTimerText.setText(remainingTime);
                            inviteSecondsLeft -= 1;
                            PreferenceManager.setRunningInviteTimer(inviteSecondsLeft);
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * The countdown is shown in maintenanceText. Calling this again cancels the previous timer and
     * restarts from the new remaining time.
     */
    private void startMaintenanceCountdown(long remainingTime) {
        if (maintenanceTimer != null) {
            maintenanceTimer.cancel();
            maintenanceTimer = null;
        }

        maintenanceTimer = new Timer();
        // Integer division drops any part of a second; for example, 59999 ms gives 59 seconds.
        maintenanceSecondsLeft = (int) (remainingTime / 1000);
        maintenanceText.setVisibility(View.VISIBLE);
        maintenanceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // At zero the notice is hidden and the timer cancelled.
                        if (maintenanceSecondsLeft <= 0) {
                            maintenanceText.setVisibility(View.GONE);
                            if (maintenanceTimer != null) {
                                maintenanceTimer.cancel();
                            }
                        } else {
                            // Formats like the invite timer; for example, 605 seconds reads "in
                            // 10:05".
                            int minutes = maintenanceSecondsLeft / 60;
                            int seconds = maintenanceSecondsLeft % 60;
                            String remainingTime = "Server will go in maintenance mode\n in " + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
                            maintenanceText.setText(remainingTime);
                            maintenanceSecondsLeft -= 1;
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * All six wheels run the one shared animation started here, so they turn in step.
     */
    private void startWheelAnimations() {
        playNowWheel.startAnimation(wheelSpinAnimation);
        privateTableWheel.startAnimation(wheelSpinAnimation);
        tourneyWheel.startAnimation(wheelSpinAnimation);
        selectTableWheel.startAnimation(wheelSpinAnimation);
        deck2Wheel.startAnimation(wheelSpinAnimation);
        deck3Wheel.startAnimation(wheelSpinAnimation);
    }

    /**
     * A fresh facebookCallbackManager is created on every call, and onActivityResult forwards
     * results to it. On a profile reply, this stores the id, the name and the optional picture,
     * gender and email, sets the login type to "fb", clears loginPending and calls
     * gameApi.sendFacebookLogin. The cancel and error paths clear loginPending and hide the
     * loader.
     */
    public void loginWithFacebook() {
        facebookCallbackManager = com.facebook.CallbackManager.Factory.create();
        LoginManager loginManager = LoginManager.getInstance();

        // The platform login is started before its callback is registered. The result only arrives
        // later through onActivityResult, which forwards it to facebookCallbackManager.
        loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));
        loginManager.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                Log.d("FACEBOOK LOGIN", "LOGIN CANCELLED");
                loginPending = false;
                try {
                    progressHelper.hideLoader();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("FACEBOOK LOGIN", "LOGIN ERROR::" + error.getMessage());
                loginPending = false;
                try {
                    progressHelper.hideLoader();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(final LoginResult loginResult) {
                // After a successful login, a Graph "me" request is made with the new access
                // token. Its callback runs only once the asynchronous request started below
                // completes.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.d("FACEBOOK LOGIN", "LOGIN RESPONSE::::" + object.toString());
                        try {
                            PreferenceManager.setThirdPartyId(object.getString("id"));
                            PreferenceManager.setUserName(object.getString("name"));

                            if (object.has("picture")) {
                                PreferenceManager.setProfilePic(object.getJSONObject("picture").getJSONObject("data").getString("url"));
                            }
                            if (object.has("gender")) {
                                // "male", in any letter case, is stored as gender 1 and any other
                                // value as 2. If the field is absent, the stored gender is left
                                // unchanged.
                                if (object.getString("gender").equalsIgnoreCase("male")) {
                                    PreferenceManager.setGender(1);
                                } else {
                                    PreferenceManager.setGender(2);
                                }
                            }
                            if (object.has("email")) {
                                PreferenceManager.setEmail(object.getString("email"));
                            }

                            PreferenceManager.setLoginType("fb");
                            loginPending = false;

                            try {
                                progressHelper.showLoader("Logging in...");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            gameApi.sendFacebookLogin();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                Bundle param = new Bundle();
                // Asks for these profile fields, including a 500 by 500 picture. The callback
                // reads id, name, picture, gender and email.
                param.putString("fields", "id,name,picture.width(500).height(500),gender,email,birthday,first_name,last_name");
                request.setParameters(param);
                request.executeAsync();
            }
        });
    }


    /**
     * Builds a store listing URL from the given package id and opens it with ACTION_VIEW. The two
     * promotion images in onClick pass package ids read from string resources.
     */
    public void openStoreListing(String gamePackage) {
        String link = "https://play.google.com/store/apps/details?id=" + gamePackage;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse(link);
        intent.setData(data);
        startActivity(intent);
    }

    /**
     * The dialog's retry action calls retryWatchVideo, which asks for the ad again only when the
     * network is back.
     */
    public void showNoInternetDialog() {
        new InternetDialog(this).showInternetError("Internet Disconnected", "Please make sure your device is connected to internet and try again.",
                dialog -> retryWatchVideo(dialog));
    }

    /**
     * This does nothing unless loadRewardAd has stored an ad. The listener's onAdShowedFullScreenContent clears
     * rewardedAd, so a stored ad is not shown from here twice. The reward callback shows the
     * 250-chip message and calls sendWatchRewardVideo.
     */
    public void showRewardAd(Activity activity) {
        if (rewardedAd != null) {
            // Closes the loading dialog that loadRewardAd opened before the ad takes over the
            // screen.
            InterstitialAdManager.getInstance(activity).dismissDialogOnUiThread(activity);
            FullScreenContentCallback adListener = new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    rewardedAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {

                }
            };
            rewardedAd.setFullScreenContentCallback(adListener);
            rewardedAd.show(activity, new com.google.android.gms.ads.OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem reward) {
                    alertDialogHelper.showRejoin("Congratulations!!", "250 chips are credited to your account.", "OK", "");
                    alertDialogHelper.setListener(new RejoinPopup.ButtonCallback() {
                        @Override
                        public void onPositive(Dialog dialog) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNegative(Dialog dialog) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    gameApi.sendWatchRewardVideo(false);
                    appData.logEvent("Video Ad Rewarded", "Home Screen Reward Video", "Video Ad");
                }
            });
        }
    }

    /**
     * Opens a loading dialog, then requests a rewarded ad with the unit id from resources. On
     * success the ad is stored and shown at once through showRewardAd. On failure,
     * InterstitialAdManager.loadRewardedAd is tried instead, with the same reward popup,
     * sendWatchRewardVideo(false) call and event. The loading dialog is tied to this activity,
     * while the load and fallback use the activity argument.
     */
    public void loadRewardAd(Activity activity) {
        InterstitialAdManager.getInstance(this).showLoadingDialog(this);
        com.google.android.gms.ads.rewarded.RewardedAdLoadCallback callback = new com.google.android.gms.ads.rewarded.RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError error) {
                super.onAdFailedToLoad(error);
                InterstitialAdManager.getInstance(activity).loadRewardedAd(activity, new InterstitialAdManager.RewardListener() {
                    @Override
                    public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem reward) {
                        alertDialogHelper.showRejoin("Congratulations!!", "250 chips are credited to your account.", "OK", "");
                        alertDialogHelper.setListener(new RejoinPopup.ButtonCallback() {
                            @Override
                            public void onPositive(Dialog dialog) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNegative(Dialog dialog) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        gameApi.sendWatchRewardVideo(false);
                        appData.logEvent("Video Ad Rewarded", "Home Screen Reward Video", "Video Ad");
                    }

                    @Override
                    public void onAdClosed() {

                    }
                });
            }

            @Override
            public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd ad) {
                super.onAdLoaded(ad);
                rewardedAd = ad;
                showRewardAd(activity);
            }
        };

        com.google.android.gms.ads.rewarded.RewardedAd.load(activity, getString(R.string.reward_video_id), new com.google.android.gms.ads.AdRequest.Builder().build(), callback);
    }

    @Override
    public void onLoginRequested() {
        try {
            progressHelper.showLoader("Please wait...");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (PreferenceManager.getLoginType().equalsIgnoreCase("guest")) {
            loginPending = true;
            connectionManager.disconnect();
        } else {
            logout();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            inviteSecondsLeft = 1800;
            startInviteCountdown();
            gameApi.sendInviteShared();
            alertDialogHelper.showRejoin("Congratulations!", appData.formatNumber(appData.rewardChips) + " chips credited to your account.", "OK", "");
            alertDialogHelper.setListener(new RejoinPopup.ButtonCallback() {
                @Override
                public void onPositive(Dialog dialog) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNegative(Dialog dialog) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            if (facebookCallbackManager != null) {
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public void onClick(View view) {
        // Taps within one second of the last accepted tap are dropped before any branch runs, and
        // no click sound plays for them. An accepted tap records the current time and then plays
        // the sound after its branch.
        double seconds = appData.secondsSince(lastClickTime);
        if (seconds < 1) {
            System.out.println(">>>> return from onClick...." + seconds);
            return;
        } else {
            lastClickTime = System.currentTimeMillis();
        }

        // The third sendJoinTableRequest argument matches the layout that was tapped: 1 here, 2 and 3 below.
        // appData.messageQueue is emptied before each of these join requests.
        if (view == playNowLayout) {
            try {
                appData.messageQueue.clear();
                progressHelper.showLoader("Joining table...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameApi.sendJoinTableRequest("DJ", "", 1);
            appData.logEvent("Play Now", "Home Screen Play Now", "Play Now");
        }

        if (view == deck2Layout) {
            try {
                appData.messageQueue.clear();
                progressHelper.showLoader("Joining table...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameApi.sendJoinTableRequest("DJ", "", 2);
            appData.logEvent("2Deck Play Now", "Home Screen Play Now", "Play Now");
        }

        if (view == deck3Layout) {
            try {
                appData.messageQueue.clear();
                progressHelper.showLoader("Joining table...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameApi.sendJoinTableRequest("DJ", "", 3);
            appData.logEvent("3Deck Play Now", "Home Screen Play Now", "Play Now");
        } else if (view == playOnTableLayout) {
            try {
                progressHelper.showLoader("Getting tables...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameApi.sendGetTableList();
        } else if (view == profileLayout) {
            try {
                progressHelper.showLoader("Fetching your profile...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameApi.sendUserProfileRequest(PreferenceManager.getStoredUserId());
        } else if (view == leaderboardButton) {
            try {
                progressHelper.showLoader("Getting leaderboard...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameApi.sendLeaderboard(1, 2);
        } else if (view == settingsButton) {
            // Opens the settings menu with argument 0. Login requests from that menu come back
            // through onLoginRequested.
            settingsMenu.show(0);
        } else if (view == freeChipsLayout || view == inviteFriendsButton) {
            // For "fb" accounts this tap only hides the free-chips panel. Other accounts start the
            // same disconnect-then-login sequence as a guest's onLoginRequested.
            if (PreferenceManager.getLoginType().equalsIgnoreCase("fb")) {
                freeChipsLayout.setVisibility(View.GONE);
            } else {
                try {
                    progressHelper.showLoader("Connecting to facebook...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loginPending = true;
                connectionManager.disconnect();
            }
        } else if (view == inviteLayout) {
            shareToWhatsApp();
            appData.logEvent("WhatsApp Invite", "Home Screen", "invite");
        } else if (view == userChipsLayout) {
            try {
                progressHelper.showLoader("Getting chips data...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameApi.sendChipsList();
        } else if (view == userCoinsLayout) {
            try {
                progressHelper.showLoader("Getting coins data...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameApi.sendCoinShopList();
        } else if (view == miniGamesImage) {
            Intent intent = new Intent(this, MiniGames.class);
            startActivity(intent);
            appData.logEvent("Mini Games", "Home Screen", "Mini Games");
        } else if (view == friendsButton) {
            Intent intent = new Intent(Dashboard.this, FriendsActivity.class);
            startActivity(intent);
        } else if (view == privateTableLayout) {
            Intent intent = new Intent(this, PrivateTable.class);
            startActivity(intent);
            appData.logEvent("Private Table", "Private Table", "Private Table");
        } else if (view == sendChipsButton) {
            Intent intent = new Intent(this, SendChipsActivity.class);
            startActivity(intent);
        } else if (view == notificationsFrame) {
            try {
                progressHelper.showLoader("Getting notifications...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameApi.sendNotificationList();
        } else if (view == tournamentLayout) {
            try {
                progressHelper.showLoader("Getting tournaments...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameApi.sendTournamentList();
            appData.logEvent("Tournament Click", "Home Screen", "Tournament");
        } else if (view == shareImage) {
            shareApp();
            appData.logEvent("Application Share", "Home Screen", "share");
        } else if (view == tinpattiAdImage) {
            // Both promotion images open a store listing for a package id kept in string resources
            // rather than in code.
            openStoreListing(getResources().getString(R.string.tinpatti_ad_package));
        } else if (view == mindiAdImage) {
            openStoreListing(getResources().getString(R.string.mindi_ad_package));
        } else if (view == watchVideoLayout) {
            // Checks for a network connection before asking for an ad; when offline, the retry
            // dialog is shown instead.
            if (appData.isNetworkAvailable(this)) {
                loadRewardAd(this);
            } else {
                showNoInternetDialog();
            }
        }
        try {
            PreferenceManager.soundPlayer.playButtonClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // The loading dialog opened here stays up until the interstitial has loaded or failed. The
        // delayed runnable below then dismisses it and shows the ad.
        InterstitialAdManager.getInstance(this).showLoadingDialog(this);
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    // Busy-waits on a background thread until the interstitial has loaded or failed
                    private void waitForAdLoad() {
                        while (true) {
                            if (InterstitialAdManager.getInstance(Dashboard.this).isAdLoaded) {
                                break;
                            } else if (InterstitialAdManager.getInstance(Dashboard.this).loadFailed) {
                                break;
                            } else {
                                Log.e("adIsLoading", " : " + true);
                            }
                        }
                        // The interstitial has to be shown from the UI thread, so the waiting
                        // thread posts this step back there.
                        runOnUiThread(() -> showInterstitial());
                    }

                    private void showInterstitial() {
                        InterstitialAdManager.getInstance(Dashboard.this).
                                dismissDialogOnUiThread(Dashboard.this);
                        // After the ad, the callback hides the system UI again.
                        InterstitialAdManager.getInstance(Dashboard.this).showInterstitialAd(Dashboard.this, 1
                                , () -> hideUi());
                    }

                    private void hideUi() {
                        InterstitialAdManager.getInstance(Dashboard.this).hideSystemUi(Dashboard.this);
                    }

                    @Override
                    public void run() {
                        // The wait loop runs on a new thread so it does not block the main thread.
                        // It starts one second after onCreate.
                        new Thread(() -> waitForAdLoad()).start();
                    }
                }, 1000);
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A screen-bright wake lock keeps the display on while this activity exists. Any
            // failure here is caught, so startup carries on even without it.
            this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
            this.wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The singletons are fetched before the helpers, menu and handler that use them are built.
        connectionManager = ServerConnection.getInstance();
        appData = AppData.getInstance();

        gameApi = GameRequests.getInstance();

        progressHelper = new LoaderDialog(this);
        alertDialogHelper = new RejoinPopup(this);

        // The settings menu is built after progressHelper because it receives that loader.
        settingsMenu = new SettingsMenu(this, progressHelper);
        settingsMenu.setListener(this);

        layoutSizer = LayoutHelper.getInstance();

        wheelSpinAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        wheelSpinAnimation.setDuration(15 * 1000);
        wheelSpinAnimation.setRepeatCount(RotateAnimation.INFINITE);

        // The order matters: views are bound before sizing, text styling and animation touch them.
        // Launch extras are read only once the popup, the loader and gameApi exist.
        bindViews();
        createMessageHandler();
        applyLayoutSizes();
        applyTextSizes();
        startWheelAnimations();

        processLaunchExtras();

        // The stored push id is sent only when it is non-null, non-empty and not yet marked as
        // registered.
        if (!PreferenceManager.isOneSignalRegistered() && PreferenceManager.getOneSignalUid() != null && !PreferenceManager.getOneSignalUid().equalsIgnoreCase("")) {
            gameApi.sendUpdateOsId();
        }

        // Every launch asks for the maintenance schedule. The code 1051 reply then starts the
        // countdown or shows the maintenance dialog.
        gameApi.sendMaintenanceCheck();
    }

    @Override
    protected void onDestroy() {
        // The wake lock is released and both timers are cancelled, so no tick reaches views after
        // destruction. isForeground is set false before the superclass call.
        wakeLock.release();
        if (inviteTimer != null) {
            inviteTimer.cancel();
        }
        if (maintenanceTimer != null) {
            maintenanceTimer.cancel();
        }
        PreferenceManager.isForeground = false ;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        PreferenceManager.isForeground = true ;
        connectionManager.attach(this, progressHelper);
        connectionManager.setHandler(messageHandler);
        refreshUserInfo(true);
        InterstitialAdManager.getInstance(this).hideSystemUi(Dashboard.this);
    }
}
