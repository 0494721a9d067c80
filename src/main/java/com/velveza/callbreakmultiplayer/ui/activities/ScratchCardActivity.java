/*
 * Runs a five-card scratch game that talks to the game server through the shared ServerConnection.
 * onCreate looks up and sizes the views and builds the message handler, and onResume registers
 * that handler on the connection. Tapping the play-for layout sends a start request. Reply 1030
 * either fills the cards with rewards and enables them, or, on status 502, offers the coin shop,
 * whose reply 1021 opens CoinsStore. When one card is scratched to 90%, all cards are revealed and
 * that card's reward is sent. A result dialog follows, and its OK button restarts the activity for
 * a new round.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.popups.RejoinPopup;
import app.socket.ServerConnection;

import com.cooltechworks.views.ScratchImageView;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScratchCardActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared singleton obtained in onCreate; it is bound to this activity and its handler in
     * onResume, not in onCreate.
     */
    private ServerConnection serverConnection;
    private Handler messageHandler;

    private LinearLayout mainLayout, coinsLayout, playForLayout, actionLayout;
    private TextView userCoinsText, plusCoinsText, titleText, playForText, infoText;
    private ImageView coinsIcon, playForCoinIcon;

    /**
     * The five card arrays run in parallel: index i of each belongs to card i, and index i also
     * selects rewardData entry i.
     */
    private TextView[] chipTexts = new TextView[5];
    private ImageView[] chipImages = new ImageView[5];
    private LinearLayout[] infoLayouts = new LinearLayout[5];
    private FrameLayout[] scratchFrames = new FrameLayout[5];
    private ScratchImageView[] scratchImages = new ScratchImageView[5];

    private ImageView cancelImage;

    private LoaderDialog loadingDialog;
    private RejoinPopup messageDialog;

    private LayoutHelper viewSizer;
    private AppData appData;
    private GameRequests gameRequests;

    /**
     * Chip amounts per card, one long per index. It stays null until a 1030 reply with status 1
     * arrives, and the reveal listener reads it by card index.
     */
    private JSONArray rewardData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scratch_card);

        viewSizer = LayoutHelper.getInstance();
        serverConnection = ServerConnection.getInstance();
        appData = AppData.getInstance();
        gameRequests = GameRequests.getInstance();

        loadingDialog = new LoaderDialog(this);
        messageDialog = new RejoinPopup(this);

        findViews();
        applyMainLayout();
        createHandler();
        applyTextStyles();
    }

    /**
     * Finishes and relaunches the same intent with no transition animations, so the new round
     * looks like an in-place reset. The new instance starts with disabled cards and cardRevealed
     * false.
     */
    private void restartActivity() {
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on every resume, so replies reach this activity's handler again
        // after it comes back from CoinsStore.
        serverConnection.attach(this, loadingDialog);
        serverConnection.setHandler(messageHandler);
    }

    private void applyTextStyles() {
        // Sizes are in raw pixels scaled from screen width, so text follows the scaling helper
        // rather than the user's font scale.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(48));
        userCoinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(24));
        plusCoinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(24));
        playForText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(28));
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(28));

        titleText.setTypeface(PreferenceManager.fontTypeface);
        userCoinsText.setTypeface(PreferenceManager.fontTypeface);
        plusCoinsText.setTypeface(PreferenceManager.fontTypeface);
        playForText.setTypeface(PreferenceManager.fontTypeface);
        infoText.setTypeface(PreferenceManager.fontTypeface);
    }

    private void applyMainLayout() {
        // All sizes and margins come from the PreferenceManager scaling helpers; some arguments
        // are scaled by height and others by width.
        viewSizer.setSizeWithMargins(coinsLayout,
                PreferenceManager.getScaledHeight(170),
                PreferenceManager.getScaledWidth(70),
                PreferenceManager.getScaledHeight(20),
                PreferenceManager.getScaledWidth(15), 0, 0);

        coinsLayout.setPadding(PreferenceManager.getScaledHeight(10), 0, 0, 0);

        viewSizer.setSizeWithMargins(mainLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                PreferenceManager.getScaledWidth(250),
                PreferenceManager.getScaledHeight(40),
                PreferenceManager.getScaledWidth(100),
                PreferenceManager.getScaledHeight(40),
                PreferenceManager.getScaledWidth(30));

        viewSizer.setSizeWithMargins(playForLayout,
                PreferenceManager.getScaledHeight(290),
                PreferenceManager.getScaledWidth(95), 0,
                PreferenceManager.getScaledWidth(20), 0, 0);

        viewSizer.setSize(coinsIcon, ViewGroup.LayoutParams.MATCH_PARENT,
                PreferenceManager.getScaledHeight(42));

        viewSizer.setSizeWithMargins(cancelImage, PreferenceManager.getScaledHeight(75),
                PreferenceManager.getScaledHeight(75), 0,
                PreferenceManager.getScaledWidth(15),
                PreferenceManager.getScaledWidth(15), 0);

        viewSizer.setSize(playForCoinIcon,
                PreferenceManager.getScaledHeight(35),
                PreferenceManager.getScaledHeight(35));
    }

    private void findViews() {
        coinsLayout = findViewById(R.id.userCoinsLinear);
        mainLayout = findViewById(R.id.mainScratchLinear);
        playForLayout = findViewById(R.id.playForLinear);
        actionLayout = findViewById(R.id.actionLinear);

        userCoinsText = findViewById(R.id.txtUserCoins);
        plusCoinsText = findViewById(R.id.txtPlusCoins);
        playForText = findViewById(R.id.txtPlayFor);
        titleText = findViewById(R.id.txtTitle);
        infoText = findViewById(R.id.txtInfo);

        coinsIcon = findViewById(R.id.icnCoins);
        cancelImage = findViewById(R.id.imgCancel);
        playForCoinIcon = findViewById(R.id.icnCoinsPlayFor);

        // Card views are looked up by name, so the layout must declare scratchFrame0..4,
        // scratchInfoLinear0..4, imgScratchChips0..4, txtChips0..4 and scratchImage0..4.
        for (int i = 0; i < scratchFrames.length; i++) {
            int frameResId = getResources().getIdentifier("scratchFrame" + i, "id", getPackageName());
            int infoResId = getResources().getIdentifier("scratchInfoLinear" + i, "id", getPackageName());
            int imgChipResId = getResources().getIdentifier("imgScratchChips" + i, "id", getPackageName());
            int txtChipResId = getResources().getIdentifier("txtChips" + i, "id", getPackageName());
            int scratchResId = getResources().getIdentifier("scratchImage" + i, "id", getPackageName());

            scratchFrames[i] = findViewById(frameResId);
            infoLayouts[i] = findViewById(infoResId);
            chipImages[i] = findViewById(imgChipResId);
            chipTexts[i] = findViewById(txtChipResId);
            scratchImages[i] = findViewById(scratchResId);

            scratchImages[i].setRevealListener(revealListener);
            // Cards stay unscratchable until showScratchCards enables them after the server sends
            // the rewards.
            scratchImages[i].setEnabled(false);

            // Must run after all five views for index i have been assigned, because it sizes each
            // of them.
            layoutScratchCard(i);
        }

        playForLayout.setOnClickListener(this);

        cancelImage.setOnClickListener(this);

        titleText.setText(Html.fromHtml("<b><u>SCRATCH CARD</b></u>"));
        // Shows the locally stored coin count until a 1033 reply replaces it.
        userCoinsText.setText(appData.formatNumber(PreferenceManager.getUserCoins())+"");
    }

    /**
     * Handler(Callback) binds to the looper of the thread that builds it, here the main thread in
     * onCreate, so the callbacks below may touch views.
     */
    private void createHandler() {
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // scratch card data response
                if (msg.what == 1030) {
                    // Hides the loader shown by onClick. It sits in its own try so a failure here
                    // cannot skip parsing the reply.
                    try {
                        loadingDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Every reply arrives as a JSON string in msg.obj, and its "sc" field
                        // holds the status code.
                        JSONObject response = new JSONObject(msg.obj.toString());
                        int status = response.getInt("sc");
                        if (status == 1) {
                            // For example, [0, 500, 0, 1000, 200] puts 500 chips under card 1 and
                            // "better luck" under cards 0 and 2.
                            rewardData = response.getJSONArray("data");

                            showScratchCards();
                            appData.logEvent("Scratch Card Win", "Scratch Card", "Scratch Card");

                        } else if (status == 502) {
                            // not enough coins
                            messageDialog.showRejoin("Alert", response.getString("Message")
                                    , "Buy Coins", "Cancel");
                            // The listener is attached after the dialog is shown. Its positive
                            // path requests the coin shop list, which comes back as what 1021.
                            messageDialog.setListener(new RejoinPopup.ButtonCallback() {
                                @Override
                                public void onPositive(Dialog dialog) {

                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // This loader is hidden again when the 1021 reply arrives.
                                        loadingDialog.show("Getting coins data...");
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
                    // updated user coins
                    try {
                        JSONObject response = new JSONObject(msg.obj.toString());
                        int status = response.getInt("sc");
                        if (status == 1) {
                            // Only a status of 1 updates the display; other statuses leave the old
                            // count.
                            long coins = response.getLong("coins");

                            userCoinsText.setText(appData.formatNumber(coins) + "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if(msg.what == 1021) {
                    // coins store data
                    try {
                        loadingDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject storeData = new JSONObject(msg.obj.toString());
                        int status = storeData.getInt("sc");

                        if (status == 1) {

                            // The raw store JSON is passed whole to CoinsStore, which gets it from
                            // the "data" extra.
                            Intent i = new Intent(ScratchCardActivity.this, CoinsStore.class);
                            i.putExtra("data", msg.obj.toString());
                            startActivity(i);
                            overridePendingTransition(android.R.anim.slide_in_left, 0);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false tells Handler that the message was not fully consumed, so its
                // own handleMessage also runs.
                return false;
            }
        });
    }

    /**
     * Walks rewardData by index. rewardData may hold at most five entries to fit the arrays, and
     * any cards past its length stay disabled.
     */
    private void showScratchCards() throws JSONException {
        for (int i = 0; i < rewardData.length(); i++) {
            long chips = rewardData.getLong(i);

            chipTexts[i].setText(appData.formatNumber(chips)+"");

            // A zero reward swaps in the "better luck" background and hides the chip icon and
            // amount. Any other value shows them on the normal background.
            if(chips == 0) {
                infoLayouts[i].setBackgroundResource(R.drawable.better_luck_bg);
                chipImages[i].setVisibility(View.GONE);
                chipTexts[i].setVisibility(View.GONE);
            } else {
                infoLayouts[i].setBackgroundResource(R.drawable.scratch_bg);
                chipImages[i].setVisibility(View.VISIBLE);
                chipTexts[i].setVisibility(View.VISIBLE);
            }

            scratchImages[i].setEnabled(true);
        }

        // Hides the play controls while a round is in progress; the reveal listener shows them
        // again.
        actionLayout.setVisibility(View.GONE);
    }

    /**
     * The info layout and the scratch overlay get the same scaled size, so the overlay covers the
     * reward beneath it. setScratchAreaSize uses the same 200-by-250 scale as the card.
     */
    private void layoutScratchCard(int position) {
        viewSizer.setSizeWithMargins(scratchFrames[position], LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                PreferenceManager.getScaledHeight(15), 0,
                PreferenceManager.getScaledHeight(15), 0);

        viewSizer.setSize(infoLayouts[position], PreferenceManager.getScaledHeight(200),
                LinearLayout.LayoutParams.MATCH_PARENT);

        viewSizer.setSize(scratchImages[position], PreferenceManager.getScaledHeight(200),
                LinearLayout.LayoutParams.MATCH_PARENT);

        viewSizer.setSizeWithMargins(chipImages[position], PreferenceManager.getScaledHeight(100),
                PreferenceManager.getScaledHeight(100), 0, 0,
                0, PreferenceManager.getScaledWidth(20));

        scratchImages[position].setScratchAreaSize(PreferenceManager.getScaledHeight(200),
                PreferenceManager.getScaledWidth(250));

        chipTexts[position].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(36));
        chipTexts[position].setTypeface(PreferenceManager.fontTypeface);
    }

    /**
     * On every scratch progress event, the card being scratched becomes the only enabled card, so
     * play is locked to the first card touched. At 90% or more, the loop reveals and disables all
     * five cards and claims the reward of the card whose index matches the scratched view. For
     * example, scratching card 3 to 0.92 reveals cards 0 to 4 and sends rewardData[3].
     */
    ScratchImageView.IRevealListener revealListener = new ScratchImageView.IRevealListener() {
        @Override
        public void onRevealPercentChangedListener(ScratchImageView view, float percent) {
            enableOnly(view);

            // Once a reward has been claimed, later callbacks stop here, so the reward request and
            // result dialog happen at most once per activity instance.
            if(cardRevealed) return;

            System.out.println(">>>> revealing....." + percent);
            if (percent >= 0.9F) {
                for (int i = 0; i < scratchImages.length; i++) {
                    scratchImages[i].reveal();
                    scratchImages[i].setEnabled(false);

                    if (view == scratchImages[i]) {
                        cardRevealed = true;
                        try {
                            // Copied into a final local so the delayed Runnable can use it.
                            final long reward = rewardData.getLong(i);
                            gameRequests.sendScratchReward(rewardData.getLong(i));
                            // Waits 1000 ms on the current thread's looper so the player can see
                            // all revealed cards before the dialog covers them.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showResultDialog(reward);
                                }
                            }, 1000);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Brings back the play controls that showScratchCards hid.
                        actionLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void onRevealed(ScratchImageView scratchImageView) {
            System.out.println(">>>> revealing completed.....");
        }
    };

    /**
     * Set only in the reveal listener and never cleared; a new round gets a fresh false value
     * through restartActivity.
     */
    private boolean cardRevealed = false;

    /**
     * Disables every card first and then re-enables the given one, so the result is the same
     * whatever was enabled before.
     */
    private void enableOnly(ScratchImageView view) {
        for(int i = 0; i < scratchImages.length; i++) {
            scratchImages[i].setEnabled(false);
        }

        view.setEnabled(true);
    }

    /**
     * A reward of 0 gets the hard-luck text; any other amount is formatted into a congratulations
     * message.
     */
    private void showResultDialog(long reward) {
        String message;
        if(reward == 0) {
            message = "Oops!! Hard luck this time. Wish you better luck for next game.";
        } else {
            message = "Congratulations, " + appData.formatNumber(reward) + " chips added to your account.";
        }

        // The empty negative label goes with a negative callback that does nothing, so OK is the
        // only action.
        messageDialog.showRejoin("Alert", message
                , "Ok", "");
        messageDialog.setListener(new RejoinPopup.ButtonCallback() {
            @Override
            public void onPositive(Dialog dialog) {

                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Restarting is how a finished round resets for the next game.
                restartActivity();
            }

            @Override
            public void onNegative(Dialog dialog) {

            }
        });
    }

    @Override
    public void onClick(View v) {

        if (v == cancelImage) {
            // Leaves the screen without sending any request.
            finish();
        } else if (v == playForLayout) {
            try {
                loadingDialog.show("Creating game...");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The reply comes back through messageHandler as what 1030, which hides this loader.
            gameRequests.sendStartScratchCard();
        }
    }
}
