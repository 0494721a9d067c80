package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the OneSignal push SDK, which can't register with OneSignal here. It accepts the
 * app's calls. init registers this device under a local player id (made once and kept in the
 * app's own "OneSignal" preferences) and then, on the main looper, tells the subscription
 * observers that the id has arrived, so the app's own id handling runs. postNotification sends
 * nothing and reports success to its handler on the main looper.
 */
public class OneSignal {

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface PostNotificationResponseHandler {
        void onSuccess(JSONObject response);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
            SharedPreferences prefs = context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
            String playerId = prefs.getString("playerId", null);
            if (playerId == null) {
                playerId = UUID.randomUUID().toString();
                prefs.edit().putString("playerId", playerId).apply();
            }
            final String registeredId = playerId;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    OSSubscriptionState from = subscriptionState;
                    subscriptionState = new OSSubscriptionState(registeredId);
                    OSSubscriptionStateChanges changes = new OSSubscriptionStateChanges(from, subscriptionState);
                    for (OSSubscriptionObserver observer : new ArrayList<>(subscriptionObservers)) {
                        observer.onOSSubscriptionChanged(changes);
                    }
                }
            });
        }
    }

    private static final List<OSSubscriptionObserver> subscriptionObservers = new ArrayList<>();
    private static OSSubscriptionState subscriptionState = new OSSubscriptionState(null);

    /**
     * Starts the app's registration afresh: observers and state of an earlier start are forgotten.
     */
    public static Builder startInit(Context context) {
        subscriptionObservers.clear();
        subscriptionState = new OSSubscriptionState(null);
        return new Builder(context);
    }

    /**
     * The stand-in device stays subscribed.
     */
    public static void setSubscription(boolean enable) {
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        subscriptionObservers.add(observer);
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(subscriptionState);
    }

    public static void postNotification(JSONObject notification, final PostNotificationResponseHandler handler) {
        final JSONObject response = new JSONObject();
        try {
            response.put("id", UUID.randomUUID().toString());
            JSONArray playerIds = notification.optJSONArray("include_player_ids");
            response.put("recipients", playerIds != null ? playerIds.length() : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onSuccess(response);
                }
            }
        });
    }
}
