/*
 * Shows a seven-day daily bonus screen built from a JSON string passed in the "data" extra, places
 * a rays image over the current day, and asks the server to credit that day's chips when one of
 * two collect buttons is pressed. onCreate parses the extra, binds and sizes the views, creates
 * the message handler and fills the day cells, and onResume then hands that handler and the loader
 * to the shared server connection. A collect click shows the loader and sends the request. The
 * reply with message code 1023 stores the new chip total and collection date, then opens a
 * WhatsApp share or a congratulation popup; the share return and both popup buttons finish the
 * activity.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.AdManager;
import app.socket.ServerConnection;
import app.popups.RejoinPopup;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both collect buttons are routed through the single onClick method below, which tells them apart
 * by view identity.
 */
public class DailyBonus extends AppCompatActivity implements View.OnClickListener{

    private LayoutHelper layoutHelper ;
    private AppData appData;
    private ServerConnection connectionManager;
    private GameRequests bonusClient;
    private Handler handler;

    private RejoinPopup alertDialog;
    private AdManager adManager;

    //VIEWS
    private LinearLayout mainLayout;
    private LinearLayout itemsLayout;
    private LinearLayout bottomBar;
    private Button collectButton;
    private Button collectShareButton;
    private TextView orText;
    private ImageView raysImage;
    private LoaderDialog loadingDialog;

    /**
     * One slot per day cell, dbLayout0 to dbLayout6; populateDays indexes these arrays by position
     * in the server's day array, so that array must hold at most seven entries.
     */
    private RelativeLayout[] dayLayouts = new RelativeLayout[7];
    private RelativeLayout[] itemMainLayouts = new RelativeLayout[7];
    private LinearLayout[] chipsLayouts = new LinearLayout[7];
    private TextView[] dayTexts = new TextView[7];
    private FrameLayout[] itemFrames = new FrameLayout[7];
    private ImageView[] chipsImages = new ImageView[7];
    private ImageView[] chipsTextImages = new ImageView[7];
    private TextView[] chipsTexts = new TextView[7];
    private TextView titleView;

    /**
     * Set by onClick just before the request is sent and read only when the server reply arrives,
     * so it decides between sharing and the plain popup.
     */
    private boolean shareRequested = false;
    /**
     * Filled by populateDays with the current day's "amount" and shown in the popup; it stays 0 if
     * no day matches the index.
     */
    private long bonusAmount = 0;
    /**
     * Milliseconds of the last accepted click; starting at 0 lets the first click through.
     */
    private long lastClickTime = 0;

    /**
     * Initiate the handler to receive server messages
     */
    private void createHandler(){
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only code 1023 is handled; any other message falls through untouched.
                switch (msg.what){
                    // daily bonus response
                    case 1023:{
                        try {
                            // The loader is hidden before parsing, so it closes even when the
                            // reply is malformed or reports failure.
                            loadingDialog.hide();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jresp = new JSONObject(msg.obj.toString());
                            // Any "sc" other than 1 stops here, leaving the user on the screen
                            // with the buttons still usable.
                            if (jresp.getInt("sc") == 1){
                                PreferenceManager.setUserChips(jresp.getLong("chips"));
                                PreferenceManager.saveLastDbCollectionDate();

                                // Sharing replaces the popup; that path finishes the activity
                                // through onActivityResult instead.
                                if (shareRequested){
                                    shareToWhatsApp();
                                } else {
                                    showBonusAlert(bonusAmount);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }break;
                }
                // Returning false lets the Handler's own handleMessage run after this callback.
                return false;
            }
        });
    }

    /**
     * Set the sizes of the layouts
     */
    private void applySizes(){
        layoutHelper.setSizeAndMargins(mainLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, PreferenceManager.getScaledHeight(30), PreferenceManager.getScaledHeight(20), PreferenceManager.getScaledHeight(30), PreferenceManager.getScaledHeight(10));

        layoutHelper.setSize(itemsLayout, PreferenceManager.getScaledHeight(540), LayoutParams.MATCH_PARENT);

        layoutHelper.setSizeAndMargins(bottomBar, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, PreferenceManager.getScaledHeight(10));
        layoutHelper.setSize(collectButton, PreferenceManager.getScaledHeight(200), PreferenceManager.getScaledWidth(80));
        layoutHelper.setSize(collectShareButton, PreferenceManager.getScaledHeight(200), PreferenceManager.getScaledWidth(80));

        layoutHelper.setSizeAndMargins(orText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, PreferenceManager.getScaledHeight(20), 0, PreferenceManager.getScaledHeight(20), 0);

        // The rays image is a square of scaled 500; the same value is halved in onGlobalLayout to
        // centre it, so both must change together.
        layoutHelper.setSize(raysImage, PreferenceManager.getScaledHeight(500), PreferenceManager.getScaledHeight(500));
    }

