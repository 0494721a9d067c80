/*
 * Runs the login screen: it sizes and styles its views from the screen metrics stored at startup,
 * then starts either a guest login or a Facebook login. In both cases identity fields go into
 * PreferenceManager before a request is sent through GameRequests. Server replies reach the
 * activity through messageHandler, which onResume installs on the shared ServerConnection together
 * with the loader dialog. A code 200 message carries the socket address and free-chip count, codes
 * 1001 and 1019 carry the login result, and code 101 sends a guest login again when a login is
 * already stored. A successful login result writes the user profile into preferences and replaces
 * this screen with Dashboard.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.socket.ServerConnection;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.ConsoleLogger;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Shared singleton; this activity only hands it its context, loader and handler in onResume.
     */
    private ServerConnection serverConnection;
    /**
     * Built once in onCreate and passed to serverConnection on every onResume, so that replies are
     * delivered to this screen's callback.
     */
    private Handler messageHandler;
    /**
     * Shown while a login is in flight and hidden when socket info arrives or just before
     * Dashboard starts. Most show and hide calls are wrapped in try blocks so that a dialog
     * failure does not stop the login flow.
     */
    private LoaderDialog progressDialog;
    private AppData appData;
    private GameRequests gameRequests;
    private Button guestLoginButton, fbLoginButton;
    private TextView freeChipsAmountText;
    /**
     * Stays null until the Facebook button is pressed, which is why onActivityResult checks it
     * before forwarding.
     */
    private CallbackManager callbackManager;

    /**
     * Reads appData.freeChips, so appData must be set before this runs; onCreate fetches the
     * shared instances first.
     */
    private void initViews() {
        fbLoginButton = (Button)findViewById(R.id.btnLoginWithFb);
        guestLoginButton = (Button)findViewById(R.id.btnLoginWithGuest);

        LinearLayout loginLayout = (LinearLayout)findViewById(R.id.loginLayout);
        TextView freeChipsTextStatic = (TextView)findViewById(R.id.txtGet);
        freeChipsAmountText = (TextView)findViewById(R.id.txtFreeChipsAmount);
        TextView freeChips = (TextView)findViewById(R.id.txtFreeChips);
        TextView orTxt = (TextView)findViewById(R.id.txtOr);
        ImageView logoImg = (ImageView)findViewById(R.id.imgLogo);
        ImageView chipImg = (ImageView)findViewById(R.id.imgChips);
        ImageView girlImg = (ImageView)findViewById(R.id.imgGirl);
        LinearLayout actionLayout = (LinearLayout)findViewById(R.id.actionLinear);

        //Apply Layout Params
        com.velveza.callbreakmultiplayer.utils.LayoutHelper layoutHelper = com.velveza.callbreakmultiplayer.utils.LayoutHelper.getInstance();
        // onCreate stores the screen width and height in PreferenceManager before calling this
        // method, ahead of these scale calls; sizes are given as reference values and passed
        // through scaleWidth or scaleHeight.
        layoutHelper.setSize(guestLoginButton, PreferenceManager.scaleWidth(270),PreferenceManager.scaleHeight(80));
        layoutHelper.setSize(fbLoginButton, PreferenceManager.scaleWidth(500),PreferenceManager.scaleHeight(100));
        layoutHelper.setSizeWithMargins(chipImg,PreferenceManager.scaleWidth(30),PreferenceManager.scaleWidth(30),PreferenceManager.scaleWidth(6),0,PreferenceManager.scaleWidth(6),0);
        layoutHelper.setSizeWithMargins(orTxt,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,PreferenceManager.scaleWidth(12),0,PreferenceManager.scaleWidth(12));
        layoutHelper.setSizeWithMargins(girlImg,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,PreferenceManager.scaleWidth(20),PreferenceManager.scaleWidth(20),PreferenceManager.scaleWidth(-80),PreferenceManager.scaleWidth(-10));
        layoutHelper.setSizeWithMargins(actionLayout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,PreferenceManager.scaleWidth(20),PreferenceManager.scaleWidth(50),PreferenceManager.scaleWidth(70),PreferenceManager.scaleWidth(20));

        //Apply Text Styles
        orTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(24));
        // COMPLEX_UNIT_PX makes the value returned by scaleTextSize count as raw pixels, with no
        // further density scaling by TextView.
        freeChipsTextStatic.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(28));
        freeChipsAmountText.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(28));
        freeChips.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(28));
        orTxt.setTypeface(PreferenceManager.fontTypeface);
        freeChipsTextStatic.setTypeface(PreferenceManager.fontTypeface);
        freeChips.setTypeface(PreferenceManager.fontTypeface);
        freeChips.setTypeface(PreferenceManager.fontTypeface);

        // Both buttons share this activity's onClick, which tells them apart by comparing view
        // references.
        guestLoginButton.setOnClickListener(this);
        fbLoginButton.setOnClickListener(this);

        // With zero or negative freeChips the amount label keeps its layout default text.
        // handleSocketInfo sets it again once the server reports a positive count.
        if(appData.freeChips > 0){
            freeChipsAmountText.setText(""+appData.formatNumber(appData.freeChips));
        }

    }

    /**
     * Returns the ANDROID_ID secure setting, or a fresh random UUID when it is null. The fallback
     * is new on every call, so the stored device id is not stable on such devices.
     */
    private String getAndroidDeviceId(){

        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        ConsoleLogger.log(">>> device Id is:::"+id);
        if(id == null){
            return UUID.randomUUID().toString();
        }else {
            return id;
        }
    }

    /**
     * On API 26 and later the serial is read with Build.getSerial only if READ_PHONE_STATE is
     * granted; a SecurityException is caught and leaves it null. Older versions read the
     * Build.SERIAL field instead. Any null result becomes a random UUID, so the caller always gets
     * a non-null string.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private String getSerialNumber(){

        String serial = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(LoginActivity.this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                try {
                    serial = android.os.Build.getSerial();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        } else {
            serial = android.os.Build.SERIAL;
        }

        ConsoleLogger.log(">>> serial number is:::"+serial);

        if(serial == null){
            return UUID.randomUUID().toString();
        }else {
            return serial;
        }
    }

    /**
     * Builds the callback that ServerConnection drives once onResume attaches it; the callback
     * routes replies by msg.what.
     */
    private void createHandler() {
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // Code 200 hides the loader, then parses the payload as socket info. A JSON error
                // is only printed, so a malformed payload leaves appData.serverUrl as it was.
                if(msg.what == 200){
                    try{
                        progressDialog.hide();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    try {
                        handleSocketInfo(msg.obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                else if(msg.what == 1001 || msg.what == 1019){
                    // sendNewConnection runs only if handleLoginResponse throws no JSONException.
                    // It also runs when sc is not 1, and after startDashboard when sc is 1.
                    try {
                        handleLoginResponse(msg.obj.toString());
                        gameRequests.sendNewConnection();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if(msg.what == 101){
                    // Only resends a guest login when preferences already mark the user as logged
                    // in; otherwise code 101 is ignored.
                    if(PreferenceManager.isLoggedIn()) {
                        gameRequests.sendGuestLogin();
                    }
                }

                // Returning false lets the Handler's own handleMessage run as well, which a plain
                // Handler leaves empty.
                return false;
            }
        });
    }

    /**
     * A new CallbackManager is created on each press and stored in the field, so that
     * onActivityResult can forward the login result to it. The login asks for the public_profile,
     * email and user_friends permissions, and the callback is registered right after the login
     * call.
     */
    private void loginWithFacebook(){

        callbackManager = CallbackManager.Factory.create();

        LoginManager manager = LoginManager.getInstance();
        manager.logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile","email","user_friends"));
        manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>(){

            @Override
            public void onSuccess(LoginResult loginResult) {

                // On success, a Graph "me" request fetches the profile with the access token;
                // onCompleted runs when executeAsync finishes.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // A null or empty profile ends here with no server request and the
                            // loader never shown. id and name are required: if either is missing,
                            // getString throws, the exception is printed and no login is sent.
                            if(object != null && object.length() > 0){
                                PreferenceManager.setThirdPartyId(object.getString("id"));
                                PreferenceManager.setUserName(object.getString("name"));
                                if(object.has("picture")){
                                    // The picture URL is nested as picture, then data, then url; a
                                    // picture object without that nesting throws and stops the
                                    // login.
                                    PreferenceManager.setProfilePic(object.getJSONObject("picture").getJSONObject("data").getString("url"));
                                }
                                if(object.has("gender")){
                                    // "male" stores 1, anything else stores 2. A missing field
                                    // leaves the stored gender unchanged.
                                    if(object.getString("gender").equalsIgnoreCase("male")){
                                        PreferenceManager.setGender(1);
                                    }else{
                                        PreferenceManager.setGender(2);
                                    }
                                }
                                if(object.has("email")){
                                    PreferenceManager.setEmail(object.getString("email"));
                                }

                                // Overwrites the guest login type that onClick stored, and does so
                                // before sendFacebookLogin is called.
                                PreferenceManager.setLoginType("fb");
                                progressDialog.show("Logging in...");
                                gameRequests.sendFacebookLogin();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The fields parameter limits the Graph response to these five keys, matching
                // those that onCompleted reads.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,picture,gender,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancel and error are only logged. The loader is not shown on this path before
                // the Graph profile arrives, so nothing needs hiding.
                Log.d("FACEBOOK LOGIN","LOGIN CANCELLED");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("FACEBOOK LOGIN","LOGIN ERROR::"+exception.getMessage());
            }
        });
    }

    /**
     * The Facebook login flow returns its result here. Forwarding is skipped until the Facebook
     * button has created callbackManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(callbackManager != null){
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Both paths first store the placeholder name "tempName", the device id, the serial and a
     * guest login type.
     */
    @Override
    public void onClick(View view) {

        // For a guest login, the loader is shown and the guest request is sent straight away.
        if(view == guestLoginButton){
            try{
                progressDialog.show("Logging in...");
            }catch (Exception e){
                e.printStackTrace();
            }

            PreferenceManager.setUserName("tempName");
            PreferenceManager.setDeviceId(getAndroidDeviceId());
            PreferenceManager.setSno(getSerialNumber());
            PreferenceManager.setLoginType("guest");
            gameRequests.sendGuestLogin();
        }
        // For a Facebook login, the server request waits until the Graph profile arrives in
        // loginWithFacebook.
        if(view == fbLoginButton){
            PreferenceManager.setUserName("tempName");
            PreferenceManager.setDeviceId(getAndroidDeviceId());
            PreferenceManager.setSno(getSerialNumber());
            PreferenceManager.setLoginType("guest");
            loginWithFacebook();
        }
    }

    /**
     * Order matters here: the screen size is stored before initViews scales views, and appData is
     * fetched before initViews reads freeChips. The handler is built here but attached only in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The pixel size is written into static PreferenceManager fields, so other screens see the
        // same values.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        PreferenceManager.screenHeight = displayMetrics.heightPixels;
        PreferenceManager.screenWidth = displayMetrics.widthPixels;
        ConsoleLogger.log(">>>> height:::::"+ PreferenceManager.screenHeight);
        ConsoleLogger.log(">>>> width:::::"+PreferenceManager.screenWidth);

        serverConnection = ServerConnection.getInstance();
        appData = AppData.getInstance();
        gameRequests = GameRequests.getInstance();
        progressDialog = new LoaderDialog(LoginActivity.this);
        initViews();
        createHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attaching again on every resume makes this activity the receiver of server messages.
        // MiniGames attaches its own handler the same way in its onResume.
        serverConnection.attach(LoginActivity.this, progressDialog);
        serverConnection.setHandler(messageHandler);
    }

    /**
     * Only sc 1 is acted on; any other status leaves preferences and the screen unchanged. Each
     * data field read here is required: a missing one throws JSONException before setLoggedIn, so
     * earlier fields may already be stored without the logged-in flag.
     */
    private void handleLoginResponse(String msg) throws JSONException {

        JSONObject jsonObject = new JSONObject(msg);
        int statusCode = jsonObject.getInt("sc");
        if(statusCode == 1){

            PreferenceManager.setUserId(jsonObject.getJSONObject("data").getString("_id"));
            PreferenceManager.setUserName(jsonObject.getJSONObject("data").getString("un"));
            PreferenceManager.setLoginType(jsonObject.getJSONObject("data").getString("ult"));
            PreferenceManager.setUserChips(jsonObject.getJSONObject("data").getLong("chips"));
            PreferenceManager.setUserCoins(jsonObject.getJSONObject("data").getLong("coins"));
            PreferenceManager.setProfilePic(jsonObject.getJSONObject("data").getString("pp"));
            PreferenceManager.setLoginType(jsonObject.getJSONObject("data").getString("ult"));
            PreferenceManager.setFormattedUserId(jsonObject.getJSONObject("data").getString("userID"));
            PreferenceManager.setUserIdForFriends(jsonObject.getJSONObject("data").getString("uid"));
            PreferenceManager.setRefLink(jsonObject.getJSONObject("data").getString("reflink"));

            PreferenceManager.setLoggedIn(true);

            // IR is optional and defaults to false. Its value is passed to Dashboard as the
            // isRejoin extra.
            boolean isRejoin = false;
            if(jsonObject.has("IR"))
                isRejoin = jsonObject.getBoolean("IR");

            startDashboard(isRejoin);
        }

    }

    /**
     * The loader is hidden first because it belongs to this activity. finish then removes the
     * login screen, so pressing back from Dashboard does not return here.
     */
    private void startDashboard(boolean isRejoin){
        try{
            progressDialog.hide();
        }catch (Exception e){
            e.printStackTrace();
        }
        Intent intent =new Intent(LoginActivity.this, Dashboard.class);
        intent.putExtra("isRejoin",isRejoin);
        startActivity(intent);
        finish();
    }

    /**
     * Only status_code 1 is applied. fc is required. rvchips is optional, and when absent
     * rewardChips keeps its previous value.
     */
    private void handleSocketInfo(String msg) throws JSONException {

        JSONObject jsonObject = new JSONObject(msg);
        int statusCode = jsonObject.getInt("status_code");

        if(statusCode == 1){

            // info, host, port, proto and fc are all required; any missing key throws before
            // serverUrl is set.
            String port = jsonObject.getJSONObject("info").getString("port");
            String serverName = jsonObject.getJSONObject("info").getString("host");
            String proto = jsonObject.getJSONObject("info").getString("proto");
            appData.freeChips = jsonObject.getLong("fc");

            if(jsonObject.has("rvchips")){
                appData.rewardChips = jsonObject.getLong("rvchips");
            }

            // The label is refreshed here because initViews may have run before the server
            // reported any free chips.
            if(appData.freeChips > 0){
                freeChipsAmountText.setText(""+appData.formatNumber(appData.freeChips));
            }

            jsonObject.getJSONObject("info").getBoolean("m_mode");
            appData.serverUrl = proto+"://"+serverName+":"+port;

            ConsoleLogger.log(">>> socket url is::::"+appData.serverUrl);
        }
    }
}
