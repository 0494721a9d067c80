/*
 * Stores one notification as plain fields with no checks; several getters use other names than
 * their fields, so getNotificationId reads id, getSenderName reads userName and getProfileImage
 * reads profilePic.
 */
package app.models;

/**
 * One notification: a chips request ("RSC") or a message ("msg") from another user.
 */
public class ChatMessage {

    private String id;
    /**
     * Holds the kind string, "RSC" or "msg", exactly as set; nothing here checks it against those
     * two values.
     */
    private String type;
    private long chips;
    private String message;
    private String from;
    private String date;
    private String userName;
    private String profilePic;

    public String getNotificationId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public long getChips() { return chips; }
    public void setChips(long chips) { this.chips = chips; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    /**
     * The sender's id; MessageDialog.showForChat sends its reply to this id and puts getSenderName
     * in the title.
     */
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }

    public void setDate(String date) { this.date = date; }

    public String getSenderName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public String getProfileImage() { return profilePic; }
    public void setProfilePic(String profilePic) { this.profilePic = profilePic; }
}
