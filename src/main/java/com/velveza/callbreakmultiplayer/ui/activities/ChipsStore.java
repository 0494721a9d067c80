/*
 * Runs a chips store screen. It reads an offers JSON string from the launching Intent's "data"
 * extra, shows each item flagged is_offer in a featured panel and every other item in a
 * three-column grid, and sells them through BillingProcessor. onCreate builds and sizes the views,
 * then parses the offers. Once billing is initialized, store prices are fetched on a background
 * task and posted back to the grid and button. A purchase from the button or a grid tile goes to
 * BillingProcessor, is consumed on success, and has its token passed to GameRequests.
 * ServerConnection messages reach the Handler, which stores the new chip balance and shows a
 * popup.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import app.chips.ChipsStoreAdapter;
import app.popups.RejoinPopup;
import app.models.StoreItem;
import app.socket.ServerConnection;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three listener interfaces itself, so button clicks, grid tile taps and billing
 * results all arrive at methods of this activity.
 */
public class ChipsStore extends AppCompatActivity implements View.OnClickListener, ChipsStoreAdapter.PurchaseListener, BillingProcessor.IBillingHandler {

    private static final String TAG = "ChipsStore";

    private ServerConnection serverConnection;
    private AppData appData;
    private GameRequests serverConfig;
    private LoaderDialog loader;
    private RejoinPopup alertDialog;
    private Handler handler;
    private LayoutHelper layoutScaler;

    private LinearLayout mainLayout, infoMainLayout, infoLayout, instructionLayout;
    private FrameLayout offerLayout, offerDetailLayout;
    private ImageView chipsImage, cancelImage;
    private ImageView offerImage1, offerImage2;
    private TextView userChipsText, titleText, offersText, youGetText, chipsValueText, inJustText;
    private TextView offerChips1Text, offerChips2Text, plusText;
    private Button purchaseButton;
    private RecyclerView offersRecycler;

    /**
     * Holds grid items only, because the featured offer is never added here. The same list
     * instance is handed to ChipsStoreAdapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<StoreItem> offers;
    private ChipsStoreAdapter offersAdapter;

    /**
     * Holds the SKU of the featured offer, set by parseOffers. It stays empty if no item has
     * is_offer equal to 1, and a later featured item overwrites an earlier one.
     */
    private String selectedSku = "";
    private BillingProcessor billingProcessor;


    /**
     * Must run after appData is assigned, since it formats the stored chip balance with it, and
     * before parseOffers, which writes into the views found here.
     */
    private void initViews() {
        mainLayout = findViewById(R.id.chipsStoreMainLayout);
        offerLayout = findViewById(R.id.offerLayout);
        offerDetailLayout = findViewById(R.id.offerDetailLayout);

        infoMainLayout = findViewById(R.id.chipsInfoMainLayout);
        infoLayout = findViewById(R.id.chipsInfoLayout);

        instructionLayout = findViewById(R.id.chipsInstructionLayout);

        offerChips1Text = findViewById(R.id.txtOfferChips1);
        offerChips2Text = findViewById(R.id.txtOfferChips2);
        plusText = findViewById(R.id.txtPlus);

        // offer layout texts
        youGetText = findViewById(R.id.txtYouGet);
        chipsValueText = findViewById(R.id.txtChipsValue);
        inJustText = findViewById(R.id.txtInJust);

        //main layout texts
        userChipsText = findViewById(R.id.txtUserChips);
        titleText = findViewById(R.id.txtChipsStoreTitle);
        offersText = findViewById(R.id.txtOffers);

        //offer image
        offerImage1 = findViewById(R.id.imgOfferChips1);
        offerImage2 = findViewById(R.id.imgOfferChips2);
        //cancel image
        cancelImage = findViewById(R.id.imgCancel);

        chipsImage = findViewById(R.id.imgChips);

        purchaseButton = findViewById(R.id.btnOfferChipsPurchase);

        //offers recycler
        offersRecycler = findViewById(R.id.chipsStoreRecycler);
        // Lays the offer tiles out in three columns.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);

        offersRecycler.setLayoutManager(layoutManager);


        titleText.setText(Html.fromHtml("<b><u>CHIPS STORE</u></b>"));
        offersText.setText(Html.fromHtml("<b><u>OFFERS</u></b>"));

        userChipsText.setText(appData.formatNumber(PreferenceManager.getUserChips()));

        // buttons clicks
        cancelImage.setOnClickListener(this);
        purchaseButton.setOnClickListener(this);

    }

