/*
 * Application class that sets up crash reporting, OneSignal push, the preference store, the sound
 * player, immersive mode for each new activity and a shared bold font when the process starts. Its
 * static getters and setters wrap one SharedPreferences file named after the app, and every setter
 * commits synchronously. Because they are static and read prefs directly, they work only after
 * onCreate has run. The scale helpers map a 720x1280 design onto the real screen through
 * screenWidth and screenHeight. As a subscription observer it stores the current OneSignal user id
 * and reports it when a user is logged in.
 */
package com.velveza.callbreakmultiplayer.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdActivity;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.receivers.NoOpNotificationReceivedHandler;
import com.velveza.callbreakmultiplayer.receivers.NotificationOpenedHandler;
import com.velveza.callbreakmultiplayer.ui.activities.Dashboard;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

import java.util.Date;
import java.util.Locale;

public class PreferenceManager extends Application implements OSSubscriptionObserver {

    /**
     * Set to the Application itself in onCreate, so this static field outlives every activity
     * without holding one.
     */
    public static Context context;
    public static SoundPlayer soundPlayer;
    /**
     * Both stay 0 until something assigns them, and until then every scaled size comes out as 0.
     */
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    public static Typeface fontTypeface;
    public static boolean isForeground;
    private static SharedPreferences prefs;
    /**
     * One editor is created in onCreate and shared by all setters. commit writes to disk on the
     * calling thread, and its result is ignored.
     */
    private static SharedPreferences.Editor prefsEditor;

    public static boolean isOneSignalRegistered() {
        return prefs.getBoolean("isOneSignalRegistered", false);
    }

    public static boolean isPushNotificationsEnabled() {
        // Push, sound and vibration all count as on until the user turns them off, while the
        // OneSignal flag defaults to off.
        return prefs.getBoolean("isPushNotifications", true);
    }

    public static boolean isSoundEnabled() {
        return prefs.getBoolean("isSound", true);
    }

    public static boolean isVibrateEnabled() {
        return prefs.getBoolean("isVibrate", true);
    }

    public static void saveLastDbCollectionDate() {
        long currentTimeMillis = System.currentTimeMillis();
        PreferenceManager.prefsEditor.putLong("lastDbCollectionDate", currentTimeMillis).commit();
    }

    public static float getScaledWidthFloat(int actualUISize) {
        // The division is done in int arithmetic before widening to float, so fractions are lost.
        // With 1000 wide and 38 this gives 38000/720 = 52, returned as 52.0.
        return screenWidth * actualUISize / 720;
    }

    public static int getGender() {
        return prefs.getInt("gender", 1);
    }

    public static void setProfilePic(String profilePic) {
        PreferenceManager.prefsEditor.putString("profilePic", profilePic).commit();
    }

    public static void setRefLink(String str) {
        PreferenceManager.prefsEditor.putString("refLink", str).commit();
    }

    public static void setSno(String str) {
        PreferenceManager.prefsEditor.putString("sno", str).commit();
    }

    public static void setThirdPartyId(String str) {
        PreferenceManager.prefsEditor.putString("thirdPartyId", str).commit();
    }

    public static void setEmail(String str) {
        PreferenceManager.prefsEditor.putString("email", str).commit();
    }

    public static void setUserId(String userId) {
        PreferenceManager.prefsEditor.putString("userid", userId).commit();
    }

    public static void setUserIdForFriends(String str) {
        PreferenceManager.prefsEditor.putString("userIdForFriends", str).commit();
    }

    public static String getRefLink() {
        return prefs.getString("refLink", "");
    }

    public static int getRunningInviteTimer() {
        return prefs.getInt("runningInviteTimer", 0);
    }

    public static long getRunningMagicBoxTime() {
        return prefs.getLong("runningMagicBoxTime", 0);
    }

    public static String getSno() {
        return prefs.getString("sno", "");
    }

    public static String getThirdPartyId() {
        return prefs.getString("thirdPartyId", "");
    }

    public static int getTimedOutMagicBoxCount() {
        return prefs.getInt("timedOutMagicBoxCount", 0);
    }

    public static long getUserChips() {
        return prefs.getLong("userChips", 0);
    }

    public static long getUserCoins() {
        return prefs.getLong("userCoins", 0);
    }

    public static String getEmail() {
        return prefs.getString("email", "");
    }

    public static String getStoredUserId() {
        return prefs.getString("userid", "");
    }

