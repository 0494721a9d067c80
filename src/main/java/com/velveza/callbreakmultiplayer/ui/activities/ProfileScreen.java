/*
 * Shows a player's profile from JSON passed in the launching intent, and lets the viewer change
 * friendship and block state for another player, or change their own name and picture. onCreate
 * finds and scales the views, reads the profile through loadProfile and picks a temporary photo
 * file. onResume hands responseHandler to the shared ServerConnection, which is how the
 * name-change reply reaches this screen. Friend and block taps change the local flags isFriend,
 * isBlocked and requestStatus and call GameRequests at once, without waiting for a reply. A new
 * picture goes from camera or gallery to a square crop, then to a multipart upload on an
 * AsyncTask, whose JSON reply sets the shown picture and the stored path.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.MultipartUploader;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;
import com.soundcloud.android.crop.Crop;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.socket.ServerConnection;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener of all eight interactive views registered in findViews, so
 * onClick tells them apart by comparing view references.
 */
public class ProfileScreen extends AppCompatActivity implements OnClickListener {
    private TextView userIdValueText, levelText, totalChipsText, gamesPlayedText, gamesWonText, tourneyPlayedText, tourneyWonText;
    private TextView gamesPlayedValueText, gamesWonValueText, tourneyPlayedValueText, tourneyWonValueText, totalChipsValueText;
    private TextView friendsText, friendsValueText, userIdText;
    private ImageView cameraImage, galleryImage, cancelImage, editImage;
    private ImageView profileBgImage;
    private CircleImageView userProfileImage;
    private TextView titleText;
    private LinearLayout userStatsLayout, userActionsLayout, gamesPlayedLayout, gamesWonLayout, tourneyPlayedLayout, tourneyWonLayout;
    private LinearLayout userProfileLayout, bottomBarLayout, userNameLayout;
    private Button addFriendButton, rejectButton, blockButton, reportButton;
    private LoaderDialog progressDialog;
    private LayoutHelper layoutHelper;
    private ServerConnection connectionManager;
    private AppData appData;
    private GameRequests gameApi;
    private Handler responseHandler;
    /**
     * Filled from the profile's "_id" and "uid" fields, and passed together to every friend and
     * block request sent from onClick.
     */
    private String opponentId;
    private String opponentUid;
    /**
     * Read from "is_robot"; only the friend request call receives it.
     */
    private boolean isRobot;

    private boolean isFriend, isBlocked;
    /**
     * Read from "isAccept"; the code treats 1 as a request already sent by this user, 2 as a
     * request received from the other player, and any other value as no request.
     */
    private int requestStatus;
    /**
     * Eight divider views, found by the resource names line0 to line7 in findViews.
     */
    private View[] lineViews = new View[8];

    /**
     * Holds the picture's current URI at each stage: the camera target, then the local copy of a
     * gallery pick, then the crop destination, then the crop output.
     */
    private Uri imageUri = null;
    /**
     * Chosen in onCreate; a gallery pick is copied into this file before it is cropped.
     */
    private File tempPhotoFile;
    /**
     * Request codes for this screen's own activity launches; the crop library's result arrives
     * under Crop.REQUEST_CROP and is handled in its own case.
     */
    private static final int REQUEST_CAMERA = 1, REQUEST_GALLERY = 2, REQUEST_CROP = 3;

    /**
     * Set from the "isFromPlaying" extra; when true, even the viewer's own profile is shown
     * read-only.
     */
    private boolean isFromPlaying = false;

