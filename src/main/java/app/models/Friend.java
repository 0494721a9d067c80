/*
 * A mutable row with plain getters and setters and no checks; some names differ from their fields,
 * so getUserId reads id, getTableId reads roomId and getProfileImage reads profilePic.
 * MessageDialog.showForProfile sends to getUserId and shows getName in its title.
 */
package app.models;

/**
 * A friend or user row from the friend, invite and send-chips lists.
 */
public class Friend {

    private String id;
    private String name;
    private String profilePic;
    private long chips;
    private String roomId;
    private String uid;
    private String osid;
    private String socketId;
    private boolean online;
    private boolean blocked;
    /**
     * selected starts false, as do online and blocked, until its setter is called.
     */
    private boolean selected;

    public void setId(String id) { this.id = id; }
    public String getUserId() { return id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getProfileImage() { return profilePic; }
    public void setProfilePic(String profilePic) { this.profilePic = profilePic; }

    public long getChips() { return chips; }
    public void setChips(long chips) { this.chips = chips; }

    /**
     * setRoomId and getTableId are the writer and reader of the same roomId field.
     */
    public void setRoomId(String roomId) { this.roomId = roomId; }
    public String getTableId() { return roomId; }

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }

    public String getOsid() { return osid; }
    public void setOsid(String osid) { this.osid = osid; }

    public void setSocketId(String socketId) { this.socketId = socketId; }

    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }

    public boolean isBlocked() { return blocked; }
    public void setBlocked(boolean blocked) { this.blocked = blocked; }

    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
