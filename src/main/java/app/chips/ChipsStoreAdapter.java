/*
 * Fills a RecyclerView store list where each item is either a chips pack with a price or a tile
 * that plays a rewarded video. Pack taps are handed, as a product id, to the PurchaseListener set
 * from outside; the adapter does no purchasing itself. The adapter also owns one rewarded video
 * ad: the constructor registers itself as its listener and starts the first load, and a closed
 * video or a tap with nothing ready starts another. A granted reward shows a popup, sends a server
 * request and logs an event.
 */
package app.chips;

import android.app.Activity;
import android.app.Dialog;
import androidx.recyclerview.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.models.StoreItem;
import app.popups.RejoinPopup;

import java.util.ArrayList;

public class ChipsStoreAdapter extends RecyclerView.Adapter<ChipsStoreAdapter.ChipsViewHolder> implements com.google.android.gms.ads.reward.RewardedVideoAdListener {
    private Activity activity;
    private ArrayList<StoreItem> items;
    /**
     * Shared singleton used here for number formatting and event logging.
     */
    private AppData appData;
    /**
     * One ad object serves every video tile in the list.
     */
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardVideoAd;
    /**
     * Created once and reused for each reward message.
     */
    private RejoinPopup alertDialog;
    /**
     * Null until setPurchaseListener is called; pack taps before then do nothing.
     */
    private PurchaseListener purchaseListener;

    /**
     * Receives the product id of the tapped pack; the adapter keeps only one listener.
     */
    public interface PurchaseListener {
        void onPurchase(String productId);
    }

    /**
     * Of the callbacks below only a closed video acts: it asks for the next one. The others are
     * ignored here.
     */
    @Override // com.google.android.gms.ads.reward.RewardedVideoAdListener
    public void onRewardedVideoAdLoaded() {
    }

    @Override // com.google.android.gms.ads.reward.RewardedVideoAdListener
    public void onRewardedVideoAdOpened() {
    }

    @Override // com.google.android.gms.ads.reward.RewardedVideoAdListener
    public void onRewardedVideoStarted() {
    }

    @Override // com.google.android.gms.ads.reward.RewardedVideoAdListener
    public void onRewardedVideoAdClosed() {
        // Starts the next load right away, so a later tap is more likely to find isLoaded true
        // instead of taking the toast path.
        loadRewardVideo();
    }

    @Override // com.google.android.gms.ads.reward.RewardedVideoAdListener
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override // com.google.android.gms.ads.reward.RewardedVideoAdListener
    public void onRewardedVideoCompleted() {
    }

    @Override // com.google.android.gms.ads.reward.RewardedVideoAdListener
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    /**
     * Holds the row's views and applies scaled sizes, text sizes and fonts once per holder, so
     * binding only sets content and visibility.
     */
    class ChipsViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout itemFrame;
        private LinearLayout chipsContainer;
        private TextView chipsText;
        private ImageView chipsImage;
        private Button purchaseButton;
        private ImageView watchVideoIcon;