    /**
     * Must run after layoutHelper is assigned, because the divider loop sizes views with it.
     */
    private void findViews() {
        titleText = findViewById(R.id.txtTitle);
        profileBgImage = (ImageView) findViewById(R.id.imgProfileBg);
        userProfileImage = (CircleImageView) findViewById(R.id.imgUserProfile);
        cameraImage = (ImageView) findViewById(R.id.imgCamera);
        galleryImage = (ImageView) findViewById(R.id.imgGallery);
        cancelImage = (ImageView) findViewById(R.id.imgCancel);
        editImage = (ImageView) findViewById(R.id.imgEdit);

        userProfileLayout = (LinearLayout) findViewById(R.id.userProfileLayout);
        userStatsLayout = (LinearLayout) findViewById(R.id.userStatsLayout);
        userActionsLayout = (LinearLayout) findViewById(R.id.userActionsLinear);
        gamesPlayedLayout = (LinearLayout) findViewById(R.id.gamesPlayedLinear);
        gamesWonLayout = (LinearLayout) findViewById(R.id.gamesWonLinear);
        tourneyPlayedLayout = (LinearLayout) findViewById(R.id.tourneyPlayedLinear);
        tourneyWonLayout = (LinearLayout) findViewById(R.id.tourneyWonLinear);
        bottomBarLayout = (LinearLayout) findViewById(R.id.bottomBar);
        userNameLayout = (LinearLayout) findViewById(R.id.userNameLinear);
        addFriendButton = (Button) findViewById(R.id.btnAddFriend);
        rejectButton = (Button) findViewById(R.id.btnReject);
        blockButton = (Button) findViewById(R.id.btnBlock);
        reportButton = (Button) findViewById(R.id.btnReport);

        levelText = (TextView) findViewById(R.id.txtLevel);
        levelText.setVisibility(View.GONE);
        totalChipsText = (TextView) findViewById(R.id.txtTotalChips);
        totalChipsValueText = (TextView) findViewById(R.id.txtTotalChipsValue);
        friendsText = (TextView) findViewById(R.id.txtFriends);
        friendsValueText = (TextView) findViewById(R.id.txtFriendsValue);
        userIdText = (TextView) findViewById(R.id.txtUserId);
        userIdValueText = (TextView) findViewById(R.id.txtUserIdValue);
        gamesPlayedText = findViewById(R.id.txtGamesPlayed);
        gamesWonText = findViewById(R.id.txtGamesWon);
        tourneyPlayedText = findViewById(R.id.txtTourneyPlayed);
        tourneyWonText = findViewById(R.id.txtTourneyWon);
        gamesPlayedValueText = (TextView) findViewById(R.id.txtGamesPlayedValue);
        gamesWonValueText = (TextView) findViewById(R.id.txtGamesWonValue);
        tourneyPlayedValueText = (TextView) findViewById(R.id.txtTourneyPlayedValue);
        tourneyWonValueText = (TextView) findViewById(R.id.txtTourneyWonValue);

        // getIdentifier turns "line" + i into an id, so line0 to line7 must exist in the layout;
        // each divider gets full width and a height of scaleWidth(3).
        for (int i = 0; i < lineViews.length; i++) {
            int resId = getResources().getIdentifier("line" + i, "id", getPackageName());
            lineViews[i] = findViewById(resId);
            layoutHelper.setViewSize(lineViews[i], ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.scaleWidth(3));
        }

        // The friends count row is hidden here and never shown again by this class.
        friendsText.setVisibility(View.GONE);
        friendsValueText.setVisibility(View.GONE);

        // rejectButton starts hidden; updateFriendButtons and the unblock branch of onClick show
        // it only when requestStatus is 2.
        rejectButton.setVisibility(View.GONE);
        reportButton.setVisibility(View.GONE);

        // Every view registered here is dispatched by onClick.
        userNameLayout.setOnClickListener(this);
        cancelImage.setOnClickListener(this);
        cameraImage.setOnClickListener(this);
        galleryImage.setOnClickListener(this);
        addFriendButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
        blockButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
    }

    /**
     * The Handler is built in onCreate on the main thread, so its callback runs there and may
     * touch views; onResume installs it on the ServerConnection.
     */
    private void setupResponseHandler() {
        responseHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                int status = msg.what;
                // name change response
                if (status == 1018) {
                    try {
                        // The loader is hidden before the JSON is parsed, so it goes away even
                        // when the reply is malformed.
                        progressDialog.hideLoader();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // msg.obj is turned into text and parsed; only "sc" equal to 1 applies the
                        // new name to the title and to PreferenceManager, and any other value
                        // leaves the old name on screen.
                        JSONObject object = new JSONObject(msg.obj.toString());
                        int sc = object.getInt("sc");
                        if (sc == 1) {
                            String un = object.getString("name");
                            titleText.setText(un);
                            PreferenceManager.setUserName(un);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false marks the message as not consumed, so the Handler's own
                // handleMessage still runs after this callback.
                return false;
            }
        });
    }

