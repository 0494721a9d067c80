/*
 * Plays out one Ander Bahar deal whose result is fixed in advance by the data in the launching
 * Intent, then reports that round over the socket. onCreate builds a shuffled 52-card pile, binds
 * and sizes the views, and loadGameData reads the win flag and side so pickRandomCount can choose
 * how many cards to deal. Once layout gives screen positions, the deck view flies alternately
 * toward the ander and bahar slots. Each flight's end counts a card and starts the other side,
 * until the count is reached and the chosen card appears on the target side. The server reply
 * arrives on messageHandler, which forwards a success to AnderBaharActivity and closes this
 * screen.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.socket.ServerConnection;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles only the cancel button as a click; all other progress is driven by animation listeners
 * and the socket handler.
 */
public class AnderBaharPlaying extends AppCompatActivity implements View.OnClickListener
{
    private AppData appData;
    private GameRequests gameRequests;
    private ServerConnection socketClient;
    private LoaderDialog progressDialogHelper;

    private RelativeLayout mainLayout;
    private LinearLayout betLinearLayout, winLinearLayout, cardsLayout;
    private FrameLayout anderFrame, baharFrame;
    private TextView betText, betCoinsText, winText, winChipsText, anderText, baharText;
    private ImageView cardsBunch, anderCard, baharCard, dummyBackCard;
    private ImageView cancelButton, betCoinsIcon, winChipsIcon;

    /**
     * Pile still available for filler cards: it starts as a shuffled copy of cardCodes, loses the
     * four cards of the chosen rank in loadGameData and loses one card per drawRandomCard call.
     */
    private ArrayList<String> remainingCardNames;
    /**
     * Fifty-two codes, one per suit letter and rank 2 to 14, in the upper-case form SUIT-RANK-0;
     * getCardResourceId turns each into a drawable name.
     */
    private final String[] cardCodes = new String[]{
            "C-14-0", "C-2-0", "C-3-0", "C-4-0", "C-5-0", "C-6-0", "C-7-0","C-8-0", "C-9-0", "C-10-0", "C-11-0", "C-12-0", "C-13-0",
            "F-14-0", "F-2-0", "F-3-0", "F-4-0", "F-5-0", "F-6-0", "F-7-0","F-8-0", "F-9-0", "F-10-0", "F-11-0", "F-12-0", "F-13-0",
            "K-14-0", "K-2-0", "K-3-0", "K-4-0", "K-5-0", "K-6-0", "K-7-0","K-8-0", "K-9-0", "K-10-0", "K-11-0", "K-12-0", "K-13-0",
            "L-14-0", "L-2-0", "L-3-0", "L-4-0", "L-5-0", "L-6-0", "L-7-0","L-8-0", "L-9-0", "L-10-0", "L-11-0", "L-12-0", "L-13-0" };

    /**
     * Lower-case suit letters used to build the four cards of the chosen rank; upper-casing a
     * built code makes it equal the matching cardCodes entry so it can be removed from the pile.
     */
    private final char[] suitCodes = new char[]
            {
                    'c', 'f', 'l', 'k'
            };


    private Handler messageHandler;

    /**
     * Read from is_win; it is sent back unchanged in sendRoundResult and, together with us,
     * decides the side the chosen card lands on.
     */
    private boolean isWin;

    /**
     * Code of the card that ends the deal, taken from the card extra; its rank picks the four
     * cards shown in cardViews.
     */
    private String cardName = "";
    /**
     * Four card slots, imgCard0 to imgCard3, filled in bindViews; the length must match suitCodes
     * because loadGameData indexes both in the same loop.
     */
    private ImageView[] cardViews = new ImageView[4];

    private LayoutHelper viewLayoutHelper;

    /**
     * Screen positions (x, y) captured after the first layout pass; the translate offsets are the
     * differences between these arrays.
     */
    private int[] bunchLocation = new int[2];
    private int[] anderLocation = new int[2];
    private int[] baharLocation = new int[2];

    private AnimationSet anderAnimationSet, baharAnimationSet;

    private int round = 0;

    /**
     * Number of flights finished so far; since dealing starts with ander and alternates, an odd
     * value means the last card landed on ander and an even one on bahar.
     */
    int cardsDealt = 0;