        /**
         * Both itemFrame and watchVideoIcon get the same 210-unit square and top margin, so either
         * can fill a row.
         */
        public ChipsViewHolder(View view) {
            super(view);
            this.itemFrame = (FrameLayout) view.findViewById(R.id.chipsItemMainFrame);
            this.chipsContainer = (LinearLayout) view.findViewById(R.id.chipsLayout);
            this.chipsText = (TextView) view.findViewById(R.id.txtChips);
            this.chipsImage = (ImageView) view.findViewById(R.id.imgChips);
            this.purchaseButton = (Button) view.findViewById(R.id.btnChipsPurchase);
            this.watchVideoIcon = (ImageView) view.findViewById(R.id.imgWatchVideo);
            LayoutHelper layoutHelper = LayoutHelper.getInstance();
            // Both sides use getScaledWidth, so the frame stays square whatever the height scale
            // is.
            layoutHelper.setSizeAndMargins(this.itemFrame, PreferenceManager.getScaledWidth(210), PreferenceManager.getScaledWidth(210), 0, PreferenceManager.getScaledHeight(20), 0, 0);
            layoutHelper.setSizeAndMargins(this.watchVideoIcon, PreferenceManager.getScaledWidth(210), PreferenceManager.getScaledWidth(210), 0, PreferenceManager.getScaledHeight(20), 0, 0);
            layoutHelper.setSize(this.chipsImage, PreferenceManager.getScaledWidth(55), PreferenceManager.getScaledWidth(55));
            layoutHelper.setSizeAndMargins(this.chipsContainer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, PreferenceManager.getScaledHeight(25));
            layoutHelper.setSizeAndMargins(this.chipsText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.getScaledHeight(7), 0, 0);
            layoutHelper.setSizeAndMargins(this.purchaseButton, ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.getScaledHeight(60), 0, 0, 0, 0);
            this.chipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(26));
            this.purchaseButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(26));
            this.chipsText.setTypeface(PreferenceManager.fontTypeface);
            this.purchaseButton.setTypeface(PreferenceManager.fontTypeface);
        }
    }

    public ChipsStoreAdapter(Activity activity, ArrayList<StoreItem> arrayList) {
        this.activity = activity;
        this.items = arrayList;
        this.appData = AppData.getInstance();
        this.alertDialog = new RejoinPopup(activity);
        this.rewardVideoAd = com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(activity);
        // The listener is set before the first load, so callbacks from that load already reach
        // this adapter.
        this.rewardVideoAd.setRewardedVideoAdListener(this);
        loadRewardVideo();
    }

    private void loadRewardVideo() {
        // The unit id comes from a string resource and each call builds a fresh request. This is
        // called from the constructor, after a close, and from a tile tap when no video is ready.
        this.rewardVideoAd.loadAd(this.activity.getResources().getString(R.string.reward_video_id), new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    @Override
    public void onBindViewHolder(ChipsViewHolder chipsViewHolder, final int position) {
        StoreItem item = this.items.get(position);
        // Holders are recycled, so each branch sets the visibility of both views.
        if (item.isRewardVideo()) {
            chipsViewHolder.itemFrame.setVisibility(View.GONE);
            chipsViewHolder.watchVideoIcon.setVisibility(View.VISIBLE);
            // Each bind sets a fresh listener on the tile; all tiles share the one ad object.
            chipsViewHolder.watchVideoIcon.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    // Without a ready video, the click shows a long toast and asks for a video
                    // again, as the last load may have failed.
                    if (ChipsStoreAdapter.this.rewardVideoAd.isLoaded()) {
                        ChipsStoreAdapter.this.rewardVideoAd.show();
                    } else {
                        Toast.makeText(ChipsStoreAdapter.this.activity, "Currently no video available, Try again later.", Toast.LENGTH_LONG).show();
                        ChipsStoreAdapter.this.loadRewardVideo();
                    }
                }
            });
            // Returning here skips the pack setup below.
            return;
        }
        chipsViewHolder.itemFrame.setVisibility(View.VISIBLE);
        // Concatenating with "" turns whatever formatNumber returns into text.
        chipsViewHolder.chipsText.setText("" + this.appData.formatNumber(item.getChips()));
        chipsViewHolder.purchaseButton.setText(item.getPriceText());
        chipsViewHolder.watchVideoIcon.setVisibility(View.GONE);
        chipsViewHolder.itemFrame.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                if (ChipsStoreAdapter.this.purchaseListener != null) {
                    // The product id is read from items at tap time using the bound position, not
                    // from the item looked up at bind.
                    ChipsStoreAdapter.this.purchaseListener.onPurchase(ChipsStoreAdapter.this.items.get(position).getProductId());
                }
            }
        });
    }

    @Override
    public ChipsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflating against the parent without attaching lets the row take the parent's layout
        // params while RecyclerView adds it itself.
        return new ChipsViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.chips_store_item, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        // Video tiles count as rows like any pack.
        return this.items.size();
    }

    @Override // com.google.android.gms.ads.reward.RewardedVideoAdListener
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
        this.alertDialog.showRejoin("Congratulations!!", "1 diamond is credited to your account.", "OK", "");
        this.alertDialog.setListener(new RejoinPopup.ButtonCallback() {
            @Override // app.popups.RejoinPopup.ButtonCallback
            public void onPositive(Dialog dialog) {
                // Any exception from dismissing is printed and swallowed, so the tap never crashes
                // the store.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override // app.popups.RejoinPopup.ButtonCallback
            public void onNegative(Dialog dialog) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        GameRequests.getInstance().sendWatchRewardVideo(true);
        this.appData.logEvent("Video Ad Rewarded", "Diamond store Reward Video ", "Video Ad");
    }

    /**
     * Can be called at any time; the next pack tap reads the current listener.
     */
    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }
}