    /**
     * Expects an extra "data" holding a JSON string whose own "data" object is the profile; a
     * missing key throws JSONException, which onCreate catches, leaving every later step of this
     * method undone.
     */
    private void loadProfile() throws JSONException {
        Bundle bd = getIntent().getExtras();
        JSONObject profileReply = new JSONObject(bd.getString("data"));
        JSONObject profileObject = profileReply.getJSONObject("data");
        opponentId = profileObject.getString("_id");
        opponentUid = profileObject.getString("uid");
        isRobot = profileObject.getBoolean("is_robot");
        String name = profileObject.getString("un");
        titleText.setText(name);
        String profilePicturePath = profileObject.getString("pp");
        // A path containing "http" is loaded as is; any other path is treated as relative, so
        // "/pics/a.png" is loaded from appData.serverUrl + "/pics/a.png".
        if (profilePicturePath != null) {
            if (profilePicturePath.contains("http")) {
                Glide.with(this).load(profilePicturePath).into(userProfileImage);
            } else {
                Glide.with(this).load(appData.serverUrl + profilePicturePath).into(userProfileImage);
            }
        }

        System.out.println(">>>> user ids::::" + PreferenceManager.getStoredUserId() + "::::" + opponentId);
        // The profile is editable only when the stored user id equals "_id", ignoring case, and
        // the screen was not opened from play.
        if (PreferenceManager.getStoredUserId().equalsIgnoreCase(opponentId) && !isFromPlaying) {
            // own profile
            userActionsLayout.setVisibility(LinearLayout.GONE);
            userNameLayout.setEnabled(true);

            editImage.setVisibility(View.VISIBLE);
        } else {
            // Anyone else's profile, or the own profile opened from play, loses the picture
            // buttons, the edit icon and the tap-to-rename on the name row.
            cameraImage.setVisibility(View.GONE);
            galleryImage.setVisibility(View.GONE);
            userNameLayout.setEnabled(false);
            editImage.setVisibility(View.GONE);

            // Viewing oneself from play also hides the friend and block actions, so a player
            // cannot friend or block their own account.
            if (PreferenceManager.getStoredUserId().equalsIgnoreCase(opponentId)) {
                userActionsLayout.setVisibility(LinearLayout.GONE);
            }
        }

        totalChipsValueText.setText(appData.formatNumber(profileObject.getLong("chips")));
        userIdValueText.setText("" + profileObject.getString("userID"));

        // Statistics come from the "result" object: gp and gw for games played and won, tp and tw
        // for tournaments played and won.
        int games_played = profileObject.getJSONObject("result").getInt("gp");
        int games_won = profileObject.getJSONObject("result").getInt("gw");
        int tp = profileObject.getJSONObject("result").getInt("tp");
        int tw = profileObject.getJSONObject("result").getInt("tw");
        int win_percent = 0;
        int tw_percent = 0;
        // Integer division truncates the percentage: 7 won of 9 played gives 700 / 9 = 77. When
        // nothing was won the division is skipped and 0% is shown.
        if (games_won > 0) {
            win_percent = (games_won * 100) / games_played;
        }
        if (tw > 0) {
            tw_percent = tw * 100 / tp;
        }

        gamesPlayedValueText.setText("" + games_played);
        gamesWonValueText.setText("" + games_won + " (" + win_percent + "%)");

        tourneyPlayedValueText.setText("" + tp);
        tourneyWonValueText.setText("" + tw + " (" + tw_percent + "%)");
        // Only the value 1 counts as true; any other number is false.
        isFriend = (profileObject.getInt("isFriend") == 1) ? true : false;
        isBlocked = (profileObject.getInt("isBlocked") == 1) ? true : false;

        requestStatus = profileObject.getInt("isAccept");
        updateFriendButtons();
    }

    /**
     * Sets the friend button from isFriend and requestStatus first, then applies the block state
     * last, so a blocked player always gets a disabled "Add Friend" whatever the friendship state.
     */
    private void updateFriendButtons() {
        if (isFriend) {
            addFriendButton.setText("Remove Friend");
        } else {
            // Status 1 means this user already asked, so the button is locked; status 2 offers
            // accept and also reveals the reject button.
            if (requestStatus == 1) {
                addFriendButton.setText("Request sent");
                addFriendButton.setBackgroundResource(R.drawable.btn_disabled);
                addFriendButton.setEnabled(false);
            } else if (requestStatus == 2) {
                addFriendButton.setText("Accept Request");
                rejectButton.setVisibility(View.VISIBLE);
            } else {
                addFriendButton.setText("Add friend");
            }
        }

        if (isBlocked) {
            blockButton.setText("Unblock");
            addFriendButton.setText("Add Friend");
            addFriendButton.setBackgroundResource(R.drawable.btn_disabled);
            addFriendButton.setEnabled(false);
        } else {
            blockButton.setText("Block");
        }
    }

