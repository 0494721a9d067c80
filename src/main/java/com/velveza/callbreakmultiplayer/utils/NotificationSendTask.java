package com.velveza.callbreakmultiplayer.utils;

import android.os.AsyncTask;

import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.models.Friend;

/**
 * Sends a OneSignal push to each friend that has a OneSignal id, inviting them to the room.
 * The receiving side (MyFirebaseMessagingService) reads "name" and "roomId" from the data.
 * The string passed to execute() is a tag and is not read.
 */
public class NotificationSendTask extends AsyncTask<String, Void, Void> {

    private final ArrayList<Friend> friends;
    private final String roomId;

    public NotificationSendTask(ArrayList<Friend> friends, String roomId) {
        this.friends = friends;
        this.roomId = roomId;
    }

    @Override
    protected Void doInBackground(String... params) {
        for (Friend friend : friends) {
            if (friend.getOsid() == null || friend.getOsid().length() == 0) continue;
            try {
                JSONObject notification = new JSONObject();
                notification.put("include_player_ids", new JSONArray().put(friend.getOsid()));
                notification.put("contents", new JSONObject().put("en", PreferenceManager.getUserName() + " challenged you to play callbreak."));
                notification.put("data", new JSONObject().put("name", PreferenceManager.getUserName()).put("roomId", roomId));
                OneSignal.postNotification(notification, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
