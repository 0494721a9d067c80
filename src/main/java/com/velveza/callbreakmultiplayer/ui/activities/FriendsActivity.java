/*
 * Shows the player's friends in a two-column grid, with All, Online and Blocked filters and a
 * separate tab for incoming friend requests. onCreate registers a Handler with the shared
 * ServerConnection, asks the server for pending requests, and sends the friend list. For "fb"
 * logins that list holds Facebook friend ids gathered through the Graph API; for other logins it
 * is an empty array. Server replies arrive as Message objects whose what code picks a branch:
 * friend replies are split into allFriends, onlineFriends and blockedFriends, request replies fill
 * requestFriends, and join-table and chips-list replies open the game or store screens.
 * selectedTab decides which list the single FriendsAdapter shows, and the adapter callbacks
 * onBlockChanged and onRequestResponded move Friend objects between these lists in place.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.chips.FriendRequestsAdapter;
import app.chips.FriendsAdapter;
import app.cardgame.core.decorations.GridDividerDecoration;
import app.models.Friend;
import app.socket.ServerConnection;
import app.popups.RejoinPopup;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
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

/**
 * The activity is its own click listener for the six header views. It also receives the block and
 * request callbacks from the two adapters, which is how changes made inside the adapters reach the
 * lists kept here.
 */
public class FriendsActivity extends AppCompatActivity implements View.OnClickListener, FriendRequestsAdapter.RequestActionListener, FriendsAdapter.BlockListener {
    private LayoutHelper viewScaler;
    private GameRequests gameRequests;

    /**
     * Filled only by the Graph API callback in loadFacebookFriends, which runs once per activity
     * instance from onCreate, so it never holds ids from an earlier load of this screen.
     */
    private JSONArray fbFriendIds = new JSONArray();

    //user data
    private AppData appData;

    //UI
    private Handler handler;
    private LoaderDialog loadingDialog;
    /**
     * One popup is reused for every join-table alert; each reply shows it and then sets a fresh
     * button listener on it.
     */
    private RejoinPopup alertDialog;
    private TextView onlineTab, allTab, blockedTab, titleText, noDataText, buddiesTab, requestsTab;
    private ImageView cancelImage;

    /**
     * When a friends reply is parsed, each Friend goes into exactly one of allFriends or
     * blockedFriends. onlineFriends holds the same objects as allFriends whose socketId is
     * non-empty. All three stay null until the first successful friends reply.
     */
    private ArrayList<Friend> onlineFriends;
    private ArrayList<Friend> allFriends;
    private ArrayList<Friend> blockedFriends;
    private ArrayList<Friend> requestFriends;
    /**
     * One adapter serves all three filters; the filter tabs swap the list it holds rather than
     * creating a new adapter.
     */
    private FriendsAdapter friendsAdapter;
    /**
     * Built on the first successful requests reply, but attached to friendsRecycler only when the
     * requests tab is clicked.
     */
    private FriendRequestsAdapter requestsAdapter;
    private ServerConnection serverConnection;
    private LinearLayout filterLayout;

    /**
     * 1 is Online, 2 is All and 3 is Blocked, as onClick sets them. It starts at 2 to match the
     * highlightTab(allTab) call in onCreate and the adapter that is first built over allFriends.
     */
    private int selectedTab = 2;

    /**
     * Shared by both header tabs: it shows friendsAdapter or requestsAdapter, depending on which
     * of buddiesTab or requestsTab was clicked last.
     */
    private RecyclerView friendsRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        viewScaler = LayoutHelper.getInstance();
        //Initialise socket
        gameRequests = GameRequests.getInstance();

        appData = AppData.getInstance();

        //Server Connection - initialise
        serverConnection = ServerConnection.getInstance();

        //initialise loading dialog
        loadingDialog = new LoaderDialog(this);

        //initialise alert dialog
        alertDialog = new RejoinPopup(this);

        //init views
        initViews();

        //create listener
        createMessageHandler();
        // The handler field is assigned only inside createMessageHandler, so registering it before
        // that call would pass null.
        serverConnection.setHandler(handler);   // before the requests below: their replies may come before onResume

        //set positions
        applyLayoutSizes();

        // Both styling steps read view fields that initViews fills, so they must come after it.
        applyTextStyles();