    /**
     * True when the chosen card must end on the ander side; it stays false when us is neither 1
     * nor 2.
     */
    private boolean anderTargetLocation;

    /**
     * Total cards to fly, including the final chosen card; its parity must match
     * anderTargetLocation for the chosen card to land on the right side.
     */
    private int cardsToDeal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ander_bahar_playing);

        viewLayoutHelper = LayoutHelper.getInstance();

        appData = AppData.getInstance();
        socketClient = ServerConnection.getInstance();
        gameRequests = GameRequests.getInstance();
        progressDialogHelper = new LoaderDialog(AnderBaharPlaying.this);

        remainingCardNames = new ArrayList<>(Arrays.asList(cardCodes));
        Collections.shuffle(remainingCardNames);

        // bindViews must run before loadGameData, which writes into cardViews and the text views,
        // and before registerLayoutListener, which reads cardsBunch.
        bindViews();
        createMessageHandler();
        applyLayout();

        applyTextSizes();

        try {
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("data")) {
                loadGameData(getIntent().getExtras().getString("data"));

                // Needs anderTargetLocation, so it must follow loadGameData.
                cardsToDeal = pickRandomCount();

                // cardsDealt is already 1 when first compared, so a count of 0 would never match
                // and the deal would run until the pile is empty; 2 keeps the count even.
                if(cardsToDeal==0){
                    cardsToDeal = 2;
                }

                System.out.println(">>> random number::::" + cardsToDeal);

                // Dealing starts only after layout, because the animation offsets need real screen
                // positions.
                registerLayoutListener();

            } else {
                // Without the data extra there is no result to show, so the screen closes at once.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an odd count from 1 to 9 when anderTargetLocation is true and an even count from 0
     * to 8 otherwise; both halves of the condition require anderTargetLocation, so only that flag
     * decides. An odd count ends on ander: for example, 3 deals ander, bahar, ander.
     */
    private int pickRandomCount(){
        int element = 0;

        if ((anderTargetLocation && isWin) ||
                anderTargetLocation && !isWin) {

            int[] array = new int[]{1,3,5,7,9};

            element = new Random().nextInt(5);
            element = array[element];
        }else{

            int[] array = new int[]{0,2,4,6,8};

            element = new Random().nextInt(5);
            element = array[element];
        }
        return element ;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so replies from the shared connection reach this screen's handler
        // and loader.
        socketClient.attach(AnderBaharPlaying.this, progressDialogHelper);
        socketClient.setHandler(messageHandler);
    }

    private void createMessageHandler() {
        // Codes other than 1029 fall through untouched; returning false lets the Handler's default
        // handleMessage also run.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // response to the submitted round result
                if (msg.what == 1029)
                {
                    try {
                        progressDialogHelper.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // On sc equal to 1 the reply is forwarded; the screen finishes whatever sc
                        // is, but a malformed JSON reply leaves it open with the loader hidden.
                        JSONObject root = new JSONObject(msg.obj.toString());
                        if (root.getInt("sc") == 1) {

                            // A new Message is built because the received one is still being
                            // dispatched and cannot be queued again; it carries the same what and
                            // obj.
                            Message tmpMsg = new Message();
                            tmpMsg.obj = msg.obj;
                            tmpMsg.what = msg.what;
                            AnderBaharActivity.messageHandler.sendMessage(tmpMsg);
                        }
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
    }

    private void applyLayout() {
        // Every size goes through the PreferenceManager scaling helpers so the layout follows the
        // screen; anderCard and baharCard get the same scaled 120 and 140 values as each cardViews
        // slot.
        viewLayoutHelper.setSizeWithMargins(mainLayout, PreferenceManager.getScaledHeight(900), PreferenceManager.getScaledWidth(1080-590), 0, PreferenceManager.getScaledWidth(10), 0, 0);

        final int padding = PreferenceManager.getScaledHeight(20);
        mainLayout.setPadding(PreferenceManager.getScaledHeight(150), padding, PreferenceManager.getScaledHeight(150), padding);

        viewLayoutHelper.setSizeWithMargins(cardsLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.getScaledWidth(30), 0, PreferenceManager.getScaledWidth(15));

        viewLayoutHelper.setSize(betCoinsIcon, PreferenceManager.getScaledHeight(25), PreferenceManager.getScaledHeight(25));
        viewLayoutHelper.setSize(winChipsIcon, PreferenceManager.getScaledHeight(25), PreferenceManager.getScaledHeight(25));


        viewLayoutHelper.setSizeWithMargins(cancelButton, PreferenceManager.getScaledHeight(75), PreferenceManager.getScaledHeight(75), 0, PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15), 0);

        viewLayoutHelper.setSizeWithMargins(findViewById(R.id.leftCardFrame), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15));

        viewLayoutHelper.setSizeWithMargins(anderFrame, PreferenceManager.getScaledHeight(160), PreferenceManager.getScaledWidth(160), PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15));
        viewLayoutHelper.setSizeWithMargins(baharFrame, PreferenceManager.getScaledHeight(160), PreferenceManager.getScaledWidth(160), PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15));

        viewLayoutHelper.setSizeWithMargins(dummyBackCard, PreferenceManager.getScaledHeight(140), PreferenceManager.getScaledWidth(160), PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15));
        viewLayoutHelper.setSizeWithMargins(cardsBunch, PreferenceManager.getScaledHeight(140), PreferenceManager.getScaledWidth(160), PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15));

        viewLayoutHelper.setSize(anderCard, PreferenceManager.getScaledHeight(120), PreferenceManager.getScaledWidth(140));
        viewLayoutHelper.setSize(baharCard, PreferenceManager.getScaledHeight(120), PreferenceManager.getScaledWidth(140));

        viewLayoutHelper.setSize(betLinearLayout, PreferenceManager.getScaledHeight(140), ViewGroup.LayoutParams.WRAP_CONTENT);
        viewLayoutHelper.setSize(winLinearLayout, PreferenceManager.getScaledHeight(140), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void registerLayoutListener() {
        // The listener runs after layout, when getLocationOnScreen returns final coordinates, and
        // removes itself after its first call. This way the animations are built and the deal
        // started only once, even if layout runs again.
        ViewTreeObserver vto = cardsBunch.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cardsBunch.getLocationOnScreen(bunchLocation);
                anderCard.getLocationOnScreen(anderLocation);
                baharCard.getLocationOnScreen(baharLocation);

                prepareAnderAnimation();
                prepareBaharAnimation();

                // Half-second pause before the first card, which always goes to ander.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startCardAnimation(true);
                    }
                }, 500);

                cardsBunch.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    private void applyTextSizes() {
        betText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(20));
        betCoinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(22));
        winText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(20));
        winChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(22));

        anderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(24));
        baharText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(24));

        betText.setTypeface(PreferenceManager.fontTypeface);
        betCoinsText.setTypeface(PreferenceManager.fontTypeface);
        winText.setTypeface(PreferenceManager.fontTypeface);
        winChipsText.setTypeface(PreferenceManager.fontTypeface);
    }

    /**
     * Builds a drawable name from the first two parts of the code in lower case: C-14-0 gives c14
     * and c-7-0 gives c7. getIdentifier returns 0 when no drawable has that name.
     */
    private int getCardResourceId(String name) {
        String[] data = name.split("-");
        return getResources().getIdentifier(data[0].toLowerCase() + data[1].toLowerCase(), "drawable", getPackageName());
    }

    /**
     * Throws JSONException if data lacks is_win or us; onCreate catches it before pickRandomCount
     * and registerLayoutListener run, so no deal starts.
     */
    private void loadGameData(String json) throws JSONException {
        JSONObject data = new JSONObject(json);

        cardName = getIntent().getExtras().getString("card");

        isWin = data.getInt("is_win") == 1;

        final int us = data.getInt("us");

        // us 1 with a win or us 2 with a loss puts the chosen card on ander; us 1 with a loss or
        // us 2 with a win puts it on bahar. For example, us 2 and is_win 1 give bahar, and hence
        // an even count.
        if ((!isWin && us == 1) || (isWin && (us == 2))) {
            anderTargetLocation = false;
        } else if ((!isWin && us == 2) || (isWin && (us == 1))) {
            anderTargetLocation = true;
        }

        // Only the rank part, ranks[1], is used, so cardName must have at least two dash-separated
        // parts.
        String[] ranks = cardName.split("-");


        // Shows the chosen rank in all four suits and removes those four from the pile, so no
        // filler card drawn later can share that rank; the pile drops from 52 to 48.
        for (int i = 0; i < suitCodes.length; i++) {
            String card = suitCodes[i] + "-" + ranks[1] + "-0";
            cardViews[i].setImageResource(getCardResourceId(card));
            remainingCardNames.remove(card.toUpperCase());
        }

        int priceCoin = getIntent().getExtras().getInt("priceCoin");
        int winChips = getIntent().getExtras().getInt("winChips");
        // round is not used here; it is passed back in sendRoundResult.
        round = getIntent().getExtras().getInt("round");

        betCoinsText.setText("" + priceCoin);
        winChipsText.setText("" + winChips);

        appData.logEvent("Aander Bahar Win", "Ander Bahar", "Ander Bahar");

    }

    /**
     * Builds the one-second flight from the deck to anderCard. A full turn and a move by the
     * deck-to-ander offset both take 1000 ms, while a scale to 1.4 over 500 ms reverses once, so
     * the card ends at normal size. For example, a deck at (100, 400) and ander at (300, 200) give
     * deltaX 200 and deltaY -200. The same set is reused for every ander card.
     */
    private void prepareAnderAnimation() {

        anderAnimationSet = new AnimationSet(true);

        int pivotScale = Animation.RELATIVE_TO_SELF;
        float animationValue = 0.5f;

        RotateAnimation rotate = new RotateAnimation(0f, 360f, pivotScale, animationValue, pivotScale, animationValue);
        final int animationDuration = 1000;
        rotate.setDuration(animationDuration);

        final float animationMaxScale = 1.4f;
        ScaleAnimation scale = new ScaleAnimation(1f, animationMaxScale, 1f, animationMaxScale, pivotScale, animationValue, pivotScale, animationValue);
        scale.setDuration(animationDuration / 2);
        final int animationRepeat = 1;
        scale.setRepeatCount(animationRepeat);
        final int animationMode = Animation.REVERSE;
        scale.setRepeatMode(animationMode);

        int deltaX = anderLocation[0] - bunchLocation[0];
        int deltaY = anderLocation[1] - bunchLocation[1];
        TranslateAnimation translate = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, deltaX,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, deltaY);
        translate.setDuration(animationDuration);

        anderAnimationSet.addAnimation(rotate);
        anderAnimationSet.addAnimation(scale);
        anderAnimationSet.addAnimation(translate);

        // The listener sits on the translate, which ends with the set at 1000 ms. Each end counts
        // one card, then either reveals the chosen card and sends the result, or shows a random
        // filler on anderCard and starts the next card toward bahar.
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                cardsDealt++;
                System.out.println(">>>> cards count ander....." + cardsDealt);

                // On the last card the chosen card is shown where it landed, and the loader stays
                // up until the 1029 reply hides it.
                if (cardsDealt == cardsToDeal) {
                    int resourceId = getCardResourceId(cardName);
                    anderCard.setImageResource(resourceId);

                    try {
                        progressDialogHelper.show("Please wait...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    gameRequests.sendRoundResult(round, isWin);
                    System.out.println(">>>> game finished.....");
                } else {
                    String card = drawRandomCard();
                    int resourceId = getCardResourceId(card);
                    anderCard.setImageResource(resourceId);
                    startCardAnimation(false);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * Mirror of prepareAnderAnimation with baharCard as the target; its end hands the next card
     * back to ander, so the sides alternate until cardsToDeal is reached.
     */
    private void prepareBaharAnimation() {

        baharAnimationSet = new AnimationSet(true);

        int pivotScale = Animation.RELATIVE_TO_SELF;
        float animationValue = 0.5f;

        RotateAnimation rotate = new RotateAnimation(0f, 360f, pivotScale, animationValue, pivotScale, animationValue);
        final int animationDuration = 1000;
        rotate.setDuration(animationDuration);

        final float animationMaxScale = 1.4f;
        ScaleAnimation scale = new ScaleAnimation(1f, animationMaxScale, 1f, animationMaxScale, pivotScale, animationValue, pivotScale, animationValue);
        scale.setDuration(animationDuration / 2);
        final int animationRepeat = 1;
        scale.setRepeatCount(animationRepeat);
        final int animationMode = Animation.REVERSE;
        scale.setRepeatMode(animationMode);

        // Offset from the deck to baharCard.
        int deltaX = baharLocation[0] - bunchLocation[0];
        int deltaY = baharLocation[1] - bunchLocation[1];
        TranslateAnimation translate = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, deltaX,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, deltaY);
        translate.setDuration(animationDuration);

        baharAnimationSet.addAnimation(rotate);
        baharAnimationSet.addAnimation(scale);
        baharAnimationSet.addAnimation(translate);

        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                cardsDealt++;

                System.out.println(">>>> cards count bahar....." + cardsDealt);

                if (cardsDealt == cardsToDeal) {
                    int resourceId = getCardResourceId(cardName);
                    baharCard.setImageResource(resourceId);

                    try {
                        progressDialogHelper.show("Please wait...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    gameRequests.sendRoundResult(round, isWin);
                    System.out.println(">>>> game finished.....");
                } else {
                    String card = drawRandomCard();
                    int resourceId = getCardResourceId(card);
                    baharCard.setImageResource(resourceId);
                    // Sends the next card to ander, keeping the strict ander, bahar alternation
                    // that the parity rule in pickRandomCount depends on.
                    startCardAnimation(true);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * Each imgCardN id is looked up by name, so the layout must define imgCard0 to imgCard3 for
     * cardViews to hold views.
     */
    private void bindViews() {
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        betLinearLayout = (LinearLayout) findViewById(R.id.betTextLinear);
        winLinearLayout = (LinearLayout) findViewById(R.id.winTextLinear);
        cardsLayout = (LinearLayout) findViewById(R.id.cardsLayout);

        anderFrame = (FrameLayout) findViewById(R.id.anderFrame);
        baharFrame = (FrameLayout) findViewById(R.id.baharFrame);

        betText = (TextView) findViewById(R.id.txtBet);
        betCoinsText = (TextView) findViewById(R.id.txtBetCoinsValue);
        winText = (TextView) findViewById(R.id.txtWin);
        winChipsText = (TextView) findViewById(R.id.txtWinChipsValue);

        anderText = (TextView) findViewById(R.id.txtAnder);
        baharText = (TextView) findViewById(R.id.txtBahar);

        dummyBackCard = (ImageView) findViewById(R.id.imgDummyBackCard);
        cardsBunch = (ImageView) findViewById(R.id.imgCardsBunch);
        anderCard = (ImageView) findViewById(R.id.imgAnderCard);
        baharCard = (ImageView) findViewById(R.id.imgBaharCard);

        cancelButton = (ImageView) findViewById(R.id.imgCancel);

        betCoinsIcon = (ImageView) findViewById(R.id.icnBetCoins);
        winChipsIcon = (ImageView) findViewById(R.id.icnWinChips);

        for (int i = 0; i < cardViews.length; i++) {
            int resourceId = getResources().getIdentifier("imgCard" + i, "id", getPackageName());
            cardViews[i] = (ImageView) findViewById(resourceId);
            final int margin = PreferenceManager.getScaledHeight(3);
            viewLayoutHelper.setSizeWithMargins(cardViews[i], PreferenceManager.getScaledHeight(120), PreferenceManager.getScaledWidth(140), margin, 0, 0, 0);
        }

        cancelButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Cancel only plays the click sound and closes; it does not call sendRoundResult itself.
        if (v == cancelButton) {
            try {
                PreferenceManager.soundPlayer.playButtonClick();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    /**
     * Removes and returns a random pile entry; nextInt throws on an empty pile, but at most
     * cardsToDeal minus one filler cards are drawn, which is at most 8 of the 48 left.
     */
    private String drawRandomCard() {
        int size = remainingCardNames.size();
        Random random = new Random();
        int rand = random.nextInt(size);
        String card = remainingCardNames.get(rand);
        remainingCardNames.remove(card);
        return card;
    }

    /**
     * The deck view itself flies; any animation still attached is cleared first. Because the set
     * does not keep its end state, the deck reappears in place for the next card.
     */
    private void startCardAnimation(boolean forAnder) {

        if(cardsBunch.getAnimation()!=null){
            cardsBunch.clearAnimation();
        }

        if (forAnder) {
            cardsBunch.startAnimation(anderAnimationSet);
        } else {
            cardsBunch.startAnimation(baharAnimationSet);
        }
    }
}
