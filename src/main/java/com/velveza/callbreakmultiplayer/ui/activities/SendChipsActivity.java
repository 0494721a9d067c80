/*
 * Screen that lets the player pick friends and ask them for a chosen amount of chips. onCreate
 * sets up the views, installs socketHandler on the shared ServerConnection and then sends the
 * friend-list request. The message 1035 reply fills the friends list, minus blocked uids, and
 * binds it to SendChipsAdapter. The search box swaps the adapter between the full list and
 * name-filtered subsets, while selection flags stay on the same Friend objects. The ask button
 * opens a chip-amount dialog only when a friend is selected, and that dialog's confirm button
 * sends one request for all selected friends and shows a confirmation popup.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.chips.ChipValueAdapter;
import app.chips.SendChipsAdapter;
import app.cardgame.core.decorations.GridDividerDecoration;
import app.popups.RejoinPopup;
import app.models.Friend;
import app.socket.ServerConnection;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendChipsActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView cancelImage;
    private TextView titleView, termsView, noDataView;
    private EditText searchEdit;
    private RecyclerView friendsRecycler;
    private SendChipsAdapter friendsAdapter;
    private Button askAllButton, askButton;
    private LinearLayout buttonsLayout;
    /**
     * Tracks only what the Ask All button last did, so its label and its next toggle direction
     * stay in step; being private and set only in onClick, it is not changed by selections made in
     * the list itself.
     */
    private boolean allSelected = false;
    private LayoutHelper layoutScaler;
    private ServerConnection serverConnection;
    private Handler socketHandler;
    private GameRequests serverRequests;
    /**
     * Master list built from the last successful reply; it stays null until then, and filtered
     * views are built from it without changing it.
     */
    private ArrayList<Friend> friends;
    private LoaderDialog loadingDialog;
    /**
     * Kept so that showChipsDialog can dismiss and drop any earlier chip-selection dialog before
     * building a new one.
     */
    private Dialog chipsDialog;
    private AppData appData;
    private RejoinPopup alertDialog;

    /**
     * Looks up the views, sets a two-column grid with a divider, and installs the click and search
     * listeners; onCreate calls it before applyLayout and applyTextStyles, which read these
     * fields.
     */
    private void bindViews() {
        cancelImage = (ImageView) findViewById(R.id.imgCancel);
        titleView = (TextView) findViewById(R.id.txtTitle);
        termsView = (TextView) findViewById(R.id.txtTerms);
        noDataView = (TextView) findViewById(R.id.txtNoData);
        searchEdit = (EditText) findViewById(R.id.edtSearchFriends);
        friendsRecycler = (RecyclerView) findViewById(R.id.friendsRecycler);
        buttonsLayout = (LinearLayout) findViewById(R.id.buttonsLayout);
        askAllButton = (Button) findViewById(R.id.btnAskToAll);
        askButton = (Button) findViewById(R.id.btnAsk);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        GridDividerDecoration divider = new GridDividerDecoration(this, 0, 2);
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.table_line_vertical));
        friendsRecycler.setLayoutManager(layoutManager);
        friendsRecycler.addItemDecoration(divider);
        titleView.setText(Html.fromHtml("<b><u>" + "ASK FOR CHIPS" + "</u></b>"));

        askButton.setOnClickListener(this);
        askAllButton.setOnClickListener(this);

        // Focus goes to the search box, but the soft keyboard stays hidden until the user taps it.
        searchEdit.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                System.out.println(">>>> filter texts::::" + charSequence);

                // A non-empty query filters by name; clearing the box hands the full friends list
                // back to the adapter, so the view never stays on an old filtered subset.
                if (charSequence != null && charSequence.length() > 0) {
                    filterFriends(charSequence.toString());
                } else {
                    if (friendsAdapter != null) {
                        friendsAdapter.setUsers(friends);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        cancelImage.setOnClickListener(this);

    }

    /**
     * Builds the callback for socket messages; only code 1035 is handled, and any other code falls
     * through to return false.
     */
    private void createHandler() {

        socketHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {

                    // friends list response
                    case 1035:
                        try {

                            // The loader is hidden before parsing, so it closes even when the
                            // reply turns out to be malformed.
                            loadingDialog.hide();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {

                            JSONObject jsonObject = new JSONObject(msg.obj.toString());

                            // The list is rebuilt only when sc equals 1; otherwise friends keeps
                            // its previous contents (or stays null), and only the adapter and
                            // empty-state updates below run.
                            if (jsonObject.getInt("sc") == 1) {

                                // Clearing rather than reassigning keeps the same list object that
                                // the adapter was given when it was first created.
                                if (friends == null) {
                                    friends = new ArrayList<>();
                                } else {
                                    friends.clear();
                                }

                                JSONArray friendsArray = jsonObject.getJSONArray("data");
                                JSONArray blockList = jsonObject.getJSONArray("block");

                                // Each getString or getLong here throws JSONException when its key
                                // is absent, which ends the loop and skips the adapter and
                                // empty-state updates; only osid is optional and falls back to an
                                // empty string.
                                for (int i = 0; i < friendsArray.length(); i++) {

                                    Friend friend = new Friend();
                                    friend.setName(friendsArray.getJSONObject(i).getString("un"));
                                    friend.setId(friendsArray.getJSONObject(i).getString("_id"));
                                    friend.setProfilePic(friendsArray.getJSONObject(i).getString("pp"));
                                    friend.setChips(friendsArray.getJSONObject(i).getLong("chips"));
                                    friend.setRoomId(friendsArray.getJSONObject(i).getString("roomId"));
                                    friend.setUid(friendsArray.getJSONObject(i).getString("uid"));
                                    if (friendsArray.getJSONObject(i).has("osid")) {
                                        friend.setOsid(friendsArray.getJSONObject(i).getString("osid"));
                                    } else {
                                        friend.setOsid("");
                                    }

                                    String uid = friendsArray.getJSONObject(i).getString("uid");
                                    String socketId = friendsArray.getJSONObject(i).getString("socketId");
                                    friend.setSocketId(socketId);
                                    // A friend counts as online exactly when socketId is
                                    // non-empty, so an empty socketId gives offline.
                                    if (socketId != null && socketId.length() != 0) {
                                        friend.setOnline(true);
                                    } else {
                                        friend.setOnline(false);
                                    }
                                    // blocked users are left out
                                    if (!containsUser(blockList, uid)) {
                                        friends.add(friend);
                                    }
                                }

                            }

                            // The adapter is created once, on the first reply; later replies only
                            // notify it, relying on friends still being the object it was given.
                            if (friendsAdapter == null) {
                                friendsAdapter = new SendChipsAdapter(SendChipsActivity.this, friends);
                                friendsRecycler.setAdapter(friendsAdapter);
                            } else {
                                friendsAdapter.notifyDataSetChanged();
                            }

                            // The empty-state text shows when friends is null or has no entries
                            // left after blocked users are removed.
                            if (friends != null && friends.size() != 0) {
                                noDataView.setVisibility(View.GONE);
                            } else {
                                noDataView.setText("No data available.");
                                noDataView.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                }

                // Returning false lets the Handler also run its own handleMessage after this
                // callback.
                return false;
            }
        });

    }

    /**
     * Linear scan that reads each block entry as a string and compares it to uid; a JSONException
     * while reading counts as not blocked, so that friend is kept.
     */
    private boolean containsUser(JSONArray array, String uid) {

        try {
            for (int i = 0; i < array.length(); i++) {
                if (array.getString(i).equals(uid)) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Scans the full friends list, not the filtered view, so a friend selected before a search
     * narrowed the list still counts; a null or empty list gives false.
     */
    private boolean hasSelectedFriend() {

        try {
            if (friends != null && friends.size() > 0) {
                for (int i = 0; i < friends.size(); i++) {
                    if (friends.get(i).isSelected()) {
                        return true;
                    }
                }
            }
        } catch (NullPointerException e) {

        }

        return false;

    }

    /**
     * Sizes and margins come from fixed design values passed through PreferenceManager scaling;
     * the cancel image uses scaleWidth for both sides, so its width and height match, while -1 and
     * -2 go to LayoutHelper unscaled.
     */
    private void applyLayout() {

        layoutScaler.setLayout(searchEdit, PreferenceManager.scaleWidth(800), PreferenceManager.scaleHeight(65), 0, PreferenceManager.scaleHeight(10), 0, 0);
        layoutScaler.setLayout(friendsRecycler, PreferenceManager.scaleWidth(820), -1, 0, PreferenceManager.scaleHeight(10), 0, PreferenceManager.scaleHeight(10));
        layoutScaler.setLayout(buttonsLayout, -2, -2, 0, PreferenceManager.scaleHeight(10), 0, PreferenceManager.scaleHeight(10));

        layoutScaler.setLayout(askAllButton, PreferenceManager.scaleWidth(250), PreferenceManager.scaleHeight(70), 0, 0, 0, 0);
        layoutScaler.setLayout(askButton, PreferenceManager.scaleWidth(250), PreferenceManager.scaleHeight(70), PreferenceManager.scaleWidth(70), 0, 0, 0);

        layoutScaler.setLayout(termsView, -2, -2, 0, 0, 0, PreferenceManager.scaleHeight(10));
        layoutScaler.setLayout(cancelImage, PreferenceManager.scaleWidth(80), PreferenceManager.scaleWidth(80), 0, PreferenceManager.scaleHeight(15), PreferenceManager.scaleHeight(15), 0);

    }

    /**
     * Sizes are set in raw pixels (COMPLEX_UNIT_PX), so the scaled values are not multiplied again
     * by the system font scale.
     */
    private void applyTextStyles() {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(48));
        termsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(24));
        askAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(26));
        askButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(26));

        searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(28));

        titleView.setTypeface(PreferenceManager.fontTypeface);
        termsView.setTypeface(PreferenceManager.fontTypeface);
        askAllButton.setTypeface(PreferenceManager.fontTypeface);
        searchEdit.setTypeface(PreferenceManager.fontTypeface);
    }

    /**
     * Shows the confirmation popup; both callbacks only dismiss it, so closing it either way
     * leaves the current friend selections as they are.
     */
    private void showRequestSentAlert() {

        alertDialog.showRejoin("Alert", "Chips request sent successfully to selected friends.", "Ok", "");
        alertDialog.setListener(new RejoinPopup.ButtonCallback() {
            @Override
            public void onPositive(Dialog dialog) {
                try {

                    dialog.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNegative(Dialog dialog) {
                try {

                    dialog.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Builds a fresh chip-amount dialog on each call and reads the chosen amount from
     * ChipValueAdapter only when the confirm button is pressed.
     */
    private void showChipsDialog() {

        // Any earlier dialog is dismissed if it is still showing, and the reference is dropped, so
        // a repeated tap does not stack two dialogs.
        if (chipsDialog != null && chipsDialog.isShowing()) {
            try {

                chipsDialog.dismiss();
                chipsDialog = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (chipsDialog != null) {
            chipsDialog = null;
        }

        chipsDialog = new Dialog(SendChipsActivity.this);
        chipsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chipsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // FLAG_NOT_FOCUSABLE keeps this window from taking input focus, so no soft keyboard opens
        // for it.
        chipsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        chipsDialog.setContentView(R.layout.send_chips_selection_dialog);
        // The window is sized from scaled design values of 500 by 600, the same units used for the
        // main screen.
        chipsDialog.getWindow().setLayout(PreferenceManager.scaleWidth(500), PreferenceManager.scaleHeight(600));

        TextView titleText = (TextView) chipsDialog.findViewById(R.id.txtTitle);
        RecyclerView recyclerView = (RecyclerView) chipsDialog.findViewById(R.id.chipsRecycler);
        Button okButton = (Button) chipsDialog.findViewById(R.id.btnPositive);
        ImageView cancelButton = (ImageView) chipsDialog.findViewById(R.id.imgCancel);

        titleText.setText("Select Chips");
        recyclerView.setLayoutManager(new LinearLayoutManager(SendChipsActivity.this));
        final ChipValueAdapter adapter = new ChipValueAdapter();
        recyclerView.setAdapter(adapter);

        layoutScaler.setLayout(titleText, -2, -2, 0, PreferenceManager.scaleHeight(10), 0, 0);
        layoutScaler.setLayout(recyclerView, -2, PreferenceManager.scaleHeight(400), PreferenceManager.scaleWidth(15), PreferenceManager.scaleHeight(15), PreferenceManager.scaleWidth(15), PreferenceManager.scaleHeight(15));
        layoutScaler.setSize(cancelButton, PreferenceManager.scaleWidth(70), PreferenceManager.scaleHeight(70));
        layoutScaler.setLayout(okButton, PreferenceManager.scaleWidth(250), PreferenceManager.scaleHeight(70), 0, PreferenceManager.scaleHeight(10), 0, 0);

        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(36));
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(26));

        okButton.setText("Ask now");

        titleText.setTypeface(PreferenceManager.fontTypeface);
        okButton.setTypeface(PreferenceManager.fontTypeface);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    chipsDialog.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Closes the dialog first, then sends one request covering every selected friend in the
        // full list, including friends hidden by the current search.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    chipsDialog.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                JSONArray userIds = new JSONArray();

                for (int i = 0; i < friends.size(); i++) {
                    if (friends.get(i).isSelected()) {
                        userIds.put(friends.get(i).getUserId());
                    }
                }

                // The amount is the entry of chipValues at selectedIndex, so a selectedIndex of 2
                // sends chipValues[2]; the same value goes into the logged event.
                serverRequests.sendRequestChips(userIds, adapter.chipValues[adapter.selectedIndex]);
                appData.logEvent(adapter.chipValues[adapter.selectedIndex] + " chips requested", "Chips Request Purchase", "ChipsRequest");
                // The alert is shown straight after sending, because no reply to this request is
                // handled in this screen.
                showRequestSentAlert();
            }
        });

        // Skips showing while the activity is finishing, because a dialog cannot attach to a
        // window that is being torn down.
        if (!isFinishing()) {
            try {

                chipsDialog.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Dispatches the shared click listener by comparing the clicked view with the bound fields.
     */
    @Override
    public void onClick(View v) {

        if (v == cancelImage) {

            finish();

        } else if (v == askButton) {

            if (hasSelectedFriend()) {
                showChipsDialog();
            } else {
                Toast.makeText(this, "Please select at least one friend from list.", Toast.LENGTH_LONG).show();
            }

        } else if (v == askAllButton) {

            // Ask All toggles between selecting and clearing every friend in the full list and
            // flips its label to match; with no friends loaded nothing changes, including the
            // flag.
            if (!allSelected) {
                if (friends != null && friends.size() > 0) {
                    for (int i = 0; i < friends.size(); i++) {
                        friends.get(i).setSelected(true);
                    }
                    friendsAdapter.notifyDataSetChanged();
                    askAllButton.setText("Deselect All");
                    allSelected = true;
                }
            } else {
                if (friends != null && friends.size() > 0) {
                    for (int i = 0; i < friends.size(); i++) {
                        friends.get(i).setSelected(false);
                    }
                    friendsAdapter.notifyDataSetChanged();
                    askAllButton.setText("Ask All");
                    allSelected = false;
                }
            }

        }

    }

    /**
     * Order matters: singletons and views first, then the handler so that the reply can be routed,
     * then scaling, and the friend-list request last, after the loader is showing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_chips);

        layoutScaler = LayoutHelper.getInstance();
        serverRequests = GameRequests.getInstance();
        appData = AppData.getInstance();
        serverConnection = ServerConnection.getInstance();
        loadingDialog = new LoaderDialog(this);
        alertDialog=new RejoinPopup(this);

        bindViews();
        createHandler();
        serverConnection.setHandler(socketHandler);   // before the FL request below: its reply may come before onResume
        applyLayout();
        applyTextStyles();

        try {
            loadingDialog.show("Getting friends...");
        } catch (Exception e) {
            e.printStackTrace();
        }

        serverRequests.sendFriendList(new JSONArray(), 2);

    }

    /**
     * Registers the handler again each time the screen comes back to the foreground, so replies
     * arriving from then on are routed here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        serverConnection.setHandler(socketHandler);
        serverConnection.attach(this, loadingDialog);

    }

    /**
     * Case-insensitive substring match on names, so "an" matches "Dana"; the result is a new list
     * and friends itself is left as it is, while a null or empty friends list leaves the adapter
     * showing its current list.
     */
    private void filterFriends(String text) {

        ArrayList<Friend> filteredFriends = new ArrayList<>();
        if (friends != null && friends.size() > 0) {

            for (Friend friend : friends) {
                if (friend.getName().toLowerCase().contains(text.toLowerCase())) {
                    filteredFriends.add(friend);
                }
            }

            if (friendsAdapter != null) {
                friendsAdapter.setUsers(filteredFriends);
            }

        }

    }

}
