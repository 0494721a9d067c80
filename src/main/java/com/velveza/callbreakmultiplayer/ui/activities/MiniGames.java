/*
 * Runs the mini-games menu: it lays out three game tiles, a coin counter and a close icon, and
 * turns button presses into requests through GameRequests. Replies come back through
 * messageHandler, which onResume installs on the shared ServerConnection together with the loader
 * dialog. Codes 1025 and 1027 with sc 1 open HighLowActivity and AnderBaharActivity, passing the
 * reply JSON as the data extra. sc 502 on either code shows a buy-coins alert whose positive
 * button requests the coin shop list, and a 1021 reply with sc 1 opens CoinsStore. The scratch
 * card tile opens its screen directly, with no server request.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.socket.ServerConnection;
import app.popups.RejoinPopup;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MiniGames extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared singleton; this screen only attaches itself and its handler to it in onResume.
     */
    private ServerConnection serverConnection;
    private Handler messageHandler;
    private LoaderDialog loaderDialog;
    private AppData appData;
    private GameRequests gameRequests;

    /**
     * Bound once in initViews. applyTextStyles and applyLayoutParams need them to be non-null, so
     * onCreate calls initViews before either of them.
     */
    private LinearLayout userCoinsLayout, mainSelectionLayout, highLowLayout, scratchCardLayout, anderBaharLayout;
    private TextView titleText, userCoinsText, plusCoinsText, highLowText, scratchCardText, anderBaharText;
    private ImageView coinsIcon, cancelImage, highLowImage, scratchCardImage, anderBaharImage;
    private Button highLowPlayButton, scratchCardPlayButton, anderBaharPlayButton;

    /**
     * One popup is reused for both 502 alerts, and its listener is replaced each time the popup is
     * shown.
     */
    private RejoinPopup rejoinPopup;
    private LayoutHelper layoutHelper;

    /**
     * Looks up every view from activity_mini_games and wires clicks; it sets no sizes or fonts,
     * which come later.
     */
    private void initViews() {
        userCoinsLayout = (LinearLayout)findViewById(R.id.userCoinsLinear);
        mainSelectionLayout = (LinearLayout)findViewById(R.id.mainSelectionLinear);
        highLowLayout = (LinearLayout)findViewById(R.id.highLowLinear);
        scratchCardLayout = (LinearLayout)findViewById(R.id.scratchCardLinear);
        anderBaharLayout = (LinearLayout)findViewById(R.id.anderBaharLinear);

        titleText = (TextView)findViewById(R.id.txtTitle);
        userCoinsText = (TextView)findViewById(R.id.txtUserCoins);
        plusCoinsText = (TextView)findViewById(R.id.txtPlusCoins);
        highLowText = (TextView)findViewById(R.id.txtHighLow);
        scratchCardText = (TextView)findViewById(R.id.txtScratchCard);
        anderBaharText = (TextView)findViewById(R.id.txtAnderBahar);

        coinsIcon = (ImageView)findViewById(R.id.icnCoins);
        cancelImage = (ImageView)findViewById(R.id.imgCancel);
        highLowImage = (ImageView)findViewById(R.id.imgHighLow);
        scratchCardImage = (ImageView)findViewById(R.id.imgScratchCard);
        anderBaharImage = (ImageView)findViewById(R.id.imgAnderBahar);

        highLowPlayButton = (Button)findViewById(R.id.btnPlayNowHighLow);
        scratchCardPlayButton = (Button)findViewById(R.id.btnScratchCardPlayNow);
        anderBaharPlayButton = (Button)findViewById(R.id.btnAnderBahar);

        // Html.fromHtml renders the title bold and underlined, so the title text comes from code
        // and not from the layout.
        titleText.setText(Html.fromHtml("<b><u>MINI GAMES</u></b>"));

        // Only the close icon and the three play buttons get click handling; the tiles and their
        // images do not.
        cancelImage.setOnClickListener(MiniGames.this);
        highLowPlayButton.setOnClickListener(MiniGames.this);
        scratchCardPlayButton.setOnClickListener(MiniGames.this);
        anderBaharPlayButton.setOnClickListener(MiniGames.this);
    }

    /**
     * Each handled code first hides the loader inside a try, so that a dialog failure does not
     * skip processing the reply. Codes other than 1025, 1027 and 1021 are ignored.
     */
    private void createHandler() {
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                if(msg.what == 1025){
                    try{
                        loaderDialog.hide();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int statusCode = jsonObject.getInt("sc");

                        // sc 1 passes the whole reply, re-serialized from the parsed object, to
                        // HighLowActivity in the data extra. Status codes other than 1 and 502
                        // give no feedback beyond the hidden loader.
                        if(statusCode == 1){
                            Intent intent = new Intent(MiniGames.this, HighLowActivity.class);
                            intent.putExtra("data",jsonObject.toString());
                            startActivity(intent);
                        }
                        else if(statusCode == 502){
                            rejoinPopup.showRejoin("Alert" , jsonObject.getString("Message"), "Buy Coins", "Cancel");

                            rejoinPopup.setListener(new RejoinPopup.ButtonCallback() {
                                @Override
                                public void onPositive(Dialog dialog) {
                                    // Dismisses the alert, shows the loader, then asks for the
                                    // coin shop list; the loader stays up until a later reply
                                    // hides it.
                                    try{
                                        dialog.dismiss();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    try{
                                        loaderDialog.show("Getting coins data...");
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    gameRequests.sendCoinShopList();
                                }

                                @Override
                                public void onNegative(Dialog dialog) {
                                    try{
                                        dialog.dismiss();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if(msg.what == 1027){
                    // Follows the same steps as code 1025, but a successful reply opens
                    // AnderBaharActivity instead.
                    try{
                        loaderDialog.hide();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int statusCode = jsonObject.getInt("sc");

                        if(statusCode == 1){
                            Intent intent = new Intent(MiniGames.this, AnderBaharActivity.class);
                            intent.putExtra("data",jsonObject.toString());
                            startActivity(intent);
                        }
                        else if(statusCode == 502){
                            rejoinPopup.showRejoin("Alert" , jsonObject.getString("Message"), "Buy Coins", "Cancel");

                            rejoinPopup.setListener(new RejoinPopup.ButtonCallback() {
                                @Override
                                public void onPositive(Dialog dialog) {
                                    try{
                                        dialog.dismiss();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    try{
                                        loaderDialog.show("Getting coins data...");
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    gameRequests.sendCoinShopList();
                                }

                                @Override
                                public void onNegative(Dialog dialog) {
                                    try{
                                        dialog.dismiss();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if(msg.what == 1021){
                    try{
                        loaderDialog.hide();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int statusCode = jsonObject.getInt("sc");

                        // Only sc 1 opens CoinsStore, with a slide-in-from-left animation; any
                        // other status just leaves the loader hidden.
                        if(statusCode == 1){
                            Intent intent = new Intent(MiniGames.this, CoinsStore.class);
                            // The data extra is the raw message string and not the re-serialized
                            // object that the other branches use.
                            intent.putExtra("data",msg.obj.toString());
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Returning false lets the Handler's own handleMessage run too, which a plain
                // Handler leaves empty.
                return false;
            }
        });
    }

    /**
     * Dimensions are fixed reference values passed through the PreferenceManager scale helpers.
     * The square images use scaleWidth for both sides so that they stay square, for example 250 by
     * 250 reference units.
     */
    private void applyLayoutParams(){
        //Apply Layout Params
        layoutHelper.setSizeWithMargins(userCoinsLayout, PreferenceManager.scaleWidth(170),PreferenceManager.scaleHeight(70),PreferenceManager.scaleWidth(20),PreferenceManager.scaleHeight(15),0,0);
        // The only padding set here is a scaled left inset, so the coin icon does not touch the
        // counter's edge.
        userCoinsLayout.setPadding(PreferenceManager.scaleWidth(10),0,0,0);

        layoutHelper.setSizeWithMargins(mainSelectionLayout, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,PreferenceManager.scaleWidth(50),PreferenceManager.scaleWidth(50),PreferenceManager.scaleWidth(50),PreferenceManager.scaleWidth(50));
        layoutHelper.setSizeWithMargins(highLowLayout, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,PreferenceManager.scaleWidth(15),PreferenceManager.scaleWidth(15),PreferenceManager.scaleWidth(15),PreferenceManager.scaleWidth(15));
        layoutHelper.setSizeWithMargins(scratchCardLayout, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,PreferenceManager.scaleWidth(15),PreferenceManager.scaleWidth(15),PreferenceManager.scaleWidth(15),PreferenceManager.scaleWidth(15));
        layoutHelper.setSizeWithMargins(anderBaharLayout, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,PreferenceManager.scaleWidth(15),PreferenceManager.scaleWidth(15),PreferenceManager.scaleWidth(15),PreferenceManager.scaleWidth(15));

        layoutHelper.setSizeWithMargins(titleText,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,PreferenceManager.scaleHeight(15),0,0);
        // The coin icon fills the parent's width while its height is fixed at 42 scaled width
        // units.
        layoutHelper.setSize(coinsIcon,ViewGroup.LayoutParams.MATCH_PARENT,PreferenceManager.scaleWidth(42));

        layoutHelper.setSizeWithMargins(cancelImage, PreferenceManager.scaleWidth(75),PreferenceManager.scaleWidth(75),0,PreferenceManager.scaleHeight(15),PreferenceManager.scaleHeight(15),0);
        layoutHelper.setSizeWithMargins(highLowImage, PreferenceManager.scaleWidth(250), PreferenceManager.scaleWidth(250),0,PreferenceManager.scaleHeight(15),PreferenceManager.scaleHeight(15),0);
        layoutHelper.setSizeWithMargins(scratchCardImage, PreferenceManager.scaleWidth(250),PreferenceManager.scaleWidth(250),0,PreferenceManager.scaleHeight(15),PreferenceManager.scaleHeight(15),0);
        layoutHelper.setSizeWithMargins(anderBaharImage, PreferenceManager.scaleWidth(250), PreferenceManager.scaleWidth(250),0,PreferenceManager.scaleHeight(15),PreferenceManager.scaleHeight(15),0);

        layoutHelper.setSize(highLowPlayButton, PreferenceManager.scaleWidth(220),PreferenceManager.scaleHeight(80));
        layoutHelper.setSize(scratchCardPlayButton, PreferenceManager.scaleWidth(220),PreferenceManager.scaleHeight(80));
        layoutHelper.setSize(anderBaharPlayButton, PreferenceManager.scaleWidth(220),PreferenceManager.scaleHeight(80));
    }

    /**
     * Text sizes use COMPLEX_UNIT_PX, so the scaled values count as pixels. The reference sizes
     * are 48 for the title, 32 for game names, 28 for buttons and 24 for the coin labels.
     */
    private void applyTextStyles(){
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(48));
        userCoinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(24));
        plusCoinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(24));
        highLowText.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(32));
        scratchCardText.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(32));
        anderBaharText.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(32));
        highLowPlayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(28));
        scratchCardPlayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(28));
        anderBaharPlayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(28));

        titleText.setTypeface(PreferenceManager.fontTypeface);
        userCoinsText.setTypeface(PreferenceManager.fontTypeface);
        plusCoinsText.setTypeface(PreferenceManager.fontTypeface);
        highLowText.setTypeface(PreferenceManager.fontTypeface);
        scratchCardText.setTypeface(PreferenceManager.fontTypeface);
        anderBaharText.setTypeface(PreferenceManager.fontTypeface);
        highLowPlayButton.setTypeface(PreferenceManager.fontTypeface);
        scratchCardPlayButton.setTypeface(PreferenceManager.fontTypeface);
        anderBaharPlayButton.setTypeface(PreferenceManager.fontTypeface);

    }

    /**
     * Every click, including the close icon, ends by playing the button sound; a failure there is
     * printed and ignored.
     */
    @Override
    public void onClick(View view) {
        if(view == cancelImage){
            finish();
        }
        else if(view == highLowPlayButton){
            // High Low and Andar Bahar show the loader and send a start request; their game
            // screens are opened only from messageHandler.
            try{
                loaderDialog.show("Creating game...");
            }catch (Exception e){
                e.printStackTrace();
            }
            gameRequests.sendStartHighLow();
            // The event is logged right after the request is sent, before any reply, so it is
            // recorded whether or not the game starts.
            appData.logEvent("High Low","Mini Games","Mini Games");
        }
        else if(view == anderBaharPlayButton){
            try{
                loaderDialog.show("Creating game...");
            }catch (Exception e){
                e.printStackTrace();
            }
            gameRequests.sendStartAnderBahar();
            appData.logEvent("Aandar Bahar","Mini Games","Mini Games");
        }
        else if(view == scratchCardPlayButton){
            // Scratch card needs no server round trip, so no loader is shown and the activity
            // opens at once.
            startActivity(new Intent( MiniGames.this, ScratchCardActivity.class));
            appData.logEvent("Scratch Card","Mini Games","Mini Games");
        }

        try{
            PreferenceManager.soundPlayer.playButtonClick();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * layoutHelper and the shared singletons are fetched first, and the views are bound before
     * text styles and layout params are applied to them. The handler is built here but attached
     * only in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mini_games);

        layoutHelper = LayoutHelper.getInstance();
        serverConnection = ServerConnection.getInstance();
        appData = AppData.getInstance();
        gameRequests = GameRequests.getInstance();
        loaderDialog = new LoaderDialog(MiniGames.this);
        rejoinPopup = new RejoinPopup(MiniGames.this);
        initViews();
        createHandler();
        applyTextStyles();
        applyLayoutParams();
    }

    /**
     * Attaching again on every resume takes the shared connection back from whichever screen
     * attached last. It also refreshes the coin count from preferences, so changes made on other
     * screens show here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        serverConnection.attach(MiniGames.this ,loaderDialog);
        serverConnection.setHandler(messageHandler);

        userCoinsText.setText(""+appData.formatNumber(PreferenceManager.getUserCoins()));
    }
}