        //show loading dialog
        try {
            // The loader is shown before any request goes out. Both the friends branch and the
            // requests branch of the handler hide it, so whichever reply lands first closes it.
            loadingDialog.show("Getting friends...");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Matches the initial selectedTab value of 2.
        highlightTab(allTab);

        // Pending requests are asked for on every creation, whatever the login type; the reply is
        // handled by the 1036 branch.
        gameRequests.sendLoadFriendRequests();

        //send friend list
        if (PreferenceManager.getLoginType().equalsIgnoreCase("fb")) {
            // The Graph call is asynchronous. For Facebook logins the friend list request
            // therefore leaves only after the callback runs, while other logins send it at once
            // with no ids.
            loadFacebookFriends();
        } else {
            gameRequests.sendFriendList(new JSONArray(), 2);
        }
        // Resets the stored friend request count each time this screen opens, before either server
        // reply has arrived.
        PreferenceManager.setFriendRequestCount(0);
    }

    /**
     * Whatever happens in the callback, sendFriendList is sent exactly once: with the
     * collected ids on success, or with an empty array if the response cannot be read.
     */
    private void loadFacebookFriends() {
        // The parameters below are attached before executeAsync, so they apply to this request
        // even though they are set after the callback is built.
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                try {
                    // Any exception while reading the body, here or on the next line, goes to the
                    // outer catch, which sends an empty id array instead.
                    Log.d("FACEBOOK FRIENDS", response.getJSONObject().toString());

                    JSONArray friendArray = response.getJSONObject().getJSONArray("data");

                    // A malformed entry is skipped by the inner catch, so one bad record does not
                    // drop the others. For example, three entries where the second has no "id"
                    // send two ids.
                    for (int i = 0; i < friendArray.length(); i++) {
                        try {
                            String id = friendArray.getJSONObject(i).getString("id");
                            fbFriendIds.put(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // This sits after the loop inside the outer try, so it runs once, after the
                    // whole array has been walked.
                    gameRequests.sendFriendList(fbFriendIds, 2);
                } catch (Exception e) {
                    System.out.println("Exception=" + e);
                    gameRequests.sendFriendList(new JSONArray(), 2);
                    e.printStackTrace();
                }
            }
        });

        Bundle parameters = new Bundle();
        // Only the id field is requested, with a page limit of 1000; only the first page the
        // response returns is read.
        parameters.putString("fields", "id");
        parameters.putString("limit", "1000");
        request.setParameters(parameters);
        request.executeAsync();

    }

