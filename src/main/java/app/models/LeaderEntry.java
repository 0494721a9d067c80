/*
 * A leaderboard row as plain fields; the setters use other names than the fields, so setUserName
 * fills name, setProfilePicture fills profilePic, and getProfileImage reads it back.
 */
package app.models;

/**
 * One row of the leaderboard.
 */
public class LeaderEntry {

    private String id;
    private String name;
    private String profilePic;
    /**
     * A long, so chip totals beyond the int range still fit.
     */
    private long chips;
    private boolean online;

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setUserName(String userName) { this.name = userName; }

    public String getProfileImage() { return profilePic; }
    public void setProfilePicture(String profilePicture) { this.profilePic = profilePicture; }

    public long getChips() { return chips; }
    public void setChips(long chips) { this.chips = chips; }

    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
}
