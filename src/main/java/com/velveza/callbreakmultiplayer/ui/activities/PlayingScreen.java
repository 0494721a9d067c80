/*
 * Runs the four-seat card table screen: it builds and sizes the seat, hand and bid views, then
 * applies server messages that arrive through a static Handler to players, bids, thrown cards,
 * captures and round results. onCreate binds the views, creates the handler, rebuilds the table
 * from the "data" extra with restoreTable and then replays the messages appData queued before the
 * handler existed. seatMap turns a server seat index into a screen position, restoreTable pins the
 * user's seat to position 0, and the per-seat view arrays are indexed by that position. Deal,
 * turn, game start, magic box and maintenance countdowns run on java.util.Timer, post each tick to
 * the UI thread, and are cancelled by leaveTableAndFinish and onDestroy. Taps send requests
 * through GameRequests, and the answers come back to the same handler.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.AdManager;
import app.models.PlayerInfo;
import app.socket.ServerConnection;
import app.popups.RejoinPopup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.NotificationHelper;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the toolbar, magic box, buddies, chips and exit panel views
 * share one onClick, which picks its branch by comparing the tapped view with each field; seat
 * pictures, hand cards and bid frames have their own listeners below.
 */
public class PlayingScreen extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in createMessageHandler and set to null in leaveTableAndFinish, or in onDestroy while it
     * is still this screen's (ownHandler).
     */
    public static Handler messageHandler;
    /**
     * The handler this instance created, kept apart from the static field so onDestroy can tell
     * whether messageHandler still belongs to this screen before clearing it.
     */
    private Handler ownHandler;
    private RelativeLayout seatLayouts[] = new RelativeLayout[4];
    private LoaderDialog progressDialogHelper;
    private RejoinPopup dialogHelper;
    private LayoutHelper layoutHelper;
    private NotificationHelper notifier;
    private RelativeLayout exitToLobbyLayout, mainLayout, mainPlayingLayout, magicBoxLayout;
    RelativeLayout bidSelectionLayout;
    private LinearLayout exitLayout, roundInfoLayout, userChipsLayout, topRightPanel, topLeftPanel;
    private TableLayout bidTableLayout;
    private TextView nameTexts[] = new TextView[4];
    private TextView chipsTexts[] = new TextView[4];
    private TextView makeBidText, tableInstructionsText, bootValueText, betText, soundText, vibrateText, roundNumberText,
            userChipsText, plusChipsText, magicBoxTimeText, buddiesCountText, exitToLobbyText;
    private Button backButton, leaderboardButton, scoreboardButton;
    private SwitchCompat soundSwitch, vibrateSwitch;
    private LinearLayout seatChipLayouts[] = new LinearLayout[4];
    private ImageView cancelLobbyImage, profileImages[] = new ImageView[4], friendsImage;
    /**
     * The order of this array sets the suit order sortHandCards gives the hand: cards whose name
     * starts with suitChars[0] come first, then [1], [2] and [3].
     */
    private final char[] suitChars = {'C', 'F', 'L', 'K'};
    /**
     * Thirteen fixed slots for the user's hand; after layoutHandCards slot i shows
     * handCardNames.get(i), and each slot's tag is the string of i, which cardClickListener parses
     * back into the index.
     */
    private ImageView handCards[] = new ImageView[13];
    /**
     * Created in bindSeatViews and added to bootAnimationChipsLayout; animateBootChips uses only
     * the first four, one flying from each screen position.
     */
    ImageView bootChipImages[] = new ImageView[13];
    private FrameLayout userCardsLayout, playingTableLayout, tableCardsLayout, bidFrames[] = new FrameLayout[13],
            buddiesFrame, buddiesCountFrame;
    AppData appData;
    /**
     * Keyed by server seat strings "s0" to "s3". restoreTable replaces it with a new map, and
     * join, bid, boot, chip credit and result messages update its entries; a size below 4 means
     * the table is still filling.
     */
    private HashMap<String, PlayerInfo> playersBySeat;
    /**
     * maintenanceSecondsLeft and gameStartSeconds are whole-second countdowns, derived from server
     * milliseconds divided by 1000 and lowered by one on each timer tick.
     */
    private int cardCenterX, maintenanceSecondsLeft, gameStartSeconds = 0;
    /**
     * Milliseconds left in the current turn; startTurnTimer sets it and each TurnTimerTask tick
     * takes 50 off.
     */
    int turnTimeLeft;
    /**
     * Package visible so TurnTimerTask can cancel it; replaced on every turn start and cancelled
     * when a card is thrown, a bid is called or the time runs out.
     */
    Timer turnTimer;
    private Timer dealTimer, gameStartTimer;
    private ServerConnection connectionManager;
    /**
     * The user's hand as server card names in display order, where index i matches handCards[i].
     * Cleared at round start, filled by the deal message or a rejoin, and shrunk by one each time
     * the server confirms a card the user threw.
     */
    private ArrayList<String> handCardNames = new ArrayList<>();
    private ImageView timeOutImage, betChipsIcon, thrownCards[] = new ImageView[4], magicBoxImage;
    /**
     * One card per screen position used by the deal animation only; animCards[0] also supplies the
     * table centre that the layout listener reads.
     */
    private ImageView animCards[] = new ImageView[4];
    private RelativeLayout bidLayouts[] = new RelativeLayout[4];
    private TextView bidCountTexts[] = new TextView[13];
    private ImageView turnRings[] = new ImageView[4];
    /**
     * Package visible so TurnTimerTask can drain the active position's ring; each bar is indexed
     * by screen position.
     */
    CircleProgressBar turnProgressBars[] = new CircleProgressBar[4];
    private TextView maintenanceText, seatBidTexts[] = new TextView[4];
    private FrameLayout seatFrames[] = new FrameLayout[4];
    private FrameLayout bootAnimationChipsLayout;
    FrameLayout seatChipsFrames[] = new FrameLayout[4];
    /**
     * Filled by the global layout listener: entries 0 and 2 hold y centres and entries 1 and 3
     * hold x centres, so every animation pairs an entry with the matching tableCenter axis, for
     * example seatCenters[1] - tableCenter[0].
     */
    private int[] seatCenters = new int[4];
    /**
     * {x, y} window position of animCards[0] from getLocationInWindow; it stays {0, 0} until the
     * first layout pass.
     */
    private int[] tableCenter = new int[2];
    /**
     * Window position of bootValueText, with the y value moved down by the text's height in the
     * layout listener.
     */
    int[] bootLocation = new int[2];
    /**
     * chipsLocation and magicBoxLocation are window positions of the chip counter and the magic
     * box image; animateMagicBoxChips moves each chip by their difference.
     */
    private int[] chipsLocation = new int[2];
    private int[] magicBoxLocation = new int[2];
    private ImageView magicBoxChipImages[] = new ImageView[13];
    private ImageView progStarImages[] = new ImageView[4];
    private FrameLayout userImageFrames[] = new FrameLayout[4];
    /**
     * Table id read from "_id" in restoreTable and sent with every bid, card play, leave and
     * scoreboard request; empty until restoreTable runs.
     */
    private String roomId = "";
    private Timer maintenanceTimer, magicBoxTimer;
    /**
     * seatMap[serverSeat] gives the screen position for that seat. restoreTable sets the user's
     * entry to 0 and computeSeatOrder sets the other three to 1, 2 and 3.
     */
    int seatMap[] = new int[4];
    /**
     * Slot of the card the user has raised, or -1 when none is raised; a tap on the same slot
     * plays that card.
     */
    private int selectedCardIndex = -1;
    /**
     * lastClickTime backs the 0.4 second tap guard in onClick; magicBoxRemaining is the magic box
     * countdown in seconds, saved to preferences on every tick so a later screen can resume it.
     */
    private long lastClickTime = 0, magicBoxRemaining = 0;
    /**
     * Both are set by restoreTable from "tt" and "type"; they choose which result events are
     * logged and whether the bet line shows a boot value or a tournament round.
     */
    private boolean isPrivateTable = false, isTournament = false;
    private AdManager adManager;
    /**
     * Deal progress counters, reset by startDealTimer before each deal.
     */
    private int dealTick = 1, dealSeat = 0, cardsDealtToUser = 0;
    private GameRequests gameRequests;

    /**
     * Each bid frame's tag holds its value 1 to 13, set in bindSeatViews, and that value is sent
     * with the user's seat as "s" plus the index; the picker hides at once without waiting for the
     * server.
     */
    private View.OnClickListener bidClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gameRequests.sendCallBid("s" + getMySeatIndex(),
                    roomId, Integer.parseInt(v.getTag().toString()));
            bidSelectionLayout.setVisibility(View.GONE);
            try {
                PreferenceManager.soundPlayer.playButtonClick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps while the hand is empty, as between rounds, do nothing.
            if (handCardNames == null || handCardNames.size() == 0)
                return;

            // The tag is the slot index set in bindSeatViews, so it is also the card's position in
            // handCardNames.
            int cardIndex = Integer.parseInt(v.getTag().toString());

            // A second tap on the already raised card throws it
            if (selectedCardIndex == cardIndex) {
                // Guards against a slot past the end of the hand, which can happen when the hand
                // shrank after the card was raised.
                if (cardIndex >= handCardNames.size())
                    return;

                selectedCardIndex = -1;

                // Every card is disabled before the play is sent, so no second card can be tapped
                // away; enablePlayableCards turns cards on again at the next turn.
                disableHandCards(false);

                // The card stays in handCardNames here; onCardThrown removes it once the server
                // reports the throw.
                gameRequests.sendCardPlay("s" + getMySeatIndex(),
                        roomId, handCardNames.get(cardIndex));

                try {
                    PreferenceManager.soundPlayer.stopStream();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // First tap: the whole hand is laid out again, which drops any card raised earlier
                // back into line, and only then is this card raised.
                selectedCardIndex = cardIndex;

                layoutHandCards(handCardNames.size());

                handCards[cardIndex].setRotation(0);

                // Same size and left margin that layoutHandCards gives, plus a bottom margin of
                // scaleHeight(40) that lifts the card; for slot 3 the left margin is
                // scaleWidth(234).
                layoutHelper.setSizeWithMargins(handCards[cardIndex],
                        PreferenceManager.scaleWidth(130),
                        PreferenceManager.scaleHeight(195),
                        PreferenceManager.scaleWidth(cardIndex * 78),
                        0, 0, PreferenceManager.scaleHeight(40));
            }
        }
    };

    private View.OnClickListener seatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // profileImages is indexed by screen position, so the tapped position is turned back
            // into a server seat through getSeatForPosition before playersBySeat is looked up.
            for (int i = 0; i < profileImages.length; i++) {
                if (v == profileImages[i]) {
                    String seatNo = "s" + getSeatForPosition(i);

                    System.out.println(">>>> seat number :::::" + seatNo);

                    // An occupied seat asks the server for that player's profile, whose answer the
                    // handler opens under what 1015; an empty seat opens the invite screen for
                    // this room instead.
                    if (playersBySeat.containsKey(seatNo) && playersBySeat.get(seatNo) != null) {
                        try {
                            progressDialogHelper.show("Getting user profile...");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        System.out.println(">>>> seat userid :::::" + playersBySeat.get(seatNo).getUserId());

                        gameRequests.sendUserProfileRequest(playersBySeat.get(seatNo).getUserId());

                        // Only viewing another player's profile is logged; tapping the user's own
                        // picture is not.
                        if (!PreferenceManager.getStoredUserId().equalsIgnoreCase(playersBySeat.get(seatNo).getUserId())) {
                            appData.logEvent("Seen Other profile",
                                    "Other Profile",
                                    "Other Profile");
                        }

                        try {
                            PreferenceManager.soundPlayer.playButtonClick();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Intent friendsIntent = new Intent(PlayingScreen.this, InviteFriends.class);
                        friendsIntent.putExtra("roomId", roomId);
                        startActivity(friendsIntent);
                    }
                }
            }
        }
    };

    /**
     * Back never closes the screen directly: it asks for confirmation, and Leave only sends the
     * leave request and shows a loader. The screen finishes in leaveTableAndFinish, which the
     * handler calls for what 1014 and 1047.
     */
    @Override
    public void onBackPressed() {
        dialogHelper.showRejoin("Alert",
                "Are you sure, you want to leave this table?",
                "Leave",
                "Stay");

        dialogHelper.setListener(new RejoinPopup.ButtonCallback() {
            @Override
            public void onPositive(Dialog dialog) {
                try {
                    dialog.dismiss();
                    progressDialogHelper.show("Leaving table...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                gameRequests.sendLeaveRoom(roomId);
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
     * A tap within 0.4 seconds of the last accepted tap is dropped before any branch runs.
     */
    @Override
    public void onClick(View view) {
        double lasttouch = appData.secondsSince(lastClickTime);

        if (lasttouch < 0.4f) {
            System.out.println(">>>> return from onClick...." + lasttouch);
            return;
        }

        // Only accepted taps move lastClickTime, so a burst of taps is measured against its first
        // accepted tap.
        lastClickTime = System.currentTimeMillis();

        if (view == leaderboardButton) {
            try {
                progressDialogHelper.show("Getting leaderboard...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameRequests.sendLeaderboard(1, 2);
        } else if (view == scoreboardButton) {
            // The scoreboard is requested only once restoreTable has built playersBySeat; the
            // button itself stays disabled until round 2.
            if (playersBySeat != null) {
                try {
                    progressDialogHelper.show("Getting scoreboard...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                gameRequests.sendScoreboardRequest(roomId);
            }
        } else if (view == magicBoxLayout) {
            // The box is disabled before the request goes out so a second tap cannot send another
            // collect; the what 1034 handler keeps it closed on success and enables it again on
            // failure.
            magicBoxLayout.setEnabled(false);
            try {
                progressDialogHelper.show("Collecting magic box...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The request carries the count this collect would reach, one more than the stored
            // collected count.
            gameRequests.sendCollectMagicBox(PreferenceManager.getCollectedMagicBoxCount() + 1);
        } else if (view == cancelLobbyImage) {
            toggleExitPanel(View.GONE);
        } else if (view == exitLayout || view == exitToLobbyText) {
            toggleExitPanel(View.GONE);

            dialogHelper.showRejoin("Alert",
                    "Are you sure, you want to leave this table?",
                    "Leave",
                    "Stay");

            dialogHelper.setListener(new RejoinPopup.ButtonCallback() {
                @Override
                public void onPositive(Dialog dialog) {
                    try {
                        dialog.dismiss();
                        progressDialogHelper.show("Leaving table...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    gameRequests.sendLeaveRoom(roomId);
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
        } else if (view == backButton) {
            // The back button only opens the slide-out exit panel; leaving still needs the
            // confirmation from the exit row.
            toggleExitPanel(View.VISIBLE);
        } else if (view == buddiesFrame) {
            startActivity(new Intent(PlayingScreen.this, FriendsActivity.class));
        } else if (view == userChipsLayout) {
            try {
                progressDialogHelper.show("Getting chips data...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameRequests.sendChipsList();
        }

        // Every tap that passes the guard plays the click sound, including taps on
        // exitToLobbyLayout, which matches no branch above.
        try {
            PreferenceManager.soundPlayer.playButtonClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here: views are bound before sizes and text styles touch them, and the handler
     * is created before restoreTable and flushPendingMessages, which posts to messageHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playing_screen);

        adManager = AdManager.getInstance(PlayingScreen.this);
        appData = AppData.getInstance();
        gameRequests = GameRequests.getInstance();
        connectionManager = ServerConnection.getInstance();
        layoutHelper = LayoutHelper.getInstance();

        progressDialogHelper = new LoaderDialog(PlayingScreen.this);
        dialogHelper = new RejoinPopup(PlayingScreen.this);

        notifier = new NotificationHelper(PlayingScreen.this);

        bindSeatViews();
        bindSettingsViews();
        applyLayoutSizes();
        applyTextStyles();

        createMessageHandler();

        try {
            // Without a "data" extra there is no table to rebuild, so the screen closes at once.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("data")) {
                restoreTable(getIntent().getExtras().getString("data"));
                // seatMap is set by restoreTable, so the seat views can be filled only after it
                // has run.
                showPlayersInfo();
                flushPendingMessages();
                // Tournament tables start the magic box countdown here; restoreTable starts it on
                // a rejoin, and the boot message (what 1006) starts it on other tables.
                if (isTournament)
                    startMagicBoxTimer();
            } else {
                finish();
            }
        } catch (JSONException e) {
            // A malformed payload is only logged; the screen stays open with whatever restoreTable
            // built before the exception.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println(">>>>> destroy activity........");

        // However the screen ends, its timers stop and the static handler lets go of it.
        for (Timer timer : new Timer[]{gameStartTimer, magicBoxTimer, turnTimer, dealTimer, maintenanceTimer}) {
            if (timer != null) timer.cancel();
        }
        if (messageHandler == ownHandler) messageHandler = null;
    }

    /**
     * Each resume points the shared ServerConnection at messageHandler again, so returning from
     * the profile, store or scoreboard screens routes server traffic back here, and clears every
     * notification, including the turn reminder from onPlayerTurn.
     */
    @Override
    protected void onResume() {
        super.onResume();

        connectionManager.setHandler(messageHandler);
        connectionManager.attach(PlayingScreen.this, progressDialogHelper);

        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves thrownCards 3, 2 and 0 with fixed scaled offsets and quarter or half turns over 300 ms
     * while thrownCards[1] stays still; onHandCaptured runs it together with moveTableCardsToSeat1
     * when the capturing seat sits at position 1.
     */
    private void animateSeat1Capture() {
        AnimationSet thrownCardSet1 = new AnimationSet(true);
        RotateAnimation rotate = new RotateAnimation(0, -90,
                Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 0.7f);

        rotate.setDuration(300);

        TranslateAnimation translate = new TranslateAnimation(0, -PreferenceManager.scaleWidth(25), 0,
                PreferenceManager.scaleWidth(78));
        translate.setDuration(300);

        thrownCardSet1.addAnimation(rotate);
        thrownCardSet1.addAnimation(translate);

        AnimationSet thrownCardSet2 = new AnimationSet(true);
        RotateAnimation rotate2 = new RotateAnimation(0, -180,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotate2.setDuration(300);

        TranslateAnimation translate2 = new TranslateAnimation(0, PreferenceManager.scaleHeight(-181), 0, 0);
        translate2.setDuration(300);

        thrownCardSet2.addAnimation(rotate2);
        thrownCardSet2.addAnimation(translate2);

        AnimationSet thrownCardSet3 = new AnimationSet(true);
        RotateAnimation rotate3 = new RotateAnimation(0, 90,
                Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0.1f);

        rotate3.setDuration(300);

        TranslateAnimation translate3 = new TranslateAnimation(0, 0, 0, PreferenceManager.scaleHeight(-30));
        translate3.setDuration(300);

        thrownCardSet3.addAnimation(rotate3);
        thrownCardSet3.addAnimation(translate3);

        thrownCards[3].startAnimation(thrownCardSet2);
        thrownCards[2].startAnimation(thrownCardSet1);
        thrownCards[0].startAnimation(thrownCardSet3);
    }

    /**
     * Slides the whole table card layout by tableCenter x minus seatCenters[3] over 500 ms, then
     * hides every thrown card when the slide ends; with a table x of 640 and a seat x of 200 the
     * shift is 440 px.
     */
    private void moveTableCardsToSeat1() {
        int translateXBy = tableCenter[0] - seatCenters[3];

        TranslateAnimation translate = new TranslateAnimation(0, translateXBy, 0, 0);
        translate.setDuration(500);

        tableCardsLayout.startAnimation(translate);
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideThrownCards();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Flies animCards[1] 120 ms from the table centre by seatCenters[1] minus tableCenter x while
     * turning it a quarter turn; unlike dealCardToSeat0 it has no end listener and never touches
     * the user's hand.
     */
    private void dealCardToSeat1() {
        int translateXBy = tableCenter[0] - seatCenters[1];

        AnimationSet animation = new AnimationSet(true);

        TranslateAnimation translate = new TranslateAnimation(0, -translateXBy, 0, 0);
        translate.setDuration(120);

        RotateAnimation rotate = new RotateAnimation(0, -90, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(120);

        animation.addAnimation(rotate);
        animation.addAnimation(translate);

        animCards[1].setVisibility(View.VISIBLE);
        animCards[1].startAnimation(animation);
    }

    /**
     * Moves thrownCards 1, 2 and 0 with fixed scaled offsets and quarter or half turns over 300 ms
     * while thrownCards[3] stays still; onHandCaptured runs it together with moveTableCardsToSeat3
     * when the capturing seat sits at position 3.
     */
    private void animateSeat3Capture() {
        AnimationSet thrownCardSet1 = new AnimationSet(true);
        RotateAnimation rotate = new RotateAnimation(0, 90,
                Animation.RELATIVE_TO_SELF, 0.85f, Animation.RELATIVE_TO_SELF, 0.7f);

        rotate.setDuration(300);

        TranslateAnimation translate = new TranslateAnimation(0, PreferenceManager.scaleWidth(25), 0,
                PreferenceManager.scaleWidth(78));
        translate.setDuration(300);

        thrownCardSet1.addAnimation(rotate);
        thrownCardSet1.addAnimation(translate);

        AnimationSet thrownCardSet2 = new AnimationSet(true);
        RotateAnimation rotate2 = new RotateAnimation(0, -180,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotate2.setDuration(300);

        TranslateAnimation translate2 = new TranslateAnimation(0, PreferenceManager.scaleHeight(181), 0, 0);
        translate2.setDuration(300);

        thrownCardSet2.addAnimation(rotate2);
        thrownCardSet2.addAnimation(translate2);

        AnimationSet thrownCardSet3 = new AnimationSet(true);
        RotateAnimation rotate3 = new RotateAnimation(0, -90,
                Animation.RELATIVE_TO_SELF, 0.7f, Animation.RELATIVE_TO_SELF, 0.2f);

        rotate3.setDuration(300);

        TranslateAnimation translate3 = new TranslateAnimation(0, 0, 0, PreferenceManager.scaleHeight(-30));
        translate3.setDuration(300);

        thrownCardSet3.addAnimation(rotate3);
        thrownCardSet3.addAnimation(translate3);

        thrownCards[1].startAnimation(thrownCardSet2);
        thrownCards[2].startAnimation(thrownCardSet1);
        thrownCards[0].startAnimation(thrownCardSet3);
    }

    /**
     * Slides the table card layout by tableCenter x minus seatCenters[1] over 500 ms and hides
     * every thrown card at the end of the slide.
     */
    private void moveTableCardsToSeat3() {
        int translateXBy = tableCenter[0] - seatCenters[1];

        TranslateAnimation translate = new TranslateAnimation(0, translateXBy, 0, 0);
        translate.setDuration(500);

        tableCardsLayout.startAnimation(translate);
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideThrownCards();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Flies animCards[3] 120 ms from the table centre by seatCenters[3] minus tableCenter x with a
     * quarter turn the other way from position 1; deal animation only.
     */
    private void dealCardToSeat3() {
        int translateXBy = tableCenter[0] - seatCenters[3];

        AnimationSet animation = new AnimationSet(true);

        TranslateAnimation translate = new TranslateAnimation(0, -translateXBy, 0, 0);
        translate.setDuration(120);

        RotateAnimation rotate = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(120);

        animation.addAnimation(rotate);
        animation.addAnimation(translate);

        animCards[3].setVisibility(View.VISIBLE);
        animCards[3].startAnimation(animation);
    }

    /**
     * Delivers messages queued in appData before this screen's handler existed, oldest first, in
     * the order the server sent them. Needs messageHandler from createMessageHandler and the
     * table from restoreTable already set up.
     */
    private void flushPendingMessages() {
        // Each queued Message is taken off the queue before it is sent, so the queue ends empty
        // and nothing is replayed twice.
        while (!appData.messageQueue.isEmpty()) {
            messageHandler.sendMessage(appData.messageQueue.remove(0));
        }
    }

    /**
     * Sets sizes and margins only, through PreferenceManager's scale helpers; no positions are
     * read here, since they are not known until the global layout listener runs.
     */
    private void applyLayoutSizes() {
        for (int i = 0; i < 4; i++) {
            layoutHelper.setSize(thrownCards[i], PreferenceManager.scaleWidth(100), PreferenceManager.scaleHeight(115));

            layoutHelper.setSizeWithMargins(seatLayouts[i],
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0, 0, 0, PreferenceManager.scaleHeight(2));

            layoutHelper.setSize(seatChipLayouts[i], ViewGroup.LayoutParams.MATCH_PARENT,
                    PreferenceManager.scaleHeight(55));

            seatChipLayouts[i].setPadding(0, 0, PreferenceManager.scaleWidth(25), 0);

            layoutHelper.setSize(chipsTexts[i], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            chipsTexts[i].setPadding(PreferenceManager.scaleWidth(5), 0, PreferenceManager.scaleWidth(10), 0);

            // Only position 0's frame gets a left margin of scaleWidth(25) and a bottom margin of
            // scaleHeight(15); the other three frames keep their layout margins.
            if (i == 0) {
                layoutHelper.setSizeWithMargins(seatFrames[i], PreferenceManager.scaleWidth(195),
                        PreferenceManager.scaleHeight(208),
                        PreferenceManager.scaleWidth(25), 0, 0, PreferenceManager.scaleHeight(15));
            } else {
                layoutHelper.setSize(seatFrames[i], PreferenceManager.scaleWidth(195),
                        PreferenceManager.scaleHeight(208));
            }

            // applyLayoutSizes runs after bindSeatViews in onCreate, so this size of 22 replaces
            // the 28 set there for the bid texts, and the chip texts likewise end at 22 instead of
            // 20.
            seatBidTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(22));

            layoutHelper.setSizeWithMargins(bidLayouts[i], PreferenceManager.scaleWidth(70),
                    PreferenceManager.scaleWidth(70),
                    PreferenceManager.scaleWidth(-15), 0, 0, 0);

            layoutHelper.setSizeWithMargins(userImageFrames[i], ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0, PreferenceManager.scaleHeight(-22), 0, 0);

            layoutHelper.setSize(seatChipsFrames[i], PreferenceManager.scaleWidth(205),
                    PreferenceManager.scaleWidth(205));

            layoutHelper.setSize(progStarImages[i], PreferenceManager.scaleWidth(70),
                    PreferenceManager.scaleWidth(70));

            layoutHelper.setSize(turnProgressBars[i], PreferenceManager.scaleWidth(140),
                    PreferenceManager.scaleWidth(140));

            layoutHelper.setSize(turnRings[i], PreferenceManager.scaleWidth(135),
                    PreferenceManager.scaleWidth(135));

            layoutHelper.setSize(profileImages[i], PreferenceManager.scaleWidth(135),
                    PreferenceManager.scaleWidth(135));

            chipsTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(22));

            seatBidTexts[i].setTypeface(PreferenceManager.fontTypeface);
            chipsTexts[i].setTypeface(PreferenceManager.fontTypeface);
        }

        layoutHelper.setSizeWithMargins(topLeftPanel,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleWidth(15),
                PreferenceManager.scaleWidth(15), 0, 0);

        layoutHelper.setSizeWithMargins(topRightPanel,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(15),
                PreferenceManager.scaleWidth(15), 0);

        layoutHelper.setSize(backButton, PreferenceManager.scaleWidth(77),
                PreferenceManager.scaleWidth(77));

        layoutHelper.setSizeWithMargins(leaderboardButton, PreferenceManager.scaleWidth(77),
                PreferenceManager.scaleWidth(77), 0, 0,
                PreferenceManager.scaleWidth(15), 0);

        layoutHelper.setSizeWithMargins(friendsImage, PreferenceManager.scaleWidth(77),
                PreferenceManager.scaleWidth(77), 0, 0, 0, 0);

        layoutHelper.setSizeWithMargins(scoreboardButton, PreferenceManager.scaleWidth(77),
                PreferenceManager.scaleWidth(77), 0, 0,
                PreferenceManager.scaleWidth(15), 0);

        layoutHelper.setSizeWithMargins(buddiesCountFrame, PreferenceManager.scaleHeight(40), PreferenceManager.scaleHeight(40),
                0, PreferenceManager.scaleHeight(-10), PreferenceManager.scaleWidth(-15), 0);

        layoutHelper.setSizeWithMargins(userChipsLayout, PreferenceManager.scaleWidth(250),
                PreferenceManager.scaleWidth(85),
                PreferenceManager.scaleWidth(15), 0, 0, 0);

        layoutHelper.setSizeWithMargins(playingTableLayout, PreferenceManager.scaleWidth(1100),
                PreferenceManager.scaleHeight(560),
                0, PreferenceManager.scaleHeight(20), 0, 0);

        layoutHelper.setSizeWithMargins(mainPlayingLayout,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                PreferenceManager.scaleWidth(54), PreferenceManager.scaleHeight(20),
                PreferenceManager.scaleWidth(54), 0);

        // The hand sits scaleHeight(40) lower than its layout place, the same amount
        // cardClickListener uses as the bottom margin of a raised card.
        layoutHelper.setSizeWithMargins(userCardsLayout,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0, 0, 0, -PreferenceManager.scaleHeight(40));

        layoutHelper.setSizeWithMargins(roundInfoLayout, PreferenceManager.scaleWidth(228),
                PreferenceManager.scaleHeight(120), PreferenceManager.scaleWidth(20),
                PreferenceManager.scaleWidth(20), 0, 0);

        layoutHelper.setSizeWithMargins(findViewById(R.id.betLayout),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0, 0, 0,
                PreferenceManager.scaleWidth(10));

        layoutHelper.setSizeWithMargins(betChipsIcon,
                PreferenceManager.scaleWidth(30),
                PreferenceManager.scaleWidth(30),
                0, 0, PreferenceManager.scaleWidth(10), 0);

        layoutHelper.setSizeWithMargins(tableCardsLayout, PreferenceManager.scaleWidth(245), PreferenceManager.scaleWidth(250),
                0, 0, 0, PreferenceManager.scaleHeight(5));

        layoutHelper.setSize(bidSelectionLayout, PreferenceManager.scaleWidth(1100),
                PreferenceManager.scaleHeight(400));

        layoutHelper.setSizeWithMargins(bidTableLayout,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                PreferenceManager.scaleWidth(30), PreferenceManager.scaleHeight(25),
                PreferenceManager.scaleWidth(30), PreferenceManager.scaleHeight(25));

        layoutHelper.setSizeWithMargins(makeBidText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                0, PreferenceManager.scaleHeight(30), 0, 0);

        layoutHelper.setSizeWithMargins(magicBoxLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                0, PreferenceManager.scaleWidth(10), PreferenceManager.scaleWidth(35), 0);

        layoutHelper.setSizeWithMargins(magicBoxImage, PreferenceManager.scaleWidth(90), PreferenceManager.scaleWidth(90),
                0, 0, PreferenceManager.scaleWidth(10), 0);

        layoutHelper.setSizeWithMargins(buddiesFrame, PreferenceManager.scaleHeight(77), PreferenceManager.scaleHeight(77),
                0, 0, PreferenceManager.scaleWidth(14), 0);

        layoutHelper.setSize(timeOutImage, PreferenceManager.scaleWidth(450),
                PreferenceManager.scaleHeight(207));
    }

    /**
     * Restores the magic box display from preferences when the screen opens. The box is
     * collectable only when no time is left and fewer boxes were collected than timed out;
     * otherwise it shows mm:ss and stays disabled. It sets the display only, and the countdown
     * runs only after startMagicBoxTimer.
     */
    private void updateMagicBoxTimer() {
        magicBoxRemaining = PreferenceManager.getRunningMagicBoxTime();

        if (magicBoxRemaining <= 0 && PreferenceManager.getCollectedMagicBoxCount() < PreferenceManager.getTimedOutMagicBoxCount()) {
            magicBoxLayout.setEnabled(true);
            magicBoxTimeText.setText("Collect\nBonus");
            magicBoxImage.setImageResource(R.drawable.icn_open_magic_box);
        } else {
            // A stored time of exactly zero with nothing owed starts a new period of 150 seconds
            // per collected box, or 150 seconds when none were collected; 3 collected boxes give
            // 450 seconds, shown as 07:30.
            if (magicBoxRemaining == 0) {
                if (PreferenceManager.getCollectedMagicBoxCount() > 0) {
                    magicBoxRemaining = PreferenceManager.getCollectedMagicBoxCount() * 150L;
                }
                else {
                    magicBoxRemaining = 150L;
                }
            }

            // The long seconds value is cast to int before dividing; 125 seconds gives 2 minutes
            // and 5 seconds, shown as 02:05.
            int minutes = (int) magicBoxRemaining / 60;
            int seconds = (int) magicBoxRemaining % 60;

            magicBoxTimeText.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));

            magicBoxLayout.setEnabled(false);
        }
    }

    // Maps every other table seat to its screen position relative to the user's seat
    private void computeSeatOrder() {
        try {
            // restoreTable calls this right after storing the user's PlayerInfo, so getMySeatIndex
            // already finds the user's seat.
            int userSeat = getMySeatIndex();

            for (int i = 1; i < 4; i++) {
                // Seats after the user's in server order get positions 1, 2 and 3, wrapping at 4:
                // a user in seat 2 gives seat 3 position 1, seat 0 position 2 and seat 1 position
                // 3.
                int seatNow = (userSeat + i) % 4;
                seatMap[seatNow] = i;
                System.out.println(">>> seat no 111::::" + seatNow);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void applyTextStyles() {
        // The sizes use COMPLEX_UNIT_PX, so the value from scaleTextSize is applied as pixels
        // rather than sp.
        makeBidText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(38));
        betText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(28));
        bootValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(28));
        roundNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(28));
        plusChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(22));
        tableInstructionsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(34));
        maintenanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(26));
        userChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(26));
        magicBoxTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(22));
        buddiesCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(20));

        makeBidText.setTypeface(PreferenceManager.fontTypeface);
        maintenanceText.setTypeface(PreferenceManager.fontTypeface);
        betText.setTypeface(PreferenceManager.fontTypeface);
        bootValueText.setTypeface(PreferenceManager.fontTypeface);
        roundNumberText.setTypeface(PreferenceManager.fontTypeface);
        tableInstructionsText.setTypeface(PreferenceManager.fontTypeface);
        magicBoxTimeText.setTypeface(PreferenceManager.fontTypeface);
        buddiesCountText.setTypeface(PreferenceManager.fontTypeface);
    }

    /**
     * Fills the name, picture, chips and bid views of every occupied seat through seatMap, so it
     * must run after restoreTable has set seatMap; empty seats keep the Invite name and picture
     * from bindSeatViews.
     */
    private void showPlayersInfo() {
        for (int i = 0; i < 4; i++) {
            String seatNo = "s" + i;

            if (playersBySeat.containsKey(seatNo)) {
                PlayerInfo info = playersBySeat.get(seatNo);

                System.out.println(">>>> set user data::::" + i + "::::" + info.getName());

                nameTexts[seatMap[i]].setText(info.getName());
                System.out.println(">>>>> ppppppp::::" + info.getProfilePic());
                // Glide loads a picture only when a URL is present, showing the default avatar
                // while loading.
                if (info.getProfilePic() != null && !info.getProfilePic().equalsIgnoreCase("")) {
                    Glide.with(PlayingScreen.this)
                            .load(info.getProfilePic())
                            .apply(new RequestOptions().placeholder(R.drawable.user_default))
                            .into(profileImages[seatMap[i]]);
                }

                chipsTexts[seatMap[i]].setText(appData.formatNumber(info.getChips()));
                chipsTexts[seatMap[i]].setVisibility(View.VISIBLE);
                seatChipLayouts[seatMap[i]].setVisibility(View.VISIBLE);
                bidLayouts[seatMap[i]].setVisibility(View.VISIBLE);
            }
        }

        // Fewer than four players means the table is still filling, so the waiting text shows;
        // onPlayerJoined hides it once the fourth player arrives.
        if (playersBySeat.size() < 4) {
            tableInstructionsText.setText("Waiting for other players...");
            tableInstructionsText.setVisibility(View.VISIBLE);
        }

        if (PreferenceManager.getFriendRequestCount() > 0) {
            buddiesCountFrame.setVisibility(View.VISIBLE);
        } else {
            buddiesCountFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Groups the hand by first character in suitChars order, sorts each group by rank, and writes
     * the groups back into handCardNames; ["F-3-x", "C-12-x", "C-5-x"] becomes ["C-5-x", "C-12-x",
     * "F-3-x"]. handCards do not change until layoutHandCards runs.
     */
    private void sortHandCards() {
        ArrayList<String> clubs = new ArrayList<>(), spades = new ArrayList<>(),
                diamonds = new ArrayList<>(), hearts = new ArrayList<>();

        for (int i = 0; i < this.handCardNames.size(); i++) {
            if (this.handCardNames.get(i).charAt(0) == suitChars[0]) {
                clubs.add(this.handCardNames.get(i));
            } else if (this.handCardNames.get(i).charAt(0) == suitChars[1]) {
                spades.add(this.handCardNames.get(i));
            } else if (this.handCardNames.get(i).charAt(0) == suitChars[2]) {
                diamonds.add(this.handCardNames.get(i));
            } else if (this.handCardNames.get(i).charAt(0) == suitChars[3]) {
                hearts.add(this.handCardNames.get(i));
            }
        }

        sortByRank(clubs);
        sortByRank(spades);
        sortByRank(diamonds);
        sortByRank(hearts);

        this.handCardNames.clear();

        this.handCardNames.addAll(clubs);
        this.handCardNames.addAll(spades);
        this.handCardNames.addAll(diamonds);
        this.handCardNames.addAll(hearts);
    }

    // Deal animation: sends one card to each seat in turn until all 52 cards are dealt
    private void startDealTimer() {
        // Any running deal is cancelled first, so two timers never advance dealSeat and dealTick
        // together.
        if (dealTimer != null) {
            dealTimer.cancel();
            dealTimer = null;
        }

        // dealTick counts deal steps here, not tricks. At one card every 70 ms, the 52 steps
        // give four seats 13 cards each in about 52 * 70 = 3,640 ms.
        dealTick = 0;
        dealSeat = 0;

        dealTimer = new Timer();

        cardsDealtToUser = 0;

        // Ticks every 70 ms starting now; each tick moves to the UI thread because the views and
        // deal counters are only touched there.
        dealTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the seat 0 animation grows the user's visible hand (see
                        // dealCardToSeat0). The other seats are animation only.
                        if (dealSeat == 0) {
                            dealCardToSeat0();

                            try {
                                PreferenceManager.soundPlayer.playCardSound();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (dealSeat == 1) {
                            dealCardToSeat1();

                            try {
                                PreferenceManager.soundPlayer.playCardSound();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (dealSeat == 2) {
                            dealCardToSeat2();

                            try {
                                PreferenceManager.soundPlayer.playCardSound();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (dealSeat == 3) {
                            dealCardToSeat3();

                            try {
                                PreferenceManager.soundPlayer.playCardSound();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // dealSeat cycles 0, 1, 2, 3, so every fourth step lands on position 0 and
                        // the user's slot receives 13 of the 52 steps.
                        dealSeat += 1;

                        if (dealSeat >= 4) {
                            dealSeat = 0;
                        }

                        dealTick += 1;

                        // On the last step the hand, already complete in handCardNames since
                        // onCardsDealt, is sorted and laid out in full, replacing the growing
                        // unsorted layout the position 0 flights built.
                        if (dealTick >= 52) {
                            if (dealTimer != null) {
                                dealTimer.cancel();
                                dealTimer = null;
                            }

                            sortHandCards();

                            clearDealCards();

                            layoutHandCards(handCardNames.size());
                        }
                    }
                });
            }
        }, 0, 70);
    }

    /**
     * Starts the 13 magic box chips 80 ms apart, so the last one starts 960 ms after the first,
     * each flying 1000 ms toward the chip counter. When the last chip starts, the counter shows
     * the stored chips, every chip is cleared and hidden, and the countdown restarts one second
     * later.
     */
    private void animateMagicBoxChips() {
        // Both locations are window positions from the layout listener, so the shift carries each
        // chip from the box to the user's chip counter.
        int translateXBy = chipsLocation[0] - magicBoxLocation[0], translateYBy = chipsLocation[1] - magicBoxLocation[1];

        try {
            PreferenceManager.soundPlayer.playChipsSound();
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < magicBoxChipImages.length; i++) {
            final int arrayIndex = i;

            // new Handler() binds to the calling thread's Looper, here the UI thread, since this
            // method runs from the what 1034 handler.
            final android.os.Handler handler = new android.os.Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, translateXBy, 0, translateYBy);
                    translateAnimation.setDuration(1000);

                    magicBoxChipImages[arrayIndex].setVisibility(View.VISIBLE);
                    magicBoxChipImages[arrayIndex].startAnimation(translateAnimation);

                    if (arrayIndex == magicBoxChipImages.length - 1) {
                        userChipsText.setText("" + appData.formatNumber(PreferenceManager.getUserChips()));

                        for (int i = 0; i < magicBoxChipImages.length; i++) {
                            if (magicBoxChipImages[i].getAnimation() != null) {
                                magicBoxChipImages[i].clearAnimation();
                            }
                            magicBoxChipImages[i].setVisibility(View.GONE);
                        }

                        final android.os.Handler handler = new android.os.Handler();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Restarts the countdown from the magicBoxRemaining that the what
                                // 1034 handler set before calling this method.
                                startMagicBoxTimer();
                            }
                        }, 1000);
                    }

                }
            }, i * 80);
        }
    }

    /**
     * Ticks once a second on the UI thread from the current magicBoxRemaining, showing mm:ss and
     * counting down. At zero it opens the box, plays a sound, stops itself and raises the
     * timed-out count that updateMagicBoxTimer compares with the collected count.
     */
    private void startMagicBoxTimer() {
        if (magicBoxTimer != null) {
            magicBoxTimer.cancel();
            magicBoxTimer = null;
        }

        magicBoxTimer = new Timer();

        magicBoxTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The zero check comes before the decrement, so a start of 3 shows 00:03,
                        // 00:02 and 00:01 and opens the box on the fourth tick.
                        if (magicBoxRemaining <= 0) {
                            magicBoxLayout.setEnabled(true);
                            magicBoxImage.setImageResource(R.drawable.icn_open_magic_box);
                            magicBoxTimeText.setText("Collect\nBonus");

                            try {
                                PreferenceManager.soundPlayer.playMagicFull();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (magicBoxTimer != null) {
                                magicBoxTimer.cancel();
                                magicBoxTimer = null;
                            }

                            // Each expiry adds one timed-out box; a box is collectable while the
                            // collected count stays below this count.
                            int boxCount = PreferenceManager.getTimedOutMagicBoxCount() + 1;

                            PreferenceManager.setTimedOutMagicBoxCount(boxCount);
                        } else {
                            int minutes = (int) magicBoxRemaining / 60;
                            int seconds = (int) magicBoxRemaining % 60;

                            magicBoxTimeText.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));

                            magicBoxRemaining -= 1;
                        }

                        // Saved on every tick, including the tick that opens the box, so a new
                        // screen resumes the same countdown through updateMagicBoxTimer.
                        PreferenceManager.setRunningMagicBoxTime(magicBoxRemaining);
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Grows the timeout image from 0.7 to 1.2 of its size while moving it by an offset built from
     * seatCenters[2], tableCenter y and half of PreferenceManager.screenHeight, over one second,
     * then clears and hides it; TurnTimerTask calls it only when time runs out at position 0.
     */
    final void animateTimeOutIcon() {
        int boxLocationY = seatCenters[2] - tableCenter[1] - PreferenceManager.scaleHeight(100);
        int boxLocationX = PreferenceManager.screenHeight / 2 - PreferenceManager.scaleWidth(200);

        AnimationSet animationSet = new AnimationSet(true);

        ScaleAnimation scaleAnimation = new ScaleAnimation(0.7f, 1.2f, 0.7f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        scaleAnimation.setDuration(1000);

        TranslateAnimation translateAnimation = new TranslateAnimation(0, boxLocationX,
                0, boxLocationY);
        translateAnimation.setDuration(1000);

        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);

        timeOutImage.setVisibility(View.VISIBLE);
        timeOutImage.startAnimation(animationSet);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    if (timeOutImage.getAnimation() != null) {
                        timeOutImage.clearAnimation();
                    }
                    timeOutImage.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Plays the user's thrown card onto the table: the translation starts seatCenters[0] minus
     * tableCenter y away and ends at its place, turning a full circle in 300 ms. fillAfter keeps
     * the end state until hideThrownCards clears the animation.
     */
    private void animateOwnCardToTable() {
        thrownCards[0].setVisibility(View.VISIBLE);

        AnimationSet animationSet = new AnimationSet(true);

        int translateYBy = seatCenters[0] - tableCenter[1];
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, translateYBy, 0);
        translateAnimation.setDuration(300);

        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);

        animationSet.setFillAfter(true);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(translateAnimation);

        thrownCards[0].bringToFront();
        thrownCards[0].startAnimation(animationSet);
        try {
            PreferenceManager.soundPlayer.stopStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings position 1's thrown card in from seatCenters[1] minus tableCenter x with a full turn
     * over 400 ms; with a seat x of 1000 and a table x of 640 it starts 360 px to the right of its
     * place.
     */
    private void animateCardFromSeat1() {
        thrownCards[1].setVisibility(View.VISIBLE);

        AnimationSet animationSet = new AnimationSet(true);

        int translateXBy = seatCenters[1] - tableCenter[0];
        TranslateAnimation translateAnimation = new TranslateAnimation(translateXBy, 0, 0, 0);
        translateAnimation.setDuration(400);

        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(400);

        animationSet.setFillAfter(true);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(translateAnimation);

        thrownCards[1].bringToFront();
        thrownCards[1].startAnimation(animationSet);
    }

    /**
     * Brings position 3's thrown card in from seatCenters[3] minus tableCenter x with a full turn
     * over 400 ms, held at its end state by fillAfter.
     */
    private void animateCardFromSeat3() {
        thrownCards[3].setVisibility(View.VISIBLE);

        AnimationSet animationSet = new AnimationSet(true);

        int translateXBy = seatCenters[3] - tableCenter[0];
        TranslateAnimation translateAnimation = new TranslateAnimation(translateXBy, 0, 0, 0);
        translateAnimation.setDuration(400);

        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(400);

        animationSet.setFillAfter(true);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(translateAnimation);

        thrownCards[3].bringToFront();
        thrownCards[3].startAnimation(animationSet);
    }

    /**
     * Brings position 2's thrown card in from seatCenters[2] minus tableCenter y with a full turn
     * over 300 ms, held at its end state by fillAfter.
     */
    private void animateCardFromSeat2() {
        thrownCards[2].setVisibility(View.VISIBLE);

        AnimationSet animationSet = new AnimationSet(true);

        int translateYBy = seatCenters[2] - tableCenter[1];
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, translateYBy, 0);
        translateAnimation.setDuration(300);

        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);

        animationSet.setFillAfter(true);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(translateAnimation);

        thrownCards[2].bringToFront();
        thrownCards[2].startAnimation(animationSet);
    }

    /**
     * Moves thrownCards 1, 0 and 3 with fixed scaled offsets and quarter or half turns over 300 ms
     * while thrownCards[2] stays still; onHandCaptured runs it with moveTableCardsToSeat2 when the
     * capturing seat sits at position 2.
     */
    private void animateSeat2Capture() {
        AnimationSet thrownCardSet1 = new AnimationSet(true);
        RotateAnimation rotate = new RotateAnimation(0, 90,
                Animation.RELATIVE_TO_SELF, 0.9f, Animation.RELATIVE_TO_SELF, 0.32f);

        rotate.setDuration(300);

        TranslateAnimation translate = new TranslateAnimation(0, PreferenceManager.scaleWidth(88), 0, 0);
        translate.setDuration(300);

        thrownCardSet1.addAnimation(rotate);
        thrownCardSet1.addAnimation(translate);

        AnimationSet thrownCardSet2 = new AnimationSet(true);
        RotateAnimation rotate2 = new RotateAnimation(0, -180,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotate2.setDuration(300);

        TranslateAnimation translate2 = new TranslateAnimation(0, 0, 0, PreferenceManager.scaleHeight(-151));
        translate2.setDuration(300);

        thrownCardSet2.addAnimation(rotate2);
        thrownCardSet2.addAnimation(translate2);

        AnimationSet thrownCardSet3 = new AnimationSet(true);
        RotateAnimation rotate3 = new RotateAnimation(0, -90,
                Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 0.3f);

        rotate3.setDuration(300);

        TranslateAnimation translate3 = new TranslateAnimation(0, PreferenceManager.scaleWidth(-89), 0, 0);
        translate3.setDuration(300);

        thrownCardSet3.addAnimation(rotate3);
        thrownCardSet3.addAnimation(translate3);

        thrownCards[1].startAnimation(thrownCardSet1);
        thrownCards[0].startAnimation(thrownCardSet2);
        thrownCards[3].startAnimation(thrownCardSet3);
    }

    private void moveTableCardsToSeat2() {
        int translateXBy = 0;
        int translateYBy = tableCenter[1] - seatCenters[0];

        // Only the y target is non-zero: the layout slides by tableCenter y minus seatCenters[0]
        // over 500 ms, and every thrown card is hidden when the slide ends.
        TranslateAnimation translate = new TranslateAnimation(translateXBy, 0, 0, translateYBy);
        translate.setDuration(500);

        tableCardsLayout.startAnimation(translate);

        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideThrownCards();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Flies animCards[2] 120 ms along y by tableCenter y minus seatCenters[2]; it has no end
     * listener and affects no hand.
     */
    private void dealCardToSeat2() {
        int translateXBy = 0, translateYBy = tableCenter[1] - seatCenters[2];

        TranslateAnimation translate = new TranslateAnimation(translateXBy, 0, 0, translateYBy);
        translate.setDuration(120);

        animCards[2].setVisibility(View.VISIBLE);

        animCards[2].startAnimation(translate);
    }

    private void vibrateDevice() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // API 26 (Android O) and above take a VibrationEffect; older versions use the deprecated
        // millisecond overload. Both vibrate for 500 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500);
        }
    }

    /**
     * Moves thrownCards 1, 2 and 3 with fixed scaled offsets and quarter or half turns over 300 ms
     * while thrownCards[0] stays still; onHandCaptured runs it with moveTableCardsToSeat0 when the
     * user captures the hand.
     */
    private void animateSeat0Capture() {
        AnimationSet thrownCardSet1 = new AnimationSet(true);
        RotateAnimation rotate = new RotateAnimation(0, -90,
                Animation.RELATIVE_TO_SELF, 0.9f, Animation.RELATIVE_TO_SELF, 0.7f);

        rotate.setDuration(300);

        TranslateAnimation translate = new TranslateAnimation(0, PreferenceManager.scaleWidth(89), 0, 0);
        translate.setDuration(300);

        thrownCardSet1.addAnimation(rotate);
        thrownCardSet1.addAnimation(translate);

        AnimationSet thrownCardSet2 = new AnimationSet(true);
        RotateAnimation rotate2 = new RotateAnimation(0, -180,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotate2.setDuration(300);

        TranslateAnimation translate2 = new TranslateAnimation(0, 0, 0, PreferenceManager.scaleHeight(151));
        translate2.setDuration(300);

        thrownCardSet2.addAnimation(rotate2);
        thrownCardSet2.addAnimation(translate2);

        AnimationSet thrownCardSet3 = new AnimationSet(true);
        RotateAnimation rotate3 = new RotateAnimation(0, 90,
                Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 0.7f);

        rotate3.setDuration(300);

        TranslateAnimation translate3 = new TranslateAnimation(0, PreferenceManager.scaleWidth(-89), 0, 0);
        translate3.setDuration(300);

        thrownCardSet3.addAnimation(rotate3);
        thrownCardSet3.addAnimation(translate3);

        thrownCards[1].startAnimation(thrownCardSet1);
        thrownCards[2].startAnimation(thrownCardSet2);
        thrownCards[3].startAnimation(thrownCardSet3);
    }

    /**
     * Slides the table layout by minus half of PreferenceManager.screenHeight on x and tableCenter
     * y minus seatCenters[2] on y over 500 ms; a screenHeight of 720 gives an x shift of -360.
     * This slide has no end listener, unlike the other three.
     */
    private void moveTableCardsToSeat0() {
        int translateXBy = 0 - (PreferenceManager.screenHeight / 2);
        int translateYBy = tableCenter[1] - seatCenters[2];

        TranslateAnimation translate = new TranslateAnimation(0, translateXBy, 0, translateYBy);
        translate.setDuration(500);

        tableCardsLayout.startAnimation(translate);
    }

    /**
     * Each flight to position 0 adds one card to the visible hand when it ends, so the hand grows
     * in step with the deal.
     */
    private void dealCardToSeat0() {
        int translateYBy = tableCenter[1] - seatCenters[0];

        TranslateAnimation translate = new TranslateAnimation(0, 0, 0, translateYBy);
        translate.setDuration(120);

        animCards[0].setVisibility(View.VISIBLE);

        animCards[0].startAnimation(translate);

        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // cardsDealtToUser counts finished flights, and layoutHandCards shows the first
                // that many cards of the still unsorted hand.
                cardsDealtToUser++;

                try {
                    // If handCardNames has fewer cards than cardsDealtToUser, the lookup in
                    // layoutHandCards throws and the catch only logs it.
                    layoutHandCards(cardsDealtToUser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Stops and hides the four deal cards with INVISIBLE, which keeps their layout space, and
     * empties and hides the instruction text.
     */
    private void clearDealCards() {
        for (int i = 0; i < 4; i++) {
            if (animCards[i].getAnimation() != null) {
                animCards[i].clearAnimation();
            }

            animCards[i].setVisibility(View.INVISIBLE);
            tableInstructionsText.setText("");
            tableInstructionsText.setVisibility(View.GONE);
        }
    }

    /**
     * Resets all four positions, not only the active one: pulse rings stop and go, progress bars
     * and chip frames turn invisible. turnTimer is left alone; the callers cancel it themselves.
     */
    final void clearTurnAnimations() {
        System.out.println(">>>> turn clear turn anims......");
        for (int i = 0; i < 4; i++) {
            if (turnRings[i].getAnimation() != null) {
                turnRings[i].clearAnimation();
            }
            turnRings[i].setVisibility(View.GONE);

            if (turnProgressBars[i].getAnimation() != null) {
                turnProgressBars[i].clearAnimation();
            }
            turnProgressBars[i].setVisibility(View.INVISIBLE);
            seatChipsFrames[i].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every position starts the round showing 0/0, captured over bid.
     */
    private void resetBidTexts() {
        for (int i = 0; i < 4; i++) {
            seatBidTexts[i].setText("0/0");
        }
    }

    /**
     * Finds each per-seat view by building its resource name from the index, for example
     * "txtUserName2", through getIdentifier; entry i of every per-seat array is the view whose id
     * ends in i, so screen positions follow the layout ids.
     */
    private void bindSeatViews() {
        for (int i = 0; i < 4; i++) {
            int idName = getResources().getIdentifier("txtUserName" + i, "id", getPackageName());
            int idChips = getResources().getIdentifier("txtUserChips" + i, "id", getPackageName());
            getResources().getIdentifier("icnChips" + i, "id", getPackageName());
            int idProfileImage = getResources().getIdentifier("imgProfilePic" + i, "id", getPackageName());
            int idUserLayout = getResources().getIdentifier("usersMainLayout" + i, "id", getPackageName());
            int idChipsAndBidLayout = getResources().getIdentifier("chipsAndBidLayout" + i, "id", getPackageName());
            int idChipsLayout = getResources().getIdentifier("chipsLayout" + i, "id", getPackageName());
            int idAnimCard = getResources().getIdentifier("animCard" + i, "id", getPackageName());
            int idBidLayout = getResources().getIdentifier("bidLayout" + i, "id", getPackageName());
            int idBidText = getResources().getIdentifier("txtBid" + i, "id", getPackageName());
            int idThrownCard = getResources().getIdentifier("thrownCard" + i, "id", getPackageName());
            int idProgress = getResources().getIdentifier("turnProgress" + i, "id", getPackageName());
            int idProgStarLayout = getResources().getIdentifier("progStarLayout" + i, "id", getPackageName());
            int idProgStarImage = getResources().getIdentifier("imgProgStar" + i, "id", getPackageName());
            int idUserImageFrame = getResources().getIdentifier("userImageFrame" + i, "id", getPackageName());
            int idTurnRing = getResources().getIdentifier("turnRing" + i, "id", getPackageName());

            nameTexts[i] = findViewById(idName);
            // Every seat starts as an invite slot; showPlayersInfo and onPlayerJoined overwrite
            // the occupied ones.
            nameTexts[i].setSingleLine();
            nameTexts[i].setText("Invite");

            chipsTexts[i] = findViewById(idChips);
            chipsTexts[i].setVisibility(View.GONE);

            profileImages[i] = findViewById(idProfileImage);
            profileImages[i].setImageResource(R.drawable.img_invite);

            animCards[i] = findViewById(idAnimCard);
            animCards[i].setVisibility(View.INVISIBLE);

            seatFrames[i] = findViewById(idUserLayout);
            seatLayouts[i] = findViewById(idChipsAndBidLayout);
            seatChipLayouts[i] = findViewById(idChipsLayout);
            seatChipLayouts[i].setVisibility(View.GONE);
            thrownCards[i] = findViewById(idThrownCard);
            thrownCards[i].setVisibility(View.INVISIBLE);

            turnProgressBars[i] = findViewById(idProgress);
            turnProgressBars[i].setVisibility(View.INVISIBLE);
            turnProgressBars[i].setProgressTextSize(0);

            bidLayouts[i] = findViewById(idBidLayout);
            seatBidTexts[i] = findViewById(idBidText);
            bidLayouts[i].setVisibility(View.GONE);

            userImageFrames[i] = findViewById(idUserImageFrame);
            seatChipsFrames[i] = findViewById(idProgStarLayout);
            progStarImages[i] = findViewById(idProgStarImage);

            seatChipsFrames[i].setVisibility(View.INVISIBLE);

            nameTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(20));
            chipsTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(20));
            seatBidTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(28));

            nameTexts[i].setTypeface(PreferenceManager.fontTypeface);
            chipsTexts[i].setTypeface(PreferenceManager.fontTypeface);
            seatBidTexts[i].setTypeface(PreferenceManager.fontTypeface);

            turnRings[i] = findViewById(idTurnRing);
            turnRings[i].setVisibility(View.GONE);

            profileImages[i].setOnClickListener(seatClickListener);
        }

        // Hand slot ids run card0 to card12, while bid ids run bid1 to bid13; each bid frame's tag
        // is its value 1 to 13, which bidClickListener sends.
        for (int i = 0; i < 13; i++) {
            int cardID = getResources().getIdentifier("card" + i, "id", getPackageName());
            int bidID = getResources().getIdentifier("bid" + (i + 1), "id", getPackageName());
            int bidtxtID = getResources().getIdentifier("txtBids" + (i + 1), "id", getPackageName());

            handCards[i] = findViewById(cardID);
            handCards[i].setVisibility(View.GONE);
            handCards[i].setOnClickListener(cardClickListener);
            handCards[i].setTag("" + i);
            // Hand cards start disabled; enablePlayableCards turns them on during the user's turn.
            handCards[i].setEnabled(false);

            bidFrames[i] = findViewById(bidID);
            bidFrames[i].setTag("" + (i + 1));
            bidFrames[i].setOnClickListener(bidClickListener);
            layoutHelper.setSizeWithMargins(bidFrames[i], PreferenceManager.scaleWidth(105), PreferenceManager.scaleWidth(105),
                    PreferenceManager.scaleWidth(10), 0, PreferenceManager.scaleWidth(10), 0);

            bidCountTexts[i] = findViewById(bidtxtID);

            bidCountTexts[i].setText("" + (i + 1));

            bidCountTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(30));

            bidCountTexts[i].setTypeface(PreferenceManager.fontTypeface, Typeface.BOLD);
        }

        maintenanceText = findViewById(R.id.txtMaintenance);

        bidTableLayout = findViewById(R.id.bidTableLayout);

        buddiesFrame = findViewById(R.id.buddiesFrame);

        buddiesCountFrame = findViewById(R.id.buddiesCountFrame);

        bootAnimationChipsLayout = findViewById(R.id.bootAnimationChipsLayout);

        buddiesCountText = findViewById(R.id.txtBuddiesCount);

        magicBoxLayout = findViewById(R.id.magicBoxLayout);

        // bootChipImages and magicBoxChipImages both have 13 entries, so this one loop creates
        // both chip sets and adds each to its own parent.
        for (int i = 0; i < bootChipImages.length; i++) {
            magicBoxChipImages[i] = new ImageView(PlayingScreen.this);

            magicBoxChipImages[i].setImageResource(R.drawable.ic_chips);

            magicBoxLayout.addView(magicBoxChipImages[i]);

            layoutHelper.setSize(magicBoxChipImages[i], PreferenceManager.scaleWidth(60),
                    PreferenceManager.scaleWidth(60));

            magicBoxChipImages[i].setVisibility(View.GONE);

            bootChipImages[i] = new ImageView(PlayingScreen.this);

            bootChipImages[i].setImageResource(R.drawable.ic_chips);

            bootAnimationChipsLayout.addView(bootChipImages[i]);

            layoutHelper.setSize(bootChipImages[i], PreferenceManager.scaleWidth(60),
                    PreferenceManager.scaleWidth(60));

            bootChipImages[i].setVisibility(View.GONE);
        }

        magicBoxTimeText = findViewById(R.id.txtMagicBoxTime);
        magicBoxImage = findViewById(R.id.imgMagicBox);

        topLeftPanel = findViewById(R.id.topLeftPanel);
        topRightPanel = findViewById(R.id.topRightPanel);

        userChipsLayout = findViewById(R.id.userChipsLinear);
        userChipsText = findViewById(R.id.txtUserChipsMain);
        plusChipsText = findViewById(R.id.txtPlusChips);
        ImageView plusChipsImage = findViewById(R.id.icnChips);

        scoreboardButton = findViewById(R.id.btnScoreBoard);
        friendsImage = findViewById(R.id.btnFriends);
        leaderboardButton = findViewById(R.id.btnLeaderboard);
        backButton = findViewById(R.id.btnBack);

        userCardsLayout = findViewById(R.id.userCardsLinear);
        playingTableLayout = findViewById(R.id.playingTableLayout);
        mainPlayingLayout = findViewById(R.id.mainPlayingLayout);
        mainLayout = findViewById(R.id.mainLayout);

        tableInstructionsText = findViewById(R.id.txtTableInstructions);

        roundInfoLayout = findViewById(R.id.roundInfoLayout);
        bootValueText = findViewById(R.id.txtBootValue);
        roundNumberText = findViewById(R.id.txtRoundNumber);
        betText = findViewById(R.id.txtBet);
        betChipsIcon = findViewById(R.id.icnBetChips);

        bidSelectionLayout = findViewById(R.id.bidSelectionLayout);
        makeBidText = findViewById(R.id.txtMakeBid);
        tableCardsLayout = findViewById(R.id.tableCardsLayout);

        timeOutImage = findViewById(R.id.imgTimeOut);

        // Runs after every layout pass, not just the first, so the seat centres and window
        // positions follow any re-layout; until the first pass every entry is zero, and any
        // animation started before then uses zero offsets.
        playingTableLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                seatCenters[0] = (int) seatFrames[0].getY() + (seatFrames[0].getHeight() / 2);

                seatCenters[1] = (int) (seatFrames[1].getX() + (seatFrames[1].getWidth() / 2)) + PreferenceManager.scaleWidth(60);
                seatCenters[2] = (int) seatFrames[2].getY() + (seatFrames[0].getHeight() / 2);
                seatCenters[3] = (int) seatFrames[3].getX() + (seatFrames[3].getWidth() / 2);

                cardCenterX = (int) seatFrames[0].getX() + (seatFrames[0].getWidth() / 2);

                animCards[0].getLocationInWindow(tableCenter);
                bootValueText.getLocationInWindow(bootLocation);
                userChipsText.getLocationInWindow(chipsLocation);
                magicBoxImage.getLocationInWindow(magicBoxLocation);

                // Moves the boot location from the top of bootValueText to its bottom edge.
                bootLocation[1] = bootLocation[1] + bootValueText.getHeight();
            }
        });

        // The scoreboard stays disabled until onRoundStarting or a rejoin reports a round number
        // above 1.
        scoreboardButton.setEnabled(false);
        scoreboardButton.setBackgroundResource(R.drawable.btn_scoreboard_disabled);

        backButton.setOnClickListener(this);
        leaderboardButton.setOnClickListener(this);
        scoreboardButton.setOnClickListener(this);
        magicBoxLayout.setOnClickListener(this);
        buddiesFrame.setOnClickListener(this);
        userChipsLayout.setOnClickListener(this);

        userChipsText.setText(appData.formatNumber(PreferenceManager.getUserChips()));

        // Shows the stored magic box state before any countdown runs.
        updateMagicBoxTimer();

        // The badge counts friend requests plus the online count and hides when the sum is zero;
        // the what 1042 handler repeats this check.
        int buddiesCount = PreferenceManager.getFriendRequestCount() + PreferenceManager.getOnlineCount();

        buddiesCountText.setText("" + buddiesCount);

        if (buddiesCount > 0) {
            buddiesCountFrame.setVisibility(View.VISIBLE);
        } else {
            buddiesCountFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the slide-out exit panel: the sound and vibrate switches write straight to
     * PreferenceManager on each change, and the panel's close, exit and background views share
     * onClick.
     */
    private void bindSettingsViews() {
        exitToLobbyLayout = findViewById(R.id.mainExitToLobbyLayout);

        cancelLobbyImage = findViewById(R.id.imgCancelLobby);
        exitToLobbyText = findViewById(R.id.txtExitToLobby);

        soundText = findViewById(R.id.txtSound);
        vibrateText = findViewById(R.id.txtVibrate);

        exitLayout = findViewById(R.id.exitLinear);
        LinearLayout soundLayout = findViewById(R.id.soundLayout);
        LinearLayout vibrateLayout = findViewById(R.id.vibrateLayout);

        soundSwitch = findViewById(R.id.switchSound);
        vibrateSwitch = findViewById(R.id.switchVibrate);


        exitToLobbyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(32));
        soundText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(32));
        vibrateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(32));

        exitToLobbyText.setTypeface(PreferenceManager.fontTypeface);
        soundText.setTypeface(PreferenceManager.fontTypeface);
        vibrateText.setTypeface(PreferenceManager.fontTypeface);

        layoutHelper.setSize(findViewById(R.id.backToLobbyScroll),
                PreferenceManager.scaleWidth(400),
                ViewGroup.LayoutParams.MATCH_PARENT);

        layoutHelper.setSize(cancelLobbyImage, PreferenceManager.scaleWidth(70),
                PreferenceManager.scaleWidth(70));

        // The switches take their state from preferences before the listeners are attached, so
        // this first setChecked does not write anything back.
        soundSwitch.setChecked(PreferenceManager.isSoundEnabled());
        vibrateSwitch.setChecked(PreferenceManager.isVibrateEnabled());

        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.setSoundEnabled(isChecked);
            }
        });

        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.setVibrateEnabled(isChecked);
            }
        });

        cancelLobbyImage.setOnClickListener(this);
        exitLayout.setOnClickListener(this);
        exitToLobbyText.setOnClickListener(this);
        exitToLobbyLayout.setOnClickListener(this);
    }

    /**
     * Nulls the static handler, so code posting through messageHandler, such as
     * flushPendingMessages, no longer reaches this screen; then drops queued messages, cancels the
     * five timers, stops the sound stream and calls AdManager before finish().
     */
    private void leaveTableAndFinish() {
        System.out.println(">>>>> finish activity........");

        messageHandler = null;

        appData.messageQueue.clear();

        if (gameStartTimer != null) {
            gameStartTimer.cancel();
            gameStartTimer = null;
        }

        if (magicBoxTimer != null) {
            magicBoxTimer.cancel();
            magicBoxTimer = null;
        }

        if (turnTimer != null) {
            turnTimer.cancel();
            turnTimer = null;
        }

        if (dealTimer != null) {
            dealTimer.cancel();
            dealTimer = null;
        }

        if (maintenanceTimer != null) {
            maintenanceTimer.cancel();
            maintenanceTimer = null;
        }

        try {
            PreferenceManager.soundPlayer.stopStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        adManager.showAdWithChance(1);

        finish();
    }

    /**
     * Scans playersBySeat for the stored user id and returns that player's seat index; with no
     * map, an empty map or no match it returns 0, the same value as seat 0.
     */
    private int getMySeatIndex() {
        try {
            if (playersBySeat != null && playersBySeat.size() > 0) {
                for (PlayerInfo info : playersBySeat.values()) {
                    if (PreferenceManager.getStoredUserId().equalsIgnoreCase(info.getUserId())) {
                        return info.getSeatIndex();
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void hideHandCards() {
        for (int i = 0; i < 13; i++) {
            handCards[i].setVisibility(View.GONE);
        }
    }

    /**
     * Clearing the animation drops the fillAfter end state left by the throw animations, so the
     * next throw starts from a plain view.
     */
    private void hideThrownCards() {
        for (int i = 0; i < thrownCards.length; i++) {
            if (thrownCards[i].getAnimation() != null) {
                thrownCards[i].clearAnimation();
            }
            thrownCards[i].setVisibility(View.GONE);
        }
    }

    private void createMessageHandler() {
        // new Handler(callback) binds to the thread that calls it, the UI thread in onCreate, so
        // every branch runs on the UI thread. Payloads arrive as JSON text in message.obj and are
        // parsed per branch; a parse error is only logged.
        messageHandler = ownHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 1004) {
                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());
                        onPlayerJoined(socketData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1005) {
                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());
                        onRoundStarting(socketData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1006) {
                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());

                        int status = socketData.getInt("sc");

                        // With sc 1 each of the four seats pays the boot value BV, the user's new
                        // total is also saved to preferences, and a pot of four times BV is
                        // animated onto the table; BV 500 and 10,000 chips leave 9,500 at every
                        // seat and a pot of 2,000.
                        if (status == 1) {
                            tableInstructionsText.setText("Collecting boot value...");

                            int boot = socketData.getInt("BV");

                            for (int i = 0; i < 4; i++) {
                                String seat = "s" + i;

                                long chips = playersBySeat.get(seat).getChips() - boot;

                                playersBySeat.get(seat).setChips(chips);

                                // Position 0 is the user, so only that seat also updates the
                                // toolbar total and the stored chips.
                                if (seatMap[i] == 0) {
                                    userChipsText.setText(appData.formatNumber(chips));
                                    PreferenceManager.setUserChips(chips);
                                }

                                chipsTexts[seatMap[i]].setText(appData.formatNumber(chips));
                            }

                            animateBootChips(boot * 4);

                            // Every boot collection starts the magic box countdown again from the
                            // current magicBoxRemaining.
                            startMagicBoxTimer();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1007) {
                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());
                        tableInstructionsText.setText("Dealing Cards....");
                        // The deal message sets the dealing text first; clearDealCards empties it
                        // when the deal animation ends.
                        onCardsDealt(socketData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1008) {
                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());
                        onBidTurn(socketData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1009) {
                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());
                        onBidCalled(socketData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1012) {
                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());
                        onPlayerTurn(socketData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1010) {
                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());
                        onCardThrown(socketData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1011) {
                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());
                        onHandCaptured(socketData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1013) {
                    try {
                        // The loader is dismissed whatever the status, since a scoreboard request
                        // shows it before this answer arrives.
                        progressDialogHelper.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());

                        int status = socketData.getInt("sc");

                        if (status == 1) {
                            try {
                                // The static field is assigned before startActivity, so it already
                                // holds this table's players when ScoreBoard starts.
                                ScoreBoard.playerInfo = playersBySeat;
                                Intent resultIntent = new Intent(PlayingScreen.this, ScoreBoard.class);
                                resultIntent.putExtra("data", socketData.toString());
                                startActivity(resultIntent);

                                boolean isWinner = socketData.getJSONObject("data").has("winner");

                                // With sc 1 and a "winner" key, the winner's chips are replaced by
                                // "wc" and one win or loss event is logged, chosen by whether the
                                // winner sits at position 0 and by the table kind.
                                if (isWinner) {
                                    String winnerSeat = socketData.getJSONObject("data").getString("winner");
                                    long winnerChips = socketData.getJSONObject("data").getLong("wc");

                                    playersBySeat.get(winnerSeat).setChips(winnerChips);

                                    int seat = parseSeatIndex(winnerSeat);

                                    chipsTexts[seatMap[seat]].setText(appData.formatNumber(winnerChips));

                                    if (seatMap[seat] == 0) {
                                        if (isPrivateTable) {
                                            appData.logEvent("Winner Private Table (1 deck) 5 rounds",
                                                    "Playing Screen Private Rounds",
                                                    "Private Rounds");
                                        } else if (isTournament) {
                                            appData.logEvent("Winner Tournament (1 deck) 5 rounds",
                                                    "Playing Screen Tournament Rounds",
                                                    "Tournament Rounds");
                                        } else {
                                            appData.logEvent("Winner (1 deck) 5 rounds",
                                                    "Playing Screen Rounds",
                                                    "Rounds");
                                        }
                                    } else {
                                        if (isPrivateTable) {
                                            appData.logEvent("Lost Private Table (1 deck) 5 rounds",
                                                    "Playing Screen Private Rounds",
                                                    "Private Rounds");
                                        } else if (isTournament) {
                                            appData.logEvent("Lost Tournament (1 deck) 5 rounds",
                                                    "Playing Screen Tournament Rounds",
                                                    "Tournament Rounds");
                                        } else {
                                            appData.logEvent("Lost (1 deck) 5 rounds",
                                                    "Playing Screen Rounds",
                                                    "Rounds");
                                        }
                                    }
                                }

                                disableHandCards(false);

                                // A "time" key in the result logs a round event named from the
                                // current round label, for example "Round : 3 (1 deck) 5 rounds".
                                if (socketData.getJSONObject("data").has("time")) {
                                    if (isPrivateTable) {
                                        appData.logEvent(roundNumberText.getText().toString()
                                                        + " Private Table (1 deck) 5 rounds",
                                                "Playing Screen Private Rounds",
                                                "Private Rounds");
                                    } else if (isTournament) {
                                        appData.logEvent(roundNumberText.getText().toString()
                                                        + " Tournament (1 deck) 5 rounds",
                                                "Playing Screen Tournament Rounds",
                                                "Tournament Rounds");
                                    } else {
                                        appData.logEvent(roundNumberText.getText().toString()
                                                        + " (1 deck) 5 rounds",
                                                "Playing Screen Rounds",
                                                "Rounds");
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 101) {
                    // A connect message asks the server to resume this table; a what 1003 message
                    // rebuilds the table from its payload.
                    System.out.println(">>>> socket connected playing......");
                    gameRequests.sendResumeJoin();
                } else if (message.what == 102) {
                    System.out.println(">>>> socket disconnected playing......");

                    try {
                        // The reconnect loader stays up until a later message, such as 1003,
                        // dismisses it.
                        progressDialogHelper.show("Reconnecting...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1003) {
                    System.out.println(">>>> rejoin playing......");

                    try {
                        progressDialogHelper.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Rebuilds playersBySeat and seatMap from scratch; only a payload with
                        // "rejoin" true also restores the hand, bids, table cards and turn.
                        restoreTable(message.obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1014) {
                    try {
                        progressDialogHelper.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());

                        int status = socketData.getInt("sc");

                        // Whatever the status, the screen leaves at the end of this message; with
                        // sc 1 a "timeout" or "nochips" reason is first passed to Dashboard's
                        // handler as 103 or 501.
                        if (status == 1) {
                            if (socketData.has("reason")) {
                                if (socketData.getString("reason").equalsIgnoreCase("timeout")) {
                                    Dashboard.messageHandler.sendEmptyMessage(103);

                                    appData.logEvent("2 time timeout",
                                            "Playing Screen Timeout",
                                            "Timeout");
                                } else if (socketData.getString("reason").equalsIgnoreCase("nochips")) {
                                    Dashboard.messageHandler.sendEmptyMessage(501);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    leaveTableAndFinish();
                } else if (message.what == 1047) {
                    try {
                        progressDialogHelper.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());

                        int status = socketData.getInt("sc");

                        if (status == 1) {
                            if (socketData.has("reason")) {
                                if (socketData.getString("reason").equalsIgnoreCase("timeout")) {
                                    Dashboard.messageHandler.sendEmptyMessage(103);
                                } else if (socketData.getString("reason").equalsIgnoreCase("nochips")) {
                                    Dashboard.messageHandler.sendEmptyMessage(501);
                                }
                            }

                            // On a tournament table the same leave is also passed on to
                            // TournamentActivity when its handler exists.
                            if (TournamentActivity.messageHandler != null) {
                                TournamentActivity.messageHandler.sendEmptyMessage(1047);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    leaveTableAndFinish();
                } else if (message.what == 1015) {
                    try {
                        progressDialogHelper.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());

                        int status = socketData.getInt("sc");

                        // With sc 1 the profile screen opens with the raw payload and a flag
                        // marking that it came from a table.
                        if (status == 1) {
                            Intent profileIntent = new Intent(PlayingScreen.this, ProfileScreen.class);
                            profileIntent.putExtra("data", message.obj.toString());
                            profileIntent.putExtra("isFromPlaying", true);
                            startActivity(profileIntent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1017) {
                    try {
                        progressDialogHelper.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());

                        int status = socketData.getInt("sc");

                        if (status == 1) {
                            Intent leaderboardIntent = new Intent(PlayingScreen.this, LeaderBoard.class);
                            leaderboardIntent.putExtra("data", message.obj.toString());
                            startActivity(leaderboardIntent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1032) {
                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());

                        int status = socketData.getInt("sc");

                        // Only the toolbar total changes here; the seat's chip text and the stored
                        // chips keep their values.
                        if (status == 1) {
                            long chips = socketData.getLong("chips");

                            userChipsText.setText("" + appData.formatNumber(chips));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1034) {
                    try {
                        progressDialogHelper.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());

                        int status = socketData.getInt("sc");

                        // On success the credited total replaces the user's chips, the collected
                        // count rises by one, and the next wait becomes (collected + 1) × 150
                        // seconds: with one box collected before, the count becomes 2 and the wait
                        // 450 seconds, shown as 07:30.
                        if (status == 1) {
                            long chips = socketData.getLong("chips");

                            PreferenceManager.setUserChips(chips);
                            // The seat's count takes the credit too, as the next boot is taken from it.
                            playersBySeat.get("s" + getMySeatIndex()).setChips(chips);

                            // Position 0 is always the user's seat, so its chip text takes the
                            // credited total.
                            chipsTexts[0].setText("" + appData.formatNumber(chips));

                            PreferenceManager.setCollectedMagicBoxCount(PreferenceManager.getCollectedMagicBoxCount() + 1);

                            magicBoxRemaining = (PreferenceManager.getCollectedMagicBoxCount() + 1) * 150L;

                            int minutes = (int) magicBoxRemaining / 60;
                            int seconds = (int) magicBoxRemaining % 60;

                            magicBoxTimeText.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));

                            magicBoxImage.setImageResource(R.drawable.icn_close_magic_box);
                            magicBoxLayout.setEnabled(false);

                            animateMagicBoxChips();

                            // The event label uses collected × 150 seconds; a count of 2 gives 300
                            // seconds, logged as "05:00 MagicBox Collect ".
                            int boxCollected = (int) (PreferenceManager.getCollectedMagicBoxCount() * 150L);

                            int mins = boxCollected / 60;
                            int secs = boxCollected % 60;

                            String boxText = String.format("%02d", mins) + ":" + String.format("%02d", secs);

                            appData.logEvent(boxText + " MagicBox Collect ",
                                    "Playing Screen MagicBox Collect",
                                    "MagicBox");

                        } else {
                            // On failure the box opens again for another try and the countdown
                            // stops.
                            magicBoxLayout.setEnabled(true);

                            magicBoxImage.setImageResource(R.drawable.icn_open_magic_box);
                            magicBoxTimeText.setText("Collect\nBonus");

                            if (magicBoxTimer != null) {
                                magicBoxTimer.cancel();
                                magicBoxTimer = null;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1042) {
                    // Recomputes the buddies badge from the stored friend request and online
                    // counts, as bindSeatViews does at start.
                    int buddiesCount = PreferenceManager.getFriendRequestCount() + PreferenceManager.getOnlineCount();

                    buddiesCountText.setText("" + buddiesCount);

                    if (buddiesCount > 0) {
                        buddiesCountFrame.setVisibility(View.VISIBLE);
                    } else {
                        buddiesCountFrame.setVisibility(View.GONE);
                    }
                } else if (message.what == 1043) {
                    try {
                        progressDialogHelper.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());

                        int status = socketData.getInt("sc");

                        if (status == 1) {
                            Intent buddiesIntent = new Intent(PlayingScreen.this, NotificationsActivity.class);
                            buddiesIntent.putExtra("data", message.obj.toString());
                            startActivity(buddiesIntent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1020) {
                    try {
                        progressDialogHelper.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());

                        int status = socketData.getInt("sc");

                        if (status == 1) {
                            Intent storeIntent = new Intent(PlayingScreen.this, ChipsStore.class);
                            storeIntent.putExtra("data", message.obj.toString());
                            startActivity(storeIntent);
                            overridePendingTransition(android.R.anim.slide_in_left, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1051) {
                    try {
                        progressDialogHelper.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject socketData = new JSONObject(message.obj.toString());

                        int status = socketData.getInt("sc");

                        if (status == 1) {
                            long remainingTime = socketData.getLong("time");

                            boolean isServerMaintenance = socketData.getBoolean("m_mode");

                            // With m_mode false the banner counts down "time" milliseconds in the
                            // screen; with m_mode true the "mtime" value goes to
                            // ServerConnection's maintenance dialog instead.
                            if (!isServerMaintenance) {
                                startMaintenanceCountdown(remainingTime);
                            } else {
                                long restoreTime = socketData.getLong("mtime");

                                connectionManager.showMaintenanceDialog(restoreTime);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false also lets Handler run its own handleMessage, which a plain
                // Handler leaves empty.
                return false;
            }
        });
    }

    /**
     * Treats the app as in front when the first running task's top activity belongs to this
     * package; a SecurityException from the lookup yields false.
     */
    private boolean isAppInForeground() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

            List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(Integer.MAX_VALUE);

            return taskInfo.get(0).topActivity.getPackageName().toString().equalsIgnoreCase(getPackageName().toString());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts the bid countdown for the given seat with the message time as both remaining and
     * total, so the ring starts full, and opens the bid picker only when that seat holds the
     * stored user id.
     */
    private void onBidTurn(JSONObject socketData) throws JSONException {
        int status = socketData.getInt("sc");

        if (status == 1) {
            String seat = socketData.getJSONObject("data").getString("seat");

            int timeLeft = socketData.getJSONObject("data").getInt("time");

            // parseSeatIndex turns "s2" into 2, which seatMap then turns into a screen position.
            int bidSeat = parseSeatIndex(seat);

            try {
                if (turnProgressBars[seatMap[bidSeat]].getVisibility() != View.VISIBLE) {
                    turnProgressBars[seatMap[bidSeat]].setVisibility(View.VISIBLE);
                }

                if (seatChipsFrames[seatMap[bidSeat]].getVisibility() != View.VISIBLE) {
                    seatChipsFrames[seatMap[bidSeat]].setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            startTurnTimer(bidSeat, timeLeft, timeLeft);

            try {
                if (PreferenceManager.getStoredUserId().equalsIgnoreCase(playersBySeat.get(seat).getUserId())) {
                    bidSelectionLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();

                // The log records the seat and the map size, so a seat missing from playersBySeat
                // can be traced.
                Crashlytics.log("Fatal Exception: java.lang.NullPointerException: Select bid ::"
                        + seat + "::" + playersBySeat.size());
            }
        }
    }

    /**
     * Replaces the seat's PlayerInfo with the joined player's data but keeps captured and bid from
     * any earlier entry for the same seat, so a player who comes back to a seat keeps their round
     * score.
     */
    private void onPlayerJoined(JSONObject socketData) throws JSONException {
        try {
            int status = socketData.getInt("sc");

            if (status == 1) {
                JSONObject data = socketData.getJSONObject("data");

                String seat = data.getString("sno");

                int joinedSeat = parseSeatIndex(seat);

                String name = data.getString("un");
                String userId = data.getString("uid");

                long chips = data.getLong("chips");
                long coins = data.getLong("coins");

                String profilePic = data.getString("pp");

                PlayerInfo info = new PlayerInfo();

                int captured;
                int bid;

                if (playersBySeat.containsKey(seat)) {
                    captured = playersBySeat.get(seat).getCaptured();
                    bid = playersBySeat.get(seat).getBid();
                } else {
                    captured = 0;
                    bid = 0;
                }

                info.setName(name);
                info.setUserId(userId);
                info.setChips(chips);
                info.setCoins(coins);

                info.setCaptured(captured);
                info.setBid(bid);

                // A picture value without "http" is prefixed with appData.serverUrl.
                if (profilePic.contains("http")) {
                    info.setProfilePic(profilePic);
                } else {
                    info.setProfilePic(appData.serverUrl + profilePic);
                }

                info.setSeatIndex(joinedSeat);

                playersBySeat.put(seat, info);

                // A seat index of 4 or more, such as "s5", updates the map but no views, since
                // only four positions exist.
                if (joinedSeat < seatMap.length) {
                    nameTexts[seatMap[joinedSeat]].setText(name);

                    chipsTexts[seatMap[joinedSeat]].setText(appData.formatNumber(chips));
                    chipsTexts[seatMap[joinedSeat]].setVisibility(View.VISIBLE);
                    seatChipLayouts[seatMap[joinedSeat]].setVisibility(View.VISIBLE);
                    bidLayouts[seatMap[joinedSeat]].setVisibility(View.VISIBLE);

                    System.out.println(">>>>> profile pic url:::" + info.getProfilePic());

                    if (info.getProfilePic() != null && !info.getProfilePic().equalsIgnoreCase("")) {
                        Glide.with(PlayingScreen.this)
                                .load(info.getProfilePic())
                                .apply(new RequestOptions().placeholder(R.drawable.user_default))
                                .into(profileImages[seatMap[joinedSeat]]);
                    }
                }
            } else {
                Toast.makeText(PlayingScreen.this, "Problem occurred.", Toast.LENGTH_LONG).show();
            }

            // Runs whatever the status, so a full table always hides the waiting text.
            if (playersBySeat.size() >= 4) {
                tableInstructionsText.setVisibility(View.GONE);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the hand and bid texts, shows the round and bet line, and starts a one-second
     * countdown to the game start.
     */
    private void onRoundStarting(JSONObject socketData) throws JSONException {
        int status = socketData.getInt("sc");

        if (status == 1) {
            if (handCardNames != null)
                handCardNames.clear();

            resetBidTexts();
            // "time" is in milliseconds: 5000 gives 5 seconds, shown from 5 down to 1 after a
            // one-second delay before the text clears.
            gameStartSeconds = socketData.getJSONObject("data").getInt("time") / 1000;

            int roundNumber = socketData.getJSONObject("data").getInt("RN");

            if (isTournament) {
                betChipsIcon.setVisibility(View.GONE);
                bootValueText.setVisibility(View.GONE);

                int tournamentRound = 1;

                if (socketData.getJSONObject("data").has("TRN")) {
                    String tournamentRoundText = socketData.getJSONObject("data").getString("TRN");

                    // TRN is read with parseSeatIndex, so a two-character value such as "t3" gives
                    // round 3 and any other length gives 0.
                    tournamentRound = parseSeatIndex(tournamentRoundText);
                }

                betText.setText("Tournament Round : " + tournamentRound);

                betText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(22));
                roundNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(22));
            } else {
                betChipsIcon.setVisibility(View.VISIBLE);
                bootValueText.setVisibility(View.VISIBLE);

                betText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(28));
                roundNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(28));

                betText.setText("Bet : ");
            }

            roundInfoLayout.setVisibility(View.VISIBLE);

            // A round number of 0 is shown as round 1.
            if (roundNumber == 0)
                roundNumber = 1;

            roundNumberText.setText("Round : " + roundNumber);

            // The scoreboard button is enabled only from round 2 onward.
            if (roundNumber <= 1) {
                scoreboardButton.setEnabled(false);
                scoreboardButton.setBackgroundResource(R.drawable.btn_scoreboard_disabled);
            } else {
                scoreboardButton.setEnabled(true);
                scoreboardButton.setBackgroundResource(R.drawable.btn_scoreboard);
            }

            if (gameStartTimer != null) {
                gameStartTimer.cancel();
            }

            gameStartTimer = new Timer();

            gameStartTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gameStartSeconds <= 0) {
                                try {
                                    if (gameStartTimer != null) {
                                        gameStartTimer.cancel();
                                        gameStartTimer = null;
                                    }

                                    tableInstructionsText.setText("");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                tableInstructionsText.setVisibility(View.VISIBLE);
                                tableInstructionsText.setText("Game will start in " + gameStartSeconds + " second");
                            }
                            gameStartSeconds -= 1;
                        }
                    });
                }
            }, 1000, 1000);
        }
    }

    /**
     * Stops the turn countdown, shows the thrown card at its seat's table slot and animates it in.
     * A card from position 0 is also removed from handCardNames by name and the hand is laid out
     * again. The discard sound plays for every message, even one whose sc is not 1.
     */
    private void onCardThrown(JSONObject socketData) throws JSONException {
        int status = socketData.getInt("sc");

        if (status == 1) {
            if (turnTimer != null) {
                turnTimer.cancel();
                turnTimer = null;
            }

            String seat = socketData.getJSONObject("data").getString("seat");
            String card = socketData.getJSONObject("data").getString("card");

            int cardSeat = parseSeatIndex(seat);

            thrownCards[seatMap[cardSeat]].setImageResource(getCardDrawable(card));

            if (seatMap[cardSeat] == 0) {
                animateOwnCardToTable();

                try {
                    // remove(Object) removes the first name equal to the thrown card; an unknown
                    // name leaves the hand unchanged.
                    handCardNames.remove(card);
                    layoutHandCards(handCardNames.size());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (seatMap[cardSeat] == 1) {
                animateCardFromSeat1();
            } else if (seatMap[cardSeat] == 2) {
                animateCardFromSeat2();
            } else if (seatMap[cardSeat] == 3) {
                animateCardFromSeat3();
            }

            turnProgressBars[seatMap[cardSeat]].setProgress(0);

            clearTurnAnimations();
        }
        try {
            PreferenceManager.soundPlayer.playCardDiscard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the table from a full table payload: a new playersBySeat, roomId, the background
     * chosen by deck count, each occupied seat's player, and seatMap from the user's seat. With
     * "rejoin" true it also restores the hand, captured/bid texts, table cards, the current turn
     * and its timer; "type" and "tt" then set the table kind.
     */
    private void restoreTable(String socketResponse) throws JSONException {
        if (socketResponse != null && socketResponse.length() > 0) {
            JSONObject socketObject = new JSONObject(socketResponse);

            playersBySeat = new HashMap<String, PlayerInfo>();

            boolean isRejoin = false;

            if (socketObject.has("rejoin")) {
                isRejoin = socketObject.getBoolean("rejoin");
            }

            JSONObject socketData = socketObject.getJSONObject("data");

            roomId = socketData.getString("_id");

            int totalDecks = socketData.getInt("totalDeck");

            if (totalDecks == 1) {
                mainLayout.setBackgroundResource(R.drawable.bgplay);
            } else if (totalDecks == 2) {
                mainLayout.setBackgroundResource(R.drawable.bg_2deck_play);
            }

            for (int i = 0; i < 4; i++) {
                String seatNo = "s" + i;

                if (socketData.has(seatNo)) {
                    JSONObject userObject = socketData.getJSONObject(seatNo);

                    // An empty seat object marks an empty seat and is skipped.
                    if (userObject.length() > 0) {
                        System.out.println(">>> data " + seatNo + ":::" + socketData.getJSONObject(seatNo));

                        PlayerInfo info = new PlayerInfo();

                        info.setUserId(userObject.getString("uid"));
                        info.setCoins(userObject.getLong("coins"));
                        info.setChips(userObject.getLong("chips"));
                        info.setName(userObject.getString("un"));
                        info.setBid(userObject.getInt("call"));

                        String profilePic = userObject.getString("pp");

                        if (profilePic.contains("http")) {
                            info.setProfilePic(profilePic);
                        } else {
                            info.setProfilePic(appData.serverUrl + userObject.getString("pp"));
                        }

                        info.setSeatIndex(i);

                        playersBySeat.put(seatNo, info);

                        // The user's seat is pinned to position 0 and computeSeatOrder then places
                        // all other seats, including seats read before the user's own.
                        if (PreferenceManager.getStoredUserId().equalsIgnoreCase(info.getUserId())) {
                            seatMap[i] = 0;
                            computeSeatOrder();

                            if (isRejoin) {
                                // The hand is restored only on a rejoin; on a fresh table it
                                // arrives later through the deal message.
                                if (socketData.getJSONObject(seatNo).has("card")) {
                                    JSONArray cards = socketData.getJSONObject(seatNo).getJSONArray("card");

                                    System.out.println(">>>>> user id::::" + PreferenceManager.getStoredUserId() + ":::" + cards.length() + "::::" + seatNo);

                                    handCardNames.clear();

                                    for (int j = 0; j < cards.length(); j++) {
                                        handCardNames.add(cards.getString(j));
                                    }

                                    sortHandCards();

                                    layoutHandCards(handCardNames.size());
                                }
                            }
                        }
                    }
                }
            }

            // On a rejoin each seat shows captured/bid, e.g. 2/4, once the user's seat has placed
            // every seat on the screen.
            for (int i = 0; i < 4 && isRejoin; i++) {
                String seatNo = "s" + i;

                if (playersBySeat.containsKey(seatNo)) {
                    int bid = socketData.getJSONObject(seatNo).getInt("call");
                    int captured = socketData.getJSONObject(seatNo).getInt("captured");

                    seatBidTexts[seatMap[i]].setText(captured + "/" + bid);
                    seatBidTexts[seatMap[i]].setVisibility(View.VISIBLE);
                }
            }

            if (isRejoin) {
                showPlayersInfo();

                // "tbv" is one seat's boot; the shown pot is four times it, so 250 shows 1000.
                long bootValue = socketData.getLong("tbv");
                bootValueText.setText("" + appData.formatNumber(bootValue * 4));

                int roundNumber = socketData.getInt("cr");

                if (roundNumber == 0)
                    roundNumber = 1;

                roundNumberText.setText("Round : " + roundNumber);

                // The scoreboard is enabled from round 2, judged by the raw "cr" value before the
                // 0-to-1 change above.
                if (socketData.getInt("cr") <= 1) {
                    scoreboardButton.setEnabled(false);
                    scoreboardButton.setBackgroundResource(R.drawable.btn_scoreboard_disabled);
                } else {
                    scoreboardButton.setEnabled(true);
                    scoreboardButton.setBackgroundResource(R.drawable.btn_scoreboard);
                }

                hideThrownCards();

                showDeckCards(socketData.getJSONArray("deck"));

                if (socketData.has("turn")) {
                    if (!socketData.getString("turn").equalsIgnoreCase("")) {
                        String turnSeat = socketData.getString("turn");

                        int playerTurn = parseSeatIndex(turnSeat);

                        // Rejoin turn times come from the outer object's "time", so the ring
                        // resumes partly drained: 6000 of 15000 milliseconds starts the ring at 40
                        // percent.
                        int timeLeft = socketObject.getJSONObject("time").getInt("milliseconds");

                        int totalTime = socketObject.getJSONObject("time").getInt("totalMilli");

                        try {
                            if (turnProgressBars[seatMap[playerTurn]].getVisibility() != View.VISIBLE) {
                                turnProgressBars[seatMap[playerTurn]].setVisibility(View.VISIBLE);
                            }

                            if (seatChipsFrames[seatMap[playerTurn]].getVisibility() != View.VISIBLE) {
                                seatChipsFrames[seatMap[playerTurn]].setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        startTurnTimer(playerTurn, timeLeft, totalTime);

                        // On the user's turn only the cards in "nuthowcard" are enabled; otherwise
                        // every hand card is disabled.
                        if (seatMap[playerTurn] == 0) {
                            enablePlayableCards(socketData.getJSONArray("nuthowcard"));
                        } else {
                            disableHandCards(false);
                        }
                    }
                }

                tableInstructionsText.setVisibility(View.GONE);

                startMagicBoxTimer();
            }

            // A missing "type" counts as 1, a chip table that shows its boot pot; type 2 marks a
            // tournament and hides the round info on a fresh join.
            int tableType = 1;

            if (socketData.has("type")) {
                tableType = socketData.getInt("type");
            }

            if (tableType == 1) {
                isTournament = false;

                long bootValue = socketData.getLong("tbv");

                bootValueText.setText("" + appData.formatNumber(bootValue * 4));

                roundInfoLayout.setVisibility(View.VISIBLE);
            } else if (tableType == 2) {
                isTournament = true;
                if (!isRejoin) {
                    roundInfoLayout.setVisibility(View.GONE);
                }
            }

            // Only a "tt" of "pj" marks a private table; other values leave isPrivateTable as it
            // was.
            if (socketData.has("tt")) {
                if (socketData.getString("tt").equalsIgnoreCase("pj")) {
                    isPrivateTable = true;
                }
            }
        }
    }

    /**
     * Clears the previous turn's timer and rings, starts a new countdown for the seat with the
     * message time as both remaining and total, and on the user's turn greys the hand, enables the
     * playable cards from data "NTTC", plays the turn sound, vibrates if enabled and notifies when
     * the app is not in front.
     */
    private void onPlayerTurn(JSONObject socketData) throws JSONException {
        int status = socketData.getInt("sc");

        if (status == 1) {
            if (turnTimer != null) {
                turnTimer.cancel();
                turnTimer = null;
            }

            clearTurnAnimations();

            String seat = socketData.getJSONObject("data").getString("seat");

            int timeLeft = socketData.getJSONObject("data").getInt("time");

            int cardSeat = parseSeatIndex(seat);

            if (cardSeat < seatMap.length) {
                try {
                    if (turnProgressBars[seatMap[cardSeat]].getVisibility() != View.VISIBLE) {
                        turnProgressBars[seatMap[cardSeat]].setVisibility(View.VISIBLE);
                    }

                    if (seatChipsFrames[seatMap[cardSeat]].getVisibility() != View.VISIBLE) {
                        seatChipsFrames[seatMap[cardSeat]].setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            startTurnTimer(cardSeat, timeLeft, timeLeft);

            if (seatMap[cardSeat] == 0) {
                // disableHandCards(true) disables and greys every card first, and
                // enablePlayableCards then enables and un-greys only the allowed ones.
                disableHandCards(true);

                JSONArray nuthowcard = socketData.getJSONObject("data").getJSONArray("NTTC");

                enablePlayableCards(nuthowcard);

                try {
                    PreferenceManager.soundPlayer.playUserTurn();
                    if (PreferenceManager.isVibrateEnabled()) {
                        vibrateDevice();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!isAppInForeground() && PreferenceManager.isPushNotificationsEnabled()) {
                    notifier.showNotification("Callbreak Multiplayer", "Take your turn...", 1);
                }
            } else {
                disableHandCards(false);
            }
        }
    }

    /**
     * Updates the capturing seat's captured/bid text, then runs that position's capture animation
     * and table slide only while the app is in front.
     */
    private void onHandCaptured(JSONObject socketObject) throws JSONException {
        int status = socketObject.getInt("sc");

        if (status == 1) {
            String seat = socketObject.getJSONObject("data").getString("seat");

            int captured = socketObject.getJSONObject("data").getInt("captured");

            int bidSeat = parseSeatIndex(seat);

            // A seat missing from playersBySeat only clears the table.
            if (!playersBySeat.containsKey(seat)) {
                hideThrownCards();
                return;
            }
            // The text reads captured over bid, for example 3/4.
            seatBidTexts[seatMap[bidSeat]].setText(captured + "/" + playersBySeat.get(seat).getBid());

            hideThrownCards();

            if (isAppInForeground()) {
                if (seatMap[bidSeat] == 0) {
                    animateSeat0Capture();
                    moveTableCardsToSeat0();
                } else if (seatMap[bidSeat] == 1) {
                    animateSeat1Capture();
                    moveTableCardsToSeat1();
                } else if (seatMap[bidSeat] == 2) {
                    animateSeat2Capture();
                    moveTableCardsToSeat2();
                } else if (seatMap[bidSeat] == 3) {
                    animateSeat3Capture();
                    moveTableCardsToSeat3();
                }
            } else {
                hideThrownCards();
            }
            try {
                PreferenceManager.soundPlayer.playHathComing();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows each card already on the table at its seat's slot, reading "sno" and "card" from every
     * entry.
     */
    private void showDeckCards(JSONArray deckArray) throws JSONException {
        for (int i = 0; i < deckArray.length(); i++) {
            int seat = parseSeatIndex(deckArray.getJSONObject(i).getString("sno"));

            thrownCards[seatMap[seat]].setImageResource(getCardDrawable(deckArray.getJSONObject(i).getString("card")));

            thrownCards[seatMap[seat]].setVisibility(View.VISIBLE);
        }
    }

    private void startMaintenanceCountdown(long totalMilliseconds) {
        if (maintenanceTimer != null) {
            maintenanceTimer.cancel();
            maintenanceTimer = null;
        }

        maintenanceTimer = new Timer();

        // Milliseconds are cut to whole seconds: 90500 gives 90, shown first as 01:30.
        maintenanceSecondsLeft = (int) (totalMilliseconds / 1000);

        maintenanceText.setVisibility(View.VISIBLE);

        maintenanceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (maintenanceSecondsLeft <= 0) {
                            maintenanceText.setVisibility(View.GONE);
                        } else {
                            int min = maintenanceSecondsLeft / 60;
                            int sec = maintenanceSecondsLeft % 60;

                            maintenanceText.setText("Server will go in maintenance mode in "
                                    + String.format("%02d", min) + ":" + String.format("%02d", sec));

                            maintenanceSecondsLeft -= 1;
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Records the seat's bid, shows "0/bid" at that position with a pop animation, and stops the
     * bid countdown and rings.
     */
    private void onBidCalled(JSONObject message) throws JSONException {
        try {
            if (message != null && message.length() > 0) {
                int status = message.getInt("sc");

                if (status == 1) {
                    if (turnTimer != null) {
                        turnTimer.cancel();
                        turnTimer = null;
                    }

                    String bidSeat = message.getJSONObject("data").getString("seat");
                    int bid = message.getJSONObject("data").getInt("bid");

                    int calledSeat = parseSeatIndex(bidSeat);

                    // A seat missing from playersBySeat throws here, and the NullPointerException
                    // catch below only logs it.
                    playersBySeat.get(bidSeat).setBid(bid);

                    bidLayouts[seatMap[calledSeat]].setVisibility(View.VISIBLE);

                    seatBidTexts[seatMap[calledSeat]].setText("0/" + bid);

                    animateBidPop(bidLayouts[seatMap[calledSeat]]);

                    System.out.println(">>>> clear turn anims from callbid......");

                    clearTurnAnimations();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void showTurnRing(int seat) {
        // Scales to 1.6 times and fades to half opacity over one second, both repeating forever,
        // so the ring pulses around the active position.
        AnimationSet set = new AnimationSet(true);

        ScaleAnimation scale = new ScaleAnimation(1.0f, 1.6f, 1.0f, 1.6f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(1000);
        scale.setRepeatCount(Animation.INFINITE);

        AlphaAnimation fade = new AlphaAnimation(1.0f, 0.5f);
        fade.setDuration(1000);
        fade.setRepeatCount(Animation.INFINITE);

        set.addAnimation(scale);
        set.addAnimation(fade);

        // Seats 4 and above have no ring. The pulse repeats until clearTurnAnimations clears
        // it.
        if (seat < 4) {
            turnRings[seatMap[seat]].setVisibility(View.VISIBLE);
            turnRings[seatMap[seat]].startAnimation(set);
        }
    }

    /**
     * Flies one chip into the table from each position's centre, positions 1 and 3 along x and 0
     * and 2 along y. Only the fourth animation carries a listener, so AnimationEndListener hides
     * all four chips and counts up the pot when it ends.
     */
    private void animateBootChips(final int potValue) {
        int translateXBy = seatCenters[1] - tableCenter[0];

        TranslateAnimation translate = new TranslateAnimation(translateXBy, 0, 0, 0);
        translate.setDuration(400);

        bootChipImages[0].setVisibility(View.VISIBLE);

        bootChipImages[0].startAnimation(translate);

        int translateXBy2 = seatCenters[3] - tableCenter[0];

        TranslateAnimation translate2 = new TranslateAnimation(translateXBy2, 0, 0, 0);
        translate2.setDuration(400);

        bootChipImages[1].setVisibility(View.VISIBLE);

        bootChipImages[1].startAnimation(translate2);

        int translateFixedY = seatCenters[0] - tableCenter[1];

        TranslateAnimation translate3 = new TranslateAnimation(0, 0, translateFixedY, 0);
        translate3.setDuration(300);

        bootChipImages[2].setVisibility(View.VISIBLE);

        bootChipImages[2].startAnimation(translate3);

        int translateYBy = seatCenters[2] - tableCenter[1];

        TranslateAnimation translate4 = new TranslateAnimation(0, 0, translateYBy, 0);
        translate4.setDuration(400);

        bootChipImages[3].setVisibility(View.VISIBLE);

        bootChipImages[3].startAnimation(translate4);

        translate4.setAnimationListener(new AnimationEndListener(potValue));
    }

    /**
     * Hides all 13 slots, then shows the first cardSize names of handCardNames, so cardSize must
     * not exceed the hand size or 13. Each card is scaleWidth(130) wide at a left margin of
     * scaleWidth(i × 78), so neighbours overlap and slot 4 starts at 312; the zero bottom margin
     * also lowers a raised card.
     */
    private void layoutHandCards(int cardSize) {
        hideHandCards();

        int cardPivot = (cardSize / 2) - 1;

        System.out.println(">>>> center point is::::" + cardPivot);

        int marginBy = PreferenceManager.scaleHeight(6);
        float margin = cardPivot * 2;

        for (int i = 0; i < cardSize; i++) {
            int cardImage = getCardDrawable(handCardNames.get(i));

            handCards[i].setImageResource(cardImage);

            handCards[i].setVisibility(View.VISIBLE);

            if (i < cardPivot) {
                System.out.println(">>>>cards less:::" + margin + ":::" + marginBy);

                layoutHelper.setSizeWithMargins(handCards[i],
                        PreferenceManager.scaleWidth(130),
                        PreferenceManager.scaleHeight(195),
                        PreferenceManager.scaleWidth(i * 78),
                        0, 0, 0);

                margin -= 1.2f;
                marginBy += PreferenceManager.scaleHeight(6);
            } else if (i > cardPivot) {
                System.out.println(">>>>cards greater:::" + margin + ":::" + marginBy);

                layoutHelper.setSizeWithMargins(handCards[i],
                        PreferenceManager.scaleWidth(130),
                        PreferenceManager.scaleHeight(195),
                        PreferenceManager.scaleWidth(i * 78),
                        0, 0, 0);

                margin += 1.2f;
                marginBy -= PreferenceManager.scaleHeight(6);
            } else if (i == cardPivot) {
                marginBy = PreferenceManager.scaleHeight(cardPivot * 6);

                System.out.println(">>>>cards equal:::" + 1.2f + ":::" + marginBy);

                layoutHelper.setSizeWithMargins(handCards[i],
                        PreferenceManager.scaleWidth(130),
                        PreferenceManager.scaleHeight(195),
                        PreferenceManager.scaleWidth(i * 78),
                        0, 0, 0);

                margin = 1.2f;
            }
        }
    }

    // Card names look like "<suit>-<rank>-..."; the drawable is named after suit and rank
    private int getCardDrawable(String cardName) {
        String[] parts = cardName.split("-");
        // For example "C-12-x" looks up the drawable "c12"; a name with no matching drawable gets
        // 0 from getIdentifier.
        return getResources().getIdentifier(parts[0].toLowerCase() + parts[1].toLowerCase(), "drawable", getPackageName());
    }

    /**
     * An empty list enables the whole hand. Otherwise each playable name is compared with each
     * hand card on all but its last two characters, so "C-12-a" and "C-12-b" both reduce to "C-12"
     * and match; matching cards are enabled and un-greyed.
     */
    private void enablePlayableCards(JSONArray cards) throws JSONException {
        System.out.println(">>>> user cards::::" + handCardNames);

        if (cards.length() == 0) {
            for (int i = 0; i < handCardNames.size(); i++) {
                handCards[i].setEnabled(true);
                handCards[i].setColorFilter(Color.argb(0, 0, 0, 0));
            }
        } else {
            for (int i = 0; i < cards.length(); i++) {
                String playable = cards.getString(i);

                for (int j = 0; j < handCardNames.size(); j++) {
                    String card = handCardNames.get(j);

                    if (playable.substring(0, playable.length() - 2)
                            .equalsIgnoreCase(card.substring(0, playable.length() - 2))) {
                        handCards[handCardNames.indexOf(card)].setEnabled(true);
                        handCards[handCardNames.indexOf(card)].setColorFilter(Color.argb(0, 0, 0, 0));
                    }
                }
            }
        }
    }

    /**
     * Inverse of seatMap: returns the server seat shown at the given position, or 0 when no seat
     * maps there; with the user in seat 2, position 1 gives seat 3.
     */
    private int getSeatForPosition(int position) {
        for (int i = 0; i < 4; i++) {
            if (seatMap[i] == position) {
                return i;
            }
        }
        return 0;
    }

    private void animateBidPop(RelativeLayout layout) {
        // With no pivot arguments the scale from 1.5 to 1.0 is centred on the view's top-left
        // corner.
        ScaleAnimation scale = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f);
        scale.setDuration(400);
        layout.startAnimation(scale);
    }

    /**
     * initialTick and totalTime are milliseconds; the ring starts full when they are equal and
     * partly drained when the remaining time is less than the total, as on a rejoin.
     */
    private void startTurnTimer(final int seat, final int initialTick, int totalTime) {
        turnTimeLeft = initialTick;

        if (turnTimer != null) {
            turnTimer.cancel();
            turnTimer = null;
        }

        showTurnRing(seat);

        try {
            PreferenceManager.soundPlayer.stopStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        turnTimer = new Timer();

        // The task runs every 50 ms from now and carries the seat and total, so each tick can
        // redraw that seat's ring.
        turnTimer.schedule(new TurnTimerTask(totalTime, seat), 0, 50);
    }

    /**
     * Counts bootValueText up from 0 to amount over 400 ms; each update posts the formatted value
     * through runOnUiThread.
     */
    private void animateBootValue(int amount) {
        ValueAnimator animator = ValueAnimator.ofInt(0, amount);
        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bootValueText.setText("" + appData.formatNumber(value));
                    }
                });
            }
        });
        animator.start();
    }

    /**
     * VISIBLE slides the panel in from scaleWidth(-400) over 200 ms; any other value slides it out
     * and sets GONE only when the slide ends, so the slide is seen before the panel goes.
     */
    public void toggleExitPanel(final int visibility) {
        if (visibility == View.VISIBLE) {
            TranslateAnimation translateAnimation = new TranslateAnimation(PreferenceManager.scaleWidth(-400), 0, 0, 0);
            translateAnimation.setDuration(200);

            exitToLobbyLayout.setVisibility(View.VISIBLE);
            exitToLobbyLayout.startAnimation(translateAnimation);
        } else {
            TranslateAnimation translateAnimation = new TranslateAnimation(0, PreferenceManager.scaleWidth(-400), 0, 0);
            translateAnimation.setDuration(200);

            exitToLobbyLayout.startAnimation(translateAnimation);

            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (exitToLobbyLayout.getAnimation() != null) {
                        exitToLobbyLayout.clearAnimation();
                    }
                    exitToLobbyLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Disables all 13 slots; true also lays a grey filter of alpha 150 over them, while false
     * removes any filter.
     */
    private void disableHandCards(boolean myTurn) {
        for (int i = 0; i < handCards.length; i++) {
            handCards[i].setEnabled(false);
            if (myTurn) {
                handCards[i].setColorFilter(Color.argb(150, 77, 77, 77));
            } else {
                handCards[i].setColorFilter(Color.argb(0, 0, 0, 0));
            }
        }

    }

    /**
     * Reads the character after the first of a two-character string: "s3" gives 3, while "s10" or
     * an empty string gives 0; a non-digit second character throws NumberFormatException.
     */
    private int parseSeatIndex(String seat) {
        int seatIndex = 0;

        if (seat.length() == 2) {
            seatIndex = Integer.parseInt(seat.substring(1, seat.length()));
        }

        return seatIndex;
    }

    private void sortByRank(ArrayList<String> cards) {
        // Orders by the integer between the first and second '-', so "F-2-x" comes before
        // "F-10-x", which a plain string sort would put the other way round.
        Collections.sort(cards, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                String cardName = o1;
                String[] splittedText = cardName.split("-");
                Integer rank = Integer.valueOf(Integer.parseInt(splittedText[1]));
                cardName = o2;
                splittedText = cardName.split("-");
                return rank.compareTo(Integer.valueOf(Integer.parseInt(splittedText[1])));
            }
        });
    }

    /**
     * Replaces the hand with data "card" in server order and starts the deal animation; sorting
     * waits until the deal ends.
     */
    private void onCardsDealt(JSONObject socketResponse) throws JSONException {
        int status = socketResponse.getInt("sc");

        if (status == 1) {
            JSONArray cardsArray = socketResponse.getJSONObject("data").getJSONArray("card");

            if (handCardNames == null) {
                handCardNames = new ArrayList<>();
            } else {
                handCardNames.clear();
            }

            for (int i = 0; i < cardsArray.length(); i++) {
                handCardNames.add(cardsArray.getString(i));
            }

            startDealTimer();
        }
    }

    // Counts down the current turn every 50 ms and updates the seat's progress ring
    private class TurnTimerTask extends TimerTask {
        private final int totalTime;
        private final int seatNumber;

        TurnTimerTask(int totalTime, int seatNumber) {
            this.totalTime = totalTime;
            this.seatNumber = seatNumber;
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A seat of 4 or more has no views, so its ticks do nothing.
                    if (seatNumber >= seatMap.length) {
                        return;
                    }

                    // Each tick removes 50 ms, so a 15000 ms turn lasts 300 ticks.
                    turnTimeLeft -= 50;

                    // At zero the timer stops and the ring empties; on the user's turn the bid
                    // picker hides and the timeout icon plays.
                    if (turnTimeLeft <= 0) {
                        if (turnTimer != null) {
                            turnTimer.cancel();
                            turnTimer = null;
                        }

                        turnProgressBars[seatMap[seatNumber]].setProgress(0);

                        if (seatMap[seatNumber] == 0) {
                            bidSelectionLayout.setVisibility(View.GONE);
                            animateTimeOutIcon();
                        }
                        return;
                    }

                    // Progress is the remaining share in percent, so 7500 of 15000 gives 50; a
                    // total of 0 leaves the ring unchanged.
                    if (totalTime > 0) {
                        turnProgressBars[seatMap[seatNumber]].setProgress((int) (turnTimeLeft * 100L / totalTime));
                    }
                }
            });
        }
    }

    // Hides the boot chips once they reach the table and counts up the pot
    private class AnimationEndListener implements Animation.AnimationListener {
        private int potValue;

        AnimationEndListener(int amount) {
            potValue = amount;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // All four boot chips are cleared and hidden together, since only the last animation
            // started carries this listener.
            for (int i = 0; i < 4; i++) {
                if (bootChipImages[i].getAnimation() != null) {
                    bootChipImages[i].clearAnimation();
                }

                bootChipImages[i].setVisibility(View.GONE);
            }

            animateBootValue(potValue);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

}