    //Handler messages from Server Connection
    private void createMessageHandler() {
        // The one-argument Handler constructor binds to the looper of the thread running onCreate,
        // the main thread, so every branch below can touch views directly. Returning false lets
        // Handler.handleMessage run afterwards, which does nothing because it is not overridden.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                //check event type

                //Get friends all/buddies
                if (msg.what == 1035) {
                    try {
                        // msg.obj carries the reply as text. Each branch parses it afresh and
                        // reads "sc" first, taking its success path only on 1.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int serverStatus = jsonObject.getInt("sc");

                        if (serverStatus == 1) {
                            //create array list
                            if (allFriends == null)
                                allFriends = new ArrayList<>();
                            else
                                allFriends.clear();

                            if (onlineFriends == null)
                                onlineFriends = new ArrayList<>();
                            else
                                onlineFriends.clear();

                            if (blockedFriends == null)
                                blockedFriends = new ArrayList<>();
                            else
                                blockedFriends.clear();

                            //load data
                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            //get block id
                            JSONArray blockArray = jsonObject.getJSONArray("block");


                            // getString and getLong throw JSONException when a key is absent. One
                            // incomplete entry therefore stops the parse at that entry and skips
                            // the rest of this branch, including the adapter refresh. Only osid is
                            // treated as optional.
                            for (int i = 0; i < dataArray.length(); i++) {
                                Friend friend = new Friend();
                                friend.setName(dataArray.getJSONObject(i).getString("un"));
                                friend.setId(dataArray.getJSONObject(i).getString("_id"));
                                friend.setProfilePic(dataArray.getJSONObject(i).getString("pp"));
                                friend.setChips(dataArray.getJSONObject(i).getLong("chips"));
                                friend.setRoomId(dataArray.getJSONObject(i).getString("roomId"));
                                friend.setUid(dataArray.getJSONObject(i).getString("uid"));

                                // A missing osid becomes an empty string, so the Friend never
                                // carries null for it.
                                if (dataArray.getJSONObject(i).has("osid"))
                                    friend.setOsid(dataArray.getJSONObject(i).getString("osid"));
                                else
                                    friend.setOsid("");

                                //get uid
                                String uid = dataArray.getJSONObject(i).getString("uid");
                                String socketId = dataArray.getJSONObject(i).getString("socketId");


                                friend.setSocketId(socketId);

                                // Online state comes only from socketId: an empty string gives
                                // offline, and any non-empty id gives online.
                                if (socketId == null || socketId.length() == 0)
                                    friend.setOnline(false);
                                else
                                    friend.setOnline(true);

                                //check if contains in block array or not
                                if (containsId(blockArray, uid)) {
                                    friend.setBlocked(true);
                                    blockedFriends.add(friend);
                                } else {
                                    friend.setBlocked(false);
                                    allFriends.add(friend);

                                    //add friend of online array
                                    if (friend.isOnline()) {
                                        onlineFriends.add(friend);
                                    }
                                }
                            }
                        }

                        // The adapter is created once, over allFriends, and then kept; later
                        // friends replies only refresh it with notifyDataSetChanged.
                        if (friendsAdapter == null) {
                            friendsAdapter = new FriendsAdapter(FriendsActivity.this, loadingDialog, allFriends);
                            friendsRecycler.setAdapter(friendsAdapter);

                            friendsAdapter.setBlockListener(FriendsActivity.this);
                        } else {
                            //notify data set changed
                            friendsAdapter.notifyDataSetChanged();
                        }

                        //complete

                        if (allFriends == null || allFriends.size() == 0) {
                            noDataText.setText("No data available.");
                            noDataText.setVisibility(View.VISIBLE);
                        } else {
                            //hide no data text
                            noDataText.setVisibility(View.GONE);
                        }

                        try {
                            loadingDialog.hide();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1036) {
                    //Get friend requests

                    try {
                        // The loader is hidden before parsing, so it closes even when the requests
                        // reply cannot be read.
                        loadingDialog.hide();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int serverStatus = jsonObject.getInt("sc");

                        // A request entry keeps only its name, ids, picture, chips and online
                        // state. roomId, osid and the block check are not applied to requests.
                        if (serverStatus == 1) {
                            //create array list
                            if (requestFriends == null)
                                requestFriends = new ArrayList<>();
                            else
                                requestFriends.clear();

                            //load data
                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                Friend friend = new Friend();
                                friend.setName(dataArray.getJSONObject(i).getString("un"));
                                friend.setId(dataArray.getJSONObject(i).getString("_id"));
                                friend.setProfilePic(dataArray.getJSONObject(i).getString("pp"));
                                friend.setChips(dataArray.getJSONObject(i).getLong("chips"));
                                friend.setUid(dataArray.getJSONObject(i).getString("uid"));

                                String socketId = dataArray.getJSONObject(i).getString("socketId");
                                if (socketId == null || socketId.length() == 0)
                                    friend.setOnline(false);
                                else
                                    friend.setOnline(true);

                                requestFriends.add(friend);
                            }

                            // The adapter is not attached to friendsRecycler here. The requests
                            // tab click attaches it, and that click's null check on this adapter
                            // turns away taps that come before this reply.
                            if (requestsAdapter == null) {
                                requestsAdapter = new FriendRequestsAdapter(FriendsActivity.this, loadingDialog, requestFriends);
                                requestsAdapter.setRequestListener(FriendsActivity.this);

                            } else {
                                //notify data set changed
                                requestsAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (msg.what == 1003) {
                    //Join table response
                    try {
                        loadingDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int serverStatus = jsonObject.getInt("sc");
                        System.out.println(">>>> got data....." + serverStatus);
                        if (serverStatus == 1) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            // The whole reply string, not only its data object, is passed on as
                            // the "data" extra. A totalDeck of 3 opens PlayingScreen3Deck, and any
                            // other value, such as 2 or 4, opens PlayingScreen.
                            int noOfDecks = dataObject.getInt("totalDeck");
                            if (noOfDecks == 3) {
                                Intent intent = new Intent(FriendsActivity.this, PlayingScreen3Deck.class);
                                intent.putExtra("data", msg.obj.toString());
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(FriendsActivity.this, PlayingScreen.class);
                                intent.putExtra("data", msg.obj.toString());
                                startActivity(intent);
                            }
                        } else if (serverStatus == 501) {
                            //not enough chips
                            alertDialog.showRejoin("Alert", jsonObject.getString("Message"), "Buy Chips",
                                    "Cancel");
                            // Buy Chips shows the loader and asks for the chips list. That reply
                            // is handled by the 1020 branch below, which opens the store.
                            alertDialog.setListener(new RejoinPopup.ButtonCallback() {
                                @Override
                                public void onPositive(Dialog dialog) {
                                    //dismiss dialog first
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    //show loader
                                    try {
                                        // The loader stays up until the 1020 branch hides it.
                                        loadingDialog.show("Getting chips data...");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    //get chips list
                                    gameRequests.sendChipsList();
                                }

                                @Override
                                public void onNegative(Dialog dialog) {
                                    //dismiss dialog
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // Any status other than 1 or 501 shows the server's Message text with
                            // a single Ok button, and both callbacks only dismiss the popup.
                            alertDialog.showRejoin("Alert", jsonObject.getString("Message"), "Ok", "");
                            alertDialog.setListener(new RejoinPopup.ButtonCallback() {
                                @Override
                                public void onPositive(Dialog dialog) {
                                    //dismiss dialog
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNegative(Dialog dialog) {
                                    //dismiss dialog
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1020) {
                    // Chips list reply to Buy Chips: the chips store opens on sc 1.
                    try {
                        // The loader is hidden whatever the status, so a failed chips list does
                        // not leave it on screen.
                        loadingDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // A status other than 1 ends this branch with no alert.
                        if (new JSONObject(msg.obj.toString()).getInt("sc") == 1) {
                            Intent intent = new Intent(FriendsActivity.this, ChipsStore.class);
                            intent.putExtra("data", msg.obj.toString());
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Only the close icon is sized in code; the other views keep the sizes set in the layout.
     */
    private void applyLayoutSizes() {
        viewScaler.applyLayout(cancelImage, PreferenceManager.scaleWidth(80), PreferenceManager.scaleWidth(80), 0, PreferenceManager.scaleHeight(15), PreferenceManager.scaleHeight(15), 0);
    }

    private void applyTextStyles() {
        //set text size
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(48));
        // COMPLEX_UNIT_PX makes setTextSize take the value as raw pixels, so no density scaling is
        // added on top of what scaleTextSize returns.
        onlineTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(32));
        allTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(32));
        blockedTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(32));
        buddiesTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(32));
        requestsTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(32));
        noDataText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(32));

        //set font type face
        titleText.setTypeface(PreferenceManager.fontTypeface);
        // All seven text views share the same typeface held by PreferenceManager.
        onlineTab.setTypeface(PreferenceManager.fontTypeface);
        allTab.setTypeface(PreferenceManager.fontTypeface);
        blockedTab.setTypeface(PreferenceManager.fontTypeface);
        buddiesTab.setTypeface(PreferenceManager.fontTypeface);
        requestsTab.setTypeface(PreferenceManager.fontTypeface);
        noDataText.setTypeface(PreferenceManager.fontTypeface);
    }

    @Override
    public void onClick(View v) {
        // The action is chosen by view identity. A view registered with this listener but not
        // matched here would only play the click sound.
        if (v == cancelImage) {
            finish();
        } else if (v == buddiesTab) {
            // Switching back to friends reattaches friendsAdapter. That adapter is still null
            // before the first friends reply, so the grid stays empty until then.
            buddiesTab.setBackgroundResource(R.drawable.score_header);
            buddiesTab.setTextColor(getResources().getColor(R.color.white));

            requestsTab.setBackgroundResource(0);
            requestsTab.setTextColor(getResources().getColor(R.color.gold));

            friendsRecycler.setAdapter(friendsAdapter);

            filterLayout.setVisibility(View.VISIBLE);

            // noDataText may still hold the requests message, so it is rewritten for whichever
            // filter is current. selectedTab itself is kept across the switch to requests and
            // back.
            if (selectedTab == 3) {
                if (blockedFriends == null || blockedFriends.size() == 0) {
                    noDataText.setText("Good to see that you don't need to block anyone.");
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataText.setVisibility(View.GONE);
                }
            } else if (selectedTab == 1) {
                if (onlineFriends == null || onlineFriends.size() == 0) {
                    noDataText.setText("None of your friends is online.");
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataText.setVisibility(View.GONE);
                }
            } else if (selectedTab == 2) {
                if (allFriends == null || allFriends.size() == 0) {
                    noDataText.setText("No data available.");
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataText.setVisibility(View.GONE);
                }
            }
        } else if (v == requestsTab) {
            // requestFriends and requestsAdapter are created in the same success branch, so either
            // being null means no successful requests reply has arrived yet. The early return also
            // skips the click sound at the end of this method.
            if (requestsAdapter == null || requestFriends == null) {
                Toast.makeText(this, "Please wait while we fetch request list.", Toast.LENGTH_LONG).show();
                return;
            }

            requestsTab.setBackgroundResource(R.drawable.score_header);
            requestsTab.setTextColor(getResources().getColor(R.color.white));

            buddiesTab.setBackgroundResource(0);
            buddiesTab.setTextColor(getResources().getColor(R.color.gold));

            filterLayout.setVisibility(View.GONE);

            friendsRecycler.setAdapter(requestsAdapter);

            if (requestFriends.size() == 0) {
                noDataText.setText("You don't have any friend request.");
                noDataText.setVisibility(View.VISIBLE);
            } else {
                noDataText.setVisibility(View.GONE);
            }
        } else if (v == allTab) {
            // Clicking the filter that is already active returns early, skipping the redraw and
            // the click sound.
            if (selectedTab == 2)
                return;

            //set selected tab
            selectedTab = 2;

            highlightTab(allTab);

            // Before the first friends reply the adapter is null, so only selectedTab, the
            // highlight and the empty message change; the list swap is skipped.
            if (friendsAdapter != null)
                friendsAdapter.setFriends(allFriends);

            if (allFriends == null || allFriends.size() == 0) {
                noDataText.setText("No data available.");
                noDataText.setVisibility(View.VISIBLE);
            } else {
                noDataText.setVisibility(View.GONE);
            }
        } else if (v == onlineTab) {
            if (selectedTab == 1)
                return;

            //set selected tab
            selectedTab = 1;

            highlightTab(onlineTab);

            if (friendsAdapter != null)
                friendsAdapter.setFriends(onlineFriends);

            if (onlineFriends == null || onlineFriends.size() == 0) {
                noDataText.setText("None of your friends is online.");
                noDataText.setVisibility(View.VISIBLE);
            } else {
                noDataText.setVisibility(View.GONE);
            }
        } else if (v == blockedTab) {
            if (selectedTab == 3)
                return;

            //set selected tab
            selectedTab = 3;

            highlightTab(blockedTab);

            // After this swap the adapter shows blockedFriends, so block changes must be reported
            // against that list's indexes in onBlockChanged.
            if (friendsAdapter != null)
                friendsAdapter.setFriends(blockedFriends);

            if (blockedFriends == null || blockedFriends.size() == 0) {
                noDataText.setText("Good to see that you don't need to block anyone.");
                noDataText.setVisibility(View.VISIBLE);
            } else {
                noDataText.setVisibility(View.GONE);
            }
        }

        //play sound
        try {
            PreferenceManager.soundPlayer.playButtonClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Registering again on each resume, not only in onCreate, makes this activity the receiver
        // of server replies whenever it returns to the foreground, for example after a game or the
        // store.
        super.onResume();
        //set message handler to get responses from server
        serverConnection.setHandler(handler);

        //check for disconnected dialog
        serverConnection.attach(this, loadingDialog);
    }

    //init views
    private void initViews() {
        //textViews
        filterLayout = (LinearLayout) findViewById(R.id.buddiesFilterLinear);
        titleText = (TextView) findViewById(R.id.txtTitle);
        cancelImage = (ImageView) findViewById(R.id.imgCancel);
        onlineTab = (TextView) findViewById(R.id.txtOnline);
        allTab = (TextView) findViewById(R.id.txtAll);
        blockedTab = (TextView) findViewById(R.id.txtBlocked);
        noDataText = (TextView) findViewById(R.id.txtNoData);
        buddiesTab = (TextView) findViewById(R.id.txtBuddies);
        requestsTab = (TextView) findViewById(R.id.txtRequests);

        friendsRecycler = (RecyclerView) findViewById(R.id.friendsRecycler);
        // The grid has two columns. Both adapters share this layout manager and divider because
        // they use the same RecyclerView.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        GridDividerDecoration dividerDecoration = new GridDividerDecoration(this, 0, 2);
        dividerDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.table_line_vertical));

        friendsRecycler.setLayoutManager(gridLayoutManager);
        friendsRecycler.addItemDecoration(dividerDecoration);


        //set on click listener to required views
        cancelImage.setOnClickListener(this);
        onlineTab.setOnClickListener(this);
        allTab.setOnClickListener(this);
        blockedTab.setOnClickListener(this);
        buddiesTab.setOnClickListener(this);
        requestsTab.setOnClickListener(this);

        // Html.fromHtml renders the b and u tags, so the title is bold and underlined without a
        // styled layout resource.
        titleText.setText(Html.fromHtml("<b><u>BUDDIES</u></b>"));
    }

    @Override
    public void onBlockChanged(Friend friend, boolean blocked) {
        // blocked is true when a friend has just been blocked and false when one has just been
        // unblocked.
        if (blocked) {
            // The adapter removed the friend from the list shown; the other list drops him too.
            allFriends.remove(friend);
            onlineFriends.remove(friend);
            // The blocked friend is appended to the end of blockedFriends. When the Blocked filter
            // is showing, the new row is therefore the last index: with three friends already
            // blocked, it is index 3.
            blockedFriends.add(friend);

            if (selectedTab == 3) {
                friendsAdapter.notifyItemInserted(blockedFriends.size() - 1);

                noDataText.setVisibility(View.GONE);
            } else if (selectedTab == 1) {
                // On the Online and All filters only the empty message is refreshed here; no
                // notify call is made for them.
                if (onlineFriends.size() == 0) {
                    noDataText.setText("None of your friends is online.");
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataText.setVisibility(View.GONE);
                }
            } else if (selectedTab == 2) {
                if (allFriends.size() == 0) {
                    noDataText.setText("No data available.");
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataText.setVisibility(View.GONE);
                }
            }
        } else {
            // Unblocking appends the friend to allFriends and, if online, to onlineFriends.
            // blockedFriends is not changed in this method.
            allFriends.add(friend);

            if (friend.isOnline()) {
                onlineFriends.add(friend);
            }
            System.out.println(">>>> unblocked data::::" + selectedTab + ":::" + blockedFriends.size());

            if (selectedTab == 1) {
                // add appends, so the insert is reported at the last index. For example, if
                // onlineFriends holds five friends after the add, row 4 is announced.
                friendsAdapter.notifyItemInserted(onlineFriends.size() - 1);

                noDataText.setVisibility(View.GONE);
            } else if (selectedTab == 2) {
                friendsAdapter.notifyItemInserted(allFriends.size() - 1);

                noDataText.setVisibility(View.GONE);
            } else if (selectedTab == 3) {
                // On the Blocked filter only the empty message can change, and it appears once
                // blockedFriends is down to zero.
                if (blockedFriends.size() == 0) {
                    noDataText.setText("Good to see that you don't need to block anyone.");
                    noDataText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * A linear scan using exact, case-sensitive String.equals. Any JSONException during the scan
     * returns false, so that friend is treated as not blocked.
     */
    private boolean containsId(JSONArray array, String id) {
        try {
            for (int i = 0; i < array.length(); i++) {
                String stringId = array.getString(i);

                if (stringId.equals(id))
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * It resets only the three filter tabs, not buddiesTab or requestsTab.
     */
    private void highlightTab(TextView tab) {
        // Called from onCreate as well as from the filter clicks, so the highlight always starts
        // on All.
        onlineTab.setBackgroundResource(0);
        onlineTab.setTextColor(getResources().getColor(R.color.gold));

        allTab.setBackgroundResource(0);
        allTab.setTextColor(getResources().getColor(R.color.gold));

        blockedTab.setBackgroundResource(0);
        blockedTab.setTextColor(getResources().getColor(R.color.gold));

        tab.setBackgroundResource(R.drawable.score_header);
        tab.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onRequestResponded(Friend friend, boolean accepted) {
        // An accepted friend is appended to allFriends only. The grid is told about the new row
        // only when All is the current filter, because only then is allFriends the list on screen.
        if (accepted) {
            allFriends.add(friend);
            if (selectedTab == 2) {
                friendsAdapter.notifyItemInserted(allFriends.size() - 1);
            }

            //add event
            gameRequests.sendAcceptFriendRequest(friend.getUserId(), friend.getUid(), 1);
        } else {
            // The last argument is 1 for an accepted request and 0 for a rejected one; the server
            // is told in both cases.
            gameRequests.sendAcceptFriendRequest(friend.getUserId(), friend.getUid(), 0);
        }

        // The message reflects requestFriends as it stands when this callback runs, whichever way
        // the request was answered.
        if (requestFriends.size() == 0) {
            noDataText.setText("You don't have any friend request.");
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }
    }
}
