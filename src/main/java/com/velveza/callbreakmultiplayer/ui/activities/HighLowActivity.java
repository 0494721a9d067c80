/*
 * Runs a high-low card game screen backed by a server. It shows the current card, sends the
 * player's higher or lower guess along with that card and the round number, and reacts to the
 * reply: on a win it reveals the next card and animates the chips, and on a loss it offers a
 * replay. The first state comes from the "data" intent extra. Every later reply arrives as a
 * Message on messageHandler, which onResume registers with the shared ServerConnection. The fields
 * currentCard and round carry each reply's values into the next request. Screen positions captured
 * by layout listeners set how far the card, chip and coin animations travel.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.popups.RejoinPopup;
import app.socket.ServerConnection;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;
import com.velveza.callbreakmultiplayer.utils.SoundPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all four clickable views itself, so onClick tells them apart by comparing the view
 * reference rather than by id.
 */
public class HighLowActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView titleText, userCoinsText, userChipsText, plusCoinsText, yourChipsText, yourChipsValueText, playForText, playForCoinsText, playAndWinText, winLoseInfoText, wonChipsText;
    private ImageView coinsIcon, cancelImage, playForCoinsIcon, yourChipsIcon, wonChipsIcon, compareCardImage, cardsBunchImage, dummyBackCardImage, coinAnimImage;
    private ImageView highButton, lowButton;
    private Button playAgainButton;
    private LinearLayout userCoinsLayout, userChipsLayout, mainPlayingLayout, actionLayout, userWonChipsLayout, yourChipsLayout, playForLayout;
    private FrameLayout actionFrame;
    /**
     * Thirteen chip views are built in code and kept hidden until animateChipsFlying shows them.
     * The array length sets both how many chips fly and the index that runs the final cleanup.
     */
    private ImageView[] chipImages = new ImageView[13];
    /**
     * Window position of wonChipsText. It is refreshed by a layout listener and is used as the
     * origin for the chip and coin flight distances.
     */
    private int[] wonChipsLocation = new int[2];
    /**
     * Round number sent with each choice. applyGameState sets it, and a winning reply replaces it,
     * so a loss leaves the old value in place until a new game state arrives.
     */
    private int round = 1;

    /**
     * Card the next guess is compared against. It is sent with the choice, and a successful reply
     * overwrites it with the next card.
     */
    private String currentCard = "";
    /**
     * Screen positions of the face-up card and the card stack. The reveal animation slides the
     * stack by the difference of their x values.
     */
    private int[] compareCardLocation = new int[2];
    private int[] cardsBunchLocation = new int[2];
    /**
     * Time of the last accepted click, used by onClick to drop taps that come less than one second
     * apart.
     */
    private long lastClickTime = 0;

    private LayoutHelper layoutHelper;
    private GameRequests gameRequests;
    private RejoinPopup dialogHelper;
    private ServerConnection serverConnection;
    private AppData appData;
    private LoaderDialog loadingDialogHelper;
    private Handler messageHandler;

    @Override
    public void onClick(View v) {
        // Taps less than one second after the last accepted one return here. lastClickTime is set
        // only after this check, so rejected taps do not extend the wait.
        double secLapse = appData.secondsSince(lastClickTime);
        if (secLapse < 1) {
            System.out.println(">>>> return from onClick...." + secLapse);
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // Cancel closes the screen at once. The click sound below still plays, because it runs
        // after every accepted branch.
        if (v == cancelImage) {
            finish();
        } else if (v == highButton) {
            try {
                // Showing the loader can throw, so it is guarded. A failure there must not stop
                // the choice from being sent.
                loadingDialogHelper.show("Getting next card...");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Buttons are disabled before the request goes out, so a second choice cannot be sent
            // for the same round. They come back when the reveal animation ends, a new game state
            // is applied or the choice fails. After a loss they stay off until a replay succeeds.
            disableChoiceButtons();
            // The third argument marks the guess: true for high here, false for low below.
            gameRequests.sendHighLowChoice(currentCard, round, true);
        } else if (v == lowButton) {
            try {
                loadingDialogHelper.show("Getting next card...");
            } catch (Exception e) {
                e.printStackTrace();
            }

            disableChoiceButtons();
            gameRequests.sendHighLowChoice(currentCard, round, false);
        } else if (v == playAgainButton) {
            try {
                loadingDialogHelper.show("Creating game...");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The card stack is hidden before a new game is requested, so a card left visible
            // after a loss does not linger over the new round. The reply is handled in the branch
            // that calls applyGameState.
            cardsBunchImage.setVisibility(View.GONE);
            gameRequests.sendStartHighLow();
        }
        try {
            // The click sound is guarded so a missing or failing sound player never blocks the
            // action already taken above.
            PreferenceManager.soundPlayer.playButtonClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews, because every findViewById call depends on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_high_low);

        // 1. Initialize objects
        serverConnection = ServerConnection.getInstance();
        // Order matters below: initViews creates the views and layout listeners that the later
        // steps size and style. The handler must exist before onResume hands it to the connection.
        appData = AppData.getInstance();
        gameRequests = GameRequests.getInstance();
        loadingDialogHelper = new LoaderDialog(this);
        dialogHelper = new RejoinPopup(this);
        layoutHelper = LayoutHelper.getInstance();

        // 2. init app
        initViews();
        createMessageHandler();
        layoutViews();
        setTextSizesAndFonts();

        // 3. parse game state json
        try {
            // Without a "data" extra there is no card to compare against, so the screen closes
            // instead of showing an empty round.
            if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("data")) {
                finish();
                return;
            }
            String stateJson = getIntent().getExtras().getString("data");
            // A malformed state throws JSONException from applyGameState. It is caught below,
            // which leaves the screen open without a current card.
            applyGameState(stateJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

// >>>>>>>>>>>>>>>>>> Overridden Methods <<<<<<<<<<<<<<<<<<<<

    @Override
    protected void onResume() {
        super.onResume();
        // The connection is attached and given this handler on every resume, so replies reach this
        // screen again after it returns from another activity such as the coin store.
        serverConnection.attach(this, loadingDialogHelper);
        serverConnection.setHandler(messageHandler);

        // The coin total is reread from preferences on resume, because another screen may have
        // changed it while this one was in the background.
        userCoinsText.setText("" + appData.formatNumber(PreferenceManager.getUserCoins()));
    }

// >>>>>>>>>>>>>>>>> App Methods <<<<<<<<<<<<<<<<<<<<

    private void initViews() {
        // 1. init all views
        titleText = (TextView) findViewById(R.id.txtTitle);
        userCoinsLayout = (LinearLayout) findViewById(R.id.userCoinsLinear);
        userChipsLayout = (LinearLayout) findViewById(R.id.userChipsLinear);
        mainPlayingLayout = (LinearLayout) findViewById(R.id.mainPlayingLinear);
        actionLayout = (LinearLayout) findViewById(R.id.actionLinear);
        userWonChipsLayout = (LinearLayout) findViewById(R.id.userWonChipsLinear);
        yourChipsLayout = (LinearLayout) findViewById(R.id.yourChipsLinear);
        playForLayout = (LinearLayout) findViewById(R.id.playForLinear);

        coinAnimImage = (ImageView) findViewById(R.id.imgCoinToAnim);

        // add chip images to animate
        actionFrame = (FrameLayout) findViewById(R.id.actionFrame);
        // Each chip is added to actionFrame before it is sized, because setSize works on the
        // layout params a view gets once it has a parent. Each chip is a square of the same scaled
        // size.
        for (int i = 0; i < chipImages.length; i++) {
            chipImages[i] = new ImageView(this);
            chipImages[i].setImageResource(R.drawable.ic_chips);
            actionFrame.addView(chipImages[i]);
            layoutHelper.setSize(chipImages[i], PreferenceManager.getScaledHeight(60), PreferenceManager.getScaledHeight(60));
            chipImages[i].setVisibility(View.GONE);
        }

        userCoinsText = (TextView) findViewById(R.id.txtUserCoins);
        userChipsText = (TextView) findViewById(R.id.txtUserChips);
        plusCoinsText = (TextView) findViewById(R.id.txtPlusCoins);
        yourChipsText = (TextView) findViewById(R.id.txtYourChips);
        yourChipsValueText = (TextView) findViewById(R.id.txtYourChipsValue);
        playForText = (TextView) findViewById(R.id.txtPlayFor);
        playForCoinsText = (TextView) findViewById(R.id.txtPlayForCoins);
        playAndWinText = (TextView) findViewById(R.id.txtPlayAndWin);
        winLoseInfoText = (TextView) findViewById(R.id.txtWinLoseInfo);
        wonChipsText = (TextView) findViewById(R.id.txtWonChips);

        coinsIcon = (ImageView) findViewById(R.id.icnCoins);
        cancelImage = (ImageView) findViewById(R.id.imgCancel);
        playForCoinsIcon = (ImageView) findViewById(R.id.icnPlayForCoins);
        yourChipsIcon = (ImageView) findViewById(R.id.icnYourChips);
        wonChipsIcon = (ImageView) findViewById(R.id.icnWonChips);
        compareCardImage = (ImageView) findViewById(R.id.imgCardToCompare);
        cardsBunchImage = (ImageView) findViewById(R.id.imgCardsBunch);
        dummyBackCardImage = (ImageView) findViewById(R.id.imgDummyBackCard);

        highButton = (ImageView) findViewById(R.id.imgHigh);
        lowButton = (ImageView) findViewById(R.id.imgLow);

        playAgainButton = (Button) findViewById(R.id.btnPlayAgain);

        // 2. set gui values
        titleText.setText(Html.fromHtml("<b><u>HIGH-LOW GAME</u></b>"));
        cancelImage.setOnClickListener(this);
        playAgainButton.setOnClickListener(this);
        highButton.setOnClickListener(this);
        lowButton.setOnClickListener(this);

        userCoinsText.setText("" + appData.formatNumber(PreferenceManager.getUserCoins()));
        userChipsText.setText("" + appData.formatNumber(PreferenceManager.getUserChips()));

        // These listeners stay registered, so the stored positions are taken again on every layout
        // pass. The first pass fills them before any animation can need them.
        ViewTreeObserver vto = compareCardImage.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Card positions are taken on screen, while the won-chips position below is taken
                // in window coordinates. Only differences within the same system are used for the
                // card slide.
                compareCardImage.getLocationOnScreen(compareCardLocation);
                cardsBunchImage.getLocationOnScreen(cardsBunchLocation);
            }
        });

        vto = wonChipsText.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                wonChipsText.getLocationInWindow(wonChipsLocation);
            }
        });
    }

    /**
     * Besides being disabled, the buttons are dimmed to 0.8 alpha as a visual cue, and
     * enableChoiceButtons restores full alpha.
     */
    private void disableChoiceButtons() {
        highButton.setEnabled(false);
        lowButton.setEnabled(false);
        highButton.setAlpha(0.8F);
        lowButton.setAlpha(0.8F);
    }

    private void enableChoiceButtons() {
        highButton.setEnabled(true);
        lowButton.setEnabled(true);
        highButton.setAlpha(1);
        lowButton.setAlpha(1);
    }

    private void createMessageHandler() {
        // Every server reply for this screen passes through this callback and is routed by
        // msg.what. Returning false lets the Handler run its own handleMessage afterwards.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                // This branch handles the reply to a high or low choice. It hides the loader
                // first, so the loader is gone whatever status follows.
                if (msg.what == 1026) {
                    try {
                        loadingDialogHelper.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonData = new JSONObject(msg.obj.toString());
                        // Status 1 is success and 502 offers buying coins. Any other status
                        // hides the loader and gives the choices back.
                        int status = jsonData.getInt("sc");
                        if (status != 1) {
                            enableChoiceButtons();
                        }

                        if (status == 1) {
                            // success
                            // get next card
                            currentCard = jsonData.getString("nc");
                            final int resId = getCardResourceId(currentCard);
                            cardsBunchImage.setImageResource(resId);

                            // apply bet chips
                            final long betChips = jsonData.getLong("bc");

                            // A value of 1 in "iw" is treated as a win. Any other value, with
                            // status 1, takes the loss path.
                            if (jsonData.getInt("iw") == 1) {
                                //won
                                wonChipsText.setText("" + appData.formatNumber(jsonData.getLong("wc")));
                                //reveal card
                                animateCardReveal(resId);

                                //animate coins
                                animateWonChips(betChips);

                                // update chips
                                PreferenceManager.setUserChips(jsonData.getLong("chips"));
                                animateChipsFlying();
                                yourChipsValueText.setText("" + appData.formatNumber(jsonData.getLong("chips")));

                                // The next round number is taken only on a win. On a loss the
                                // replay path resets it through applyGameState.
                                round = jsonData.getInt("round");

                                //event
                                appData.logEvent("High Low Win", "High Low", "High Low");
                            } else {
                                // lost
                                cardsBunchImage.setVisibility(View.VISIBLE);
                                playAndWinText.setVisibility(View.GONE);
                                winLoseInfoText.setText("oops!!! Better luck next time!\nPlay again for 1 diamond");
                                playAgainButton.setVisibility(View.VISIBLE);
                                winLoseInfoText.setVisibility(View.VISIBLE);
                            }
                        } else if (status == 502) {
                            // The popup is shown first and its listener is attached afterwards.
                            // The buttons can only be tapped after this handler returns, so the
                            // listener is in place by then.
                            dialogHelper.showRejoin("Alert", jsonData.getString("Message"), "Buy Coins", "Cancel");
                            dialogHelper.setListener(new RejoinPopup.ButtonCallback() {
                                @Override
                                public void onPositive(Dialog dialog) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // Buying coins starts a coin shop list request. Its reply
                                        // is handled in the branch that opens CoinsStore.
                                        loadingDialogHelper.show("Getting coins data...");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    gameRequests.sendCoinShopList();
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
                } else if (msg.what == 1025) {
                    try {
                        loadingDialogHelper.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonData = new JSONObject(msg.obj.toString());
                        int status = jsonData.getInt("sc");

                        if (status == 1) {
                            // success, create new game
                            winLoseInfoText.setText("");
                            playAgainButton.setVisibility(View.VISIBLE);
                            winLoseInfoText.setVisibility(View.VISIBLE);
                            // The same reply JSON is passed on to applyGameState. That method
                            // reads "card", "bc" and "round", hides the info text and replay
                            // button set just above, and re-enables the choices.
                            applyGameState(msg.obj.toString());
                        } else if (status == 502) {
                            dialogHelper.showRejoin("Alert", jsonData.getString("Message"), "Buy Coins", "Cancel");
                            dialogHelper.setListener(new RejoinPopup.ButtonCallback() {
                                @Override
                                public void onPositive(Dialog dialog) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        loadingDialogHelper.show("Getting coins data...");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    gameRequests.sendCoinShopList();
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
                } else if (msg.what == 1033) {
                    try {
                        JSONObject jsonData = new JSONObject(msg.obj.toString());
                        int status = jsonData.getInt("sc");
                        if (status == 1) {
                            // success
                            animateCoinToWallet();
                            long coins = jsonData.getLong("coins");
                            userCoinsText.setText("" + appData.formatNumber(coins));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1021) {
                    try {
                        loadingDialogHelper.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonData = new JSONObject(msg.obj.toString());
                        int status = jsonData.getInt("sc");
                        if (status == 1) {
                            Intent intent = new Intent(HighLowActivity.this, CoinsStore.class);
                            intent.putExtra("data", msg.obj.toString());
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Sizes are scaled through PreferenceManager so the layout keeps its proportions across
     * screens. Width-like arguments sometimes use getScaledHeight and the reverse, and these calls
     * set the actual look, so change them as a set.
     */
    private void layoutViews() {
        layoutHelper.setSize(userCoinsLayout, ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.getScaledWidth(70));
        layoutHelper.setSize(userChipsLayout, ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.getScaledWidth(70));
        userCoinsLayout.setPadding(PreferenceManager.getScaledHeight(10), 0, 0, 0);
        userChipsLayout.setPadding(PreferenceManager.getScaledHeight(10), 0, 0, 0);

        layoutHelper.setSizeAndMargins(userWonChipsLayout, PreferenceManager.getScaledHeight(165), PreferenceManager.getScaledWidth(60), 0, PreferenceManager.getScaledWidth(10), 0, PreferenceManager.getScaledWidth(10));
        userWonChipsLayout.setPadding(PreferenceManager.getScaledHeight(7), 0, 0, 0);

        layoutHelper.setSizeAndMargins(actionLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.getScaledHeight(40), 0,
                PreferenceManager.getScaledHeight(40), 0);

        layoutHelper.setSizeAndMargins(mainPlayingLayout, PreferenceManager.getScaledWidth(570), PreferenceManager.getScaledHeight(280), PreferenceManager.getScaledHeight(20), PreferenceManager.getScaledWidth(10), 0, 0);

        layoutHelper.setSize(highButton, PreferenceManager.getScaledHeight(140), ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutHelper.setSize(lowButton, PreferenceManager.getScaledHeight(140), ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutHelper.setSize(compareCardImage, PreferenceManager.getScaledHeight(160), PreferenceManager.getScaledWidth(180));

        layoutHelper.setSizeAndMargins(cardsBunchImage, PreferenceManager.getScaledHeight(160), PreferenceManager.getScaledWidth(180), PreferenceManager.getScaledHeight(3), PreferenceManager.getScaledHeight(5),
                PreferenceManager.getScaledHeight(3), PreferenceManager.getScaledHeight(5));

        layoutHelper.setSizeAndMargins(dummyBackCardImage, PreferenceManager.getScaledHeight(160), PreferenceManager.getScaledWidth(180), PreferenceManager.getScaledHeight(3), PreferenceManager.getScaledHeight(5),
                PreferenceManager.getScaledHeight(3), PreferenceManager.getScaledHeight(5));

        layoutHelper.setSizeAndMargins(titleText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.getScaledWidth(15), 0, 0);

        layoutHelper.setSizeAndMargins(playAndWinText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.getScaledWidth(15), 0, 0);

        layoutHelper.setSizeAndMargins(winLoseInfoText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.getScaledWidth(40), 0, 0);

        layoutHelper.setSize(coinsIcon, ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.getScaledHeight(42));
        layoutHelper.setSize(playForCoinsIcon, PreferenceManager.getScaledHeight(38), PreferenceManager.getScaledHeight(38));
        layoutHelper.setSize(wonChipsIcon, ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.getScaledHeight(34));
        layoutHelper.setSize(yourChipsIcon, PreferenceManager.getScaledHeight(38), PreferenceManager.getScaledHeight(38));

        layoutHelper.setSizeAndMargins(cancelImage, PreferenceManager.getScaledHeight(75), PreferenceManager.getScaledHeight(75), 0, PreferenceManager.getScaledWidth(15),
                PreferenceManager.getScaledWidth(15), 0);

        layoutHelper.setSizeAndMargins(yourChipsLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.getScaledWidth(25), 0, 0);

        layoutHelper.setSizeAndMargins(playForLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.getScaledWidth(15), 0, 0);

        layoutHelper.setSize(playAgainButton, PreferenceManager.getScaledHeight(220), PreferenceManager.getScaledWidth(80));
    }

    private void setTextSizesAndFonts() {
        // sizes
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(48));
        userCoinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(24));
        userChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(24));
        plusCoinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(22));
        wonChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(22));
        yourChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(24));
        yourChipsValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(24));
        playForText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(24));
        playForCoinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(24));
        playAndWinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(28));
        winLoseInfoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(24));

        // fonts
        titleText.setTypeface(PreferenceManager.fontTypeface);
        userCoinsText.setTypeface(PreferenceManager.fontTypeface);
        userChipsText.setTypeface(PreferenceManager.fontTypeface);
        wonChipsText.setTypeface(PreferenceManager.fontTypeface);
        yourChipsText.setTypeface(PreferenceManager.fontTypeface);
        yourChipsValueText.setTypeface(PreferenceManager.fontTypeface);
        playForText.setTypeface(PreferenceManager.fontTypeface);
        playForCoinsText.setTypeface(PreferenceManager.fontTypeface);
        playAndWinText.setTypeface(PreferenceManager.fontTypeface);
        winLoseInfoText.setTypeface(PreferenceManager.fontTypeface);

    }

    private void animateChipsFlying() {

        SoundPlayer soundPlayer = SoundPlayer.getInstance(HighLowActivity.this);
        try {
            soundPlayer.playMagicCollect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Distances are relative to each chip's resting place in actionFrame. For example, if
        // getScaledHeight(200) is 200 and wonChipsLocation[0] is 500, destX is -300, so each chip
        // moves 300 px left.
        int destX = PreferenceManager.getScaledHeight(200) - wonChipsLocation[0];
        int destY = PreferenceManager.getScaledWidth(100) - wonChipsLocation[1];

        for (int i = 0; i < chipImages.length; i++) {
            // Any flight still running from an earlier win is cleared first, so a fast second win
            // restarts the chips from their resting place.
            if (chipImages[i].getAnimation() != null) {
                chipImages[i].clearAnimation();
            }

            final int index = i;

            // Chip i runs after i*50 ms, giving starts at 0, 50 and so on up to 550 ms for the
            // twelve chips that fly. The thirteenth post, at 600 ms, does the cleanup instead of
            // flying.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.out.println(">>>> start anim:::::" + index);
                    if (index == chipImages.length - 1) {
                        // Cleanup stops any flight still running, hides all chips, and shows the
                        // chip total already saved to preferences.
                        for (int i = 0; i < chipImages.length; i++) {
                            if (chipImages[i].getAnimation() != null) {
                                chipImages[i].clearAnimation();
                            }
                            chipImages[i].setVisibility(View.GONE);
                            userChipsText.setText("" + appData.formatNumber(PreferenceManager.getUserChips()));
                        }
                    } else {
                        TranslateAnimation anim = new TranslateAnimation(0, destX, 0, destY);
                        anim.setDuration(500);
                        chipImages[index].setVisibility(View.VISIBLE);
                        chipImages[index].startAnimation(anim);
                    }
                }
            }, i * 50);
        }
    }

    private void animateCoinToWallet() {

        // The offset is the reverse of the chip flight, moving from the won-chips area toward the
        // scaled 200 and 150 point. For example, with x at 500 and a scaled 200 of 200, destX is
        // 300.
        int destX = wonChipsLocation[0] - PreferenceManager.getScaledHeight(200);
        int destY = wonChipsLocation[1] - PreferenceManager.getScaledWidth(150);

        // Passing true to AnimationSet makes the move and the shrink share one interpolator, so
        // they stay in step over 700 ms.
        AnimationSet set = new AnimationSet(true);

        TranslateAnimation anim = new TranslateAnimation(0, destX, 0, destY);
        anim.setDuration(700);

        ScaleAnimation scaleAnim = new ScaleAnimation(1.4F, 1.0F, 1.4F, 1.0F,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(700);

        set.addAnimation(anim);
        set.addAnimation(scaleAnim);

        // The coin view is shown only for the flight, and the end listener hides it again. Without
        // fillAfter it would otherwise snap back to its start.
        coinAnimImage.setVisibility(View.VISIBLE);
        coinAnimImage.startAnimation(set);

        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                coinAnimImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Resets the screen for a round from a state JSON with "card", "bc" and "round". A missing key
     * throws JSONException before any view changes except the hidden prompt text.
     */
    private void applyGameState(String stateJson) throws JSONException {
        JSONObject jsonData = new JSONObject(stateJson);

        playAndWinText.setVisibility(View.GONE);

        currentCard = jsonData.getString("card");
        long betChips = jsonData.getLong("bc");
        round = jsonData.getInt("round");

        compareCardImage.setImageResource(getCardResourceId(currentCard));
        // The chip balance comes from preferences, not from the JSON, so it shows whatever was
        // last saved there.
        yourChipsValueText.setText("" + appData.formatNumber(PreferenceManager.getUserChips()));
        wonChipsText.setText("" + appData.formatNumber(betChips));

        winLoseInfoText.setVisibility(View.GONE);
        playAgainButton.setVisibility(View.GONE);

        // This is the point where the choices come back after a fresh game or a replay, including
        // after a loss.
        enableChoiceButtons();
    }

    private void animateCardReveal(final int cardResId) {
        AnimationSet set = new AnimationSet(true);

        // The set runs for 1000 ms: a full turn, a 500 ms grow to 1.4x that plays once in reverse
        // to end at normal size, and a slide over the same time.
        RotateAnimation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(1000);

        ScaleAnimation scaleAnim = new ScaleAnimation(1, 1.4f, 1, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(500);
        scaleAnim.setRepeatCount(1);
        scaleAnim.setRepeatMode(Animation.REVERSE);

        // Moves the stack horizontally onto the face-up card. For example, with the card at x 300
        // and the stack at x 700, destX is -400, a 400 px slide left.
        int destX = compareCardLocation[0] - cardsBunchLocation[0];
        TranslateAnimation anim = new TranslateAnimation(0, destX, 0, 0);
        anim.setDuration(1000);

        set.addAnimation(rotateAnim);
        set.addAnimation(scaleAnim);
        set.addAnimation(anim);

        cardsBunchImage.setVisibility(View.VISIBLE);
        cardsBunchImage.startAnimation(set);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The stack is hidden and only then does the face-up card take the revealed image,
                // so the new card appears where the stack landed.
                if (cardsBunchImage.getAnimation() != null) {
                    cardsBunchImage.clearAnimation();
                }
                cardsBunchImage.setVisibility(View.GONE);

                // reset
                compareCardImage.setImageResource(cardResId);

                // enable buttons
                enableChoiceButtons();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void animateWonChips(final long wonChips) {
        AnimationSet set = new AnimationSet(true);

        // Over 700 ms the text fades to 0.6 alpha, rises 300 raw pixels and grows 1.4x about its
        // center. With no fillAfter it returns to its place when the animation ends.
        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0.6F);
        alphaAnim.setDuration(700);

        TranslateAnimation transAnim = new TranslateAnimation(0, 0, 0, -300);
        transAnim.setDuration(700);

        ScaleAnimation scaleAnim = new ScaleAnimation(1.0F, 1.4F, 1.0F, 1.4F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(700);

        set.addAnimation(alphaAnim);
        set.addAnimation(transAnim);
        set.addAnimation(scaleAnim);

        wonChipsText.startAnimation(set);

        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The value passed in replaces the text when the float ends. The win path passes
                // betChips here.
                wonChipsText.setText("" + appData.formatNumber(wonChips));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private int getCardResourceId(String card) {
        // The card string is split on "-" and its first two parts are lowercased and joined to
        // form a drawable name; for example "Q-D" becomes "qd". A string without "-" makes
        // parts[1] throw, and an unknown name makes getIdentifier return 0.
        String[] parts = card.split("-");
        return getResources().getIdentifier(parts[0].toLowerCase() + parts[1].toLowerCase(), "drawable", getPackageName());
    }
}
