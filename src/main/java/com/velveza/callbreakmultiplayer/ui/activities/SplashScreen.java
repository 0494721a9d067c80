/*
 * Splash activity that shows a looping loader, checks the network and, from Android 6, three
 * runtime permissions, then starts a ConnectTask with a handler. The socket connection also
 * receives that handler in onResume. The handler acts on message codes in turn: 200 builds the
 * server URL and connects; 101 registers the connectivity receiver and sends a stored Facebook or
 * guest login, or opens LoginActivity; 1001/1019 stores the profile and picks the route; 1022
 * opens Dashboard and possibly DailyBonus. The login response fills roomId, isRejoin, gameType and
 * tournamentId, and openDashboard later reads them as Dashboard extras.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.ads.InterstitialAdManager;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.receivers.NetworkChangeReceiver;
import com.velveza.callbreakmultiplayer.utils.ConnectTask;
import com.velveza.callbreakmultiplayer.utils.ConsoleLogger;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;
import com.velveza.callbreakmultiplayer.utils.SoundPlayer;

import app.socket.ServerConnection;

import app.popups.InternetDialog;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {

    private ServerConnection socketClient;
    private AppData appData;
    private GameRequests gameApi;

    private FrameLayout logoLayout, loaderLayout;
    private ImageView loaderImage;

    private AnimationDrawable loaderAnimation;

    private Handler handler;
    /**
     * Static, so it outlives this activity; the null check in handleMessage keeps it to one
     * registration per process.
     */
    private static NetworkChangeReceiver networkReceiver;

    /**
     * Set only by handleLoginResponse: isRejoin from the server's "IR" flag, isJoinTable from a
     * non-empty "roomId" launch extra.
     */
    private boolean isRejoin = false, isJoinTable = false;

    private String roomId = "", tournamentId = "";
    /**
     * Defaults to 1 and stays 1 unless a rejoin response carries "type".
     */
    private int gameType = 1;
    private InterstitialAdManager interstitialAds;

    /**
     * Adds key to missing when it is not granted. Returns false only when it is not granted and
     * the system advises no rationale, as before the first request or after "don't ask again". It
     * returns true when granted, or when not granted but a rationale is advised.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean collectUngrantedPermission(List<String> missing, String key) {
        if (checkSelfPermission(key) != PackageManager.PERMISSION_GRANTED) {
            missing.add(key);
            if (!shouldShowRequestPermissionRationale(key)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Same checks as collectUngrantedPermission; hasAllPermissions uses this one and reads only
     * the missing list it fills.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean collectUngrantedPermissionQuiet(List<String> missing, String key) {
        if (checkSelfPermission(key) != PackageManager.PERMISSION_GRANTED) {
            missing.add(key);
            if (!shouldShowRequestPermissionRationale(key)) {
                return false;
            }
        }
        return true;
    }

    private void handleSocketInfo(String result) throws JSONException {
        JSONObject object = new JSONObject(result);
        int status = object.getInt("status_code");
        if (status == 1) {
            String port = object.getJSONObject("info").getString("port");
            String host = object.getJSONObject("info").getString("host");
            String protocol = object.getJSONObject("info").getString("proto");
            // "fc" is required and throws JSONException if absent. "rvchips" is optional and
            // leaves the previous rewardChips when missing.
            appData.freeChips = object.getLong("fc");
            if (object.has("rvchips")) {
                appData.rewardChips = object.getLong("rvchips");
            }
            object.getJSONObject("info").getBoolean("m_mode");
            appData.serverUrl = protocol + "://" + host + ":" + port;
            ConsoleLogger.log(">>> socket url is::::" + appData.serverUrl);
            // A malformed URL is only logged, so the splash keeps animating with no connection and
            // no retry.
            try {
                socketClient.connect(appData.serverUrl);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up drawables loader1 to loader24 by name, so all 24 must exist. getIdentifier returns
     * 0 for a missing name, and getDrawable(0) throws. At 100 ms a frame, one cycle lasts 2.4 s,
     * and it loops until a route stops it.
     */
    private void startLoaderAnimation() {
        loaderAnimation = new AnimationDrawable();
        for (int i = 1; i <= 24; i++) {
            int id = getResources().getIdentifier("loader" + i, "drawable", getPackageName());
            Drawable drawable = getResources().getDrawable(id);
            loaderAnimation.addFrame(drawable, 100);
        }
        loaderImage.setImageDrawable(loaderAnimation);
        loaderAnimation.setOneShot(false);
        loaderAnimation.start();
    }

    private void initViews() {
        logoLayout = findViewById(R.id.logoLayout);
        loaderLayout = findViewById(R.id.loaderLayout);
        loaderImage = findViewById(R.id.imgLoader);

        LayoutHelper layoutScaler = LayoutHelper.getInstance();
        layoutScaler.setSizeAndMargins(logoLayout, -1, -1, PreferenceManager.scaleHeight(120), PreferenceManager.scaleHeight(120), PreferenceManager.scaleHeight(120), PreferenceManager.scaleHeight(120));
        layoutScaler.setSize(loaderImage, PreferenceManager.scaleHeight(600), PreferenceManager.scaleWidth(100));
    }

    /**
     * Request code 124 must match the check in onRequestPermissionsResult. Each branch sends one
     * request for the whole missing list. deniedPermissions only picks the branch.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissingPermissions() {
        List missingPermissions = new ArrayList<>();
        List deniedPermissions = new ArrayList<>();

        // check for all needed permissions let's begin with Phone state identity
        if (!collectUngrantedPermission(missingPermissions, "android.permission.READ_PHONE_STATE")) {
            deniedPermissions.add("Reed Phone State");
        }
        // check for the external storage
        if (!collectUngrantedPermission(missingPermissions, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            deniedPermissions.add("Write External storage");
        }


        if (!collectUngrantedPermission(missingPermissions, "android.permission.READ_EXTERNAL_STORAGE")) {
            deniedPermissions.add("Read External storage");
        }

        if (missingPermissions.size() > 0) {
            // we need to ask for permissions

            if (deniedPermissions.size() > 0) {

                for (int i = 0; i < 1; i++) {
                    // we request the missing permissions directly
                    requestPermissions((String[]) missingPermissions
                                    .toArray(new String[missingPermissions.size()]),
                            124);
                }


            } else {
                // we request the missing permissions directly
                requestPermissions((String[]) missingPermissions
                                .toArray(new String[missingPermissions.size()]),
                        124);
            }

        }
    }

    /**
     * Acts only when "sc" is 1. Each getString/getLong throws when its key is absent. Values
     * stored before the failing key stay saved, but setLoggedIn and routing are skipped.
     */
    private void handleLoginResponse(String result) throws JSONException {
        JSONObject object = new JSONObject(result);
        int status = object.getInt("sc");
        if (status == 1) {
            PreferenceManager.setUserId(object.getJSONObject("data").getString("_id"));
            PreferenceManager.setUserName(object.getJSONObject("data").getString("un"));
            PreferenceManager.setLoginType(object.getJSONObject("data").getString("ult"));
            PreferenceManager.setUserChips(object.getJSONObject("data").getLong("chips"));
            PreferenceManager.setUserCoins(object.getJSONObject("data").getLong("coins"));
            PreferenceManager.setProfilePic(object.getJSONObject("data").getString("pp"));
            PreferenceManager.setLoginType(object.getJSONObject("data").getString("ult"));
            PreferenceManager.setFormattedUserId(object.getJSONObject("data").getString("userID"));
            PreferenceManager.setUserIdForFriends(object.getJSONObject("data").getString("uid"));
            PreferenceManager.setRefLink(object.getJSONObject("data").getString("reflink"));
            PreferenceManager.setLoggedIn(true);

            // A rejoin takes roomId from the response data and ignores any launch extra. tnmtId
            // keeps "" when the data has none.
            if (object.has("IR") && object.getBoolean("IR")) {
                isRejoin = object.getBoolean("IR");
                gameType = 1;
                if (object.has("type")) {
                    gameType = object.getInt("type");
                }
                roomId = object.getJSONObject("data").getString("roomId");
                if (object.getJSONObject("data").has("tnmtId")) {
                    tournamentId = object.getJSONObject("data").getString("tnmtId");
                }
            } else {
                // Example: no IR flag and a launch extra roomId "r1" set isJoinTable, and the
                // route below calls openDashboard("r1", false, true). An empty or null extra
                // leaves isJoinTable false.
                if (getIntent().getExtras() != null) {
                    if (getIntent().getExtras().containsKey("roomId")) {
                        roomId = getIntent().getExtras().getString("roomId");
                        if (roomId != null && !roomId.equalsIgnoreCase(""))
                            isJoinTable = true;
                    }
                }
            }

            // The dashboard opens only for a table join or a pending DB collection. Otherwise
            // routing goes to sendDailyBonusRequest, even when isRejoin was set above.
            if (isJoinTable || PreferenceManager.isDbCollectionPending()) {
                openDashboard(roomId, isRejoin, isJoinTable);
            } else {
                gameApi.sendDailyBonusRequest();
            }

        }


    }

    private void initHandler() {
        handler = new Handler(msg -> handleMessage(msg));
    }

    /**
     * Returns false in every case, so the message also goes on to the Handler's own handleMessage,
     * which a plain Handler leaves empty. Unknown codes are ignored.
     */
    private boolean handleMessage(Message msg) {
        if (msg.what == 200) {   // socket server info
            try {
                handleSocketInfo(msg.obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (msg.what == 1001 || msg.what == 1019) {   // login response
            try {
                handleLoginResponse(msg.obj.toString());
                // Runs after routing, even when handleLoginResponse has already started Dashboard
                // and called finish. A JSONException from the response skips it.
                gameApi.sendNewConnection();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (msg.what == 101) {
            // Connected to the server whose address was fetched: from now on the connectivity receiver reconnects to
            // it (once a process; connectivity broadcasts reach only receivers registered at run time since Android 7).
            if (networkReceiver == null) {
                networkReceiver = new NetworkChangeReceiver();
                getApplicationContext().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
            if (PreferenceManager.isLoggedIn()) {
                // The stored login type is matched to "fb" ignoring case; every other value uses
                // guest login.
                if (PreferenceManager.getLoginType().equalsIgnoreCase("fb")) {
                    gameApi.sendFacebookLogin();
                } else {
                    gameApi.sendGuestLogin();
                }
            } else {
                // No stored login: the splash hands over to LoginActivity, stops the loader and
                // removes itself from the back stack.
                startActivity(new Intent(this, LoginActivity.class));
                try {
                    if (loaderAnimation != null) {
                        if (loaderAnimation.isRunning()) {
                            loaderAnimation.stop();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        } else if (msg.what == 1022) {   // daily bonus
            try {
                // Dashboard opens before the response is parsed, so it starts even when sc is not
                // 1 or the JSON is bad. Only sc 1 also starts DailyBonus, with the raw response as
                // "data". The join-table flag here is always false.
                openDashboard(roomId, isRejoin, false);
                JSONObject object = new JSONObject(msg.obj.toString());
                int status = object.getInt("sc");
                if (status == 1) {
                    Intent intent = new Intent(this, DailyBonus.class);
                    intent.putExtra("data", msg.obj.toString());
                    startActivity(intent);
                }
                try {
                    if (loaderAnimation != null) {
                        if (loaderAnimation.isRunning()) {
                            loaderAnimation.stop();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Passes gameType and tournamentId from the fields, not from parameters, so they hold whatever
     * the login response last set. Calling finish keeps the splash out of the back stack.
     */
    private void openDashboard(String roomId, boolean isRejoin, boolean joinTable) {
        Intent intent = new Intent(SplashScreen.this, Dashboard.class);
        intent.putExtra("isRejoin", isRejoin);
        intent.putExtra("isJoinTable", joinTable);
        intent.putExtra("roomId", roomId);
        intent.putExtra("type", gameType);
        intent.putExtra("tnmtId", tournamentId);
        startActivity(intent);
        try {
            if (loaderAnimation != null) {
                if (loaderAnimation.isRunning()) {
                    loaderAnimation.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Runtime permission checks exist only from Android 6 (API 23). Below that, permissions are
     * granted at install, so the fetch starts at once. A missing permission defers the fetch to
     * onRequestPermissionsResult.
     */
    private void startDataFetch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // We check which permissions are still missing
            if (hasAllPermissions()) {
                new ConnectTask(handler).execute();
            } else {
                this.requestMissingPermissions();
            }
        } else {
            new ConnectTask(handler).execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        interstitialAds =InterstitialAdManager.getInstance(this);
        interstitialAds.loadInterstitialAd(this, getString(R.string.interstitial_id));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // screenWidth takes heightPixels and screenHeight takes widthPixels. Anything scaled
        // through PreferenceManager reads these two values.
        PreferenceManager.screenWidth = metrics.heightPixels;
        PreferenceManager.screenHeight = metrics.widthPixels;
        // a new player when the app is opened again in the same process after Dashboard's Exit released the sounds
        PreferenceManager.soundPlayer = SoundPlayer.getInstance(getApplicationContext());

        ConsoleLogger.log(">>>> height:::::" + PreferenceManager.screenWidth);
        ConsoleLogger.log(">>>> width:::::" + PreferenceManager.screenHeight);

        // All three are shared instances, so state set here, such as appData.serverUrl, is seen by
        // later screens.
        socketClient = ServerConnection.getInstance();
        appData = AppData.getInstance();
        gameApi = GameRequests.getInstance();

        initViews();
        // The handler must exist before any fetch or socket message can reach it, so initHandler
        // comes before startDataFetch.
        initHandler();
        startLoaderAnimation();
        socketClient.attach(this, null);
        if (appData.isNetworkAvailable(this)) {
            startDataFetch();
        } else {
            showNoInternetDialog();
        }

    }

    /**
     * Only the first result is checked, and it belongs to the first permission in the request.
     * Example: with READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE requested, granting the first and
     * denying the second still starts the fetch. Denying the first leaves the splash waiting with
     * no fetch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            Log.d("data", "onRequestPermissionsResult: " + grantResults.length);
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 124) {
                    new ConnectTask(handler).execute();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so the socket connection gets this activity's handler before
        // its connected (101) and login replies can arrive.
        socketClient.attach(this, null);
        socketClient.setHandler(handler);
    }


    /**
     * True only when all three permissions are granted. The denied list has no effect on the
     * result.
     */
    public boolean hasAllPermissions() {

        List missingPermissions = new ArrayList<>();
        List deniedPermissions = new ArrayList<>();

        // check for all needed permissions let's begin with Phone state identity
        if (!collectUngrantedPermissionQuiet(missingPermissions, "android.permission.READ_PHONE_STATE")) {
            deniedPermissions.add("Reed Phone State");
        }
        // check for the external storage
        if (!collectUngrantedPermissionQuiet(missingPermissions, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            deniedPermissions.add("Write External storage");
        }


        if (!collectUngrantedPermissionQuiet(missingPermissions, "android.permission.READ_EXTERNAL_STORAGE")) {
            deniedPermissions.add("Read External storage");
        }
        return missingPermissions.size() == 0;
    }

    /**
     * Reconnect does nothing while the network is still down, so the dialog stays open. Once the
     * network is up, it dismisses the dialog and reruns startDataFetch, including the permission
     * check.
     */
    public void showNoInternetDialog() {
        new InternetDialog(this).showInternetError("Internet Disconnected", "Please make sure your device is connected to internet and try again.", new InternetDialog.ReconnectListener() {
            @Override
            public void onReconnect(Dialog dialog) {
                if (appData.isNetworkAvailable(SplashScreen.this)) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startDataFetch();
                }
            }
        });
    }


}