    /**
     * All sizes and margins go through PreferenceManager.scaleHeight or scaleWidth, so the screen
     * keeps its proportions on different displays; the square images use scaleHeight for both
     * sides so they stay square.
     */
    private void applyLayout() {
        layoutHelper.setViewSizeWithMargins(userProfileLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, PreferenceManager.scaleHeight(40), 0);
        layoutHelper.setViewSizeWithMargins(userStatsLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleHeight(60), 0, 0, 0);
        layoutHelper.setViewSizeWithMargins(userActionsLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleHeight(100), 0, 0, 0);
        layoutHelper.setViewSizeWithMargins(bottomBarLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleHeight(20), PreferenceManager.scaleWidth(20), PreferenceManager.scaleHeight(20), PreferenceManager.scaleWidth(20));

        layoutHelper.setViewSize(profileBgImage, PreferenceManager.scaleHeight(320), PreferenceManager.scaleHeight(320));
        layoutHelper.setViewSize(userProfileImage, PreferenceManager.scaleHeight(280), PreferenceManager.scaleHeight(280));
        layoutHelper.setViewSize(cameraImage, PreferenceManager.scaleHeight(90), PreferenceManager.scaleHeight(90));
        layoutHelper.setViewSize(galleryImage, PreferenceManager.scaleHeight(90), PreferenceManager.scaleHeight(90));
        layoutHelper.setViewSizeWithMargins(cancelImage, PreferenceManager.scaleHeight(80), PreferenceManager.scaleHeight(80), 0, PreferenceManager.scaleWidth(15), PreferenceManager.scaleWidth(15), 0);
        layoutHelper.setViewSizeWithMargins(editImage, PreferenceManager.scaleHeight(40), PreferenceManager.scaleHeight(40), PreferenceManager.scaleHeight(20), 0, 0, 0);

        // All four action buttons get the same size, so a row looks even whichever of them are
        // visible.
        layoutHelper.setViewSize(addFriendButton, PreferenceManager.scaleHeight(270), PreferenceManager.scaleWidth(75));
        layoutHelper.setViewSize(rejectButton, PreferenceManager.scaleHeight(270), PreferenceManager.scaleWidth(75));
        layoutHelper.setViewSizeWithMargins(blockButton, PreferenceManager.scaleHeight(270), PreferenceManager.scaleWidth(75), 0, PreferenceManager.scaleWidth(20), 0, 0);
        layoutHelper.setViewSizeWithMargins(reportButton, PreferenceManager.scaleHeight(270), PreferenceManager.scaleWidth(75), 0, PreferenceManager.scaleWidth(20), 0, 0);

        layoutHelper.setViewSizeWithMargins(userNameLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(20), 0, 0);
        layoutHelper.setViewSizeWithMargins(levelText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(40), 0, 0);
        layoutHelper.setViewSizeWithMargins(totalChipsText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(20), 0, 0);
        layoutHelper.setViewSizeWithMargins(totalChipsValueText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(10), 0, 0);

        layoutHelper.setViewSizeWithMargins(friendsText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(20), 0, 0);
        layoutHelper.setViewSizeWithMargins(friendsValueText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(10), 0, 0);

        layoutHelper.setViewSizeWithMargins(userIdText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(20), 0, 0);
        layoutHelper.setViewSizeWithMargins(userIdValueText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(10), 0, 0);

        layoutHelper.setViewSizeWithMargins(gamesPlayedValueText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(10), 0, 0);
        layoutHelper.setViewSizeWithMargins(gamesWonValueText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(10), 0, 0);
        layoutHelper.setViewSizeWithMargins(tourneyPlayedValueText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(10), 0, 0);
        layoutHelper.setViewSizeWithMargins(tourneyWonValueText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(10), 0, 0);

        // The four statistics rows share one full-width size with equal vertical spacing.
        layoutHelper.setViewSizeWithMargins(gamesPlayedLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleHeight(10), 0, PreferenceManager.scaleHeight(10), 0);
        layoutHelper.setViewSizeWithMargins(gamesWonLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleHeight(10), 0, PreferenceManager.scaleHeight(10), 0);
        layoutHelper.setViewSizeWithMargins(tourneyPlayedLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleHeight(10), 0, PreferenceManager.scaleHeight(10), 0);
        layoutHelper.setViewSizeWithMargins(tourneyWonLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleHeight(10), 0, PreferenceManager.scaleHeight(10), 0);
    }