    /**
     * Open whatsapp share window
     */
    private void shareToWhatsApp(){
        try {
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.setPackage("com.whatsapp");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey, check out this lovely card game CallbrakMultiplayer and experience the real fun of playing any card game.\n"+PreferenceManager.getRefLink());
            // Request code 1 is what onActivityResult checks to close this screen once the share
            // returns.
            startActivityForResult(sendIntent, 1);
        }
        catch(ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "Please make sure whatsApp is installed in your phone and try again.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the share uses request code 1, so returning from it always ends the bonus flow.
        if (requestCode == 1){
            //After whatsapp is closed. Finish the activity.
            finish();
        }
    }

    /**
     * Listener to receive all the onClick events
     */
    @Override
    public void onClick(View view) {
        double seconds = appData.secondsSince(lastClickTime);
        // Clicks less than one second after the last accepted one are dropped, guarding against
        // double requests; a click 0.4 seconds later returns without updating lastClickTime, so
        // the next click is still measured from the earlier accepted one.
        if (seconds < 1) {
            System.out.println(">>>> return from onClick...." + seconds);
            return;
        }

        lastClickTime = System.currentTimeMillis();

        if (view == collectButton){
            shareRequested = false;
            try {
                loadingDialog.show("Adding chips...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The same flag goes to the server, so it can tell a plain collect from a collect with
            // share.
            bonusClient.sendCollectDailyBonus(shareRequested);
        } else if (view == collectShareButton){
            shareRequested = true;
            try {
                loadingDialog.show("Adding chips & sharing...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            bonusClient.sendCollectDailyBonus(shareRequested);
        }

        try {
            // The click sound plays for either button, after the request is sent.
            PreferenceManager.soundPlayer.playButtonClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_bonus);

        adManager = AdManager.getInstance(this);
        layoutHelper = LayoutHelper.getInstance();


        appData = AppData.getInstance();
        connectionManager = ServerConnection.getInstance();
        loadingDialog = new LoaderDialog(this);
        alertDialog = new RejoinPopup(this);
        bonusClient = GameRequests.getInstance();

        try {
            // The extra must hold "index" and a "data" array; on a JSONException the screen stays
            // unfilled and no handler is created.
            JSONObject jdata = new JSONObject(getIntent().getExtras().getString("data"));
            // Order matters: initViews sets the fields that applySizes uses, and populateDays
            // writes into the arrays initViews filled.
            initViews(jdata.getInt("index"));
            applySizes();

            createHandler();
            populateDays(jdata);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attaching in onResume makes this activity's handler receive server messages again each
        // time it returns to the foreground.
        connectionManager.attach(this, loadingDialog);
        connectionManager.setHandler(handler);
    }

    /**
     * Initialize the views and set required layout related actions
     * @param index index of the current day
     */
    private void initViews(final int index){
        collectButton = (Button) findViewById(R.id.btnCollect);
        collectShareButton = (Button) findViewById(R.id.btnCollectAndShare);
        orText = (TextView) findViewById(R.id.txtOr);
        titleView = (TextView) findViewById(R.id.txtTitle);

        mainLayout = (LinearLayout) findViewById(R.id.dbMainLinear);
        LinearLayout linear1 = (LinearLayout) findViewById(R.id.dbLinear1);
        itemsLayout = (LinearLayout) findViewById(R.id.dbLinear2);
        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);

        raysImage = (ImageView)findViewById(R.id.imgRays);

        for (int i = 0; i < dayLayouts.length; i++) {
            // Cell ids are looked up by name at runtime, so the layout must define dbLayout0 to
            // dbLayout6.
            int lid = getResources().getIdentifier("dbLayout"+i, "id", getPackageName());
            dayLayouts[i] = (RelativeLayout)findViewById(lid);
            // Every cell reuses the same child ids, so children are searched inside each cell
            // rather than in the whole activity.
            itemMainLayouts[i] = (RelativeLayout)dayLayouts[i].findViewById(R.id.dbItemMainLayout);
            itemFrames[i] = (FrameLayout)dayLayouts[i].findViewById(R.id.dbItemFrame);
            chipsLayouts[i] = (LinearLayout)dayLayouts[i].findViewById(R.id.chipsLayout);
            dayTexts[i] = (TextView)dayLayouts[i].findViewById(R.id.txtDay);
            chipsImages[i] = (ImageView)dayLayouts[i].findViewById(R.id.imgChips);
            chipsTextImages[i] = (ImageView)dayLayouts[i].findViewById(R.id.imgChipsText);
            chipsTexts[i] = (TextView)dayLayouts[i].findViewById(R.id.txtChips);

            final int dayIndex = i;

            //Set the rays image to match the selected layout
            dayLayouts[i].getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int[] location = new  int[2];
                    dayLayouts[dayIndex].getLocationOnScreen(location);

                    // Only the current day's cell moves the rays; the other cells just unregister.
                    if (dayIndex == index){
                        int width = dayLayouts[dayIndex].getWidth();
                        int height = dayLayouts[dayIndex].getHeight();

                        int centerX = location[0] + (width/2);
                        int centerY = location[1] + (height/2);

                        // Centres the rays square on the cell: a cell at x 100 with width 220
                        // gives centerX 210, and with a scaled size of 500 the image goes to x 210
                        // minus 250, that is minus 40.
                        raysImage.setX(centerX - (PreferenceManager.getScaledHeight(500)/2));
                        raysImage.setY(centerY - (PreferenceManager.getScaledHeight(500)/2));
                    }
                    // Removing the listener after its first call places the rays once instead of
                    // on every later layout pass.
                    dayLayouts[dayIndex].getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });

            setupDayItem(i);
        }

        // The HTML tags render the title bold and underlined.
        titleView.setText(Html.fromHtml("<b><u>DAILY BONUS</u></b>"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(48));
        titleView.setTypeface(PreferenceManager.fontTypeface);

        collectButton.setOnClickListener(this);
        collectShareButton.setOnClickListener(this);
    }

    /**
     * Set the sizes of the views of a single day item
     * @param loc position of the day item
     */
    private void setupDayItem(int loc){
        // Each cell gets a square frame of scaled 220, with the chip image and text sized to fit
        // inside it.
        layoutHelper.setSizeAndMargins(itemFrames[loc], PreferenceManager.getScaledHeight(220), PreferenceManager.getScaledHeight(220),
                0, 0, 0, 0);

        layoutHelper.setSizeAndMargins(chipsImages[loc], PreferenceManager.getScaledHeight(100), PreferenceManager.getScaledHeight(100),
                0, 0, 0, PreferenceManager.getScaledWidth(15));

        layoutHelper.setSize(chipsTextImages[loc], PreferenceManager.getScaledHeight(30), PreferenceManager.getScaledHeight(30));

        layoutHelper.setSizeAndMargins(chipsLayouts[loc], LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                0, 0, 0, PreferenceManager.getScaledWidth(10));

        layoutHelper.setSizeAndMargins(chipsTexts[loc], LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                PreferenceManager.getScaledHeight(8), 0, 0, 0);

        chipsTexts[loc].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(28));

        dayTexts[loc].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(28));

        chipsTexts[loc].setTypeface(PreferenceManager.fontTypeface);
    }

    /**
     * Populate days from the given data
     * @param jsonData object holding the days and the current day index
     * @throws JSONException
     */
    public void populateDays(JSONObject jsonData) throws JSONException{
        // "data" holds one object per day with "day", "amount" and "amountShare"; "index" marks
        // today's entry.
        JSONArray days = jsonData.getJSONArray("data");
        int index = jsonData.getInt("index");

        for(int i = 0; i < days.length(); i++){
            dayTexts[i].setText("Day "+days.getJSONObject(i).getString("day"));

            // Amounts are shown through appData.formatNumber rather than as raw longs.
            chipsTexts[i].setText(""+ appData.formatNumber(days.getJSONObject(i).getLong("amount")));

            // Only today's entry sets bonusAmount, which later feeds the popup text.
            if (index == i){
                bonusAmount = days.getJSONObject(i).getLong("amount");
                long chipsShare = days.getJSONObject(i).getLong("amountShare");
            }
        }
    }

    private void showBonusAlert(long amount){
        // The popup is shown with "OK" and an empty second label, then its listener is attached.
        alertDialog.showRejoin("Alert", "Congratulations, "+ appData.formatNumber(amount) + " chips added to your account.", "OK", "");
        alertDialog.setListener(new RejoinPopup.ButtonCallback() {
            @Override
            public void onPositive(Dialog dialog) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Random r = new Random();
                // nextInt(4) plus 1 gives 1 to 4, so only a roll of 2, one chance in four, calls
                // showAdWithChance(1) before the activity closes.
                int rn = r.nextInt(4) + 1;
                if (rn == 2){
                    adManager.showAdWithChance(1);
                }

                finish();
            }

            @Override
            public void onNegative(Dialog dialog) {
                // The negative button behaves exactly like the positive one: dismiss, the same
                // one-in-four ad roll, then finish.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Random r = new Random();
                int rn = r.nextInt(4) + 1;
                if (rn == 2){
                    adManager.showAdWithChance(1);
                }

                finish();
            }
        });
    }
}