    private void initPurchaseHandler() {
        // Processes messages that ServerConnection delivers once onResume registers this handler.
        // Only what 1050 is acted on, and it first hides the loader, including the one shown in
        // onProductPurchased.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                int what = msg.what;
                switch (what) {
                    case 1050:
                        try {
                            loader.hideLoader();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        JSONObject purchaseJson;
                        try {
                            purchaseJson = new JSONObject(msg.obj.toString());
                            // Beyond hiding the loader, nothing happens unless sc is 1. A parse
                            // error is only printed.
                            int status = purchaseJson.getInt("sc");
                            if (status == 1) {
                                // With sc 1, a ptype of chips credits the account, while any other
                                // ptype shows the server's Message text under a Purchase Failed
                                // title.
                                String type = purchaseJson.getString("ptype");
                                if (type.equalsIgnoreCase("chips")) {
                                    long chips = purchaseJson.getLong("chips");
                                    long purchaseChips = purchaseJson.getLong("pchips");
                                    // Stores chips as the new total balance, while pchips is only
                                    // the amount shown as added. The label is then reread from
                                    // PreferenceManager so it shows the stored value.
                                    PreferenceManager.setUserChips(chips);

                                    userChipsText.setText(appData.formatNumber(PreferenceManager.getUserChips()));

                                    alertDialog.showRejoin("Purchase Success", "Congratulations ! " + appData.formatNumber(purchaseChips) + " chips added to your account successfully.", "OK", "");
                                    alertDialog.setListener(new RejoinPopup.ButtonCallback() {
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

                                } else {

                                    alertDialog.showRejoin("Purchase Failed", purchaseJson.getString("Message"), "OK", "");
                                    alertDialog.setListener(new RejoinPopup.ButtonCallback() {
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

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    default:
                        break;

                }
                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        });
    }

    private void initBilling() {

        String publicKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

        // The processor reports back to this activity through the IBillingHandler methods below,
        // starting with onBillingInitialized.
        billingProcessor = new BillingProcessor(this, publicKey, this);
        billingProcessor.initialize();
    }

    /**
     * Runs on the UI thread. The price map is keyed by the grid offers' product ids, so the button
     * text changes only when selectedSku also belongs to a grid item. Otherwise it keeps the INR
     * text set by parseOffers. The adapter is refreshed either way to show the prices written by
     * applyPriceMap.
     */
    private void applyPriceToButton(HashMap<String, String> prices) {
        if (prices.containsKey(selectedSku)) {
            purchaseButton.setText(prices.get(selectedSku));
        }
        offersAdapter.notifyDataSetChanged();
    }

    /**
     * Exceptions thrown here are only printed. Otherwise the outcome comes back through
     * onProductPurchased or onBillingError.
     */
    private void startPurchase(String sku) {
        try {
            billingProcessor.purchase(ChipsStore.this, sku, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the background task, so it only edits the item objects here and posts the view
     * updates to the UI thread. Items with no entry in the map keep the INR price text set in
     * parseOffers.
     */
    private void applyPriceMap(HashMap<String, String> allPrices) {
        for (int i = 0; i < offers.size(); i++) {
            if (allPrices.containsKey(offers.get(i).getSku())) {
                offers.get(i).setPriceText(allPrices.get(offers.get(i).getSku()));
            }
        }

        // apply the price to button
        runOnUiThread(() -> applyPriceToButton(allPrices));
    }

    /*
     * Fetch Sku prices from Play Store
     * */
    private void loadPrices() {
        // Builds one productId-to-priceText entry per grid offer and hands the map to
        // applyPriceMap. This runs inside the AsyncTask started by onBillingInitialized.
        HashMap<String, String> allPrices = new HashMap<>();
        for (int i = 0; i < offers.size(); i++) {
            SkuDetails details = billingProcessor.getPurchaseListingDetails(offers.get(i).getSku());
            allPrices.put(details.productId, details.priceText);
        }
        applyPriceMap(allPrices);

    }

    @Override
    public void onBillingError(int responseCode, Throwable error) {
        try {
            // Logs at most 98 characters of the error message. A 150-character message is cut to
            // its first 98, while one of 99 characters or fewer is kept whole. The user only sees
            // a generic toast.
            String msg = error.getMessage().length() > 99 ? error.getMessage().substring(0, 98) : error.getMessage();
            appData.logEvent(msg, "Chips Purchase Failed", TAG);

            System.out.println(">>>> purchaseTP failed::::" + msg);
            Toast.makeText(ChipsStore.this, "Purchase failed.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBillingInitialized() {

        // Loads prices on an AsyncTask, off the main thread. isFinishing is checked again inside
        // the task because the activity may finish before the task runs.
        if (!isFinishing()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {

                    try {
                        if (!isFinishing()) {
                            loadPrices();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

            }.execute();

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // BillingProcessor gets the result first, since the purchase flow was launched from this
        // activity. Only results it does not claim go to the superclass.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode,
                data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Throws JSONException on a missing key; onCreate catches it and leaves the screen with
     * whatever was parsed so far. Each item with is_offer 1 fills the featured panel; for example,
     * chips 1000 and free_chips 200 give a total line of formatNumber(1200). Every other item
     * becomes a StoreItem. The price is read as an int and kept as a float.
     */
    private void parseOffers(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        JSONArray array = json.getJSONArray("data");
        if (offers == null) {
            offers = new ArrayList<>();
        } else {
            offers.clear();
        }
        for (int i = 0; i < array.length(); i++) {

            if (array.getJSONObject(i).getInt("is_offer") == 1) {
                //big chips
                long chips = array.getJSONObject(i).getLong("chips");
                long freeChips = array.getJSONObject(i).getLong("free_chips");
                float price = array.getJSONObject(i).getInt("price");
                selectedSku = array.getJSONObject(i).getString("sku_id");
                offerChips1Text.setText("" + appData.formatNumber(chips));
                offerChips2Text.setText("" + appData.formatNumber(freeChips));
                chipsValueText.setText("" + appData.formatNumber(chips + freeChips));
                purchaseButton.setText("INR " + price);
            } else {
                //small chips

                long chips = array.getJSONObject(i).getLong("chips");
                long freeChips = array.getJSONObject(i).getLong("free_chips");
                float price = array.getJSONObject(i).getInt("price");
                String sku = array.getJSONObject(i).getString("sku_id");
                // add to array
                StoreItem offer = new StoreItem();
                offer.setChips(chips);
                offer.setFreeChips(freeChips);
                offer.setPrice(price);
                offer.setSkuId(sku);
                offer.setPriceText("INR " + appData.formatNumber((long) price));
                offers.add(offer);
            }

        }

        // Creates the adapter once and wires this activity in as its purchase listener. Later
        // calls only refresh it, which works because offers stays the same list instance.
        if (offersAdapter == null) {
            offersAdapter = new ChipsStoreAdapter(this, offers);
            offersRecycler.setAdapter(offersAdapter);
            offersAdapter.setPurchaseListener(this);
        } else {
            offersAdapter.notifyDataSetChanged();
        }
    }


    private void layoutViews() {

        // Passes sizes and margins to LayoutHelper, with each value scaled by scaleWidth or
        // scaleHeight. The -1 and -2 arguments equal Android's MATCH_PARENT and WRAP_CONTENT
        // constants.
        layoutScaler.setLayout(titleText, -2,-2, 0, PreferenceManager.scaleWidth(15), 0, 0);
        layoutScaler.setLayout(mainLayout, -1,-1, PreferenceManager.scaleWidth(25), PreferenceManager.scaleWidth(20), PreferenceManager.scaleWidth(25), PreferenceManager.scaleWidth(40));
        layoutScaler.setLayout(offersRecycler, -1, -2, 0, 0, PreferenceManager.scaleHeight(10), 0);

        layoutScaler.setLayout(offerLayout, -1, PreferenceManager.scaleWidth(530), 0, 0, PreferenceManager.scaleHeight(10), 0);
        layoutScaler.setLayout(offerDetailLayout, PreferenceManager.scaleHeight(470), PreferenceManager.scaleWidth(420), PreferenceManager.scaleHeight(15), PreferenceManager.scaleHeight(15), PreferenceManager.scaleHeight(15), PreferenceManager.scaleHeight(15));

        layoutScaler.setLayout(infoMainLayout, -1,-1, 0, PreferenceManager.scaleWidth(15), 0, 0);
        layoutScaler.setLayout(infoLayout, -1, PreferenceManager.scaleWidth(145), 0, 0, 0, 0);
        layoutScaler.setLayout(instructionLayout, -1, -2, 0, 0, 0, 0);

        layoutScaler.setLayout(offerImage1, -1,-1, PreferenceManager.scaleWidth(20), PreferenceManager.scaleWidth(20), PreferenceManager.scaleWidth(20), PreferenceManager.scaleWidth(20));
        layoutScaler.setLayout(offerImage2, -1,-1, PreferenceManager.scaleWidth(20), PreferenceManager.scaleWidth(20), PreferenceManager.scaleWidth(20), PreferenceManager.scaleWidth(20));
        layoutScaler.setLayout(purchaseButton, -1,PreferenceManager.scaleWidth(80), PreferenceManager.scaleHeight(70), 0, PreferenceManager.scaleHeight(70), 0);
        layoutScaler.setLayout(chipsImage, PreferenceManager.scaleHeight(30), PreferenceManager.scaleHeight(30), PreferenceManager.scaleWidth(7), 0, PreferenceManager.scaleWidth(7), 0);


        // cancel
        layoutScaler.setLayout(cancelImage, PreferenceManager.scaleHeight(80), PreferenceManager.scaleHeight(80), 0, PreferenceManager.scaleWidth(15), PreferenceManager.scaleWidth(15), 0);

    }

    //set text sizes
    private void setTextSizes() {
        // Uses COMPLEX_UNIT_PX because scaleWidthF already returns a scaled pixel value, so no
        // further density conversion is applied.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(48));
        offersText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(42));

        offerChips1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(28));
        offerChips2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(28));

        youGetText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(24));
        inJustText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(24));
        chipsValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(24));

        plusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(52));

        purchaseButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(32));

        //typeface
        titleText.setTypeface(PreferenceManager.fontTypeface);
        offersText.setTypeface(PreferenceManager.fontTypeface);


        offerChips1Text.setTypeface(PreferenceManager.fontTypeface);
        offerChips2Text.setTypeface(PreferenceManager.fontTypeface);

        youGetText.setTypeface(PreferenceManager.fontTypeface);
        inJustText.setTypeface(PreferenceManager.fontTypeface);
        chipsValueText.setTypeface(PreferenceManager.fontTypeface);

        plusText.setTypeface(PreferenceManager.fontTypeface);

        purchaseButton.setTypeface(PreferenceManager.fontTypeface);


    }

    @Override
    public void onClick(View v) {

        // Cancel plays the click sound, ignoring any failure, before closing the screen.
        if (v == cancelImage) {
            try {
                PreferenceManager.soundPlayer.playButtonClick();
            } catch (Exception e) {
                e.printStackTrace();
            }

            finish();
        } else if (v == purchaseButton) {
            // Buys the featured offer. selectedSku is empty if the offers JSON had no item flagged
            // is_offer 1.
            startPurchase(selectedSku);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chips_store);

        serverConnection = ServerConnection.getInstance();

        appData = AppData.getInstance();
        serverConfig = GameRequests.getInstance();
        loader = new LoaderDialog(ChipsStore.this);

        alertDialog = new RejoinPopup(ChipsStore.this);
        layoutScaler = LayoutHelper.getInstance();

        // Order matters here: initViews uses appData, layoutViews and setTextSizes need the views
        // found by initViews, and parseOffers below writes into those views.
        initViews();
        layoutViews();
        setTextSizes();
        initPurchaseHandler();
        initBilling();

        try {

            // Without extras or a data key the screen finishes. A parse exception is only printed,
            // which leaves the screen open.
            Bundle data = getIntent().getExtras();
            if (data == null) {
                finish();
            } else {

                if (data.containsKey("data")) {
                    parseOffers(data.getString("data"));
                } else {
                    finish();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection before the activity is torn down.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-attaches on every resume, so the shared ServerConnection is bound to this activity
        // and its loader and delivers messages to the handler built in initPurchaseHandler.
        serverConnection.attach(this, loader);
        serverConnection.setHandler(handler);

    }

    @Override
    public void onPurchase(String sku) {
        // Called by ChipsStoreAdapter when a grid offer is chosen. The purchase starts before the
        // click sound plays.
        startPurchase(sku);
        try {
            PreferenceManager.soundPlayer.playButtonClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProductPurchased(String sku, TransactionDetails purchase) {

        // Acts only on SKUs in the grid list, and at most once because of the break. The purchase
        // is consumed so the same SKU can be bought again. Its token then goes to
        // GameRequests.sendInAppPurchase, with the loader shown until the handler hides it on
        // message 1050.
        for (int i = 0; i < offers.size(); i++) {
            if (sku.equals(offers.get(i).getSku())) {


                Log.d(TAG, "Purchase Done::::." + sku);

                System.out.println(">>>> purchaseTP success::::" + sku);

                //consume purchases
                billingProcessor.consumePurchase(sku);

                try {
                    loader.showLoader("Adding chips...");
                    serverConfig.sendInAppPurchase(purchase.purchaseInfo.purchaseData.purchaseToken, sku, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }

        }

    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

}