    /**
     * Sizes are given in raw pixels (COMPLEX_UNIT_PX), so the scaled values are used directly
     * without the system font scale: title 48, labels 32, values 30 or 28, buttons 26.
     */
    private void applyTextStyles() {
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(48));
        levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(32));
        totalChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(32));
        totalChipsValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(30));
        friendsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(32));
        friendsValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(30));
        userIdText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(32));
        userIdValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(30));
        addFriendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(26));
        rejectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(26));
        blockButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(26));
        reportButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(26));
        gamesPlayedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(28));
        gamesWonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(28));
        tourneyPlayedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(28));
        tourneyWonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(28));
        gamesPlayedValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(28));
        gamesWonValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(28));
        tourneyPlayedValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(28));
        tourneyWonValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(28));

        // Every text view and button here shares the one typeface held by PreferenceManager.
        titleText.setTypeface(PreferenceManager.fontTypeface);
        levelText.setTypeface(PreferenceManager.fontTypeface);
        totalChipsText.setTypeface(PreferenceManager.fontTypeface);
        totalChipsValueText.setTypeface(PreferenceManager.fontTypeface);
        friendsText.setTypeface(PreferenceManager.fontTypeface);
        friendsValueText.setTypeface(PreferenceManager.fontTypeface);
        userIdText.setTypeface(PreferenceManager.fontTypeface);
        userIdValueText.setTypeface(PreferenceManager.fontTypeface);
        addFriendButton.setTypeface(PreferenceManager.fontTypeface);
        rejectButton.setTypeface(PreferenceManager.fontTypeface);
        blockButton.setTypeface(PreferenceManager.fontTypeface);
        reportButton.setTypeface(PreferenceManager.fontTypeface);
        gamesPlayedText.setTypeface(PreferenceManager.fontTypeface);
        gamesWonText.setTypeface(PreferenceManager.fontTypeface);
        tourneyPlayedText.setTypeface(PreferenceManager.fontTypeface);
        tourneyWonText.setTypeface(PreferenceManager.fontTypeface);
        gamesPlayedValueText.setTypeface(PreferenceManager.fontTypeface);
        gamesWonValueText.setTypeface(PreferenceManager.fontTypeface);
        tourneyPlayedValueText.setTypeface(PreferenceManager.fontTypeface);
        tourneyWonValueText.setTypeface(PreferenceManager.fontTypeface);
    }

    /**
     * Builds a small untitled dialog for entering a new name; its result comes back later through
     * responseHandler, not from this method.
     */
    private void showEditNameDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.edit_name);
        // The window size is set after setContentView, then the dialog is made immersive so the
        // system bars stay hidden while it is open.
        dialog.getWindow().setLayout(PreferenceManager.scaleHeight(800), PreferenceManager.scaleWidth(500));
        applyImmersiveMode(dialog);

        final RelativeLayout mainlayout;
        final ImageView cancelBtn;
        final TextView txtTitle;
        final EditText edtName;
        final Button doneBtn;

        mainlayout = (RelativeLayout) dialog.findViewById(R.id.mainPopupLayout);
        cancelBtn = (ImageView) dialog.findViewById(R.id.imgCancel);
        txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        doneBtn = (Button) dialog.findViewById(R.id.btnDone);
        edtName = (EditText) dialog.findViewById(R.id.edtName);

        edtName.requestFocus();
        edtName.setPadding(PreferenceManager.scaleHeight(10), 0, PreferenceManager.scaleHeight(10), 0);

        // The dialog's views are scaled with the shared LayoutHelper instance, the same one held
        // in layoutHelper.
        LayoutHelper layoutScaler = LayoutHelper.getInstance();
        layoutScaler.setViewSizeWithMargins(cancelBtn, PreferenceManager.scaleHeight(70), PreferenceManager.scaleHeight(70), 0, 0, 0, 0);
        layoutScaler.setViewSizeWithMargins(edtName, PreferenceManager.scaleHeight(550), PreferenceManager.scaleHeight(80), 0, 0, 0, 0);
        layoutScaler.setViewSizeWithMargins(doneBtn, PreferenceManager.scaleHeight(220), PreferenceManager.scaleHeight(75), 0, 0, 0, PreferenceManager.scaleWidth(20));

        txtTitle.setText("Edit Name");
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(34));
        txtTitle.setTypeface(PreferenceManager.fontTypeface);

        doneBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input only shows an error on the field and keeps the dialog open; any
                // other text is sent.
                if (edtName.getText().toString().length() > 0) {
                    try {
                        // The dialog closes and the loader shows before the request goes out; the
                        // loader is hidden again when the reply with code 1018 arrives.
                        dialog.dismiss();
                        progressDialog.showLoader("Changing name...");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    gameApi.sendEditUserName(edtName.getText().toString());
                } else {
                    edtName.setError("please enter valid name");
                }

            }
        });
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        try {
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    // Directory where captured photos are stored
    public static File getImageDirectory() {
        // From Android R on, the folder sits inside the public Pictures directory; on older
        // versions it sits at the root of external storage. It is created when it does not exist
        // yet.
        File storageDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString(), "/callbreakMultiplayer");
        } else {
            storageDir = new File(Environment.getExternalStorageDirectory(), "/callbreakMultiplayer");
        }

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return storageDir;
    }

    /**
     * Names are unique per millisecond; a clock reading of 12345 gives "/Pic_12345.jpg". The
     * leading slash still resolves under the parent directory when passed as the child of new
     * File(dir, name).
     */
    public static String createImageFileName() {
        // Create an image file name
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String imageFileName = "/" + "Pic_" + timeStamp + ".jpg";
        return imageFileName;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed or flushed here,
     * so the caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * The crop always writes to the same destination.png in the cache directory, replacing the
     * previous one, and imageUri now points there. asSquare forces a 1:1 crop, and the result
     * arrives in onActivityResult under Crop.REQUEST_CROP.
     */
    private void startCrop(Uri sourceUri) {
        // Define destination URI (where the cropped image will be saved)
        imageUri = Uri.fromFile(new File(getCacheDir(), "destination.png"));

        // Start Crop activity
        Crop.of(sourceUri, imageUri)
                .asSquare()
                .start(this);  // Start the cropping activity
    }

    /**
     * Hides both system bars on the dialog's window; the listener sets the flags again whenever
     * the fullscreen bit is cleared, which is when the bars come back.
     */
    private void applyImmersiveMode(Dialog dialog) {
        // Check if the device is running Android 4.4 (KitKat) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;

            // Apply immersive mode on the dialog window
            dialog.getWindow().getDecorView().setSystemUiVisibility(uiOptions);

            // Set listener to handle system UI visibility change
            final View decorView = dialog.getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When visibility changes, check if immersive mode is maintained
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        // Re-apply immersive mode when the system bars reappear
                        decorView.setSystemUiVisibility(uiOptions);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any cancelled or failed result is dropped here, for every request code, before the
        // switch is reached.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // The camera saved its picture to the URI stored in imageUri by launchCamera, and that
            // URI is handed to the crop.
            case REQUEST_CAMERA:
                System.out.println(">>> got camera result....");
                // Camera result
                if (imageUri != null) {
                    startCrop(imageUri);
                } else {
                    System.out.println(">>> got camera result null....");
                }
                break;
            case REQUEST_GALLERY:
                try {
                    // Gallery result
                    // The picked image is copied into tempPhotoFile, so the crop reads a local
                    // file instead of the gallery's URI. Both streams close, also on a failure.
                    try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                         FileOutputStream fileOutputStream = new FileOutputStream(tempPhotoFile)) {
                        // Copy stream data
                        copyStream(inputStream, fileOutputStream);
                    }

                    // From Android N on, a content URI from the FileProvider with authority
                    // package name + ".provider" is used; older versions use a plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUri = FileProvider.getUriForFile(ProfileScreen.this, getPackageName() + ".provider", tempPhotoFile);
                    } else {
                        imageUri = Uri.fromFile(tempPhotoFile);
                    }


                    startCrop(imageUri);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // Crops tempPhotoFile again, building its URI the same way as the gallery case.
            case REQUEST_CROP:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(ProfileScreen.this, getPackageName() + ".provider", tempPhotoFile);
                } else {
                    imageUri = Uri.fromFile(tempPhotoFile);
                }


                startCrop(imageUri);
                break;
            // Only the crop library's result leads to an upload.
            case Crop.REQUEST_CROP:
                // Crop completed, handle the result
                System.out.println(">>>> handle crop.....");
                handleCropResult(resultCode, data);
                break;
        }
    }

    /**
     * Crop.getOutput returns the destination set in startCrop, a file URI, so getPath yields the
     * cached file that is then uploaded.
     */
    private void handleCropResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Get the cropped image URI
            imageUri = Crop.getOutput(data);
            File croppedImageFile = new File(imageUri.getPath());
            uploadProfilePicture(croppedImageFile);
        } else if (resultCode == Crop.RESULT_ERROR) {
            // Handle error
            Toast.makeText(this, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The loader is shown on the main thread before the task starts; network work runs in
     * doInBackground and the UI update in onPostExecute, back on the main thread.
     */
    private void uploadProfilePicture(File file) {
        try {
            progressDialog.showLoader("Uploading Picture...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Posts the stored user id as "user_id" and the file as "pp" to serverUrl +
                    // "/upp"; finish returns the server's response body.
                    String url = appData.serverUrl + "/upp";
                    Log.d("request url", "url to upload pp:::::" + url);

                    MultipartUploader multipartUploader = new MultipartUploader(url, "UTF-8");
                    multipartUploader.addFormField("user_id", PreferenceManager.getStoredUserId());
                    multipartUploader.addFilePart("pp", file);

                    return multipartUploader.finish();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // An IOException becomes the text "Exception: ..." instead of JSON, so parsing
                    // in onPostExecute fails, is caught, and the picture is left unchanged.
                    return new String("Exception: " + ex.getMessage());
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.d("Receiving ::::", "receiving data::::;" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    int sc = object.getInt("status_code");
                    // Only status_code 1 updates the picture and the stored path. A path
                    // containing "http" is used as it is, and any other path is prefixed with
                    // appData.serverUrl.
                    if (sc == 1) {
                        String imagPath = object.getString("img_path");
                        if (imagPath.contains("http")) {
                            Glide.with(ProfileScreen.this).load(imagPath).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(userProfileImage);
                        } else {
                            Glide.with(ProfileScreen.this).load(appData.serverUrl + imagPath).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(userProfileImage);
                        }
                        PreferenceManager.setProfilePic(imagPath);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The loader is hidden whether or not the reply parsed.
                try {
                    progressDialog.hideLoader();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }


    @Override
    public void onClick(View view) {
        // Taps are told apart by view identity.
        if (view == cameraImage) {
            // Launch camera intent
            launchCamera();
        } else if (view == galleryImage) {
            // Launch gallery intent
            launchGallery();
        } else if (view == cancelImage) {
            finish();
        } else if (view == userNameLayout) {
            // edit name
            showEditNameDialog();
        } else if (view == addFriendButton) {
            System.out.println(">>>> data are::::" + requestStatus + "::" + isFriend);
            // With no friendship and no request, a request is sent and requestStatus becomes 1 at
            // once, locking the button without waiting for the server.
            if (!isFriend && requestStatus == 0) {// send request
                requestStatus = 1;
                gameApi.sendFriendRequest(opponentId, opponentUid, isRobot);
                addFriendButton.setText("Request sent");
                addFriendButton.setBackgroundResource(R.drawable.btn_disabled);
                addFriendButton.setEnabled(false);
                appData.logEvent("Friend Request sent", "Profile Screen Request sent", "Friend Request");
            } else if (!isFriend && requestStatus == 2) {// accept request
                requestStatus = 1;
                isFriend = true;
                gameApi.sendAcceptFriendRequest(opponentId, opponentUid, 1);
                addFriendButton.setText("Remove Friend");
                addFriendButton.setBackgroundResource(R.drawable.btn_red);
                addFriendButton.setEnabled(true);
                rejectButton.setVisibility(View.GONE);
                appData.logEvent("Friend Request accepted", "Profile Screen Request accepted", "Friend accepted");
            } else if (isFriend) {// remove friend
                requestStatus = 0;
                isFriend = false;
                gameApi.sendUnfriend(opponentId, opponentUid);
                addFriendButton.setText("Add Friend");
                addFriendButton.setBackgroundResource(R.drawable.btn_red);
                addFriendButton.setEnabled(true);
            }
        } else if (view == blockButton) {
            // Unblocking restores the friend button to match the current state, like
            // updateFriendButtons, but also resets its background.
            if (isBlocked) {
                isBlocked = false;
                blockButton.setText("Block");
                gameApi.sendUnblockUser(opponentId, opponentUid);

                if (!isFriend && requestStatus == 1) {// sent request
                    addFriendButton.setText("Request sent");
                    addFriendButton.setBackgroundResource(R.drawable.btn_disabled);
                    addFriendButton.setEnabled(false);
                } else if (isFriend) {// friend already
                    addFriendButton.setText("Remove Friend");
                    addFriendButton.setBackgroundResource(R.drawable.btn_red);
                    addFriendButton.setEnabled(true);

                } else if (requestStatus == 2) {// received request
                    addFriendButton.setText("Accept Request");
                    addFriendButton.setBackgroundResource(R.drawable.btn_red);
                    addFriendButton.setEnabled(true);
                    rejectButton.setVisibility(View.VISIBLE);
                } else {// not friend
                    addFriendButton.setText("Add Friend");
                    addFriendButton.setBackgroundResource(R.drawable.btn_red);
                    addFriendButton.setEnabled(true);
                }
            } else {
                // Blocking locks the friend button whatever the friendship state, matching the
                // blocked case of updateFriendButtons.
                isBlocked = true;
                blockButton.setText("Unblock");
                addFriendButton.setText("Add Friend");
                addFriendButton.setBackgroundResource(R.drawable.btn_disabled);
                addFriendButton.setEnabled(false);
                gameApi.sendBlockUser(opponentId, opponentUid);
            }
        } else if (view == rejectButton) {
            requestStatus = 0;
            isFriend = false;
            gameApi.sendAcceptFriendRequest(opponentId, opponentUid, 0);
            addFriendButton.setText("Add Friend");
            addFriendButton.setBackgroundResource(R.drawable.btn_red);
            addFriendButton.setEnabled(true);
            rejectButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each launch uses a new file name, and imageUri is set before the camera starts so the
     * REQUEST_CAMERA case knows what to crop.
     */
    private void launchCamera() {
        File photoFile = new File(getImageDirectory(), createImageFileName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(ProfileScreen.this, getPackageName() + ".provider", photoFile);
        } else {
            imageUri = Uri.fromFile(photoFile);
        }


        // Create camera intent to capture image
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Set the image URI to save the captured image
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        // From Lollipop on, the write grant flag is put on the intent; on older versions each
        // activity that can handle the capture intent gets explicit read and write grants on the
        // URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        // Start the camera activity
        startActivityForResult(cameraIntent, REQUEST_CAMERA);
    }

    private void launchGallery() {
        // Any image type can be picked; the pick comes back under REQUEST_GALLERY and is copied to
        // tempPhotoFile before cropping.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, REQUEST_GALLERY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the singletons and layoutHelper must exist before findViews, and
        // isFromPlaying must be read before loadProfile, which uses it to decide whether the
        // profile is editable.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_screen);

        connectionManager = ServerConnection.getInstance();
        appData = AppData.getInstance();
        gameApi = GameRequests.getInstance();
        layoutHelper = LayoutHelper.getInstance();
        progressDialog = new LoaderDialog(this);

        findViews();
        setupResponseHandler();
        applyLayout();
        applyTextStyles();

        try {
            if (getIntent().getExtras().containsKey("isFromPlaying")) {
                isFromPlaying = getIntent().getExtras().getBoolean("isFromPlaying");
            }
            loadProfile();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // tempPhotoFile goes in the public Pictures directory from Android R on; on older versions
        // it goes at the root of external storage when that is mounted, or in the app's internal
        // files directory otherwise.
        String state = Environment.getExternalStorageState();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File photoDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            tempPhotoFile = new File(photoDirectory.toString(), "temp_photo.jpg");
        } else {
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                tempPhotoFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
            } else {
                // Handle the case when external storage is not available
                tempPhotoFile = new File(getFilesDir(), "temp_photo.jpg");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler and loader are attached on every resume, so server replies reach this screen
        // whenever it comes back to the front.
        connectionManager.setHandler(responseHandler);
        connectionManager.attach(this, progressDialog);
    }

}
