/*
 * A seated player's state as plain fields with no checks; getSeatIndex and setSeatIndex read and
 * write the seat field.
 */
package app.models;

/**
 * A player seated at the table. A callbreak "call" is the bid, so call and bid are one field.
 */
public class PlayerInfo {

    private String userId;
    private String name;
    private String profilePic;
    private long chips;
    private long coins;
    /**
     * captured and bid are ints that start at 0, so a player with no bid set yet reads as a bid of
     * 0.
     */
    private int captured;
    private int bid;
    /**
     * The table position, read through getSeatIndex; it stays 0 until setSeatIndex is called.
     */
    private int seat;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getProfilePic() { return profilePic; }
    public void setProfilePic(String profilePic) { this.profilePic = profilePic; }

    public long getChips() { return chips; }
    public void setChips(long chips) { this.chips = chips; }

    public void setCoins(long coins) { this.coins = coins; }

    public int getCaptured() { return captured; }
    public void setCaptured(int captured) { this.captured = captured; }

    public int getBid() { return bid; }
    public void setBid(int bid) { this.bid = bid; }

    public int getSeatIndex() { return seat; }
    public void setSeatIndex(int seatIndex) { this.seat = seatIndex; }
}
