/*
 * Shows the diamonds store: it parses the offer list from the launching intent's "data" extra into
 * a featured offer panel and a three-column grid, loads store prices from Google Play billing, and
 * runs purchases. A purchase starts from the grid listener or the offer button and goes to the
 * BillingProcessor. A completed purchase is consumed and its token sent to the server through
 * GameRequests. The server's reply comes back as a Message on callbackHandler, which updates the
 * stored coin balance and shows a result popup. The offers list, selectedSkuId and the adapter are
 * shared by the parsing, the background price loading and the UI callbacks.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.chips.ChipsStoreAdapter;
import app.popups.RejoinPopup;
import app.models.StoreItem;
import app.socket.ServerConnection;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the screen, the grid adapter's purchase listener and the billing callback handler at
 * once, so every billing result and grid tap lands in this instance.
 */
public class CoinsStore extends AppCompatActivity implements View.OnClickListener,
        ChipsStoreAdapter.PurchaseListener, BillingProcessor.IBillingHandler {

    private static final String TAG = "CoinsStore";

    private RelativeLayout youHaveLayout;
    private LinearLayout mainLayout, infoMainLayout, infoLayout, instructionLayout;
    private FrameLayout offerLayout, offerDetailLayout;

    private RecyclerView storeRecycler;

    private TextView offersText, youGetText, chipsValueText, inJustText,
            offerChipsText1, offerChipsText2,
            userChipsText, titleText, plusLabel;

    private Button purchaseButton;
    private ImageView offerChipsImage1, offerChipsImage2, chipsImage, cancelImage, chipsIcon;

    private ChipsStoreAdapter offersAdapter;

    private AppData appData;
    /**
     * Grid entries in display order: each non-offer item from the intent data, then one
     * reward-video item. The adapter holds this same list instance, so it is cleared and refilled
     * rather than replaced.
     */
    private ArrayList<StoreItem> offers;
    private GameRequests purchaseService;
    /**
     * SKU bought by the featured offer button; parseOffers sets it from the last entry with
     * is_offer 1, and it stays empty if there is none.
     */
    private String selectedSkuId = "";

    private static final String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";

    /**
     * Created in initBilling and released in onDestroy; its callbacks come back to this activity
     * through IBillingHandler.
     */
    private BillingProcessor billingClient;

    private LayoutHelper viewScaler;
    /**
     * Built in setupHandler on the main thread, so its messages are processed on the main looper
     * and may touch views directly.
     */
    private Handler callbackHandler;
    private ServerConnection serverConnection;
    private LoaderDialog loadingDialog;
    private RejoinPopup dialogHelper;

    /**
     * Binds views, sets up a three-column grid and the header texts, and shows the stored coin
     * balance. It uses appData, so onCreate must assign appData first, and layoutViews and
     * applyTextSizes depend on the fields set here.
     */
    private void initViews(){
        youHaveLayout = findViewById(R.id.youHaveLayoutMain);
        userChipsText = findViewById(R.id.txtUserChips);
        chipsIcon = findViewById(R.id.icnChips);
        cancelImage = findViewById(R.id.imgCancel);

        titleText = findViewById(R.id.txtChipsStoreTitle);
        offersText = findViewById(R.id.txtOffers);

        mainLayout = findViewById(R.id.chipsStoreMainLayout);
        offerLayout = findViewById(R.id.offerLayout);
        offerDetailLayout = findViewById(R.id.offerDetailLayout);
        infoMainLayout = findViewById(R.id.chipsInfoMainLayout);
        infoLayout = findViewById(R.id.chipsInfoLayout);
        instructionLayout = findViewById(R.id.chipsInstructionLayout);

        offerChipsText1 = findViewById(R.id.txtOfferChips1);
        offerChipsText2 = findViewById(R.id.txtOfferChips2);
        plusLabel = findViewById(R.id.txtPlus);
        youGetText = findViewById(R.id.txtYouGet);
        chipsValueText = findViewById(R.id.txtChipsValue);
        inJustText = findViewById(R.id.txtInJust);

        offerChipsImage1 = findViewById(R.id.imgOfferChips1);
        offerChipsImage2 = findViewById(R.id.imgOfferChips2);
        chipsImage = findViewById(R.id.imgChips);

        chipsImage.setImageResource(R.drawable.ic_coins);

        purchaseButton = findViewById(R.id.btnOfferChipsPurchase);

        storeRecycler = findViewById(R.id.chipsStoreRecycler);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        storeRecycler.setLayoutManager(gridLayoutManager);

        titleText.setText(Html.fromHtml("<b><u>DIAMONDS STORE</u></b>"));
        offersText.setText(Html.fromHtml("<b><u>OFFERS</u></b>"));

        // The balance is read from PreferenceManager, the same store the 1050 reply writes to, so
        // both places show the same figure.
        userChipsText.setText(appData.formatNumber(PreferenceManager.getUserCoins()));
        chipsIcon.setImageResource(R.drawable.ic_coins);

        cancelImage.setOnClickListener(this);
        purchaseButton.setOnClickListener(this);
    }

    /**
     * Runs on the AsyncTask thread started by onBillingInitialized. It asks the billing library
     * for each offer's listing, maps the listing's productId to its store price text, and hands
     * the map to applyPrices.
     */
    private void loadLocalPrices(){
        HashMap<String, String> productDetails = new HashMap<String, String>();
        SkuDetails sku;
        for(int i=0; i<offers.size(); i++){
            sku = billingClient.getPurchaseListingDetails(offers.get(i).getSkuId());
            // The key is the productId returned by the store, so applyPrices matches offers on
            // that string.
            productDetails.put(sku.productId, sku.priceText);
        }
        applyPrices(productDetails);
    }

    private void setupHandler(){
        // The callback returns false, so the Handler also runs its own handleMessage, which a
        // plain Handler leaves empty.
        callbackHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                // server reply to a submitted purchase
                if(msg.what == 1050) {
                    JSONObject objectData;
                    try {
                        // The loader shown in onProductPurchased is closed first, whatever the
                        // reply contains; a failure to dismiss it is only logged.
                        loadingDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The reply payload is JSON text in msg.obj. A popup is shown only when sc
                        // is 1, so other status codes just close the loader.
                        objectData = new JSONObject(msg.obj.toString());
                        int statusCode = objectData.getInt("sc");
                        if(statusCode == 1){
                            String purchaseType = objectData.getString("ptype");
                            // ptype "coin" counts as success: coins is the new total and replaces
                            // the stored balance, while pcoin is only the amount bought and
                            // appears in the message.
                            if(purchaseType.equalsIgnoreCase("coin")){
                                long coins = objectData.getLong("coins");
                                long purchased = objectData.getLong("pcoin");
                                PreferenceManager.setUserCoins(coins);
                                userChipsText.setText(appData.formatNumber(PreferenceManager.getUserCoins()));
                                dialogHelper.showRejoin("Purchase Success",
                                        "Congratulations ! "+appData.formatNumber(purchased)+" " +
                                                "diamonds added to your account successfully.",
                                        "OK", "");
                                dialogHelper.setListener(new RejoinPopup.ButtonCallback() {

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

                            } else{
                                // Any other ptype is shown as a failure with the reply's "Message"
                                // text. If that field is absent, getString throws before the popup
                                // is shown, and the JSONException is caught below.
                                dialogHelper.showRejoin("Purchase Failed", objectData.getString("Message"),
                                        "OK", "");
                                dialogHelper.setListener(new RejoinPopup.ButtonCallback() {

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
                } else if(msg.what == 1033){
                    // coins pushed by the server (UCO), e.g. the reward video's diamond
                    userChipsText.setText(appData.formatNumber(PreferenceManager.getUserCoins()));
                }
                return false;
            }
        });

    }

    /**
     * Passing this as the handler routes onBillingInitialized, onProductPurchased and
     * onBillingError here. initialize() starts the connection, and prices are fetched only once
     * onBillingInitialized fires.
     */
    private void initBilling(){
        billingClient = new BillingProcessor(this, base64EncodedPublicKey, this);
        billingClient.initialize();
    }

    /**
     * Runs on the UI thread. It puts the featured offer's store price on the button only if that
     * SKU is among the fetched listings; otherwise the "INR" text from parseOffers stays. It then
     * redraws the grid so the new priceText values appear.
     */
    private void showOfferPrice(HashMap productDetails){
        if(productDetails.containsKey(selectedSkuId)){
            purchaseButton.setText((CharSequence) productDetails.get(selectedSkuId));
        }
        offersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPurchase(String productID) {
        startPurchase(productID);
        try {
            PreferenceManager.soundPlayer.playButtonClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the Play purchase flow for productID. Exceptions are logged and swallowed, and the
     * outcome arrives later through onProductPurchased or onBillingError.
     */
    private void startPurchase(final String productID){
        try {
            billingClient.purchase(this, productID, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int i, Throwable throwable) {
        try {
            String msg = "";
            if(throwable.getMessage().length() > 99) {
                msg = throwable.getMessage().substring(0, 98);
            } else{
                msg = throwable.getMessage();
            }
            appData.logEvent(msg, "Diamond Purchase Failed", "DiamondStore");
            System.out.println(">>>>"+" purchaseTP failed::::"+msg);
            Toast.makeText(this, "Purchase failed.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites priceText on each offer whose SKU has a fetched listing and leaves the rest
     * unchanged. Views are touched only through runOnUiThread because this is called from the
     * background thread.
     */
    private void applyPrices(HashMap<String, String> productDetails){
        for(int i=0; i<offers.size(); i++){
            if(productDetails.containsKey(offers.get(i).getSkuId())){
                offers.get(i).setPriceText(productDetails.get(offers.get(i).getSkuId()));
            }
        }
        runOnUiThread(() -> showOfferPrice(productDetails));
    }

    @Override
    public void onBillingInitialized() {
        if(!isFinishing()){
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        if(!isFinishing()){
                            loadLocalPrices();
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
    public void onProductPurchased(String sku, TransactionDetails purchase) {
        for(int i=0; i<offers.size(); i++){
            if(sku.equals(offers.get(i).getSkuId())){
                Log.d(TAG, "Purchase Done::::." + sku);
                System.out.println(">>>>"+" purchaseTP success::::"+sku);
                billingClient.consumePurchase(sku);
                try {
                    loadingDialog.show("Adding chips...");
                    purchaseService.sendInAppPurchase(
                            purchase.purchaseInfo.purchaseData.purchaseToken,
                            sku,
                            false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
        // Pass on the activity result to the helper for handling
        if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == cancelImage){
            try {
                PreferenceManager.soundPlayer.playButtonClick();
            } catch (Exception e) {
                e.printStackTrace();
            }
            CoinsStore.this.finish();
        } else if(v == purchaseButton){
            startPurchase(selectedSkuId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chips_store);

        serverConnection = ServerConnection.getInstance();
        appData = AppData.getInstance();
        purchaseService = GameRequests.getInstance();
        loadingDialog = new LoaderDialog(this);
        dialogHelper = new RejoinPopup(this);

        viewScaler = LayoutHelper.getInstance();

        initViews();
        layoutViews();
        applyTextSizes();

        setupHandler();
        initBilling();

        try {
            if(getIntent().getExtras() == null ||
                    !getIntent().getExtras().containsKey("data")) {
                // finish() only schedules closing, so onCreate still returns normally, with
                // billing already initialised above.
                finish();
            } else{
                String data = getIntent().getExtras().getString("data");
                parseOffers(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries with is_offer 1 fill the featured panel and set selectedSkuId, so with several such
     * entries the last one wins; all others become grid StoreItems. The price is read as an int
     * but kept as a float, so the button shows "INR 99.0" for a price of 99, while grid items
     * apply formatNumber to the value cast back to long.
     */
    private void parseOffers(String offersJSON) throws JSONException {
        JSONObject jsonObject = new JSONObject(offersJSON);
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        if(offers == null){
            offers = new ArrayList<StoreItem>();
        } else{
            offers.clear();
        }
        for(int i=0; i<jsonArray.length(); i++){
            if(jsonArray.getJSONObject(i).getInt("is_offer") == 1){
                long purchasedChip = jsonArray.getJSONObject(i).getLong("coin");
                long freeChips = jsonArray.getJSONObject(i).getLong("free_coin");
                float costInINR = jsonArray.getJSONObject(i).getInt("price");
                String productId = jsonArray.getJSONObject(i).getString("sku_id");
                selectedSkuId = productId;
                offerChipsText1.setText(""+appData.formatNumber(purchasedChip));
                offerChipsText2.setText(""+appData.formatNumber(freeChips));
                // The panel total is coin plus free_coin, e.g. 500 and 100 show 600.
                chipsValueText.setText(""+appData.formatNumber(purchasedChip+freeChips));
                purchaseButton.setText("INR "+costInINR);
            } else{
                long purchasedChip = jsonArray.getJSONObject(i).getLong("coin");
                long freeChips = jsonArray.getJSONObject(i).getLong("free_coin");
                float costInINR = jsonArray.getJSONObject(i).getInt("price");
                String productId = jsonArray.getJSONObject(i).getString("sku_id");
                StoreItem offer = new StoreItem();
                offer.setCoins(purchasedChip);
                offer.setFreeCoins(freeChips);
                offer.setPrice(costInINR);
                offer.setPriceText("INR " + appData.formatNumber((long) costInINR));
                offer.setSkuId(productId);
                offers.add(offer);
            }
        }
        // trailing item shown after the regular offers
        StoreItem offer = new StoreItem();
        // Marked as a reward-video item with coins set to 1; no SKU or price is set on it.
        offer.setCoins(1);
        offer.setRewardVideo(true);
        offers.add(offer);

        // The adapter is created once and keeps a reference to offers. A later parse refills that
        // list and only notifies the adapter, so the listener is attached once.
        if(null == offersAdapter){
            offersAdapter = new ChipsStoreAdapter(CoinsStore.this, offers);
            storeRecycler.setAdapter(offersAdapter);
            offersAdapter.setPurchaseListener(this);
        } else{
            offersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sizes and margins go through PreferenceManager.scaleWidth or scaleHeight rather than being
     * used as raw pixels.
     */
    private void layoutViews(){
        viewScaler.setLayout(titleText, RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT, 0,
                PreferenceManager.scaleWidth(15), 0, 0);
        viewScaler.setLayout(mainLayout, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, PreferenceManager.scaleWidth(25),
                PreferenceManager.scaleWidth(20),
                PreferenceManager.scaleWidth(25),
                PreferenceManager.scaleWidth(40));
        viewScaler.setLayout(storeRecycler, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0,
                0, PreferenceManager.scaleHeight(10), 0);
        viewScaler.setLayout(offerLayout, FrameLayout.LayoutParams.MATCH_PARENT,
                PreferenceManager.scaleWidth(530), 0,
                0, PreferenceManager.scaleHeight(10), 0);
        viewScaler.setLayout(offerDetailLayout, PreferenceManager.scaleHeight(470),
                PreferenceManager.scaleWidth(420), PreferenceManager.scaleHeight(15),
                PreferenceManager.scaleHeight(15), PreferenceManager.scaleHeight(15),
                PreferenceManager.scaleHeight(15));
        viewScaler.setLayout(infoMainLayout, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 0,
                PreferenceManager.scaleWidth(15), 0, 0);
        viewScaler.setLayout(infoLayout, LinearLayout.LayoutParams.MATCH_PARENT,
                PreferenceManager.scaleWidth(145), 0,
                0, 0, 0);
        viewScaler.setLayout(instructionLayout, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0,
                0, 0, 0);
        viewScaler.setLayout(offerChipsImage1, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, PreferenceManager.scaleWidth(20),
                PreferenceManager.scaleWidth(20),
                PreferenceManager.scaleWidth(20),
                PreferenceManager.scaleWidth(20));
        viewScaler.setLayout(offerChipsImage2, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, PreferenceManager.scaleWidth(20),
                PreferenceManager.scaleWidth(20),
                PreferenceManager.scaleWidth(20),
                PreferenceManager.scaleWidth(20));
        viewScaler.setLayout(purchaseButton, LinearLayout.LayoutParams.MATCH_PARENT,
                PreferenceManager.scaleWidth(80), PreferenceManager.scaleHeight(70),
                0, PreferenceManager.scaleHeight(70), 0);

        viewScaler.setLayout(chipsImage, PreferenceManager.scaleHeight(30),
                PreferenceManager.scaleHeight(30), PreferenceManager.scaleWidth(7),
                0, PreferenceManager.scaleWidth(7), 0);
        viewScaler.setLayout(cancelImage, PreferenceManager.scaleHeight(80),
                PreferenceManager.scaleHeight(80), 0,
                PreferenceManager.scaleWidth(15), PreferenceManager.scaleWidth(15), 0);
    }

    /**
     * COMPLEX_UNIT_PX takes each scaled float as raw pixels, so text sizes follow the scale
     * factors and not the system font size setting.
     */
    private void applyTextSizes(){
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                PreferenceManager.scaleWidthF(48));
        offersText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                PreferenceManager.scaleWidthF(42));
        offerChipsText1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                PreferenceManager.scaleWidthF(28));
        offerChipsText2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                PreferenceManager.scaleWidthF(28));
        youGetText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                PreferenceManager.scaleWidthF(24));
        inJustText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                PreferenceManager.scaleWidthF(24));
        chipsValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                PreferenceManager.scaleWidthF(24));
        plusLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                PreferenceManager.scaleWidthF(52));
        purchaseButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                PreferenceManager.scaleWidthF(32));
        titleText.setTypeface(PreferenceManager.fontTypeface);
        offersText.setTypeface(PreferenceManager.fontTypeface);
        offerChipsText1.setTypeface(PreferenceManager.fontTypeface);
        offerChipsText2.setTypeface(PreferenceManager.fontTypeface);
        youGetText.setTypeface(PreferenceManager.fontTypeface);
        inJustText.setTypeface(PreferenceManager.fontTypeface);
        chipsValueText.setTypeface(PreferenceManager.fontTypeface);
        plusLabel.setTypeface(PreferenceManager.fontTypeface);
        purchaseButton.setTypeface(PreferenceManager.fontTypeface);
    }

    @Override
    protected void onDestroy() {
        if(billingClient != null){
            billingClient.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        serverConnection.attach(this, loadingDialog);
        serverConnection.setHandler(callbackHandler);
    }
}
