/*
 * Runs one six-seat card table on screen. It builds the player map from a table snapshot passed in
 * the intent, maps each server seat to a screen place with the local player at place 0, and then
 * updates the table from server messages that reach the static messageHandler. Those messages
 * drive the boot charge, a timed deal animation, bidding, turn countdowns, card plays, trick
 * captures, scoreboards and leaving. Several java.util.Timer tasks tick on background threads and
 * post their work back with runOnUiThread. Window positions captured by a layout listener feed
 * every animation, and handCards is indexed in step with cardViews.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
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
import android.util.DisplayMetrics;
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
import com.dinuscxj.progressbar.CircleProgressBar;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.ConsoleLogger;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.NotificationHelper;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the click listener for the top bar, the exit menu, the buddies frame and
 * the magic box. onClick tells these views apart by comparing the view against the stored fields,
 * so a view registered here but matched by no branch only plays the click sound.
 */
public class PlayingScreen3Deck extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created in initHandler during onCreate and set to null in finishActivity, or in onDestroy
     * while it is still this screen's (ownHandler). onResume hands it to the shared server
     * connection, so it has to exist before the first onResume.
     */
    public static Handler messageHandler;
    /**
     * The handler this instance created. onDestroy compares the static field with it, so an
     * instance that is going away does not clear a handler that a newer instance of the screen has
     * installed.
     */
    private Handler ownHandler;

    AppData appData;
    private GameRequests gameRequests;
    private ServerConnection serverConnection;
    private LayoutHelper layoutHelper;
    private LoaderDialog loadingDialog;
    private NotificationHelper notificationHelper;
    private RejoinPopup rejoinPopup;
    private AdManager adManager;

    /**
     * A single countdown shared by bidding and playing turns. startTurnCountdown cancels any
     * running one before it starts another, so at most one seat's progress bar is being filled at
     * a time.
     */
    Timer turnTimer;
    /**
     * Milliseconds left in the current turn, lowered by 50 on each 50 ms tick. It can end up just
     * below zero, by less than one step, before the tick that ends the turn.
     */
    int turnTimeLeft;

    /**
     * Keyed by server seat name, "s0" to "s5". loadTable rebuilds it, handleUserJoined adds to it,
     * and the 1013 branch hands it to ScoreBoard3Deck by reference. Most handlers look a seat up
     * here without a null check, so a message must only name seats that are present.
     */
    private HashMap<String, PlayerInfo> players;

    private TextView maintenanceText;
    /**
     * Whole seconds left before maintenance, counted down once a second by
     * startMaintenanceCountdown.
     */
    private int maintenanceSecondsLeft;
    private Timer maintenanceTimer;

    private RelativeLayout exitToLobbyLayout;
    private ImageView cancelLobbyImage;
    private TextView exitToLobbyText;
    private TextView soundText;
    private TextView vibrateText;
    private LinearLayout exitLinear;
    private SwitchCompat soundSwitch;
    private SwitchCompat vibrateSwitch;

    private TableLayout bidTableLayout;
    private TextView magicBoxTimeText;
    private FrameLayout buddiesFrame;
    private FrameLayout buddiesCountFrame;
    private TextView buddiesCountText;
    private ImageView magicBoxImage;

    private LinearLayout topLeftPanel;
    private LinearLayout topRightPanel;
    private LinearLayout userChipsLayout;
    private Button scoreBoardButton;
    private ImageView friendsButton;
    private Button leaderboardButton;
    private Button backButton;

    private FrameLayout mainPlayingLayout;
    private FrameLayout playingTableLayout;
    private TextView instructionsText;

    private LinearLayout roundInfoLayout;
    private TextView bootValueText;
    private TextView roundNumberText;
    private TextView betText;
    private ImageView betChipsIcon;

    RelativeLayout bidSelectionLayout;
    private TextView makeBidText;
    private Timer dealTimer;
    private Timer roundTimer;
    private Timer magicBoxTimer;
    private TextView userChipsText;
    private TextView plusChipsText;

    private FrameLayout tableCardsLayout;
    private FrameLayout userCardsLayout;
    private ImageView timeOutImage;

    /**
     * Indexed by server seat and holding the screen place where that seat is drawn.
     * computeSeatOrder fills it so the local seat is place 0 and the other seats follow in seat
     * order. Every per-place array below is indexed by these places, not by server seats.
     */
    int[] seatOffsets = new int[6];
    /**
     * Suit codes in the order sortHandCards groups the hand. A card's suit is the first character
     * of its string.
     */
    private final char[] suitChars = "CFLK".toCharArray();

    /**
     * Per-place views, with index 0 the local player. findViews fills all six from layout ids that
     * end in the place number.
     */
    private TextView[] userNameTexts = new TextView[6];
    private TextView[] userChipsTexts = new TextView[6];
    private ImageView[] profileImages = new ImageView[6];
    private ImageView[] animCards = new ImageView[6];
    private FrameLayout[] userLayouts = new FrameLayout[6];
    private LinearLayout[] userChipsLayouts = new LinearLayout[6];

    private ImageView[] thrownCards = new ImageView[6];
    /**
     * One view per hand slot. Slot i shows handCards.get(i) and carries the tag i, which the card
     * click listener reads back.
     */
    private ImageView[] cardViews = new ImageView[13];
    /**
     * Sized 13, but findViews only fills places 0 to 5, and every loop over it stops at 6.
     */
    private ImageView[] turnRings = new ImageView[13];
    private RelativeLayout[] chipsAndBidLayouts = new RelativeLayout[6];
    FrameLayout[] chipsLayouts = new FrameLayout[6];
    private ImageView[] progStarImages = new ImageView[6];
    private FrameLayout[] userImageFrames = new FrameLayout[6];
    CircleProgressBar[] turnProgress = new CircleProgressBar[6];
    private RelativeLayout[] bidLayouts = new RelativeLayout[6];
    private TextView[] bidCountTexts = new TextView[6];
    private FrameLayout bootAnimationChipsLayout;

    /**
     * Thirteen chip images each for the boot and magic box animations, created in code by
     * findViews. animateBootChips uses only the first six.
     */
    ImageView[] bootChips = new ImageView[13];
    private ImageView[] magicChips = new ImageView[13];
    /**
     * Bid buttons in slot order. Slot i offers the bid i + 1, which is also its tag and its label.
     */
    private FrameLayout[] bidFrames = new FrameLayout[13];
    private TextView[] bidTexts = new TextView[13];

    private RelativeLayout magicBoxLayout;

    /**
     * The local hand as server card strings. It is sorted after a deal or a rejoin, and it only
     * shrinks when handleCardPlayed receives the local seat's play back from the server.
     */
    private ArrayList<String> handCards = new ArrayList<>();

    /**
     * Window coordinates of each place's seat layout and thrown card. The layout listener
     * refreshes them, and every animation works with the difference of two such points. Before the
     * first layout pass they are all zero.
     */
    private int[][] seatPositions = new int[6][2];
    private int[][] cardPositions = new int[6][2];
    /**
     * Window position of place 0's deal card. Deals, throws, boot chips and sweeps all measure
     * their offsets from this point as the table center.
     */
    private int[] centerPosition = new int[2];
    /**
     * Lower left corner of the pot label, because the listener adds the label's height to its y
     * value.
     */
    int[] bootTextPosition = new int[2];
    private int[] userChipsPosition = new int[2];
    private int[] magicBoxPosition = new int[2];

    /**
     * Server room id from the snapshot. Every table request sends it.
     */
    private String roomId = "";
    /**
     * Hand slot raised by the first tap, or -1 when no card is raised.
     */
    private int selectedCardIndex = -1;

    /**
     * Wall clock milliseconds of the last click that onClick accepted.
     */
    private long lastClickTime = 0;
    private boolean isPrivateTable = false;
    private boolean isTournament = false;
    /**
     * Seconds left in the pre-round countdown started by handleTableInfo.
     */
    private int roundSecondsLeft = 0;
    /**
     * Seconds until the magic box opens. It is saved to preferences on each tick, so
     * refreshMagicBox can restore it in a later screen.
     */
    private long magicBoxRemaining = 0;

    /**
     * Deal state for startDealTimer: the ticks run so far, the place that gets the next card, and
     * how many cards have landed at place 0.
     */
    private int dealTick = 1;
    private int dealSeat = 0;
    private int cardsDealtToUser = 0;

    private View.OnClickListener bidClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The seat sent is the local one from getSeatNumber, and the bid is the tapped frame's
            // tag, 1 to 13. The panel is hidden at once, without waiting for the server to accept
            // the bid.
            gameRequests.sendCallBid("s" + getSeatNumber(), roomId, Integer.parseInt(view.getTag().toString()));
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
        public void onClick(View view) {
            // Taps on an empty hand do nothing. The tag is the hand slot that findViews gave the
            // view.
            if (handCards != null && handCards.size() != 0) {
                int index = Integer.parseInt(view.getTag().toString());
                // a second tap on the selected card throws it
                if (selectedCardIndex == index) {
                    // The bounds check covers a tap on a slot left over after the hand shrank.
                    if (index < handCards.size()) {
                        // Every card is disabled until the next turn message arrives. The card
                        // stays in handCards until handleCardPlayed gets the play back, so a play
                        // the server rejects leaves the hand as it was.
                        selectedCardIndex = -1;
                        disableHandCards(false);
                        gameRequests.sendCardPlay("s" + getSeatNumber(), roomId, handCards.get(index));
                        try {
                            PreferenceManager.soundPlayer.playCardSound();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // First tap: layoutHandCards redraws the whole hand at rest, which lowers any
                    // card raised before. Then only this slot gets a 40-unit scaled bottom margin
                    // and no rotation, which lifts it above the rest.
                    selectedCardIndex = index;
                    layoutHandCards(handCards.size());
                    cardViews[index].setRotation(0.0f);
                    layoutHelper.setLayoutParams(cardViews[index], PreferenceManager.scaleWidth(130), PreferenceManager.scaleHeight(195),
                            PreferenceManager.scaleWidth(index * 78), 0, 0, PreferenceManager.scaleHeight(40));
                }
            }
        }
    };

    private View.OnClickListener seatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Compares the tapped view with each place's profile image, then maps that place back
            // to its server seat with seatIndexOf.
            for (int i = 0; i < profileImages.length; i++) {
                if (view == profileImages[i]) {
                    String seat = "s" + seatIndexOf(i);
                    System.out.println(">>>> seat number :::::" + seat);
                    // An occupied seat asks the server for that player's profile. An empty seat
                    // opens the invite screen for this room instead.
                    if (players.containsKey(seat) && players.get(seat) != null) {
                        try {
                            loadingDialog.show("Getting user profile...");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        System.out.println(">>>> seat userid :::::" + players.get(seat).getUserId());
                        gameRequests.sendUserProfileRequest(players.get(seat).getUserId());
                        // The analytics event is logged only when the profile belongs to another
                        // user.
                        if (!PreferenceManager.getStoredUserId().equalsIgnoreCase(players.get(seat).getUserId())) {
                            appData.logEvent("3Deck Seen Other profile", "Other Profile", "Other Profile");
                        }
                        try {
                            PreferenceManager.soundPlayer.playButtonClick();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Intent intent = new Intent(PlayingScreen3Deck.this, InviteFriends.class);
                        intent.putExtra("roomId", roomId);
                        startActivity(intent);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Leaving is only requested here. The screen closes when a 1014 or 1047 message reaches
        // the handler and it calls finishActivity.
        rejoinPopup.showRejoin("Alert", "Are you sure, you want to leave this table?", "Leave", "Stay");
        rejoinPopup.setListener(new RejoinPopup.ButtonCallback() {
            @Override
            public void onPositive(Dialog dialog) {
                try {
                    dialog.dismiss();
                    loadingDialog.show("Leaving table...");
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

    @Override
    public void onClick(View view) {
        // ignore clicks that come too fast after the previous one
        double seconds = appData.secondsSince(lastClickTime);
        // Example: a tap 0.3 s after the last accepted one returns here. lastClickTime is only
        // updated below, so rejected taps do not extend the wait.
        if (seconds < 0.40f) {
            System.out.println(">>>> return from onClick...." + seconds);
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if (view == leaderboardButton) {
            try {
                loadingDialog.show("Getting leaderboard...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameRequests.sendLeaderboard(1, 2);
        } else if (view == scoreBoardButton) {
            // Skipped until a table snapshot has built players.
            if (players != null) {
                try {
                    loadingDialog.show("Getting scoreboard...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                gameRequests.sendScoreboardRequest(roomId);
            }
        } else if (view == magicBoxLayout) {
            // The box is disabled at once so a second tap cannot send another collect request. The
            // 1034 answer either keeps it closed with a new countdown or opens it again. The
            // number sent is one more than the boxes already collected.
            magicBoxLayout.setEnabled(false);
            try {
                loadingDialog.show("Collecting magic box...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameRequests.sendCollectMagicBox(PreferenceManager.getCollectedMagicBoxCount() + 1);
        } else if (view == cancelLobbyImage) {
            // The cross on the exit menu only slides the menu away.
            showExitMenu(View.GONE);
        } else if (view == exitLinear || view == exitToLobbyText) {
            // Hides the exit menu, then asks for the same confirmation the back key uses.
            showExitMenu(View.GONE);
            rejoinPopup.showRejoin("Alert", "Are you sure, you want to leave this table?", "Leave", "Stay");
            rejoinPopup.setListener(new RejoinPopup.ButtonCallback() {
                @Override
                public void onPositive(Dialog dialog) {
                    try {
                        dialog.dismiss();
                        loadingDialog.show("Leaving table...");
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
            // The back button opens the side menu rather than leaving the table.
            showExitMenu(View.VISIBLE);
        } else if (view == buddiesFrame) {
            startActivity(new Intent(this, FriendsActivity.class));
        } else if (view == userChipsLayout) {
            try {
                loadingDialog.show("Getting chips data...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameRequests.sendChipsList();
        }
        // Plays for every accepted click, including views that match no branch above.
        try {
            PreferenceManager.soundPlayer.playButtonClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing_screen_3deck);
        adManager = AdManager.getInstance(this);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Screen size is stored in PreferenceManager before any view is sized or styled below.
        PreferenceManager.screenHeight = displaymetrics.heightPixels;
        PreferenceManager.screenWidth = displaymetrics.widthPixels;
        ConsoleLogger.log(">>>> height:::::" + PreferenceManager.screenHeight);
        ConsoleLogger.log(">>>> width:::::" + PreferenceManager.screenWidth);
        appData = AppData.getInstance();
        gameRequests = GameRequests.getInstance();
        serverConnection = ServerConnection.getInstance();
        layoutHelper = LayoutHelper.getInstance();
        loadingDialog = new LoaderDialog(this);
        rejoinPopup = new RejoinPopup(this);
        notificationHelper = new NotificationHelper(this);
        // Views must be found before they are sized and styled. The handler must exist before
        // flushMessageQueue sends to it and before onResume hands it to the connection.
        findViews();
        initExitViews();
        layoutViews();
        applyTextSizes();
        initHandler();
        try {
            // Without a snapshot there is no table to show, so the screen closes. Its handler is
            // already set, and onDestroy then clears it.
            if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("data")) {
                finish();
                return;
            }
            // loadTable creates players and seatOffsets, which updatePlayersUi reads, so this
            // order is fixed. Queued messages are replayed only once the snapshot is in place,
            // because their handlers index both.
            loadTable(getIntent().getExtras().getString("data"));
            updatePlayersUi();
            flushMessageQueue();
            // Tournament tables start the magic box countdown at once. On other tables it starts
            // when the 1006 message charges the boot.
            if (isTournament) {
                startMagicBoxTimer();
            }
        } catch (JSONException e) {
            // A bad snapshot leaves the screen open with whatever loadTable had filled in before
            // the error.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println(">>>>> destroy activity........");
        // However the screen ends, its timers stop and the static handler lets go of it.
        for (Timer timer : new Timer[]{roundTimer, magicBoxTimer, turnTimer, dealTimer, maintenanceTimer}) {
            if (timer != null) timer.cancel();
        }
        // Another instance of this screen may already have put its own handler in the static
        // field, so only this instance's handler is cleared.
        if (messageHandler == ownHandler) messageHandler = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points the shared connection at this screen's handler again on every resume, so messages
        // come back here after another screen has been in front.
        serverConnection.setHandler(messageHandler);
        serverConnection.attach(this, loadingDialog);
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes this app's posted notifications, such as the turn reminder that
            // handleTurnBegin posts while another app is in front.
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dealCardToSeat1() {
        // Moves place 1's deal card by the offset from the center to place 1's seat, with a
        // quarter turn counter-clockwise, over 140 ms. The set has no fill, so the card snaps back
        // when it ends and can carry the next card. startDealTimer only comes back to this place
        // every 240 ms.
        int yOffset0 = seatPositions[1][1] - centerPosition[1];
        int xOffset0 = seatPositions[1][0] - centerPosition[0];

        AnimationSet animationSet = new AnimationSet(true);

        TranslateAnimation translateAnimation = new TranslateAnimation(0, xOffset0, 0, yOffset0);
        translateAnimation.setDuration(140);

        RotateAnimation rotateAnimation = new RotateAnimation(0, -90,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(140);

        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(translateAnimation);

        animCards[1].setVisibility(View.VISIBLE);
        animCards[1].startAnimation(animationSet);
    }

    /**
     * Starts three 300 ms turn-and-slide animations on the thrown cards at places 5, 3 and 0,
     * using scaled offsets and pivots. None of them fills after, so each view returns to its rest
     * pose at the end. handleCapture pairs it with a move of the whole table layout toward place 1
     * or place 2.
     */
    private void animateLeftSeats() {
        AnimationSet animationSet0 = new AnimationSet(true);
        RotateAnimation rotateAnimation0 = new RotateAnimation(0, -90, Animation.RELATIVE_TO_SELF, 0.10f, Animation.RELATIVE_TO_SELF, 0.70f);
        rotateAnimation0.setDuration(300);

        TranslateAnimation trans2 = new TranslateAnimation(0, -PreferenceManager.scaleWidth(25), 0, PreferenceManager.scaleWidth(78));
        trans2.setDuration(300);

        animationSet0.addAnimation(rotateAnimation0);
        animationSet0.addAnimation(trans2);

        AnimationSet animationSet2 = new AnimationSet(true);
        RotateAnimation rotateAnimation2 = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation2.setDuration(300);

        TranslateAnimation trans4 = new TranslateAnimation(0, PreferenceManager.scaleHeight(-181), 0, 0);
        trans4.setDuration(300);

        animationSet2.addAnimation(rotateAnimation2);
        animationSet2.addAnimation(trans4);

        AnimationSet animationSet3 = new AnimationSet(true);
        RotateAnimation rotateAnimation3 = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.20f, Animation.RELATIVE_TO_SELF, 0.10f);
        rotateAnimation3.setDuration(300);

        TranslateAnimation trans6 = new TranslateAnimation(0, 0, 0, PreferenceManager.scaleHeight(-30));
        trans6.setDuration(300);

        animationSet3.addAnimation(rotateAnimation3);
        animationSet3.addAnimation(trans6);

        // Each animation set is started on exactly one view, so no set is shared between views.
        thrownCards[5].startAnimation(animationSet2);
        thrownCards[3].startAnimation(animationSet0);
        thrownCards[0].startAnimation(animationSet3);
    }

    private void moveTableCardsToSeat1() {
        // Slides the whole table card layout by the offset from the center to place 1's seat over
        // 500 ms, then hides every thrown card when it ends. Example: a seat at (100, 300) and a
        // center at (600, 400) give a move of 500 px left and 100 px up.
        int xOffset0 = seatPositions[1][0] - centerPosition[0];
        int yOffset0 = seatPositions[1][1] - centerPosition[1];
        TranslateAnimation translateAnimation = new TranslateAnimation(0, xOffset0, 0, yOffset0);
        translateAnimation.setDuration(500);
        tableCardsLayout.startAnimation(translateAnimation);
        // The listener is attached right after the start and still fires, because the animation
        // only runs on later frames.
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearThrownCards();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void moveTableCardsToSeat2() {
        // The same 500 ms move toward place 2's seat, which also clears the thrown cards at its
        // end.
        int xOffset0 = seatPositions[2][0] - centerPosition[0];
        int yOffset0 = seatPositions[2][1] - centerPosition[1];
        TranslateAnimation translateAnimation = new TranslateAnimation(0, xOffset0, 0, yOffset0);
        translateAnimation.setDuration(500);
        tableCardsLayout.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearThrownCards();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void dealCardToSeat2() {
        // The same 140 ms flight with a counter-clockwise quarter turn as for place 1, aimed at
        // place 2's seat.
        int yOffset0 = seatPositions[2][1] - centerPosition[1];
        int xOffset0 = seatPositions[2][0] - centerPosition[0];

        AnimationSet animationSet = new AnimationSet(true);

        TranslateAnimation translateAnimation = new TranslateAnimation(0, xOffset0, 0, yOffset0);
        translateAnimation.setDuration(140);

        RotateAnimation rotateAnimation = new RotateAnimation(0, -90,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(140);

        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(translateAnimation);

        animCards[2].setVisibility(View.VISIBLE);
        animCards[2].startAnimation(animationSet);
    }

    private void dealCardToSeat5() {
        // Place 5's deal card turns a quarter turn clockwise. Places 4 and 5 turn the opposite way
        // from places 1 and 2.
        int xOffset0 = seatPositions[5][0] - centerPosition[0];
        int yOffset0 = seatPositions[5][1] - centerPosition[1];

        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, xOffset0, 0, yOffset0);
        translateAnimation.setDuration(140);

        RotateAnimation rotateAnimation = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(140);

        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(translateAnimation);

        animCards[5].setVisibility(View.VISIBLE);
        animCards[5].startAnimation(animationSet);
    }

    private void animateRightSeats() {
        // Mirror of animateLeftSeats. Place 1 takes the place of place 5 for the half turn,
        // sliding by +181 scaled units. Place 3 slides right and down, and place 0 turns the other
        // way. handleCapture uses it with the moves toward places 4 and 5.
        AnimationSet animationSet0 = new AnimationSet(true);
        RotateAnimation rotateAnimation0 = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.85f, Animation.RELATIVE_TO_SELF, 0.70f);
        rotateAnimation0.setDuration(300);

        TranslateAnimation trans2 = new TranslateAnimation(0, PreferenceManager.scaleWidth(25), 0, PreferenceManager.scaleWidth(78));
        trans2.setDuration(300);

        animationSet0.addAnimation(rotateAnimation0);
        animationSet0.addAnimation(trans2);

        AnimationSet animationSet2 = new AnimationSet(true);
        RotateAnimation rotateAnimation2 = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation2.setDuration(300);

        TranslateAnimation trans4 = new TranslateAnimation(0, PreferenceManager.scaleHeight(181), 0, 0);
        trans4.setDuration(300);

        animationSet2.addAnimation(rotateAnimation2);
        animationSet2.addAnimation(trans4);

        AnimationSet animationSet3 = new AnimationSet(true);
        RotateAnimation rotateAnimation3 = new RotateAnimation(0, -90, Animation.RELATIVE_TO_SELF, 0.70f, Animation.RELATIVE_TO_SELF, 0.20f);
        rotateAnimation3.setDuration(300);

        TranslateAnimation trans6 = new TranslateAnimation(0, 0, 0, PreferenceManager.scaleHeight(-30));
        trans6.setDuration(300);

        animationSet3.addAnimation(rotateAnimation3);
        animationSet3.addAnimation(trans6);

        thrownCards[1].startAnimation(animationSet2);
        thrownCards[3].startAnimation(animationSet0);
        thrownCards[0].startAnimation(animationSet3);
    }

    private void moveTableCardsToSeat5() {
        // The same 500 ms table move toward place 5's seat, clearing the thrown cards at its end.
        int xOffset0 = seatPositions[5][0] - centerPosition[0];
        int yOffset0 = seatPositions[5][1] - centerPosition[1];
        TranslateAnimation translateAnimation = new TranslateAnimation(0, xOffset0, 0, yOffset0);
        translateAnimation.setDuration(500);
        tableCardsLayout.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearThrownCards();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void moveTableCardsToSeat4() {
        // The same 500 ms table move toward place 4's seat, clearing the thrown cards at its end.
        int xOffset0 = seatPositions[4][0] - centerPosition[0];
        int yOffset0 = seatPositions[4][1] - centerPosition[1];
        TranslateAnimation translateAnimation = new TranslateAnimation(0, xOffset0, 0, yOffset0);
        translateAnimation.setDuration(500);
        tableCardsLayout.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearThrownCards();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void dealCardToSeat4() {
        // Place 4's deal card flies to its seat with a clockwise quarter turn over 140 ms.
        int xOffset0 = seatPositions[4][0] - centerPosition[0];
        int yOffset0 = seatPositions[4][1] - centerPosition[1];

        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, xOffset0, 0, yOffset0);
        translateAnimation.setDuration(140);

        RotateAnimation rotateAnimation = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(140);

        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(translateAnimation);

        animCards[4].setVisibility(View.VISIBLE);
        animCards[4].startAnimation(animationSet);
    }

    // replays messages that arrived before this screen had its handler
    private void flushMessageQueue() {
        // Oldest first, in the order the server sent them. sendMessage only queues, so these
        // events are handled after onCreate returns.
        while (!appData.messageQueue.isEmpty()) {
            // remove(0) takes each message out of the shared queue, so nothing is replayed twice.
            // finishActivity empties the same queue when the table ends.
            messageHandler.sendMessage(appData.messageQueue.remove(0));
        }
    }

    private void layoutViews() {
        // Sizes and margins are design units passed through PreferenceManager.scaleWidth and
        // scaleHeight. Square controls use the same scale for both sides so they stay square on
        // any screen.
        layoutHelper.setLayoutParams(topLeftPanel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleWidth(15), PreferenceManager.scaleWidth(15), 0, 0);
        layoutHelper.setLayoutParams(topRightPanel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(15), PreferenceManager.scaleWidth(15), 0);
        layoutHelper.setSize(backButton, PreferenceManager.scaleWidth(77), PreferenceManager.scaleWidth(77));
        layoutHelper.setLayoutParams(leaderboardButton, PreferenceManager.scaleWidth(77), PreferenceManager.scaleWidth(77), 0, 0, PreferenceManager.scaleWidth(15), 0);
        layoutHelper.setLayoutParams(friendsButton, PreferenceManager.scaleWidth(77), PreferenceManager.scaleWidth(77), 0, 0, 0, 0);
        layoutHelper.setLayoutParams(scoreBoardButton, PreferenceManager.scaleWidth(77), PreferenceManager.scaleWidth(77), 0, 0, PreferenceManager.scaleWidth(15), 0);

        layoutHelper.setLayoutParams(buddiesCountFrame, PreferenceManager.scaleHeight(40), PreferenceManager.scaleHeight(40), 0, PreferenceManager.scaleHeight(-10), PreferenceManager.scaleWidth(-15), 0);
        layoutHelper.setLayoutParams(userChipsLayout, PreferenceManager.scaleWidth(250), PreferenceManager.scaleWidth(85), PreferenceManager.scaleWidth(15), 0, 0, 0);
        layoutHelper.setLayoutParams(playingTableLayout, PreferenceManager.scaleWidth(1100), PreferenceManager.scaleHeight(560), 0, PreferenceManager.scaleHeight(20), 0, 0);

        layoutHelper.setLayoutParams(mainPlayingLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.scaleWidth(54), PreferenceManager.scaleHeight(20), PreferenceManager.scaleWidth(54), 0);
        layoutHelper.setLayoutParams(userCardsLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, -PreferenceManager.scaleHeight(30));

        layoutHelper.setLayoutParams(roundInfoLayout, PreferenceManager.scaleWidth(228), PreferenceManager.scaleHeight(120), PreferenceManager.scaleWidth(15), PreferenceManager.scaleWidth(10), 0, 0);
        layoutHelper.setLayoutParams(findViewById(R.id.betLayout), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, PreferenceManager.scaleWidth(10));
        layoutHelper.setLayoutParams(betChipsIcon, PreferenceManager.scaleWidth(20), PreferenceManager.scaleWidth(20), 0, 0, PreferenceManager.scaleWidth(7), 0);

        // The bid panel is as wide as the table layout, 1100 scaled units.
        layoutHelper.setSize(bidSelectionLayout, PreferenceManager.scaleWidth(1100), PreferenceManager.scaleHeight(400));

        layoutHelper.setLayoutParams(bidTableLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.scaleWidth(30), PreferenceManager.scaleHeight(25), PreferenceManager.scaleWidth(30), PreferenceManager.scaleHeight(25));
        layoutHelper.setLayoutParams(makeBidText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleHeight(30), 0, 0);

        layoutHelper.setLayoutParams(magicBoxLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(10), PreferenceManager.scaleWidth(35), 0);
        layoutHelper.setLayoutParams(magicBoxImage, PreferenceManager.scaleWidth(90), PreferenceManager.scaleWidth(90), 0, 0, PreferenceManager.scaleWidth(10), 0);
        layoutHelper.setLayoutParams(buddiesFrame, PreferenceManager.scaleHeight(77), PreferenceManager.scaleHeight(77), 0, 0, PreferenceManager.scaleWidth(14), 0);
        layoutHelper.setSize(timeOutImage, PreferenceManager.scaleWidth(450), PreferenceManager.scaleHeight(207));
    }

    private void refreshMagicBox() {
        // Restores the box from preferences when the screen is built. The box opens only when no
        // time is left and fewer boxes were collected than have run out. Otherwise it shows a
        // closed countdown.
        magicBoxRemaining = PreferenceManager.getRunningMagicBoxTime();
        if (magicBoxRemaining <= 0 && PreferenceManager.getCollectedMagicBoxCount() < PreferenceManager.getTimedOutMagicBoxCount()) {
            magicBoxLayout.setEnabled(true);
            magicBoxTimeText.setText("Collect\nBonus");
            magicBoxImage.setImageResource(R.drawable.icn_open_magic_box);
        } else {
            // With no saved time, the period is 150 s for each box collected, or 150 s before the
            // first one. Example: two boxes collected gives 300 s, shown as "05:00".
            if (magicBoxRemaining == 0) {
                if (PreferenceManager.getCollectedMagicBoxCount() > 0) {
                    magicBoxRemaining = PreferenceManager.getCollectedMagicBoxCount() * 150L;
                } else {
                    magicBoxRemaining = 150;
                }
            }
            // The cast applies to magicBoxRemaining before the division, so these are plain int
            // minutes and seconds.
            int minute = (int) magicBoxRemaining / 60;
            int secs = (int) magicBoxRemaining % 60;
            magicBoxTimeText.setText(String.format("%02d", minute) + ":" + String.format("%02d", secs));
            magicBoxLayout.setEnabled(false);
        }
    }

    // maps every seat to its place on screen, the local player always at 0
    private void computeSeatOrder() {
        // Only places 1 to 5 are written here, and the caller sets the local seat's own entry to
        // 0. The local seat must already be in players. Example: local seat 2 gives seat 3 place
        // 1, seat 4 place 2, seat 5 place 3, seat 0 place 4 and seat 1 place 5.
        int seatNumber = getSeatNumber();
        System.out.println(">>> seat no::::" + seatNumber);
        for (int offset = 1; offset < 6; offset++) {
            int seatIndex = (seatNumber + offset) % 6;
            seatOffsets[seatIndex] = offset;
            System.out.println(">>> seat no 111::::" + seatIndex);
        }
    }

    private void applyTextSizes() {
        // COMPLEX_UNIT_PX makes each scaled value count as raw pixels, with no further density
        // conversion.
        makeBidText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(38));
        betText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(22));
        bootValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(22));
        roundNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(22));
        plusChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(22));
        instructionsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(34));
        maintenanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(26));
        userChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(26));

        magicBoxTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(22));
        buddiesCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(20));

        makeBidText.setTypeface(PreferenceManager.fontTypeface);
        maintenanceText.setTypeface(PreferenceManager.fontTypeface);
        betText.setTypeface(PreferenceManager.fontTypeface);
        bootValueText.setTypeface(PreferenceManager.fontTypeface);
        roundNumberText.setTypeface(PreferenceManager.fontTypeface);
        instructionsText.setTypeface(PreferenceManager.fontTypeface);
        magicBoxTimeText.setTypeface(PreferenceManager.fontTypeface);
        buddiesCountText.setTypeface(PreferenceManager.fontTypeface);
    }

    private void updatePlayersUi() {
        // Draws every occupied seat at its place from players. Empty seats keep the invite look
        // that findViews gave them. It needs seatOffsets already computed, so it runs after
        // loadTable.
        for (int i = 0; i < 6; i++) {
            String seat = "s" + i;
            if (players.containsKey(seat)) {
                PlayerInfo player = players.get(seat);
                System.out.println(">>>> set user data::::" + i + "::::" + player.getName());
                userNameTexts[seatOffsets[i]].setText(player.getName());

                System.out.println(">>>>> ppppppp::::" + player.getProfilePic());
                // Only a non-empty picture address is loaded. Glide shows the default avatar until
                // the image arrives.
                if (player.getProfilePic() != null && !player.getProfilePic().equalsIgnoreCase("")) {
                    Glide.with(this).load(player.getProfilePic())
                            .apply(new RequestOptions().placeholder(R.drawable.user_default)).into(profileImages[seatOffsets[i]]);
                }

                userChipsTexts[seatOffsets[i]].setText(appData.formatNumber(player.getChips()));
                userChipsTexts[seatOffsets[i]].setVisibility(View.VISIBLE);
                userChipsLayouts[seatOffsets[i]].setVisibility(View.VISIBLE);
                bidLayouts[seatOffsets[i]].setVisibility(View.VISIBLE);
            }
        }

        // Fewer than six players means the table is still filling. handleUserJoined hides this
        // text once six seats are taken.
        if (players.size() < 6) {
            instructionsText.setText("Waiting for other players...");
            instructionsText.setVisibility(View.VISIBLE);
        }

        // Only pending friend requests decide the badge here, while findViews and the 1042 branch
        // also count online friends.
        if (PreferenceManager.getFriendRequestCount() > 0) {
            buddiesCountFrame.setVisibility(View.VISIBLE);
        } else {
            buddiesCountFrame.setVisibility(View.GONE);
        }
    }

    // groups the hand by suit, each suit ordered by rank
    private void sortHandCards() {
        // The hand is rebuilt from the four groups, so a card whose first character is none of the
        // suit codes drops out. Example: cards starting K, C, K come out as the C card, then the
        // two K cards in rank order.
        ArrayList<String> clubs = new ArrayList<>();
        ArrayList<String> diamond = new ArrayList<>();
        ArrayList<String> hearts = new ArrayList<>();
        ArrayList<String> spades = new ArrayList<>();

        for (int i = 0; i < handCards.size(); i++) {
            if (handCards.get(i).charAt(0) == suitChars[0]) {
                clubs.add(handCards.get(i));
            } else if (handCards.get(i).charAt(0) == suitChars[1]) {
                diamond.add(handCards.get(i));
            } else if (handCards.get(i).charAt(0) == suitChars[2]) {
                hearts.add(handCards.get(i));
            } else if (handCards.get(i).charAt(0) == suitChars[3]) {
                spades.add(handCards.get(i));
            }
        }
        sortByRank(clubs);
        sortByRank(diamond);
        sortByRank(hearts);
        sortByRank(spades);

        handCards.clear();
        handCards.addAll(clubs);
        handCards.addAll(diamond);
        handCards.addAll(hearts);
        handCards.addAll(spades);
    }

    // deals 78 cards around the table, one seat every 40 ms
    private void startDealTimer() {
        // Any deal still running is stopped first, so a repeated deal message restarts the deal
        // from the first tick.
        if (dealTimer != null) {
            dealTimer.cancel();
            dealTimer = null;
        }
        dealTick = 0;
        dealSeat = 0;
        dealTimer = new Timer();
        cardsDealtToUser = 0;
        // Ticks start at once and repeat every 40 ms on the timer thread, and each tick hands its
        // work to the UI thread. Places are served 0 to 5 in turn, so each place gets a card every
        // 240 ms and 13 cards over the 78 ticks.
        dealTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each place has its own deal method because offsets and rotations differ.
                        // Only place 0's method also grows the shown hand when its card lands.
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
                        } else if (dealSeat == 4) {
                            dealCardToSeat4();
                            try {
                                PreferenceManager.soundPlayer.playCardSound();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (dealSeat == 5) {
                            dealCardToSeat5();
                            try {
                                PreferenceManager.soundPlayer.playCardSound();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        dealSeat++;
                        if (dealSeat >= 6) {
                            dealSeat = 0;
                        }
                        dealTick++;
                        // Example: place 0's last card goes out on tick 72, at about 2880 ms, and
                        // lands 140 ms later. The 78th tick runs at about 3080 ms, so that landing
                        // has passed before the hand is sorted and fully laid out.
                        if (dealTick >= 78) {
                            if (dealTimer != null) {
                                dealTimer.cancel();
                                dealTimer = null;
                            }
                            // The hand is sorted only after the deal. While dealing,
                            // layoutHandCards(cardsDealtToUser) shows cards in the order the server sent
                            // them.
                            sortHandCards();
                            // Hides the six deal cards and the dealing message before the sorted
                            // hand is drawn.
                            clearDealCards();
                            layoutHandCards(handCards.size());
                        }
                    }
                });
            }
        }, 0, 40);
    }

    private void animateMagicBoxChips() {
        // Flies the 13 magic chips from the box to the top chip counter, one every 80 ms, each for
        // 1000 ms. The offsets are the counter's window position minus the box image's, so each
        // chip ends over the counter.
        final int pointX = userChipsPosition[0] - magicBoxPosition[0];
        final int pointY = userChipsPosition[1] - magicBoxPosition[1];

        try {
            PreferenceManager.soundPlayer.playChipsSound();
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < magicChips.length; i++) {
            final int d = i;
            // new Handler() binds to the current thread's looper. That is the UI thread here,
            // since this runs from the 1034 branch of the handler created in onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TranslateAnimation transSlate = new TranslateAnimation(0, pointX, 0, pointY);
                    transSlate.setDuration(1000);
                    magicChips[d].setVisibility(View.VISIBLE);
                    magicChips[d].startAnimation(transSlate);

                    // Example: the last chip starts at 12 × 80 = 960 ms and the counter text is
                    // refreshed from stored chips then. The countdown restarts 1000 ms later, at
                    // 1960 ms, as that chip lands, and startMagicBoxTimer hides the chips.
                    if (d == magicChips.length - 1) {
                        userChipsText.setText("" + appData.formatNumber(PreferenceManager.getUserChips()));

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startMagicBoxTimer();
                            }
                        }, 1000);
                    }
                }
            }, i * 80);
        }
    }

    /**
     * Restarts the magic box countdown and hides chips left over from animateMagicBoxChips. Each tick
     * shows the current value and then lowers it, so 150 shows "02:30" first and the box opens on
     * the tick after it reaches 0, 150 s later.
     */
    private void startMagicBoxTimer() {
        // Cancelling first keeps a single countdown, because onCreate, the 1006 branch, loadTable
        // and animateMagicBoxChips can all start it.
        if (magicBoxTimer != null) {
            magicBoxTimer.cancel();
            magicBoxTimer = null;
        }
        magicBoxTimer = new Timer();
        // The chips are cleared here because their translate animations do not fill, so they
        // return to the box and stay visible after landing.
        for (int i = 0; i < magicChips.length; i++) {
            if (magicChips[i].getAnimation() != null) {
                magicChips[i].clearAnimation();
            }
            magicChips[i].setVisibility(View.GONE);
        }
        magicBoxTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reaching zero opens the box, stops this timer and raises the timed-out
                        // count. refreshMagicBox compares that count with the collected count to
                        // decide whether a later screen shows the box open.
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
                            PreferenceManager.setTimedOutMagicBoxCount(PreferenceManager.getTimedOutMagicBoxCount() + 1);
                        } else {
                            int minute = (int) magicBoxRemaining / 60;
                            int secs = (int) magicBoxRemaining % 60;
                            magicBoxTimeText.setText(String.format("%02d", minute) + ":" + String.format("%02d", secs));
                            magicBoxRemaining--;
                        }
                        // Saved on every tick, so the value outlives the screen and
                        // refreshMagicBox starts from it.
                        PreferenceManager.setRunningMagicBoxTime(magicBoxRemaining);
                    }
                });
            }
        }, 0, 1000);
    }

    final void showTimeOutIcon() {
        // Grows the time-out image from 0.7 to 1.2 times its size over 1000 ms. It also moves it
        // by an offset made from half the screen width and place 3's height above the center, and
        // hides it when done.
        int yOffset = seatPositions[3][1] - centerPosition[1] - PreferenceManager.scaleHeight(100);
        int xOffset = PreferenceManager.screenWidth / 2 - PreferenceManager.scaleWidth(200);

        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation sAnim = new ScaleAnimation(0.7f, 1.2f, 0.7f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        sAnim.setDuration(1000);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, xOffset, 0, yOffset);
        translateAnimation.setDuration(1000);
        animationSet.addAnimation(sAnim);
        animationSet.addAnimation(translateAnimation);

        timeOutImage.setVisibility(View.VISIBLE);
        timeOutImage.startAnimation(animationSet);

        // Set after the start, the listener still fires, because the set has not run a frame yet.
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

    private void throwCardSeat0() {
        // Shows place 0's thrown card rising from the local seat's height to its rest point with
        // one full spin over 300 ms. Only a vertical offset is used, so the card travels straight
        // up, and fillAfter keeps the final pose.
        thrownCards[0].setVisibility(View.VISIBLE);

        AnimationSet animationSet = new AnimationSet(true);

        TranslateAnimation myAnim = new TranslateAnimation(0, 0, seatPositions[0][1] - centerPosition[1], 0);
        myAnim.setDuration(300);
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        animationSet.setFillAfter(true);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(myAnim);
        // bringToFront draws the newest thrown card above the cards already on the table.
        thrownCards[0].bringToFront();
        thrownCards[0].startAnimation(animationSet);

        try {
            PreferenceManager.soundPlayer.playCardSound();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void throwCardSeat1() {
        // The same spin for place 1 over 400 ms. The card starts at the offset from the center to
        // place 1's seat and ends at its own rest point.
        thrownCards[1].setVisibility(View.VISIBLE);
        AnimationSet animationSet = new AnimationSet(true);
        int xOffset0 = seatPositions[1][0] - centerPosition[0];
        int yOffset0 = seatPositions[1][1] - centerPosition[1];

        TranslateAnimation myAnim = new TranslateAnimation(xOffset0, 0, yOffset0, 0);
        myAnim.setDuration(400);

        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(400);

        animationSet.setFillAfter(true);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(myAnim);

        thrownCards[1].bringToFront();
        thrownCards[1].startAnimation(animationSet);
    }

    private void throwCardSeat2() {
        // Place 2's throw over 400 ms, starting from the offset from the center to place 2's seat.
        thrownCards[2].setVisibility(View.VISIBLE);
        AnimationSet animationSet = new AnimationSet(true);
        int xOffset0 = seatPositions[2][0] - centerPosition[0];
        int yOffset0 = seatPositions[2][1] - centerPosition[1];

        TranslateAnimation myAnim = new TranslateAnimation(xOffset0, 0, yOffset0, 0);
        myAnim.setDuration(400);

        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(400);

        animationSet.setFillAfter(true);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(myAnim);

        thrownCards[2].bringToFront();
        thrownCards[2].startAnimation(animationSet);
    }

    private void throwCardSeat5() {
        // Place 5's throw over 400 ms, starting from the offset from the center to place 5's seat.
        thrownCards[5].setVisibility(View.VISIBLE);
        AnimationSet animationSet = new AnimationSet(true);
        int xOffset0 = seatPositions[5][0] - centerPosition[0];
        int yOffset0 = seatPositions[5][1] - centerPosition[1];

        TranslateAnimation myAnim = new TranslateAnimation(xOffset0, 0, yOffset0, 0);
        myAnim.setDuration(400);

        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(400);

        animationSet.setFillAfter(true);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(myAnim);

        thrownCards[5].bringToFront();
        thrownCards[5].startAnimation(animationSet);
    }

    private void throwCardSeat4() {
        // Unlike the other places, place 4 measures its start from its own thrown card's recorded
        // position rather than from the center.
        thrownCards[4].setVisibility(View.VISIBLE);
        AnimationSet animationSet = new AnimationSet(true);
        int xOffset0 = seatPositions[4][0] - cardPositions[4][0];
        int yOffset0 = seatPositions[4][1] - cardPositions[4][1];

        TranslateAnimation myAnim = new TranslateAnimation(xOffset0, 0, yOffset0, 0);
        myAnim.setDuration(400);

        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(400);

        animationSet.setFillAfter(true);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(myAnim);

        thrownCards[4].bringToFront();
        thrownCards[4].startAnimation(animationSet);
    }

    private void throwCardSeat3() {
        // Place 3's card comes in vertically only, over 300 ms, like place 0's.
        thrownCards[3].setVisibility(View.VISIBLE);
        AnimationSet animationSet = new AnimationSet(true);
        int yOffset0 = seatPositions[3][1] - centerPosition[1];

        TranslateAnimation myAnim = new TranslateAnimation(0, 0, yOffset0, 0);
        myAnim.setDuration(300);

        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);

        animationSet.setFillAfter(true);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(myAnim);

        thrownCards[3].bringToFront();
        thrownCards[3].startAnimation(animationSet);
    }

    private void animateRightSweep() {
        // Three 300 ms turn-and-slide animations on places 1, 0 and 5, which handleCapture plays
        // when place 3 takes the trick. Slides are 88 to 151 scaled units, and none fills after.
        AnimationSet animationSet0 = new AnimationSet(true);
        RotateAnimation rotateAnimation0 = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.90f, Animation.RELATIVE_TO_SELF, 0.32f);
        rotateAnimation0.setDuration(300);

        TranslateAnimation trans2 = new TranslateAnimation(0, PreferenceManager.scaleWidth(88), 0, 0);
        trans2.setDuration(300);

        animationSet0.addAnimation(rotateAnimation0);
        animationSet0.addAnimation(trans2);

        AnimationSet animationSet2 = new AnimationSet(true);
        RotateAnimation rotateAnimation2 = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation2.setDuration(300);

        TranslateAnimation trans4 = new TranslateAnimation(0, 0, 0, PreferenceManager.scaleHeight(-151));
        trans4.setDuration(300);

        animationSet2.addAnimation(rotateAnimation2);
        animationSet2.addAnimation(trans4);

        AnimationSet animationSet3 = new AnimationSet(true);
        RotateAnimation rotateAnimation3 = new RotateAnimation(0, -90, Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 0.30f);
        rotateAnimation3.setDuration(300);

        TranslateAnimation trans6 = new TranslateAnimation(0, PreferenceManager.scaleWidth(-89), 0, 0);
        trans6.setDuration(300);

        animationSet3.addAnimation(rotateAnimation3);
        animationSet3.addAnimation(trans6);

        thrownCards[1].startAnimation(animationSet0);
        thrownCards[0].startAnimation(animationSet2);
        thrownCards[5].startAnimation(animationSet3);
    }

    private void animateRightSweepSeat0() {
        // Moves the table layout by the center's offset from place 0, the reverse of the path from
        // the center to place 0, over 500 ms. It clears the thrown cards at its end, and
        // handleCapture runs it for place 3.
        int yOffset0 = centerPosition[1] - seatPositions[0][1];
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, yOffset0);
        translateAnimation.setDuration(500);
        tableCardsLayout.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearThrownCards();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void dealCardToSeat3() {
        // Place 3's deal card flies straight to its seat without turning.
        int yOffset0 = seatPositions[3][1] - centerPosition[1];
        int xOffset0 = seatPositions[3][0] - centerPosition[0];

        TranslateAnimation translateAnimation = new TranslateAnimation(0, xOffset0, 0, yOffset0);
        translateAnimation.setDuration(140);

        animCards[3].setVisibility(View.VISIBLE);
        animCards[3].startAnimation(translateAnimation);
    }

    private void vibrate() {
        // Buzzes for 500 ms. From API 26 it uses the VibrationEffect call, and before that the
        // older call that takes a duration.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500);
        }
    }

    private void animateLeftSweep() {
        // Used when place 0 takes the trick: places 1, 3 and 5 turn while sliding 89 or 151 scaled
        // units over 300 ms.
        AnimationSet animationSet0 = new AnimationSet(true);
        RotateAnimation rotateAnimation0 = new RotateAnimation(0, -90, Animation.RELATIVE_TO_SELF, 0.90f, Animation.RELATIVE_TO_SELF, 0.70f);
        rotateAnimation0.setDuration(300);

        TranslateAnimation trans2 = new TranslateAnimation(0, PreferenceManager.scaleWidth(89), 0, 0);
        trans2.setDuration(300);

        animationSet0.addAnimation(rotateAnimation0);
        animationSet0.addAnimation(trans2);

        AnimationSet animationSet2 = new AnimationSet(true);
        RotateAnimation rotateAnimation2 = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation2.setDuration(300);

        TranslateAnimation trans4 = new TranslateAnimation(0, 0, 0, PreferenceManager.scaleHeight(151));
        trans4.setDuration(300);

        animationSet2.addAnimation(rotateAnimation2);
        animationSet2.addAnimation(trans4);

        AnimationSet animationSet3 = new AnimationSet(true);
        RotateAnimation rotateAnimation3 = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.10f, Animation.RELATIVE_TO_SELF, 0.70f);
        rotateAnimation3.setDuration(300);

        TranslateAnimation trans6 = new TranslateAnimation(0, PreferenceManager.scaleWidth(-89), 0, 0);
        trans6.setDuration(300);

        animationSet3.addAnimation(rotateAnimation3);
        animationSet3.addAnimation(trans6);

        thrownCards[1].startAnimation(animationSet0);
        thrownCards[3].startAnimation(animationSet2);
        thrownCards[5].startAnimation(animationSet3);
    }

    private void animateSeat3Sweep() {
        // Moves the table layout left by half the screen width and vertically by the center's
        // offset from place 3, over 500 ms. It sets no end listener, and handleCapture hides the
        // thrown cards itself before starting it.
        int yOffset0 = centerPosition[1] - seatPositions[3][1];
        int xOffset3 = 0 - PreferenceManager.screenWidth / 2;
        TranslateAnimation translateAnimation = new TranslateAnimation(0, xOffset3, 0, yOffset0);
        translateAnimation.setDuration(500);
        tableCardsLayout.startAnimation(translateAnimation);
    }

    private void dealCardToSeat0() {
        // Place 0's deal card flies straight to the local seat. Its end listener is what grows the
        // visible hand during the deal.
        int yOffset0 = seatPositions[0][1] - centerPosition[1];
        int xOffset0 = seatPositions[0][0] - centerPosition[0];

        TranslateAnimation translateAnimation = new TranslateAnimation(0, xOffset0, 0, yOffset0);
        translateAnimation.setDuration(140);

        animCards[0].setVisibility(View.VISIBLE);
        animCards[0].startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // one more card reached the local player's hand
                cardsDealtToUser++;
                try {
                    // layoutHandCards reads the first cardsDealtToUser entries of handCards. The
                    // catch absorbs a count larger than the hand, for example after handCards was
                    // cleared during a deal.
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

    private void clearDealCards() {
        // Clears any animation still attached to each of the six deal cards and hides them. The
        // dealing message is cleared in the same loop.
        for (int i = 0; i < 6; i++) {
            if (animCards[i].getAnimation() != null) {
                animCards[i].clearAnimation();
            }
            animCards[i].setVisibility(View.INVISIBLE);

            instructionsText.setText("");
            instructionsText.setVisibility(View.GONE);
        }
    }

    final void clearTurnAnimations() {
        // Stops every turn ring and hides every progress bar and star layout at all six places.
        // startTurnCountdown then marks only the seat whose turn it is.
        System.out.println(">>>> turn clear turn anims......");
        for (int i = 0; i < 6; i++) {
            if (turnRings[i].getAnimation() != null) {
                turnRings[i].clearAnimation();
            }
            turnRings[i].setVisibility(View.GONE);

            if (turnProgress[i].getAnimation() != null) {
                turnProgress[i].clearAnimation();
            }
            turnProgress[i].setVisibility(View.INVISIBLE);
            chipsLayouts[i].setVisibility(View.INVISIBLE);
        }
    }

    private void resetBidLabels() {
        for (int i = 0; i < 6; i++) {
            // Each label reads captured over bid, so a new round starts at "0/0" for every place.
            bidCountTexts[i].setText("0/0");
        }
    }

    private void findViews() {
        // Looks views up by building ids from a base name and the place number, such as
        // "txtUserName3". The layout needs one of each id for places 0 to 5, plus card0 to card12
        // and bid1 to bid13.
        for (int i = 0; i < 6; i++) {
            int idName = getResources().getIdentifier("txtUserName" + i, "id", this.getPackageName());
            int idchips = getResources().getIdentifier("txtUserChips" + i, "id", this.getPackageName());
            getResources().getIdentifier("icnChips" + i, "id", this.getPackageName());
            int idprofImg = getResources().getIdentifier("imgProfilePic" + i, "id", this.getPackageName());
            int iduserLayout = getResources().getIdentifier("usersMainLayout" + i, "id", this.getPackageName());
            int idchipsAndBidLayout = getResources().getIdentifier("chipsAndBidLayout" + i, "id", this.getPackageName());
            int idchipsLayout = getResources().getIdentifier("chipsLayout" + i, "id", this.getPackageName());
            int idAnimCard = getResources().getIdentifier("animCard" + i, "id", this.getPackageName());
            int idbidLayout = getResources().getIdentifier("bidLayout" + i, "id", this.getPackageName());
            int idBidText = getResources().getIdentifier("txtBid" + i, "id", this.getPackageName());
            int idThrownCard = getResources().getIdentifier("thrownCard" + i, "id", this.getPackageName());
            int idProgress = getResources().getIdentifier("turnProgress" + i, "id", this.getPackageName());
            int idprogStarLayout = getResources().getIdentifier("progStarLayout" + i, "id", this.getPackageName());
            int idProgStarImage = getResources().getIdentifier("imgProgStar" + i, "id", this.getPackageName());
            int idUserImageFrame = getResources().getIdentifier("userImageFrame" + i, "id", this.getPackageName());
            int idTurnRing = getResources().getIdentifier("turnRing" + i, "id", this.getPackageName());

            // Empty-seat look: the "Invite" name, the invite image, and hidden chips and bid.
            // updatePlayersUi and handleUserJoined replace it for occupied seats.
            userNameTexts[i] = (TextView) findViewById(idName);
            userNameTexts[i].setSingleLine();
            userNameTexts[i].setText("Invite");
            userChipsTexts[i] = (TextView) findViewById(idchips);
            userChipsTexts[i].setVisibility(View.GONE);
            profileImages[i] = (ImageView) findViewById(idprofImg);
            profileImages[i].setImageResource(R.drawable.img_invite);
            animCards[i] = (ImageView) findViewById(idAnimCard);
            animCards[i].setVisibility(View.INVISIBLE);
            userLayouts[i] = (FrameLayout) findViewById(iduserLayout);
            chipsAndBidLayouts[i] = (RelativeLayout) findViewById(idchipsAndBidLayout);
            userChipsLayouts[i] = (LinearLayout) findViewById(idchipsLayout);
            userChipsLayouts[i].setVisibility(View.GONE);
            thrownCards[i] = (ImageView) findViewById(idThrownCard);
            thrownCards[i].setVisibility(View.INVISIBLE);
            turnProgress[i] = (CircleProgressBar) findViewById(idProgress);
            turnProgress[i].setVisibility(View.INVISIBLE);
            turnProgress[i].setProgressTextSize(0);
            bidLayouts[i] = (RelativeLayout) findViewById(idbidLayout);
            bidCountTexts[i] = (TextView) findViewById(idBidText);
            bidLayouts[i].setVisibility(View.GONE);
            userImageFrames[i] = (FrameLayout) findViewById(idUserImageFrame);
            chipsLayouts[i] = (FrameLayout) findViewById(idprogStarLayout);
            progStarImages[i] = (ImageView) findViewById(idProgStarImage);
            chipsLayouts[i].setVisibility(View.INVISIBLE);

            userNameTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(20));
            userChipsTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(20));
            bidCountTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(26));

            userNameTexts[i].setTypeface(PreferenceManager.fontTypeface);
            userChipsTexts[i].setTypeface(PreferenceManager.fontTypeface);
            bidCountTexts[i].setTypeface(PreferenceManager.fontTypeface);

            turnRings[i] = (ImageView) findViewById(idTurnRing);
            turnRings[i].setVisibility(View.GONE);

            // Tapping a profile image asks for that player's profile or opens the invite screen,
            // depending on whether the seat is taken.
            profileImages[i].setOnClickListener(seatClickListener);
        }

        for (int i = 0; i < 13; i++) {
            int cardId = getResources().getIdentifier("card" + i, "id", this.getPackageName());
            int id = getResources().getIdentifier("bid" + (i + 1), "id", this.getPackageName());
            int tid = getResources().getIdentifier("txtBids" + (i + 1), "id", this.getPackageName());

            // Card slots are tagged 0 to 12 and start hidden and disabled. Only a turn message
            // enables them.
            cardViews[i] = (ImageView) findViewById(cardId);
            cardViews[i].setVisibility(View.GONE);
            cardViews[i].setOnClickListener(cardClickListener);
            cardViews[i].setTag("" + i);
            cardViews[i].setEnabled(false);
            bidFrames[i] = (FrameLayout) findViewById(id);
            bidFrames[i].setTag("" + (i + 1));
            bidFrames[i].setOnClickListener(bidClickListener);
            layoutHelper.setLayoutParams(bidFrames[i], PreferenceManager.scaleWidth(105), PreferenceManager.scaleWidth(105), PreferenceManager.scaleWidth(10), 0, PreferenceManager.scaleWidth(10), 0);
            bidTexts[i] = (TextView) findViewById(tid);
            bidTexts[i].setText("" + (i + 1));
            bidTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(30));
            bidTexts[i].setTypeface(PreferenceManager.fontTypeface, Typeface.BOLD);
        }

        maintenanceText = findViewById(R.id.txtMaintenance);

        bidTableLayout = findViewById(R.id.bidTableLayout);
        buddiesFrame = findViewById(R.id.buddiesFrame);
        buddiesCountFrame = findViewById(R.id.buddiesCountFrame);
        bootAnimationChipsLayout = findViewById(R.id.bootAnimationChipsLayout);

        buddiesCountText = findViewById(R.id.txtBuddiesCount);
        magicBoxLayout = findViewById(R.id.magicBoxLayout);

        // Both chip arrays hold 13, so bootChips.length bounds the loop for both.
        for (int i = 0; i < bootChips.length; i++) {
            magicChips[i] = new ImageView(this);
            magicChips[i].setImageResource(R.drawable.ic_chips);
            magicBoxLayout.addView(magicChips[i]);
            layoutHelper.setSize(magicChips[i], PreferenceManager.scaleWidth(60), PreferenceManager.scaleWidth(60));
            magicChips[i].setVisibility(View.GONE);

            bootChips[i] = new ImageView(this);
            bootChips[i].setImageResource(R.drawable.ic_chips);
            bootAnimationChipsLayout.addView(bootChips[i]);
            layoutHelper.setSize(bootChips[i], PreferenceManager.scaleWidth(60), PreferenceManager.scaleWidth(60));
            bootChips[i].setVisibility(View.GONE);
        }

        magicBoxTimeText = findViewById(R.id.txtMagicBoxTime);
        magicBoxImage = findViewById(R.id.imgMagicBox);

        topLeftPanel = findViewById(R.id.topLeftPanel);
        topRightPanel = findViewById(R.id.topRightPanel);
        userChipsLayout = findViewById(R.id.userChipsLinear);
        userChipsText = findViewById(R.id.txtUserChipsMain);
        plusChipsText = findViewById(R.id.txtPlusChips);
        ImageView icnChips = findViewById(R.id.icnChips);
        scoreBoardButton = findViewById(R.id.btnScoreBoard);
        friendsButton = findViewById(R.id.btnFriends);
        leaderboardButton = findViewById(R.id.btnLeaderboard);
        backButton = findViewById(R.id.btnBack);
        userCardsLayout = findViewById(R.id.userCardsLinear);
        playingTableLayout = findViewById(R.id.playingTableLayout);
        mainPlayingLayout = findViewById(R.id.mainPlayingLayout);
        instructionsText = findViewById(R.id.txtTableInstructions);
        roundInfoLayout = findViewById(R.id.roundInfoLayout);
        bootValueText = findViewById(R.id.txtBootValue);
        roundNumberText = findViewById(R.id.txtRoundNumber);
        betText = findViewById(R.id.txtBet);
        betChipsIcon = findViewById(R.id.icnBetChips);

        bidSelectionLayout = findViewById(R.id.bidSelectionLayout);
        makeBidText = findViewById(R.id.txtMakeBid);
        tableCardsLayout = findViewById(R.id.tableCardsLayout);
        timeOutImage = findViewById(R.id.imgTimeOut);

        // record the on-screen positions used by the animations
        playingTableLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                for (int i = 0; i < 6; i++) {
                    // getLocationInWindow writes into the stored two-element arrays in place.
                    // Because the listener runs on every layout pass, they always hold the latest
                    // layout.
                    userLayouts[i].getLocationInWindow(seatPositions[i]);
                    thrownCards[i].getLocationInWindow(cardPositions[i]);
                }
                animCards[0].getLocationInWindow(centerPosition);
                bootValueText.getLocationInWindow(bootTextPosition);
                userChipsText.getLocationInWindow(userChipsPosition);
                magicBoxImage.getLocationInWindow(magicBoxPosition);

                // Moves the stored point from the label's top edge to its bottom edge.
                bootTextPosition[1] = bootTextPosition[1] + bootValueText.getHeight();
            }
        });

        // The scoreboard starts disabled. handleTableInfo and a rejoin snapshot enable it from
        // round 2.
        scoreBoardButton.setEnabled(false);
        scoreBoardButton.setBackgroundResource(R.drawable.btn_scoreboard_disabled);
        backButton.setOnClickListener(this);
        leaderboardButton.setOnClickListener(this);
        scoreBoardButton.setOnClickListener(this);
        magicBoxLayout.setOnClickListener(this);
        buddiesFrame.setOnClickListener(this);
        userChipsLayout.setOnClickListener(this);
        userChipsText.setText(appData.formatNumber(PreferenceManager.getUserChips()));
        // Needs the magic box layout, text and image, which are all found above.
        refreshMagicBox();
        // The badge shows friend requests plus online friends and hides at zero. The 1042 branch
        // repeats the same count.
        int buddiesCount = PreferenceManager.getFriendRequestCount() + PreferenceManager.getOnlineCount();
        buddiesCountText.setText("" + buddiesCount);
        if (buddiesCount > 0) {
            buddiesCountFrame.setVisibility(View.VISIBLE);
        } else {
            buddiesCountFrame.setVisibility(View.GONE);
        }
    }

    private void initExitViews() {
        // Builds the slide-out side menu with a leave entry and switches for sound and vibration.
        // Each switch writes straight to PreferenceManager, which handleTurnBegin reads before
        // vibrating.
        exitToLobbyLayout = findViewById(R.id.mainExitToLobbyLayout);
        cancelLobbyImage = findViewById(R.id.imgCancelLobby);
        exitToLobbyText = findViewById(R.id.txtExitToLobby);
        soundText = findViewById(R.id.txtSound);
        vibrateText = findViewById(R.id.txtVibrate);
        exitLinear = findViewById(R.id.exitLinear);
        LinearLayout soundLayout = findViewById(R.id.soundLayout);
        LinearLayout vibrateLayout = findViewById(R.id.vibrateLayout);
        soundSwitch = findViewById(R.id.switchSound);
        vibrateSwitch = findViewById(R.id.switchVibrate);

        exitToLobbyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(32));
        soundText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(32));
        vibrateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(32));

        exitToLobbyText.setTypeface(PreferenceManager.fontTypeface);
        soundText.setTypeface(PreferenceManager.fontTypeface);
        vibrateText.setTypeface(PreferenceManager.fontTypeface);

        layoutHelper.setSize(findViewById(R.id.backToLobbyScroll), PreferenceManager.scaleWidth(400), ViewGroup.LayoutParams.MATCH_PARENT);
        layoutHelper.setSize(cancelLobbyImage, PreferenceManager.scaleWidth(70), PreferenceManager.scaleWidth(70));

        soundSwitch.setChecked(PreferenceManager.isSoundEnabled());
        vibrateSwitch.setChecked(PreferenceManager.isVibrateEnabled());

        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.setSoundEnabled(isChecked);
            }
        });
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.setVibrateEnabled(isChecked);
            }
        });

        cancelLobbyImage.setOnClickListener(this);
        exitLinear.setOnClickListener(this);
        exitToLobbyText.setOnClickListener(this);
        // A listener makes the menu background clickable, so taps on it do not fall through to the
        // table behind. onClick only plays the click sound for it.
        exitToLobbyLayout.setOnClickListener(this);
    }

    private void finishActivity() {
        // Ends the table for good. The static handler is cleared first so late messages go
        // nowhere, the replay queue is emptied, and all five timers stop before the activity
        // finishes.
        System.out.println(">>>>> finish activity........");
        messageHandler = null;
        appData.messageQueue.clear();
        if (roundTimer != null) {
            roundTimer.cancel();
            roundTimer = null;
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
            PreferenceManager.soundPlayer.playCardSound();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adManager.showAdWithChance(1);
        finish();
    }

    private int getSeatNumber() {
        // Returns the seat whose user id matches the stored one, ignoring case, or 0 when none
        // matches. Callers cannot tell seat 0 from a missing player.
        for (PlayerInfo player : players.values()) {
            if (PreferenceManager.getStoredUserId().equalsIgnoreCase(player.getUserId())) {
                return player.getSeatIndex();
            }
        }
        return 0;
    }

    private void hideHandCards() {
        // Hides all 13 slots, and layoutHandCards then shows only the slots it fills.
        for (int i = 0; i < 13; i++) {
            cardViews[i].setVisibility(View.GONE);
        }
    }

    private void clearThrownCards() {
        // Throws use fillAfter, so the animation is cleared first. Otherwise a card shown again
        // would keep its end pose.
        for (int i = 0; i < thrownCards.length; i++) {
            if (thrownCards[i].getAnimation() != null) {
                thrownCards[i].clearAnimation();
            }
            thrownCards[i].setVisibility(View.GONE);
        }
    }

    private void initHandler() {
        // One callback handles every server and socket message, and each branch parses msg.obj as
        // JSON text. It returns false in every case, so Handler also calls its own handleMessage,
        // which does nothing on a plain Handler.
        messageHandler = ownHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Code 1004 adds or replaces one seat's player.
                if (msg.what == 1004) {
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        handleUserJoined(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1005) {
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        handleTableInfo(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1006) {
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        int statusCode = object.getInt("sc");
                        // On success every seat pays BV. Each seat's chips drop by that amount,
                        // the local place also updates the top counter and stored chips, and the
                        // pot counts up to six times BV. Example: BV 500 lowers every seat by 500
                        // and the pot to 3000. All six seats must be in players.
                        if (statusCode == 1) {
                            instructionsText.setText("Collecting boot value...");
                            int bootValue = object.getInt("BV");
                            for (int i = 0; i < 6; i++) {
                                String seat = "s" + i;
                                long chips = players.get(seat).getChips() - bootValue;
                                players.get(seat).setChips(chips);
                                // Place 0 is the local seat.
                                if (seatOffsets[i] == 0) {
                                    userChipsText.setText(appData.formatNumber(chips));
                                    PreferenceManager.setUserChips(chips);
                                }
                                userChipsTexts[seatOffsets[i]].setText(appData.formatNumber(chips));
                            }
                            animateBootChips(bootValue * 6);
                            startMagicBoxTimer();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1007) {
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        // Code 1007 carries the local hand and starts the deal.
                        instructionsText.setText("Dealing Cards....");
                        handleDealCards(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1008) {
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        // Code 1008 gives a seat its bidding turn, and code 1009 below records a
                        // bid.
                        handleBidTurn(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1009) {
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        handleBid(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1012) {
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        // Code 1012 starts a playing turn, code 1010 shows a played card, and code
                        // 1011 records a trick win.
                        handleTurnBegin(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1010) {
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        handleCardPlayed(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1011) {
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        handleCapture(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1013) {
                    try {
                        // Code 1013 is a round result. It opens ScoreBoard3Deck with the raw
                        // payload, then updates the winner's chips when the payload names one.
                        loadingDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        int statusCode = object.getInt("sc");
                        // A failed result returns before anything on the table changes.
                        if (statusCode != 1) {
                            return false;
                        }
                        // The scoreboard gets the live players map itself, not a copy, through a
                        // static field.
                        ScoreBoard3Deck.playerInfo = players;
                        Intent intent = new Intent(PlayingScreen3Deck.this, ScoreBoard3Deck.class);
                        intent.putExtra("data", object.toString());
                        startActivity(intent);
                        if (object.getJSONObject("data").has("winner")) {
                            String winnerSeat = object.getJSONObject("data").getString("winner");
                            long winningChips = object.getJSONObject("data").getLong("wc");
                            // winner is a seat name read by parseSeat, and wc is that seat's chip
                            // total, which replaces the old one.
                            players.get(winnerSeat).setChips(winningChips);
                            int seat = parseSeat(winnerSeat);
                            userChipsTexts[seatOffsets[seat]].setText(appData.formatNumber(winningChips));
                            if (seatOffsets[seat] == 0) {
                                if (isPrivateTable) {
                                    appData.logEvent("3Deck Winner Private Table (1 deck) 5 rounds", "Playing Screen Private Rounds", "Private Rounds");
                                } else if (isTournament) {
                                    appData.logEvent("3Deck Winner Tournament (1 deck) 5 rounds", "Playing Screen Tournament Rounds", "Tournament Rounds");
                                } else {
                                    appData.logEvent("3Deck Winner (1 deck) 5 rounds", "Playing Screen Rounds", "Rounds");
                                }
                            } else if (isPrivateTable) {
                                appData.logEvent("3Deck Lost Private Table (1 deck) 5 rounds", "Playing Screen Private Rounds", "Private Rounds");
                            } else if (isTournament) {
                                appData.logEvent("3Deck Lost Tournament (1 deck) 5 rounds", "Playing Screen Tournament Rounds", "Tournament Rounds");
                            } else {
                                appData.logEvent("3Deck Lost (1 deck) 5 rounds", "Playing Screen Rounds", "Rounds");
                            }
                        }
                        // Leaves every hand card disabled and untinted until the next turn.
                        disableHandCards(false);
                        // Analytics only. The event name starts with the round label on screen.
                        if (object.getJSONObject("data").has("time")) {
                            if (isPrivateTable) {
                                appData.logEvent(roundNumberText.getText().toString() + " 3Deck Private Table (1 deck) 5 rounds", "Playing Screen Private Rounds", "Private Rounds");
                            } else if (isTournament) {
                                appData.logEvent(roundNumberText.getText().toString() + " 3Deck Tournament (1 deck) 5 rounds", "Playing Screen Tournament Rounds", "Tournament Rounds");
                            } else {
                                appData.logEvent(roundNumberText.getText().toString() + " 3Deck (1 deck) 5 rounds", "Playing Screen Rounds", "Rounds");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 101) {
                    System.out.println(">>>> socket connected playing......");
                    // Code 101 means the socket connected, and the screen asks to rejoin the
                    // table.
                    gameRequests.sendResumeJoin();
                } else if (msg.what == 102) {
                    System.out.println(">>>> socket disconnected playing......");
                    try {
                        // The loader stays until a later message hides it, such as the 1003
                        // snapshot.
                        loadingDialog.show("Reconnecting...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1003) {
                    System.out.println(">>>> rejoin playing......");
                    try {
                        loadingDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // A 1003 snapshot rebuilds players and seatOffsets. loadTable also redraws
                        // seats, hand and turn state when the snapshot is flagged as a rejoin.
                        loadTable(msg.obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1014) {
                    try {
                        loadingDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        // Code 1014 closes the screen whatever the status. On success with a
                        // reason, the Dashboard handler gets 103 for "timeout" and 501 for
                        // "nochips", so Dashboard.messageHandler must be set then.
                        int statusCode = object.getInt("sc");
                        if (statusCode == 1 && object.has("reason")) {
                            if (object.getString("reason").equalsIgnoreCase("timeout")) {
                                Dashboard.messageHandler.sendEmptyMessage(103);
                                appData.logEvent("3Deck 2 time timeout", "Playing Screen Timeout", "Timeout");
                            } else if (object.getString("reason").equalsIgnoreCase("nochips")) {
                                Dashboard.messageHandler.sendEmptyMessage(501);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    finishActivity();
                } else if (msg.what == 1047) {
                    try {
                        loadingDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject rootObject = new JSONObject(msg.obj.toString());
                        // Code 1047 works like 1014, and on success it also tells
                        // TournamentActivity when that screen has a handler.
                        int statusCode = rootObject.getInt("sc");
                        if (statusCode == 1) {
                            if (rootObject.has("reason")) {
                                if (rootObject.getString("reason").equalsIgnoreCase("timeout")) {
                                    Dashboard.messageHandler.sendEmptyMessage(103);
                                } else if (rootObject.getString("reason").equalsIgnoreCase("nochips")) {
                                    Dashboard.messageHandler.sendEmptyMessage(501);
                                }
                            }
                            if (TournamentActivity.messageHandler != null) {
                                TournamentActivity.messageHandler.sendEmptyMessage(1047);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    finishActivity();
                } else if (msg.what == 1015) {
                    try {
                        loadingDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Code 1015 opens the profile screen with the raw payload, flagged as
                        // coming from a table.
                        int statusCode = new JSONObject(msg.obj.toString()).getInt("sc");
                        if (statusCode == 1) {
                            Intent intent = new Intent(PlayingScreen3Deck.this, ProfileScreen.class);
                            intent.putExtra("data", msg.obj.toString());
                            intent.putExtra("isFromPlaying", true);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1017) {
                    try {
                        loadingDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Code 1017 opens the leaderboard with the raw payload.
                        int statusCode = new JSONObject(msg.obj.toString()).getInt("sc");
                        if (statusCode == 1) {
                            Intent intent = new Intent(PlayingScreen3Deck.this, LeaderBoard.class);
                            intent.putExtra("data", msg.obj.toString());
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1032) {
                    try {
                        JSONObject rootObject = new JSONObject(msg.obj.toString());
                        // Code 1032 changes only the top counter. Seat labels and stored chips
                        // keep their values.
                        int statusCode = rootObject.getInt("sc");
                        if (statusCode == 1) {
                            long chips = rootObject.getLong("chips");
                            userChipsText.setText("" + appData.formatNumber(chips));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1034) {
                    try {
                        loadingDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject rootObject = new JSONObject(msg.obj.toString());
                        // Code 1034 answers a magic box collect. Success credits the new chip
                        // total and starts the next, longer period, and failure shows the box open
                        // again.
                        int statusCode = rootObject.getInt("sc");
                        if (statusCode == 1) {
                            long chips = rootObject.getLong("chips");
                            PreferenceManager.setUserChips(chips);
                            // The seat's count takes the credit too, as the next boot is taken from it.
                            players.get("s" + getSeatNumber()).setChips(chips);
                            // Updates the place 0 seat label; the top counter changes later, in
                            // animateMagicBoxChips.
                            userChipsTexts[0].setText("" + appData.formatNumber(chips));

                            // The next period grows by 150 s for each box collected. Example: the
                            // first collect sets the count to 1 and the wait to (1 + 1) × 150 =
                            // 300 s, "05:00". The logged time uses the count alone, 150 s,
                            // "02:30".
                            PreferenceManager.setCollectedMagicBoxCount(PreferenceManager.getCollectedMagicBoxCount() + 1);
                            magicBoxRemaining = (PreferenceManager.getCollectedMagicBoxCount() + 1) * 150L;
                            int minute = (int) magicBoxRemaining / 60;
                            int secs = (int) magicBoxRemaining % 60;
                            magicBoxTimeText.setText(String.format("%02d", minute) + ":" + String.format("%02d", secs));
                            magicBoxImage.setImageResource(R.drawable.icn_close_magic_box);

                            magicBoxLayout.setEnabled(false);

                            animateMagicBoxChips();
                            int timeSpent = (int) (PreferenceManager.getCollectedMagicBoxCount() * 150L);
                            int spentMinutes = timeSpent / 60;
                            int spentSeconds = timeSpent % 60;
                            String time = String.format("%02d", spentMinutes) + ":" + String.format("%02d", spentSeconds);
                            appData.logEvent(time + " 3Deck MagicBox Collect ", "Playing Screen MagicBox Collect", "MagicBox");
                        } else {
                            // On failure the box is shown open so the player can tap again, and
                            // any running countdown stops.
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
                } else if (msg.what == 1042) {
                    // Code 1042 refreshes the buddies badge from stored counts, with no payload
                    // read.
                    int buddiesCount = PreferenceManager.getFriendRequestCount() + PreferenceManager.getOnlineCount();
                    buddiesCountText.setText("" + buddiesCount);
                    if (buddiesCount > 0) {
                        buddiesCountFrame.setVisibility(View.VISIBLE);
                    } else {
                        buddiesCountFrame.setVisibility(View.GONE);
                    }
                } else if (msg.what == 1043) {
                    try {
                        loadingDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Code 1043 opens the notifications screen with the raw payload.
                        int statusCode = new JSONObject(msg.obj.toString()).getInt("sc");
                        if (statusCode == 1) {
                            Intent intent = new Intent(PlayingScreen3Deck.this, NotificationsActivity.class);
                            intent.putExtra("data", msg.obj.toString());
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1020) {
                    try {
                        loadingDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Code 1020 opens the chips store, sliding in from the left.
                        int statusCode = new JSONObject(msg.obj.toString()).getInt("sc");
                        if (statusCode == 1) {
                            Intent intent = new Intent(PlayingScreen3Deck.this, ChipsStore.class);
                            intent.putExtra("data", msg.obj.toString());
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1051) {
                    try {
                        loadingDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject rootObject = new JSONObject(msg.obj.toString());
                        int statusCode = rootObject.getInt("sc");
                        if (statusCode == 1) {
                            // time is milliseconds until maintenance while m_mode is false. Once
                            // m_mode is true, the connection shows its own maintenance dialog with
                            // mtime.
                            long maintenTime = rootObject.getLong("time");
                            if (!rootObject.getBoolean("m_mode")) {
                                startMaintenanceCountdown(maintenTime);
                            } else {
                                long mtime = rootObject.getLong("mtime");
                                serverConnection.showMaintenanceDialog(mtime);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
    }

    private boolean isTaskForeground() {
        // True when the top activity of the first listed task belongs to this package. A
        // SecurityException counts as not in front. handleTurnBegin uses it to post a reminder,
        // and handleCapture uses it to decide whether to play sweeps.
        try {
            return ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningTasks(Integer.MAX_VALUE).get(0).topActivity.getPackageName()
                    .equalsIgnoreCase(getPackageName());
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void handleCardPlayed(JSONObject dataObject) throws JSONException {
        // Shows a played card at its seat's place and flies it in. When the place is 0, the card
        // also leaves handCards and the hand is redrawn. The discard sound plays whatever the
        // status.
        int statusCode = dataObject.getInt("sc");
        if (statusCode == 1) {
            // The turn is over, so its countdown stops first.
            if (turnTimer != null) {
                turnTimer.cancel();
                turnTimer = null;
            }
            String seat = dataObject.getJSONObject("data").getString("seat");
            String card = dataObject.getJSONObject("data").getString("card");

            int seatIndex = parseSeat(seat);
            thrownCards[seatOffsets[seatIndex]].setImageResource(getCardResId(card));

            if (seatOffsets[seatIndex] == 0) {
                throwCardSeat0();
                try {
                    // remove(Object) drops only the first string equal to the played card.
                    handCards.remove(card);
                    layoutHandCards(handCards.size());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (seatOffsets[seatIndex] == 1) {
                throwCardSeat1();
            } else if (seatOffsets[seatIndex] == 2) {
                throwCardSeat2();
            } else if (seatOffsets[seatIndex] == 3) {
                throwCardSeat3();
            } else if (seatOffsets[seatIndex] == 4) {
                throwCardSeat4();
            } else if (seatOffsets[seatIndex] == 5) {
                throwCardSeat5();
            }
            // Progress resets to empty before the rings and bars are hidden, so the next turn at
            // this place starts from 0.
            turnProgress[seatOffsets[seatIndex]].setProgress(0);
            clearTurnAnimations();
        }
        try {
            PreferenceManager.soundPlayer.playCardDiscard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleBidTurn(JSONObject dataObject) throws JSONException {
        // Starts a bid countdown for the named seat, using time as both the time left and the
        // total. The bid panel appears only when that seat's user is the local one.
        int statusCode = dataObject.getInt("sc");
        if (statusCode == 1 && dataObject != null && dataObject.length() > 0) {
            String seat = dataObject.getJSONObject("data").getString("seat");
            int time = dataObject.getJSONObject("data").getInt("time");

            int realSeat = parseSeat(seat);
            try {
                if (turnProgress[seatOffsets[realSeat]].getVisibility() != View.VISIBLE) {
                    turnProgress[seatOffsets[realSeat]].setVisibility(View.VISIBLE);
                }
                if (chipsLayouts[seatOffsets[realSeat]].getVisibility() != View.VISIBLE) {
                    chipsLayouts[seatOffsets[realSeat]].setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // time is in milliseconds, the unit startTurnCountdown counts down in.
            startTurnCountdown(realSeat, time, time);
            if (PreferenceManager.getStoredUserId().equalsIgnoreCase(players.get(seat).getUserId())) {
                bidSelectionLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void handleUserJoined(JSONObject dataObject) throws JSONException {
        // Builds a fresh PlayerInfo for the seat named in sno, keeping captured and bid from any
        // earlier entry on that seat, and draws it at its place.
        int statusCode = dataObject.getInt("sc");
        if (statusCode == 1) {
            JSONObject data = dataObject.getJSONObject("data");
            String seatNumber = data.getString("sno");
            int seatIndex = parseSeat(seatNumber);
            String name = data.getString("un");
            String uid = data.getString("uid");
            long chips = data.getLong("chips");
            long coins = data.getLong("coins");
            String url = data.getString("pp");
            PlayerInfo playerInfo = new PlayerInfo();
            int captured;
            int call;
            if (players.containsKey(seatNumber)) {
                captured = players.get(seatNumber).getCaptured();
                call = players.get(seatNumber).getBid();
            } else {
                captured = 0;
                call = 0;
            }
            playerInfo.setName(name);
            playerInfo.setUserId(uid);
            playerInfo.setChips(chips);
            playerInfo.setCoins(coins);
            playerInfo.setCaptured(captured);
            playerInfo.setBid(call);
            // Any value containing "http" is taken as a full URL; anything else gets
            // appData.serverUrl in front.
            if (url.contains("http")) {
                playerInfo.setProfilePic(url);
            } else {
                playerInfo.setProfilePic(appData.serverUrl + url);
            }
            playerInfo.setSeatIndex(seatIndex);
            players.put(seatNumber, playerInfo);

            userNameTexts[seatOffsets[seatIndex]].setText(name);
            userChipsTexts[seatOffsets[seatIndex]].setText(appData.formatNumber(chips));
            userChipsTexts[seatOffsets[seatIndex]].setVisibility(View.VISIBLE);
            userChipsLayouts[seatOffsets[seatIndex]].setVisibility(View.VISIBLE);
            bidLayouts[seatOffsets[seatIndex]].setVisibility(View.VISIBLE);
            System.out.println(">>>>> profile pic url:::" + playerInfo.getProfilePic());
            if (playerInfo.getProfilePic() != null && !playerInfo.getProfilePic().equalsIgnoreCase("")) {
                Glide.with(this).load(playerInfo.getProfilePic())
                        .apply(new RequestOptions().placeholder(R.drawable.user_default)).into(profileImages[seatOffsets[seatIndex]]);
            }
        } else {
            // A failed status shows a toast and leaves the seat unchanged.
            Toast.makeText(this, "Problem occurred.", Toast.LENGTH_LONG).show();
        }

        // Runs for both outcomes, and once six seats are filled the waiting text goes away.
        if (players.size() >= 6) {
            instructionsText.setVisibility(View.GONE);
        }
    }

    private void handleTableInfo(JSONObject dataObject) throws JSONException {
        // New round: it empties the hand, resets the bid labels, shows the round info, and runs a
        // one-second countdown to the start.
        int statusCode = dataObject.getInt("sc");
        if (statusCode == 1) {
            if (handCards != null) {
                handCards.clear();
            }
            resetBidLabels();
            // time arrives in milliseconds and is cut to whole seconds. Example: 5400 gives 5.
            roundSecondsLeft = dataObject.getJSONObject("data").getInt("time") / 1000;
            int roundNumber = dataObject.getJSONObject("data").getInt("RN");
            if (isTournament) {
                betChipsIcon.setVisibility(View.GONE);
                bootValueText.setVisibility(View.GONE);
                // TRN is read with parseSeat, so a two-character value gives its second character
                // as a number and any other length gives 0. Without TRN the round is 1.
                int tournamentRound = dataObject.getJSONObject("data").has("TRN")
                        ? parseSeat(dataObject.getJSONObject("data").getString("TRN")) : 1;
                betText.setText("Tournament Round : " + tournamentRound);
                betText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(22));
                roundNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(22));
            } else {
                betChipsIcon.setVisibility(View.VISIBLE);
                bootValueText.setVisibility(View.VISIBLE);
                betText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(28));
                roundNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleText(28));
                betText.setText("Bet : ");
            }
            roundInfoLayout.setVisibility(View.VISIBLE);
            // Round 0 is shown as 1, and the scoreboard is enabled only from round 2.
            if (roundNumber == 0) {
                roundNumber = 1;
            }
            roundNumberText.setText("Round : " + roundNumber);
            if (roundNumber <= 1) {
                scoreBoardButton.setEnabled(false);
                scoreBoardButton.setBackgroundResource(R.drawable.btn_scoreboard_disabled);
            } else {
                scoreBoardButton.setEnabled(true);
                scoreBoardButton.setBackgroundResource(R.drawable.btn_scoreboard);
            }
            // Replacing the timer stops a countdown left over from an earlier table info message.
            if (roundTimer != null) {
                roundTimer.cancel();
            }
            roundTimer = new Timer();
            // The first tick comes after one second. Example with 5 s: the text reads 5, 4, 3, 2,
            // 1 on the first five ticks, and the sixth tick clears it and stops the timer.
            roundTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (roundSecondsLeft <= 0) {
                                try {
                                    if (roundTimer != null) {
                                        roundTimer.cancel();
                                        roundTimer = null;
                                    }
                                    instructionsText.setText("");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                instructionsText.setVisibility(View.VISIBLE);
                                instructionsText.setText("Game will start in " + roundSecondsLeft + " second");
                            }
                            roundSecondsLeft--;
                        }
                    });
                }
            }, 1000, 1000);
        }
    }

    private void loadTable(String message) throws JSONException {
        // Rebuilds players from a snapshot: each non-empty seat object s0 to s5 becomes a
        // PlayerInfo, and finding the local user fixes seatOffsets. With rejoin true it also
        // restores the hand, bid labels, pot, round, table cards, current turn and magic box
        // countdown. Finally it reads the table type and the private flag.
        JSONObject dataObject = new JSONObject(message);

        // A new map each time, so seats missing from this snapshot drop out.
        players = new HashMap<>();
        boolean isRejoin;
        if (dataObject.has("rejoin")) {
            isRejoin = dataObject.getBoolean("rejoin");
        } else {
            isRejoin = false;
        }
        JSONObject roomObject = dataObject.getJSONObject("data");

        roomId = roomObject.getString("_id");
        for (int i = 0; i < 6; i++) {
            String seat = "s" + i;
            if (roomObject.has(seat)) {
                JSONObject object = roomObject.getJSONObject(seat);
                // An empty seat object means the seat is free.
                if (object.length() > 0) {
                    System.out.println(">>> data " + seat + ":::" + roomObject.getJSONObject(seat));

                    PlayerInfo playerInfo = new PlayerInfo();
                    playerInfo.setUserId(object.getString("uid"));
                    playerInfo.setCoins(object.getLong("coins"));
                    playerInfo.setChips(object.getLong("chips"));
                    playerInfo.setName(object.getString("un"));
                    playerInfo.setBid(object.getInt("call"));

                    String url = object.getString("pp");
                    if (url.contains("http")) {
                        playerInfo.setProfilePic(url);
                    } else {
                        playerInfo.setProfilePic(appData.serverUrl + object.getString("pp"));
                    }

                    playerInfo.setSeatIndex(i);
                    players.put(seat, playerInfo);

                    // If no seat matches the stored user id, seatOffsets is not recomputed and
                    // keeps its earlier contents, which are all zeros on the first load.
                    if (PreferenceManager.getStoredUserId().equalsIgnoreCase(playerInfo.getUserId())) {
                        seatOffsets[i] = 0;
                        computeSeatOrder();
                        // Only a rejoin snapshot restores the hand. A fresh table waits for the
                        // deal message.
                        if (isRejoin && roomObject.getJSONObject(seat).has("card")) {
                            JSONArray array = roomObject.getJSONObject(seat).getJSONArray("card");
                            System.out.println(">>>>> user id::::" + PreferenceManager.getStoredUserId() + ":::" + array.length() + "::::" + seat);
                            handCards.clear();
                            for (int j = 0; j < array.length(); j++) {
                                handCards.add(array.getString(j));
                            }
                            sortHandCards();
                            layoutHandCards(handCards.size());
                        }
                    }
                }
            }
        }
        // Bid labels go out once the local player's seat has placed every seat.
        for (int i = 0; i < 6 && isRejoin; i++) {
            String seat = "s" + i;
            if (players.containsKey(seat)) {
                int userBid = roomObject.getJSONObject(seat).getInt("call");
                int userCap = roomObject.getJSONObject(seat).getInt("captured");
                bidCountTexts[seatOffsets[i]].setText(userCap + "/" + userBid);
                bidCountTexts[seatOffsets[i]].setVisibility(View.VISIBLE);
            }
        }

        if (isRejoin) {
            updatePlayersUi();
            // The pot label shows tbv times six, as the 1006 branch does.
            long bootValue = roomObject.getLong("tbv");
            bootValueText.setText("" + appData.formatNumber(bootValue * 6L));

            int roundNumber = roomObject.getInt("cr");
            if (roundNumber == 0) {
                roundNumber = 1;
            }
            roundNumberText.setText("Round : " + roundNumber);

            if (roomObject.getInt("cr") <= 1) {
                scoreBoardButton.setEnabled(false);
                scoreBoardButton.setBackgroundResource(R.drawable.btn_scoreboard_disabled);
            } else {
                scoreBoardButton.setEnabled(true);
                scoreBoardButton.setBackgroundResource(R.drawable.btn_scoreboard);
            }
            clearThrownCards();

            // cards already on the table
            showDeckCards(roomObject.getJSONArray("deck"));

            // An empty turn value means no seat is on turn.
            if (roomObject.has("turn") && !roomObject.getString("turn").equalsIgnoreCase("")) {
                int seat = parseSeat(roomObject.getString("turn"));
                // milliseconds is the time left and totalMilli the full turn, so progress resumes
                // where it was. Example: 4000 left of 10000 shows 60% after the first tick.
                int time = dataObject.getJSONObject("time").getInt("milliseconds");
                int timeLimit = dataObject.getJSONObject("time").getInt("totalMilli");
                try {
                    if (turnProgress[seatOffsets[seat]].getVisibility() != View.VISIBLE) {
                        turnProgress[seatOffsets[seat]].setVisibility(View.VISIBLE);
                    }
                    if (chipsLayouts[seatOffsets[seat]].getVisibility() != View.VISIBLE) {
                        chipsLayouts[seatOffsets[seat]].setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startTurnCountdown(seat, time, timeLimit);

                // On the local turn, the server's nuthowcard list enables the matching hand cards.
                if (seatOffsets[seat] == 0) {
                    highlightPlayable(roomObject.getJSONArray("nuthowcard"));
                } else {
                    disableHandCards(false);
                }
            }

            instructionsText.setVisibility(View.GONE);
            // Resumes the magic box from the time refreshMagicBox already put in
            // magicBoxRemaining.
            startMagicBoxTimer();
        }
        int tableType;
        if (roomObject.has("type")) {
            tableType = roomObject.getInt("type");
        } else {
            tableType = 1;
        }
        // A missing type counts as 1. Type 1 shows the pot and round info. Type 2 sets the
        // tournament flag and hides round info unless this is a rejoin.
        if (tableType == 1) {
            isTournament = false;
            long bootValue = roomObject.getLong("tbv");
            bootValueText.setText("" + appData.formatNumber(bootValue * 6L));
            roundInfoLayout.setVisibility(View.VISIBLE);
        } else if (tableType == 2) {
            isTournament = true;
            if (!isRejoin) {
                roundInfoLayout.setVisibility(View.GONE);
            }
        }

        // tt equal to "pj" marks a private table, which only changes analytics event names.
        if (roomObject.has("tt") && roomObject.getString("tt").equalsIgnoreCase("pj")) {
            isPrivateTable = true;
        }
    }

    private void handleTurnBegin(JSONObject dataObject) throws JSONException {
        // Starts a playing turn for the named seat after clearing the previous turn's visuals.
        int statusCode = dataObject.getInt("sc");
        if (statusCode == 1) {
            if (turnTimer != null) {
                turnTimer.cancel();
                turnTimer = null;
            }
            clearTurnAnimations();
            String seat = dataObject.getJSONObject("data").getString("seat");
            int time = dataObject.getJSONObject("data").getInt("time");
            int seatIndex = parseSeat(seat);
            try {
                if (turnProgress[seatOffsets[seatIndex]].getVisibility() != View.VISIBLE) {
                    turnProgress[seatOffsets[seatIndex]].setVisibility(View.VISIBLE);
                }
                if (chipsLayouts[seatOffsets[seatIndex]].getVisibility() != View.VISIBLE) {
                    chipsLayouts[seatOffsets[seatIndex]].setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            startTurnCountdown(seatIndex, time, time);
            if (seatOffsets[seatIndex] == 0) {
                // Order matters here. disableHandCards(true) disables and greys every card, then
                // highlightPlayable re-enables and ungreys only the playable ones. In the other
                // order every card would stay disabled.
                disableHandCards(true);
                highlightPlayable(dataObject.getJSONObject("data").getJSONArray("NTTC"));
                try {
                    PreferenceManager.soundPlayer.playUserTurn();
                    if (PreferenceManager.isVibrateEnabled()) {
                        vibrate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A reminder is posted only when another app is in front and push notifications
                // are on.
                if (!isTaskForeground() && PreferenceManager.isPushNotificationsEnabled()) {
                    notificationHelper.showNotification("Callbreak Multiplayer", "Take your turn...", 3);
                }
            } else {
                // Other seats' turns leave the local hand disabled and untinted.
                disableHandCards(false);
            }
        }
    }

    private void handleCapture(JSONObject dataObject) throws JSONException {
        // Records a trick win as captured over bid at the winner's place. When the app is in
        // front, it then sweeps the table toward that place.
        int statusCode = dataObject.getInt("sc");
        if (statusCode == 1) {
            String seat = dataObject.getJSONObject("data").getString("seat");
            int captured = dataObject.getJSONObject("data").getInt("captured");
            int seatIndex = parseSeat(seat);
            // A winner not in players only clears the table.
            if (!players.containsKey(seat)) {
                clearThrownCards();
                return;
            }
            bidCountTexts[seatOffsets[seatIndex]].setText(captured + "/" + players.get(seat).getBid());

            clearThrownCards();

            // Each winning place has its own pair: one set of three thrown-card animations and one
            // move of the whole table layout.
            if (isTaskForeground()) {
                if (seatOffsets[seatIndex] == 0) {
                    animateLeftSweep();
                    animateSeat3Sweep();
                } else if (seatOffsets[seatIndex] == 1) {
                    animateLeftSeats();
                    moveTableCardsToSeat1();
                } else if (seatOffsets[seatIndex] == 2) {
                    animateLeftSeats();
                    moveTableCardsToSeat2();
                } else if (seatOffsets[seatIndex] == 3) {
                    animateRightSweep();
                    animateRightSweepSeat0();
                } else if (seatOffsets[seatIndex] == 4) {
                    animateRightSeats();
                    moveTableCardsToSeat4();
                } else if (seatOffsets[seatIndex] == 5) {
                    animateRightSeats();
                    moveTableCardsToSeat5();
                }
            } else {
                clearThrownCards();
            }
            try {
                PreferenceManager.soundPlayer.playHathComing();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showDeckCards(JSONArray deckArray) throws JSONException {
        // Places each card already on the table at its seat's place without animation. sno is a
        // seat name read by parseSeat.
        for (int i = 0; i < deckArray.length(); i++) {
            int seat = parseSeat(deckArray.getJSONObject(i).getString("sno"));
            thrownCards[seatOffsets[seat]].setImageResource(getCardResId(deckArray.getJSONObject(i).getString("card")));
            thrownCards[seatOffsets[seat]].setVisibility(View.VISIBLE);
        }
    }

    private void startMaintenanceCountdown(long timeLeft) {
        // timeLeft is in milliseconds and is shown once a second as mm:ss. Example: 125000 becomes
        // 125 s, first shown as "02:05".
        if (maintenanceTimer != null) {
            maintenanceTimer.cancel();
            maintenanceTimer = null;
        }
        maintenanceTimer = new Timer();
        maintenanceSecondsLeft = (int) (timeLeft / 1000);
        maintenanceText.setVisibility(View.VISIBLE);
        maintenanceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // At zero the notice is hidden.
                        if (maintenanceSecondsLeft <= 0) {
                            maintenanceText.setVisibility(View.GONE);
                        } else {
                            int minutes = maintenanceSecondsLeft / 60;
                            int secs = maintenanceSecondsLeft % 60;
                            maintenanceText.setText("Server will go in maintenance mode in " + String.format("%02d", minutes) + ":" + String.format("%02d", secs));
                            maintenanceSecondsLeft--;
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    private void animateTurnRing(int seat) {
        // Pulses the ring at the seat's place: each second it grows to 1.6 times its size and
        // fades to half opacity, repeating until clearTurnAnimations removes it. seat is a server
        // seat mapped through seatOffsets.
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation sAnim = new ScaleAnimation(1.0f, 1.6f, 1.0f, 1.6f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sAnim.setDuration(1000);
        sAnim.setRepeatCount(Animation.INFINITE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.5f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setRepeatCount(Animation.INFINITE);

        animationSet.addAnimation(sAnim);
        animationSet.addAnimation(alphaAnimation);

        turnRings[seatOffsets[seat]].setVisibility(View.VISIBLE);
        turnRings[seatOffsets[seat]].startAnimation(animationSet);
    }

    private void handleBid(JSONObject dataObject) throws JSONException {
        // Records a seat's bid in players, shows it as "0/bid" with a scale-in, and ends the bid
        // turn's countdown and visuals.
        int statusCode = dataObject.getInt("sc");
        if (statusCode == 1) {
            if (turnTimer != null) {
                turnTimer.cancel();
                turnTimer = null;
            }
            String seat = dataObject.getJSONObject("data").getString("seat");
            int bid = dataObject.getJSONObject("data").getInt("bid");
            int seatIndex = parseSeat(seat);
            players.get(seat).setBid(bid);
            bidLayouts[seatOffsets[seatIndex]].setVisibility(View.VISIBLE);
            bidCountTexts[seatOffsets[seatIndex]].setText("0/" + bid);

            animateScaleIn(bidLayouts[seatOffsets[seatIndex]]);
            System.out.println(">>>> clear turn anims from callbid......");
            clearTurnAnimations();
        }
    }

    private void layoutHandCards(int count) {
        // Shows the first count cards of handCards in slots 0 to count - 1. Each card is offset 78
        // scaled units further left than the previous slot's, so the 130-unit cards overlap. count
        // must not exceed the hand's size or 13.
        hideHandCards();

        // center is the slot before the middle one. Example: 13 cards give 5, 4 cards give 1, and
        // 1 card gives -1, so that lone card takes the branch for slots after the center.
        int center = count / 2 - 1;
        System.out.println(">>>> center point is::::" + center);

        int topVal = PreferenceManager.scaleHeight(6);
        float rotationVal = center * 2;
        for (int i = 0; i < count; i++) {
            int imageId = getCardResId(handCards.get(i));
            cardViews[i].setImageResource(imageId);
            cardViews[i].setVisibility(View.VISIBLE);
            if (i < center) {
                System.out.println(">>>>cards less:::" + rotationVal + ":::" + topVal);
                layoutHelper.setLayoutParams(cardViews[i], PreferenceManager.scaleWidth(130), PreferenceManager.scaleHeight(195), PreferenceManager.scaleWidth(i * 78), 0, 0, 0);
                rotationVal = rotationVal - 1.2f;
                topVal = topVal + PreferenceManager.scaleHeight(6);
            } else if (i > center) {
                System.out.println(">>>>cards greater:::" + rotationVal + ":::" + topVal);
                layoutHelper.setLayoutParams(cardViews[i], PreferenceManager.scaleWidth(130), PreferenceManager.scaleHeight(195), PreferenceManager.scaleWidth(i * 78), 0, 0, 0);
                rotationVal = rotationVal + 1.2f;
                topVal = topVal - PreferenceManager.scaleHeight(6);
            } else if (i == center) {
                topVal = PreferenceManager.scaleHeight(center * 6);
                System.out.println(">>>>cards equal:::" + 1.2f + ":::" + topVal);
                layoutHelper.setLayoutParams(cardViews[i], PreferenceManager.scaleWidth(130), PreferenceManager.scaleHeight(195), PreferenceManager.scaleWidth(i * 78), 0, 0, 0);
                rotationVal = 1.2f;
            }
        }
    }

    // boot chips fly in from every seat to the pot
    private void animateBootChips(final int potValue) {
        // Each chip starts at a place's seat offset from the center and ends at its own rest
        // point. Places 1, 5, 2, 4 and 3 take 400 ms, and place 0 takes 300 ms.
        int xOffset0 = seatPositions[1][0] - centerPosition[0];
        int yOffset0 = seatPositions[1][1] - centerPosition[1];

        TranslateAnimation translateAnimation = new TranslateAnimation(xOffset0, 0, yOffset0, 0);
        translateAnimation.setDuration(400);
        bootChips[0].setVisibility(View.VISIBLE);
        bootChips[0].startAnimation(translateAnimation);

        xOffset0 = seatPositions[5][0] - centerPosition[0];
        yOffset0 = seatPositions[5][1] - centerPosition[1];

        translateAnimation = new TranslateAnimation(xOffset0, 0, yOffset0, 0);
        translateAnimation.setDuration(400);
        bootChips[1].setVisibility(View.VISIBLE);
        bootChips[1].startAnimation(translateAnimation);

        xOffset0 = seatPositions[2][0] - centerPosition[0];
        yOffset0 = seatPositions[2][1] - centerPosition[1];

        translateAnimation = new TranslateAnimation(xOffset0, 0, yOffset0, 0);
        translateAnimation.setDuration(400);
        bootChips[2].setVisibility(View.VISIBLE);
        bootChips[2].startAnimation(translateAnimation);

        xOffset0 = seatPositions[4][0] - centerPosition[0];
        yOffset0 = seatPositions[4][1] - centerPosition[1];

        translateAnimation = new TranslateAnimation(xOffset0, 0, yOffset0, 0);
        translateAnimation.setDuration(400);
        bootChips[3].setVisibility(View.VISIBLE);
        bootChips[3].startAnimation(translateAnimation);

        yOffset0 = seatPositions[0][1] - centerPosition[1];
        xOffset0 = seatPositions[0][0] - centerPosition[0];

        translateAnimation = new TranslateAnimation(xOffset0, 0, yOffset0, 0);
        translateAnimation.setDuration(300);
        bootChips[4].setVisibility(View.VISIBLE);
        bootChips[4].startAnimation(translateAnimation);

        yOffset0 = seatPositions[3][1] - centerPosition[1];

        translateAnimation = new TranslateAnimation(0, 0, yOffset0, 0);
        translateAnimation.setDuration(400);
        bootChips[5].setVisibility(View.VISIBLE);
        bootChips[5].startAnimation(translateAnimation);

        // The listener is on the last chip, place 3's. When it ends, all chips are hidden and the
        // pot count-up starts, after place 0's shorter flight has already landed.
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                for (int i = 0; i < bootChips.length; i++) {
                    bootChips[i].clearAnimation();
                    bootChips[i].setVisibility(View.GONE);
                }
                animatePot(potValue);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void animateScaleIn(RelativeLayout layout) {
        // Shrinks the layout from 1.5 times to its normal size over 400 ms. Without pivot
        // arguments it scales about its top left corner.
        ScaleAnimation sAnim = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f);
        sAnim.setDuration(400);
        layout.startAnimation(sAnim);
    }

    // finds the seat shown at the given place on screen
    private int seatIndexOf(int place) {
        // Inverse of seatOffsets. Example: with local seat 2, place 4 maps back to seat 0. A place
        // that no seat holds gives 0.
        for (int i = 0; i < 6; i++) {
            if (seatOffsets[i] == place) {
                return i;
            }
        }
        return 0;
    }

    private void startTurnCountdown(final int seat, int time, final int total) {
        // seat is a server seat. time is the milliseconds left and total is the full turn. The
        // ring starts, a card sound plays, and a 50 ms timer fills that seat's progress bar.
        turnTimeLeft = time;
        if (turnTimer != null) {
            turnTimer.cancel();
            turnTimer = null;
        }
        animateTurnRing(seat);
        try {
            PreferenceManager.soundPlayer.playCardSound();
        } catch (Exception e) {
            e.printStackTrace();
        }
        turnTimer = new Timer();
        turnTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The check comes before the decrement, so a turn that starts at 0 ends on
                        // the first tick. At the local place the end also hides the bid panel and
                        // shows the time-out image.
                        if (turnTimeLeft <= 0) {
                            if (turnTimer != null) {
                                turnTimer.cancel();
                                turnTimer = null;
                            }
                            if (seatOffsets[seat] == 0) {
                                bidSelectionLayout.setVisibility(View.GONE);
                                showTimeOutIcon();
                            }
                            clearTurnAnimations();
                            return;
                        }
                        // Example: total 10000; after 100 ticks, 5000 is left and progress is
                        // (10000 - 5000) × 100 / 10000 = 50. The long multiply keeps large totals
                        // from overflowing int, and a total of 0 skips the division.
                        turnTimeLeft = turnTimeLeft - 50;
                        if (total > 0) {
                            turnProgress[seatOffsets[seat]].setProgress((int) ((total - turnTimeLeft) * 100L / total));
                        }
                    }
                });
            }
        }, 0, 50);
    }

    private int getCardResId(String card) {
        // Splits the card string at "-" and looks up a drawable named by its first two parts,
        // lowercased and joined; "X-7" maps to "x7". getIdentifier returns 0 when no such drawable
        // exists.
        String[] cardValues = card.split("-");
        return getResources().getIdentifier(cardValues[0].toLowerCase() + cardValues[1].toLowerCase(), "drawable", this.getPackageName());
    }

    // enables the cards of the hand that may be played now
    private void highlightPlayable(JSONArray array) throws JSONException {
        // An empty list enables and untints every card in the hand. Otherwise each server card is
        // compared with each hand card on all but its last two characters, cutting both strings at
        // the server card's length. Every match is enabled, and other cards keep their state.
        System.out.println(">>>> user cards::::" + handCards);
        if (array.length() == 0) {
            for (int i = 0; i < handCards.size(); i++) {
                cardViews[i].setEnabled(true);
                cardViews[i].setColorFilter(Color.argb(0, 0, 0, 0));
            }
        } else {
            for (int i = 0; i < array.length(); i++) {
                String card = array.getString(i);
                for (int j = 0; j < handCards.size(); j++) {
                    String name = handCards.get(j);
                    if (card.substring(0, card.length() - 2).equalsIgnoreCase(name.substring(0, card.length() - 2))) {
                        // indexOf finds the first equal string, which is slot j unless the hand
                        // holds the same card string twice.
                        cardViews[handCards.indexOf(name)].setEnabled(true);
                        cardViews[handCards.indexOf(name)].setColorFilter(Color.argb(0, 0, 0, 0));
                    }
                }
            }
        }
    }

    private void animatePot(int value) {
        // Counts the pot label up from 0 to value over 400 ms. Each update only queues a text
        // change on the UI thread.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, value);
        valueAnimator.setDuration(400);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final int animatedValue = (Integer) animation.getAnimatedValue();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bootValueText.setText("" + appData.formatNumber(animatedValue));
                    }
                });
            }
        });
        valueAnimator.start();
    }

    // disables every card; true also greys them out
    private void disableHandCards(boolean myTurn) {
        for (int i = 0; i < cardViews.length; i++) {
            cardViews[i].setEnabled(false);
            if (myTurn) {
                // A grey filter at alpha 150 marks cards that cannot be played, while alpha 0
                // removes any tint.
                cardViews[i].setColorFilter(Color.argb(150, 77, 77, 77));
            } else {
                cardViews[i].setColorFilter(Color.argb(0, 0, 0, 0));
            }
        }
    }

    private int parseSeat(String seat) {
        // Reads the number after the first character of a two-character seat name. Example: "s3"
        // gives 3, while "s10" or "3" give 0.
        return seat.length() == 2 ? Integer.parseInt(seat.substring(1, seat.length())) : 0;
    }

    private void sortByRank(ArrayList<String> arrayList) {
        // Orders cards by the number after the first "-", compared as int, so rank 10 follows 9
        // instead of coming before it as text would. Collections.sort is stable, so equal ranks
        // keep their order.
        Collections.sort(arrayList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                String[] parts1 = o1.split("-");
                String[] parts2 = o2.split("-");
                return Integer.valueOf(Integer.parseInt(parts1[1])).compareTo(Integer.valueOf(Integer.parseInt(parts2[1])));
            }
        });
    }

    public void showExitMenu(int visibility) {
        // VISIBLE slides the menu in from 400 scaled units to the left over 200 ms. Any other
        // value slides it back out and hides it when the slide ends. Neither slide fills after, so
        // only the GONE set at the end keeps the menu out of view.
        if (visibility == View.VISIBLE) {
            TranslateAnimation animation = new TranslateAnimation(PreferenceManager.scaleWidth(-400), 0, 0, 0);
            animation.setDuration(200);
            exitToLobbyLayout.setVisibility(View.VISIBLE);
            exitToLobbyLayout.startAnimation(animation);
        } else {
            TranslateAnimation animation = new TranslateAnimation(0, PreferenceManager.scaleWidth(-400), 0, 0);
            animation.setDuration(200);
            exitToLobbyLayout.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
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

    private void handleDealCards(JSONObject dataObject) throws JSONException {
        // Replaces the hand with the dealt cards, unsorted, and starts the deal animation, which
        // sorts them when it finishes.
        int statusCode = dataObject.getInt("sc");
        if (statusCode == 1) {
            JSONArray array = dataObject.getJSONObject("data").getJSONArray("card");
            if (handCards == null) {
                handCards = new ArrayList<>();
            } else {
                handCards.clear();
            }
            for (int i = 0; i < array.length(); i++) {
                handCards.add(array.getString(i));
            }
            startDealTimer();
        }
    }
}
