/*
 * One store tile as plain fields; chip and diamond packs share storage, because setChips and
 * setCoins both write amount and setFreeChips and setFreeCoins both write free.
 */
package app.models;

/**
 * A store pack (chips or diamonds), or the trailing reward-video tile when rewardVideo is set.
 */
public class StoreItem {

    private long amount;
    private long free;
    private float price;
    /**
     * Kept apart from the numeric price, so the text on screen comes from getPriceText and is not
     * formatted from price.
     */
    private String priceText;
    private String sku;
    private boolean rewardVideo;

    public long getChips() { return amount; }
    public void setChips(long chips) { this.amount = chips; }
    public void setCoins(long coins) { this.amount = coins; }

    public void setFreeChips(long freeChips) { this.free = freeChips; }
    public void setFreeCoins(long freeCoins) { this.free = freeCoins; }

    public void setPrice(float price) { this.price = price; }

    public String getPriceText() { return priceText; }
    public void setPriceText(String priceText) { this.priceText = priceText; }

    /**
     * setSkuId fills sku, and getSkuId, getSku and getProductId all return that same value.
     */
    public String getSkuId() { return sku; }
    public void setSkuId(String skuId) { this.sku = skuId; }
    public String getSku() { return sku; }
    public String getProductId() { return sku; }

    public boolean isRewardVideo() { return rewardVideo; }
    public void setRewardVideo(boolean rewardVideo) { this.rewardVideo = rewardVideo; }
}