    public static String getUserIdForFriends() {
        return prefs.getString("userIdForFriends", "");
    }

    public static String getUserName() {
        return prefs.getString("userName", "");
    }

    public static int getFriendRequestCount() {
        return prefs.getInt("friendRequestCount", 0);
    }

    public static boolean isDbCollectionPending() {
        long lastCollectionDate = getLastDbCollectionDate();
        long currentTimeMillis = System.currentTimeMillis();
        if (lastCollectionDate == 0) {
            return false;
        }
        // Returns false when no time was ever saved (0); otherwise it returns true only when the
        // stored time is not earlier than now.
        return !new Date(lastCollectionDate).before(new Date(currentTimeMillis));
    }

    public static boolean isLoggedIn() {
        return prefs.getBoolean("isLoggedIn", false);
    }

    public void onCreate() {
        super.onCreate();
        // Crash reporting starts first, ahead of the rest of the setup.
        Fabric.with(this, new Crashlytics());
        OneSignal.Builder builder = OneSignal.startInit(this);
        builder.setNotificationReceivedHandler(new NoOpNotificationReceivedHandler());
        builder.setNotificationOpenedHandler(new NotificationOpenedHandler());
        // OneSignal drops the push subscription while the user has notifications disabled for the
        // app.
        builder.unsubscribeWhenNotificationsAreDisabled(true);
        builder.init();
        OneSignal.setSubscription(true);
        OneSignal.addSubscriptionObserver(this);
        // Every static accessor reads prefs or prefsEditor, so none of them may run before these
        // two lines.
        prefs = getSharedPreferences(getString(com.velveza.callbreakmultiplayer.R.string.app_name), 0);
        prefsEditor = prefs.edit();
        context = this;
        // Made with the Application, so the singleton loads its sounds against it rather than
        // against an activity.
        soundPlayer = SoundPlayer.getInstance(context);
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Activities from the ads library are left out; every other activity gets
                // immersive mode as it is created.
                if (!(activity instanceof AdActivity)) {
                    PreferenceManager.this.applyImmersiveMode(activity);
                }
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });

        // Loads fonts/OpenSans-Bold.ttf from assets; createFromAsset throws if the file is
        // missing.
        fontTypeface = Typeface.createFromAsset(getAssets(), String.format(Locale.US, "fonts/%s", "OpenSans-Bold.ttf"));
    }

    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        String fetchOneSignalId = fetchOneSignalId();
        System.out.println(">>>>> Onesignal Id...."+fetchOneSignalId);
        // A null or empty id is ignored. A real one is always stored, but it is sent to the server
        // only when a user is logged in and the dashboard's message handler exists.
        if (fetchOneSignalId != null && !fetchOneSignalId.equals("")) {
            setOneSignalUid(fetchOneSignalId);

            if(isLoggedIn() && Dashboard.messageHandler !=null){
                GameRequests.getInstance().sendUpdateOsId();
            }
        }
        Log.i("Debug", "onOSPermissionChanged: " + stateChanges);
    }

    // Sticky immersive fullscreen, re-applied whenever the system bars come back
    private void applyImmersiveMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().getDecorView().setSystemUiVisibility(5894);
            // The listener is attached to this activity's decor view and replaces any listener set
            // on it earlier.
            final View decorView = activity.getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & 4) == 0) {
                        decorView.setSystemUiVisibility(5894);
                    }
                }
            });
        }
    }

    public static int getScaledWidth(int actualUISize) {
        // Design width 720 maps to the screen width. On 1080 wide, 200 gives 200*1080/720 = 300,
        // with any fraction cut off.
        return (screenWidth * actualUISize) / 720;
    }

    public static int getScaledHeight(int actualUISize) {
        // Design height 1280 maps to the screen height. On 2340 tall, 200 gives 468000/1280 = 365
        // after truncation.
        return (screenHeight * actualUISize) / 1280;
    }

    public static void setFormattedUserId(String str) {
        PreferenceManager.prefsEditor.putString("formattedUserid", str).commit();
    }

    public static String getFormattedUserId() {
        return prefs.getString("formattedUserid", "");
    }

    public static void setCollectedMagicBoxCount(int collectedMagicBoxCount) {
        PreferenceManager.prefsEditor.putInt("collectedMagicBoxCount", collectedMagicBoxCount).commit();
    }

    public static void setFriendRequestCount(int friendRequestCount) {
        PreferenceManager.prefsEditor.putInt("friendRequestCount", friendRequestCount).commit();
    }

    public static void setGender(int gender) {
        PreferenceManager.prefsEditor.putInt("gender", gender).commit();
    }

    public static void setNotificationCount(int notificationCount) {
        PreferenceManager.prefsEditor.putInt("notificationCount", notificationCount).commit();
    }

    public static void setOnlineCount(int onlineCount) {
        PreferenceManager.prefsEditor.putInt("onlineCount", onlineCount).commit();
    }

    public static void setRunningInviteTimer(int timer) {
        PreferenceManager.prefsEditor.putInt("runningInviteTimer", timer).commit();
    }

    public static int getOnlineCount() {
        return prefs.getInt("onlineCount", 0);
    }

    public static String getProfilePic() {
        return prefs.getString("profilePic", "");
    }

    public static void setUserName(String userName) {
        PreferenceManager.prefsEditor.putString("userName", userName).commit();
    }

    public static String getStoredDeviceId() {
        return prefs.getString("deviceId", "");
    }

    public static void setUserCoins(long userCoins) {
        PreferenceManager.prefsEditor.putLong("userCoins", userCoins).commit();
    }

    public static void setSoundEnabled(boolean isSound) {
        prefsEditor.putBoolean("isSound", isSound).commit();
    }

    public static long getLastDbCollectionDate() {
        return prefs.getLong("lastDbCollectionDate", 0);
    }

    public static String getLoginType() {
        // A device that has never logged in reports "guest".
        return prefs.getString("loginType", "guest");
    }

    public static int getNotificationCount() {
        return prefs.getInt("notificationCount", 0);
    }

    private String fetchOneSignalId() {
        return OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
    }

    public static String getOneSignalUid() {
        return prefs.getString("oneSignalUid", "");
    }

    public static void setTimedOutMagicBoxCount(int timedOutMagicBoxCount) {
        PreferenceManager.prefsEditor.putInt("timedOutMagicBoxCount", timedOutMagicBoxCount).commit();
    }

    public static void setUserChips(long userChips) {
        PreferenceManager.prefsEditor.putLong("userChips", userChips).commit();
    }

    public static void setLoginType(String loginType) {
        PreferenceManager.prefsEditor.putString("loginType", loginType).commit();
    }

    public static void setOneSignalUid(String oneSignalUid) {
        // Putting the value and committing as a separate statement has the same effect as the
        // chained form the other setters use.
        PreferenceManager.prefsEditor.putString("oneSignalUid", oneSignalUid);
        prefsEditor.commit();
    }

    public static void setVibrateEnabled(boolean isVibrate) {
        prefsEditor.putBoolean("isVibrate", isVibrate).commit();
    }

    public static void setOneSignalRegistered(boolean isOneSignalRegistered) {
        prefsEditor.putBoolean("isOneSignalRegistered", isOneSignalRegistered);
        prefsEditor.commit();
    }

    public static void setPushNotificationsEnabled(boolean isPushNotification) {
        prefsEditor.putBoolean("isPushNotifications", isPushNotification).commit();
    }

    public static void setDeviceId(String deviceId) {
        PreferenceManager.prefsEditor.putString("deviceId", deviceId).commit();
    }

    public static void setLoggedIn(boolean isLoggedIn) {
        prefsEditor.putBoolean("isLoggedIn", isLoggedIn).commit();
    }

    public static int getCollectedMagicBoxCount() {
        return prefs.getInt("collectedMagicBoxCount", 0);
    }

    public static void setRunningMagicBoxTime(long startTime) {
        PreferenceManager.prefsEditor.putLong("runningMagicBoxTime", startTime).commit();
    }

    // Names the screens use for the scaled sizes above.
    public static int scaleWidth(int size) {
        return getScaledWidth(size);
    }

    public static int scaleHeight(int size) {
        return getScaledHeight(size);
    }

    public static float scaleWidthF(int size) {
        return getScaledWidthFloat(size);
    }

    /**
     * Text sizes scale by width, the same as scaleWidthF, so they follow the 720-wide design.
     */
    public static float scaleTextSize(int size) {
        return getScaledWidthFloat(size);
    }

    public static float getScaledTextSize(int size) {
        return getScaledWidthFloat(size);
    }

    public static float scaleText(int size) {
        return getScaledWidthFloat(size);
    }
}
