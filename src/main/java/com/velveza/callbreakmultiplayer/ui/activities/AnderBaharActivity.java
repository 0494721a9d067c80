/*
 * Runs the Ander Bahar screen. It shows four cards and a chip prize taken from the intent's "data"
 * JSON, and sends the user's Ander or Bahar pick through GameRequests. onCreate binds the views,
 * builds the static messageHandler, sizes the layout and loads the data. onResume attaches the
 * shared ServerConnection and hands it that handler, where replies are dispatched on msg.what. On
 * code 1028 with sc 1 it opens AnderBaharPlaying and records the win flag, and 1029 then shows the
 * result, animates chips on a win and loads the next round. Code 1033 updates coins and 1021 opens
 * CoinsStore. round, cardCode, priceCoin, winChips and isWin are shared between loadGameData and
 * the handler.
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
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class AnderBaharActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Four codes, one for each card slot; loadGameData pairs them by index with cardImages, so
     * both arrays must keep the same length.
     */
    private final char[] suitCodes = "cflk".toCharArray();
    /**
     * There are 13 chip views; in startChipsAnimation the last index only ends the animation, so
     * 12 chips actually move.
     */
    private ImageView[] chipImages = new ImageView[13];
    private TextView userCoinsText, userChipsText, plusCoinsText, titleText;
    private TextView betText, betCoinsText, winText, winChipsText;
    private TextView questionText, useGoldCoinsText;
    private ImageView coinsIcon, cancelImage, betCoinsIcon, winChipsIcon;
    private Button anderButton, baharButton;
    private ImageView[] cardImages = new ImageView[4];
    private LinearLayout userCoinsLayout, userChipsLayout, betTextLayout, winTextLayout, cardsLayout;
    private RelativeLayout mainLayout;
    private FrameLayout chipsAnimateFrame;

    private LayoutHelper layoutSizer;
    private AppData appData;
    private ServerConnection gameConnection;
    private GameRequests gameRequests;

    /**
     * Static, and rebuilt in every onCreate, so the handler of the most recently created instance
     * replaces any earlier one.
     */
    public static Handler messageHandler;
    private LoaderDialog progressDialog;
    private RejoinPopup alertDialog;

    /**
     * These defaults hold only until loadGameData overwrites them; round is sent with each pick,
     * and the others are forwarded to AnderBaharPlaying.
     */
    private int round = 1;
    private String cardCode = "";
    private int priceCoin = 1, winChips = 100;
    /**
     * Set by the 1028 reply and read by the later 1029 reply, so the result message depends on
     * that order.
     */
    private boolean isWin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ander_bahar);

        // bindViews uses layoutSizer and appData, so these singletons must be fetched first.
        layoutSizer = LayoutHelper.getInstance();
        appData = AppData.getInstance();
        gameConnection = ServerConnection.getInstance();
        gameRequests = GameRequests.getInstance();

        progressDialog = new LoaderDialog(this);
        alertDialog = new RejoinPopup(this);

        // The views must be bound before applyLayoutSizes and applyTextStyles touch them.
        bindViews();
        createMessageHandler();
        applyLayoutSizes();
        applyTextStyles();

        try {
            // Without a "data" extra the screen closes at once; the return keeps loadGameData from
            // running on a finishing activity.
            if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("data")) {
                finish();
                return;
            }

            loadGameData(getIntent().getExtras().getString("data"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void createMessageHandler() {
        // Returning false at the end lets the Handler's own handleMessage run too, which does
        // nothing for a plain Handler.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1028) {
                    try {
                        // The loader shown in onClick is hidden before the status is checked, so
                        // it closes whatever the reply says.
                        progressDialog.hide();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        JSONObject response = new JSONObject(msg.obj.toString());
                        int statusCode = response.getInt("sc");

                        if (statusCode == 1) {
                            // Passes the card, price, prize and round from the last loadGameData,
                            // plus the raw reply.
                            Intent intent = new Intent(AnderBaharActivity.this, AnderBaharPlaying.class);
                            intent.putExtra("card", cardCode);
                            intent.putExtra("priceCoin", priceCoin);
                            intent.putExtra("winChips", winChips);
                            intent.putExtra("round", round);
                            intent.putExtra("data", response.toString());
                            startActivity(intent);

                            // Read after the new screen is started; if "is_win" is missing, the
                            // JSONException is caught below and isWin keeps its old value.
                            isWin = response.getInt("is_win") == 1;

                        } else if (statusCode == 502) {
                            // Status 502 offers a coin purchase; its positive button requests the
                            // coin shop list, whose reply arrives as 1021.
                            alertDialog.showRejoin("Alert", response.getString("Message"), "Buy Coins", "Cancel");
                            alertDialog.setListener(new RejoinPopup.ButtonCallback() {
                                @Override
                                public void onPositive(Dialog dialog) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    try {
                                        progressDialog.show("Getting coins data...");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    gameRequests.sendCoinShopList();
                                }

                                @Override
                                public void onNegative(Dialog dialog) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (msg.what == 1029) {
                    // The text is built from winChips before loadGameData below replaces it, so
                    // the popup shows the prize of the round just played.
                    String message = "";

                    if (isWin) {
                        message = "Congratulations, " + appData.formatNumber(winChips) +
                                " chips added to your account.";
                    } else {
                        message = "Oops!! Your hard luck. Better luck for next game.";
                    }

                    alertDialog.showRejoin("Alert", message, "Ok", "");
                    alertDialog.setListener(new RejoinPopup.ButtonCallback() {
                        @Override
                        public void onPositive(Dialog dialog) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Chips animate only on a win, and only after the user dismisses the
                            // result popup.
                            if (isWin) {
                                startChipsAnimation();
                            }
                        }

                        @Override
                        public void onNegative(Dialog dialog) {
                        }
                    });

                    try {
                        JSONObject response = new JSONObject(msg.obj.toString());
                        int statusCode = response.getInt("sc");

                        // With sc 1 the same reply carries the next round, so card, price, prize
                        // and round are refreshed in place.
                        if (statusCode == 1) {
                            loadGameData(msg.obj.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1033) {
                    try {
                        JSONObject response = new JSONObject(msg.obj.toString());
                        int statusCode = response.getInt("sc");

                        // Only the coins label changes; no other field is updated from this reply.
                        if (statusCode == 1) {
                            long userCoins = response.getLong("coins");
                            userCoinsText.setText(appData.formatNumber(userCoins) + "");
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                } else if (msg.what == 1021) {
                    try {
                        progressDialog.hide();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        JSONObject response = new JSONObject(msg.obj.toString());

                        int statusCode = response.getInt("sc");

                        // The raw reply is forwarded whole to CoinsStore as its "data" extra.
                        if (statusCode == 1) {
                            Intent intent = new Intent(AnderBaharActivity.this, CoinsStore.class);
                            intent.putExtra("data", msg.obj.toString());
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, 0);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // Every code is fully handled above; false only defers to the Handler's default.
                return false;
            }
        });
    }

    /**
     * Every size is a design value passed through PreferenceManager's scale helpers; the root is
     * laid out as a 1000 by 500 design area.
     */
    private void applyLayoutSizes() {
        layoutSizer.setSize(mainLayout, PreferenceManager.scaleWidth(1000),
                PreferenceManager.scaleHeight(500));

        mainLayout.setPadding(PreferenceManager.scaleWidth(150), PreferenceManager.scaleWidth(20), PreferenceManager.scaleWidth(150),
                PreferenceManager.scaleWidth(20));

        layoutSizer.setSize(userCoinsLayout, LinearLayout.LayoutParams.MATCH_PARENT,
                PreferenceManager.scaleHeight(70));

        layoutSizer.setSize(userChipsLayout, LinearLayout.LayoutParams.MATCH_PARENT,
                PreferenceManager.scaleHeight(70));

        userCoinsLayout.setPadding(PreferenceManager.scaleWidth(10), 0, 0, 0);

        layoutSizer.setSizeWithMargins(cardsLayout, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0, PreferenceManager.scaleHeight(15), 0, PreferenceManager.scaleHeight(15));

        layoutSizer.setSizeWithMargins(titleText, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0, PreferenceManager.scaleHeight(15), 0, 0);

        layoutSizer.setSize(coinsIcon, LinearLayout.LayoutParams.MATCH_PARENT,
                PreferenceManager.scaleWidth(42));

        layoutSizer.setSize(betCoinsIcon, PreferenceManager.scaleWidth(25),
                PreferenceManager.scaleWidth(25));

        layoutSizer.setSize(winChipsIcon, PreferenceManager.scaleWidth(25),
                PreferenceManager.scaleWidth(25));

        layoutSizer.setSizeWithMargins(cancelImage, PreferenceManager.scaleWidth(75),
                PreferenceManager.scaleWidth(75), 0, PreferenceManager.scaleHeight(15), PreferenceManager.scaleHeight(15), 0);

        layoutSizer.setSize(betTextLayout, PreferenceManager.scaleWidth(140), LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutSizer.setSize(winTextLayout, PreferenceManager.scaleWidth(140), LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutSizer.setSize(anderButton, PreferenceManager.scaleWidth(200), PreferenceManager.scaleHeight(80));

        // The 20-unit left margin spaces the Bahar button off the Ander button.
        layoutSizer.setSizeWithMargins(baharButton, PreferenceManager.scaleWidth(200), PreferenceManager.scaleHeight(80), PreferenceManager.scaleWidth(20), 0, 0, 0);
    }

    /**
     * Sizes are applied in raw pixels, so scaleTextSize's result is used as a pixel value.
     */
    private void applyTextStyles() {
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(48));
        userCoinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(24));
        userChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(24));
        plusCoinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(24));
        betText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(20));
        betCoinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(22));
        winText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(20));
        winChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(22));
        questionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(22));
        useGoldCoinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(22));
        anderButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(24));
        baharButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(24));

        titleText.setTypeface(PreferenceManager.fontTypeface);
        userCoinsText.setTypeface(PreferenceManager.fontTypeface);
        userChipsText.setTypeface(PreferenceManager.fontTypeface);
        plusCoinsText.setTypeface(PreferenceManager.fontTypeface);
        betText.setTypeface(PreferenceManager.fontTypeface);
        betCoinsText.setTypeface(PreferenceManager.fontTypeface);
        winText.setTypeface(PreferenceManager.fontTypeface);
        winChipsText.setTypeface(PreferenceManager.fontTypeface);
        questionText.setTypeface(PreferenceManager.fontTypeface);
        useGoldCoinsText.setTypeface(PreferenceManager.fontTypeface);
    }

    /**
     * Schedules 13 runnables 50 ms apart, at 0 through 600 ms. The first 12 each show one chip and
     * move it for 500 ms. The one at 600 ms hides every chip, including chips still moving, and
     * refreshes the chip balance.
     */
    private void startChipsAnimation() {
        SoundPlayer soundPlayer = SoundPlayer.getInstance(AnderBaharActivity.this);
        try {
            soundPlayer.playMagicCollect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // For example, if scaleWidth(50) is 50 and screenHeight is 720, destX is 50 - 360 = -310,
        // moving each chip left.
        int destX = PreferenceManager.scaleWidth(50) - PreferenceManager.screenHeight / 2;
        int destY = PreferenceManager.scaleHeight(80) - PreferenceManager.screenWidth / 2;

        for (int i = 0; i < chipImages.length; i++) {
            // Clearing a leftover animation lets a second win restart the chips from their resting
            // place.
            if (chipImages[i].getAnimation() != null) {
                chipImages[i].clearAnimation();
            }

            final int position = i;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.out.println(">>>> start anim:::::" + position);

                    // The last slot only hides all chips and refreshes the chips balance
                    if (position == chipImages.length - 1) {
                        for (int j = 0; j < chipImages.length; j++) {
                            if (chipImages[j].getAnimation() != null) {
                                chipImages[j].clearAnimation();
                            }
                            chipImages[j].setVisibility(View.GONE);
                            // The chip count comes from preferences, so it shows whatever balance
                            // is stored there when the animation ends.
                            userChipsText.setText(appData.formatNumber(PreferenceManager.getUserChips()) + "");
                        }

                        return;
                    }

                    // Each chip moves by destX/destY pixels away from its own laid-out position
                    // in chipsAnimateFrame.
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, destX, 0, destY);
                    // Each chip's delay is 50 ms after the one before, while its move takes 500
                    // ms, so several chips are in flight at once.
                    translateAnimation.setDuration(500);
                    chipImages[position].setVisibility(View.VISIBLE);
                    chipImages[position].startAnimation(translateAnimation);
                }
            }, 50 * i);
        }
    }

    @Override
    public void onClick(View v) {
        // The cancel image just closes the screen without telling the server.
        if (v == cancelImage) {
            finish();
        } else if (v == anderButton) {
            try {
                // The loader stays up until the 1028 reply hides it.
                progressDialog.show("Creating game...");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // true marks Ander and false marks Bahar; the current round goes with both.
            gameRequests.sendAnderBaharChoice(round, true);
        } else if (v == baharButton) {
            try {
                progressDialog.show("Creating game...");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            gameRequests.sendAnderBaharChoice(round, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering on every resume, not only in onCreate, points the shared connection back at
        // this screen after returning from AnderBaharPlaying or CoinsStore.
        gameConnection.attach(AnderBaharActivity.this, progressDialog);
        gameConnection.setHandler(messageHandler);

        // Reloads the coin balance, which can change while another screen is in front.
        userCoinsText.setText(appData.formatNumber(PreferenceManager.getUserCoins()) + "");
    }

    /**
     * Needs a code with at least two '-'-separated parts and joins the first two in lower case.
     * For example "c-7-0" gives "c7", which is looked up as a drawable name. getIdentifier returns
     * 0 when no such drawable exists.
     */
    private int getCardDrawableId(String codeOfCard) {
        String[] codes = codeOfCard.split("-");
        String imageCode = codes[0].toLowerCase() + codes[1].toLowerCase();
        return getResources().getIdentifier(imageCode, "drawable", getPackageName());
    }

    /**
     * Needs "card", "bc", "round" and "price" in the JSON. A missing key throws partway through,
     * leaving the fields already set updated and the rest unchanged.
     */
    private void loadGameData(String data) throws JSONException {
        JSONObject response = new JSONObject(data);

        cardCode = response.getString("card");

        // Only the second part of the server's card code is used below; the first part is replaced
        // in turn by each entry of suitCodes.
        String[] codes = cardCode.split("-");

        for (int i = 0; i < suitCodes.length; i++) {
            // For example, a server card "k-7" gives the names "c-7-0", "f-7-0", "l-7-0" and
            // "k-7-0", one for each slot.
            String cardName = suitCodes[i] + "-" + codes[1] + "-0";
            cardImages[i].setImageResource(getCardDrawableId(cardName));
        }

        // "bc" is both shown as the prize here and kept in winChips for the result message and the
        // next screen.
        winChipsText.setText(appData.formatNumber(response.getLong("bc")) + "");

        round = response.getInt("round");
        priceCoin = response.getInt("price");
        winChips = response.getInt("bc");
    }

    /**
     * Card views are found by the resource names imgCard0 to imgCard3, so the layout must define
     * exactly those ids.
     */
    private void bindViews() {
        titleText = (TextView) findViewById(R.id.txtTitle);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        userCoinsLayout = (LinearLayout) findViewById(R.id.userCoinsLinear);
        userChipsLayout = (LinearLayout) findViewById(R.id.userChipsLinear);
        betTextLayout = (LinearLayout) findViewById(R.id.betTextLinear);
        winTextLayout = (LinearLayout) findViewById(R.id.winTextLinear);
        cardsLayout = (LinearLayout) findViewById(R.id.cardsLayout);
        chipsAnimateFrame = (FrameLayout) findViewById(R.id.chipsAnimateFrame);
        anderButton = (Button) findViewById(R.id.btnAnder);
        baharButton = (Button) findViewById(R.id.btnBahar);

        userCoinsText = (TextView) findViewById(R.id.txtUserCoins);
        userChipsText = (TextView) findViewById(R.id.txtUserChips);
        plusCoinsText = (TextView) findViewById(R.id.txtPlusCoins);
        betText = (TextView) findViewById(R.id.txtBet);
        betCoinsText = (TextView) findViewById(R.id.txtBetCoinsValue);
        winText = (TextView) findViewById(R.id.txtWin);
        winChipsText = (TextView) findViewById(R.id.txtWinChipsValue);
        questionText = (TextView) findViewById(R.id.txtQuestion);
        useGoldCoinsText = (TextView) findViewById(R.id.txtUseGoldCoins);

        coinsIcon = (ImageView) findViewById(R.id.icnCoins);
        cancelImage = (ImageView) findViewById(R.id.imgCancel);
        betCoinsIcon = (ImageView) findViewById(R.id.icnBetCoins);
        winChipsIcon = (ImageView) findViewById(R.id.icnWinChips);

        for (int i = 0; i < cardImages.length; i++) {
            int id = getResources().getIdentifier("imgCard" + i, "id", getPackageName());
            cardImages[i] = (ImageView) findViewById(id);

            layoutSizer.setSizeWithMargins(cardImages[i], PreferenceManager.scaleWidth(110),
                    PreferenceManager.scaleHeight(125), PreferenceManager.scaleWidth(8), 0, 0, 0);
        }

        // Chip views are created in code, added to chipsAnimateFrame and kept hidden until
        // startChipsAnimation shows them.
        for (int i = 0; i < chipImages.length; i++) {
            chipImages[i] = new ImageView(this);
            chipImages[i].setImageResource(R.drawable.ic_chips);
            chipsAnimateFrame.addView(chipImages[i]);
            layoutSizer.setSize(chipImages[i], PreferenceManager.scaleWidth(60),
                    PreferenceManager.scaleWidth(60));
            chipImages[i].setVisibility(View.GONE);
        }

        // Html.fromHtml renders the title in bold and underlined.
        titleText.setText(Html.fromHtml("<b><u>ANDER BAHAR GAME</u></b>"));
        cancelImage.setOnClickListener(this);
        anderButton.setOnClickListener(this);
        baharButton.setOnClickListener(this);

        // Both balances start from preferences; onResume refreshes the coin balance, and the chip
        // balance changes only when the chip animation ends.
        userCoinsText.setText(appData.formatNumber(PreferenceManager.getUserCoins()) + "");
        userChipsText.setText(appData.formatNumber(PreferenceManager.getUserChips()) + "");
    }
}
