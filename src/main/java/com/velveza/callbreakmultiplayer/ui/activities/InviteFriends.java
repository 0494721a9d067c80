/*
 * Shows the user's friends in a two-column grid, split across online, all and offline tabs, and
 * invites them to the room whose id arrives in the "roomId" intent extra. onCreate wires the
 * views, builds the message handler, registers it with the shared server connection and asks for
 * the friend list. A reply with what 1035 reaches the handler, which rebuilds the three lists from
 * the reply's "data" array, skips uids listed in "block", and counts a friend as online when its
 * socketId is non-empty. Tab clicks, search typing and invite all each read currentTab to pick
 * which list to show or act on. Invite all sends online friends' ids as a game request and gives
 * offline friends to a notification task along with the room id.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chips.InviteFriendsAdapter;
import app.cardgame.core.decorations.GridDividerDecoration;
import app.models.Friend;
import app.socket.ServerConnection;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.NotificationSendTask;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriends extends AppCompatActivity implements  View.OnClickListener{
    private AppData appData;
    private ServerConnection serverConnection;
    private GameRequests gameRequests;
    private LayoutHelper layoutHelper;

    private LinearLayout searchLayout;
    private ImageView cancelButton;
    private TextView titleText;
    private TextView onlineTab,offlineTab,allFriendsTab;
    private TextView noDataText;
    private EditText searchEdit;
    private Button inviteAllButton;
    private RecyclerView friendsRecycler;

    private LoaderDialog loadingDialog;
    /**
     * Starts at 2 to match the all tab highlighted in onCreate. The filter, search-clear and
     * invite-all code use the same mapping: 1 picks onlineFriends, 2 picks allFriends, and any
     * other value picks offlineFriends.
     */
    private int currentTab =2;//1 for online, 2 for all, 3 for offline

    /**
     * The three lists stay null until the first successful reply, and every reader checks for
     * that. Each kept friend goes into allFriends and into exactly one of the online or offline
     * lists, as the same Friend object.
     */
    private ArrayList<Friend> offlineFriends;
    private ArrayList<Friend> onlineFriends;
    private ArrayList<Friend> allFriends;

    private InviteFriendsAdapter adapter;
    private Handler handler;
    /**
     * Stays empty unless the "roomId" extra is read in onCreate. It is passed unchanged to the
     * adapter, the notification task and the invite request.
     */
    private String roomId="";



    private void initViews(){
        searchLayout = findViewById(R.id.searchLinear);
        cancelButton =  findViewById(R.id.imgCancel);
        titleText =  findViewById(R.id.txtTitle);
        onlineTab =  findViewById(R.id.txtOnline);
        allFriendsTab =  findViewById(R.id.txtAllFriends);
        offlineTab =  findViewById(R.id.txtOffline);
        noDataText =  findViewById(R.id.txtNoData);
        searchEdit = findViewById(R.id.edtSearchFriends);
        inviteAllButton = findViewById(R.id.btnInviteAll);



        friendsRecycler =  findViewById(R.id.inviteFriendsRecycler);



        // Lays friends out two per row, with vertical line drawables drawn between the cells.
        RecyclerView.LayoutManager  layoutManager = new GridLayoutManager(this, 2);
        GridDividerDecoration dividers = new GridDividerDecoration(this, 0, 2);
        dividers.setDrawable(ContextCompat.getDrawable(this, R.drawable.table_line_vertical));
        friendsRecycler.setLayoutManager(layoutManager);
        friendsRecycler.addItemDecoration(dividers);




        titleText.setText(Html.fromHtml("<b><u>INVITE FRIENDS</u></b>"));
        allFriendsTab.setOnClickListener(this);
        offlineTab.setOnClickListener(this);
        onlineTab.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        inviteAllButton.setOnClickListener(this);

        // Puts focus on the search box while keeping the soft keyboard hidden when the window
        // opens.
        searchEdit.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println(">>>> filter texts::::"+s);
                // Clearing the search restores the whole list for the current tab. The checks run
                // in order: online when tab 1, all when tab 2, and otherwise the offline list if
                // it exists.
                if(s==null||s.length()<=0){
                    if(onlineFriends!=null&&currentTab==1)adapter.setFriends(onlineFriends);
                    else if(allFriends!=null&&currentTab==2)adapter.setFriends(allFriends);
                    else if(offlineFriends!=null)adapter.setFriends(offlineFriends);
                }
                else {
                    // Any non-empty text replaces the shown list with a filtered copy, and the tab
                    // lists stay unchanged.
                    filterFriends(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initHandler(){
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only messages with what 1035 are handled. Every message, handled or not, returns
                // false.
                if(msg.what==1035){
                    try{
                        // The loader is hidden before parsing, so it closes even when the reply is
                        // malformed.
                        loadingDialog.hide();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try{
                        JSONObject objdata=new JSONObject(msg.obj.toString());
                        // When sc is not 1, the old lists are kept, but the adapter refresh and
                        // no-data check below still run.
                        if(objdata.getInt("sc")==1){
                            Friend newFriend;
                            // Existing lists are cleared in place rather than replaced, so the
                            // same list objects live on across replies.
                            if(allFriends==null){
                                allFriends=new ArrayList<>();
                            }else allFriends.clear();

                            if(onlineFriends==null){
                                onlineFriends=new ArrayList<>();
                            }else onlineFriends.clear();

                            if( offlineFriends==null){
                                offlineFriends=new ArrayList<>();
                            }else offlineFriends.clear();

                            JSONArray array=objdata.getJSONArray("data");
                            // "block" must be present. If it is missing, a JSONException skips the
                            // whole rebuild, including the adapter update.
                            JSONArray blocks = objdata.getJSONArray("block");
                            // Each item must have un, _id, pp, chips, roomId, uid and socketId,
                            // while osid is optional. A missing required key throws and leaves the
                            // lists holding only the friends parsed before it.
                            for(int idx=0;idx<array.length();idx++){
                                newFriend=new Friend();
                                newFriend.setName(array.getJSONObject(idx).getString("un"));
                                newFriend.setId(array.getJSONObject(idx).getString("_id"));
                                newFriend.setProfilePic(array.getJSONObject(idx).getString("pp"));
                                newFriend.setChips(array.getJSONObject(idx).getLong("chips"));
                                newFriend.setRoomId(array.getJSONObject(idx).getString("roomId"));
                                newFriend.setUid(array.getJSONObject(idx).getString("uid"));
                                // The rest of the item is handled only when getTableId() on the
                                // new Friend is null or empty. Otherwise the friend is added to
                                // none of the lists.
                                if(newFriend.getTableId()==null||newFriend.getTableId().equalsIgnoreCase("")||newFriend.getTableId().length()<=0){
                                    if(array.getJSONObject(idx).has("osid"))
                                        newFriend.setOsid(array.getJSONObject(idx).getString("osid"));
                                    else newFriend.setOsid("");

                                    String uid = array.getJSONObject(idx).getString("uid");

                                    String socketId=array.getJSONObject(idx).getString("socketId");
                                    newFriend.setSocketId(socketId);
                                    // Online status comes only from socketId. For example, ""
                                    // makes the friend offline, while any non-empty id makes them
                                    // online.
                                    if(socketId==null||socketId.length()==0){
                                        newFriend.setOnline(false);
                                    }else {
                                        newFriend.setOnline(true);
                                    }

                                    // Friends whose uid appears in the block array are left out of
                                    // all three lists. The friends that are kept start unselected.
                                    if(!isBlocked(blocks, uid)) {
                                        newFriend.setSelected(false);
                                        allFriends.add(newFriend);
                                        if (newFriend.isOnline()) {
                                            onlineFriends.add(newFriend);
                                        } else {
                                            offlineFriends.add(newFriend);
                                        }
                                    }
                                }

                            }

                        }

                        // The adapter is built once, on the first reply, with allFriends whatever
                        // tab is current. Later replies only call notifyDataSetChanged.
                        if(adapter==null){
                            adapter=new InviteFriendsAdapter(InviteFriends.this,loadingDialog,allFriends,roomId);
                            friendsRecycler.setAdapter(adapter);
                        }else
                            adapter.notifyDataSetChanged();

                        // The no-data message depends only on allFriends, not on the current tab's
                        // list.
                        if(allFriends!=null&&allFriends.size()!=0){
                            noDataText.setVisibility(View.GONE);
                        }else {
                            noDataText.setText("No data available.");
                            noDataText.setVisibility(View.VISIBLE);
                        }

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
    }

    private void applyLayout(){

        // Sizes and margins are scaled through PreferenceManager; each call gives width, height,
        // then four margins.
        layoutHelper.setSizeAndMargins(cancelButton,PreferenceManager.scaleWidth(80),PreferenceManager.scaleWidth(80),0,PreferenceManager.scaleHeight(15),PreferenceManager.scaleHeight(15),0);



        layoutHelper.setSizeAndMargins(searchEdit,LinearLayout.LayoutParams.MATCH_PARENT,PreferenceManager.scaleWidth(80),0,0,PreferenceManager.scaleWidth(10),0);
        searchEdit.setPadding(PreferenceManager.scaleWidth(5),PreferenceManager.scaleWidth(5),PreferenceManager.scaleWidth(5),PreferenceManager.scaleWidth(5));



        layoutHelper.setSizeAndMargins(inviteAllButton,LinearLayout.LayoutParams.MATCH_PARENT,PreferenceManager.scaleWidth(70),
                PreferenceManager.scaleWidth(30),0,PreferenceManager.scaleWidth(30),0);


        layoutHelper.setSize(searchLayout,PreferenceManager.scaleWidth(800), LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private void applyTextSizes(){
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(48));
        onlineTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(32));
        allFriendsTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(32));
        offlineTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(32));
        inviteAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(28));
        searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(32));
        noDataText.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(32));

        titleText.setTypeface(PreferenceManager.fontTypeface);
        onlineTab.setTypeface(PreferenceManager.fontTypeface);
        allFriendsTab.setTypeface(PreferenceManager.fontTypeface);
        offlineTab.setTypeface(PreferenceManager.fontTypeface);
        searchEdit.setTypeface(PreferenceManager.fontTypeface);
        noDataText.setTypeface(PreferenceManager.fontTypeface);
    }




    @Override
    public void onClick(View v) {
        if(v==allFriendsTab){
            // Clicking the tab that is already selected returns early, before the click sound
            // plays.
            if(currentTab==2)return;
            currentTab=2;
            selectTab(allFriendsTab);
            // Before the first reply only the highlight changes. Switching tabs shows the tab's
            // full list even if search text is present.
            if(allFriends!=null) {
                adapter.setFriends(allFriends);
                if(allFriends.size()==0){
                    noDataText.setText("No data available.");
                    noDataText.setVisibility(View.VISIBLE);
                }else noDataText.setVisibility(View.GONE);
            }
        }else if(v==onlineTab){
            if(currentTab==1)return;
            currentTab=1;
            selectTab(onlineTab);
            if(onlineFriends!=null){

                adapter.setFriends(onlineFriends);
                if(onlineFriends.size()==0){
                    noDataText.setText("No data available.");
                    noDataText.setVisibility(View.VISIBLE);
                }
                else noDataText.setVisibility(View.GONE);
            }

        }else if(v==offlineTab){
            if(currentTab==3)return;
            currentTab=3;
            selectTab(offlineTab);
            if(offlineFriends!=null) {
                adapter.setFriends(offlineFriends);
                if (offlineFriends.size() == 0) {
                    noDataText.setText("No data available.");
                    noDataText.setVisibility(View.VISIBLE);
                }else noDataText.setVisibility(View.GONE);
            }
        }else if(v==cancelButton){
            finish();
        }else if(v==inviteAllButton){
            // Invite all works on the list of the current tab. It splits that list by isOnline:
            // online friends' user ids go into userIds and offline friends into a separate list.
            JSONArray userIds=new JSONArray();
            ArrayList<Friend> friends;
            if(currentTab==1)friends=onlineFriends;
            else if(currentTab==2)friends=allFriends;
            else friends=offlineFriends;
            // With no list loaded yet, the click ends here without the sound.
            if(friends==null)return;
            ArrayList<Friend> offline=new ArrayList<>();
            for(int idx=0;idx<friends.size();idx++){
                // Online friends' user ids are sent. Offline friends get a push, as from the row button.
                if(friends.get(idx).isOnline()){
                    userIds.put(friends.get(idx).getUserId());
                }else {
                    offline.add(friends.get(idx));
                }
            }
            // The task is started even when the offline list is empty.
            new NotificationSendTask(offline,roomId).execute("GE");


            // Sent even when userIds is empty, for example on the offline tab.
            gameRequests.sendInviteFriends(userIds,roomId);
            // Empties the current tab's list so its grid shows nothing. The same friends stay in
            // allFriends or in the other status list.
            friends.clear();
            adapter.notifyDataSetChanged();
        }
        // Every click that reaches here plays the click sound, including cancel, which has already
        // called finish.
        try{
            PreferenceManager.soundPlayer.playButtonClick();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);

        layoutHelper = LayoutHelper.getInstance();
        gameRequests = GameRequests.getInstance();
        appData= AppData.getInstance();
        serverConnection =ServerConnection.getInstance();
        loadingDialog = new LoaderDialog(this);

        initViews();
        initHandler();
        applyLayout();
        applyTextSizes();
        try {
            // If there are no extras, the exception is caught and roomId stays "".
            roomId=getIntent().getExtras().getString("roomId");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            loadingDialog.show("Getting friends...");
        }catch (Exception e){
            e.printStackTrace();
        }
        // Highlights the all tab so the UI matches currentTab 2.
        selectTab(allFriendsTab);
        serverConnection.setHandler(handler);   // before the FL request below: its reply may come before onResume
        gameRequests.sendFriendList(new JSONArray(),2);


    }



    @Override
    protected void onResume() {
        super.onResume();
        // On each resume the handler is set again, and this activity and its loader are attached
        // to the connection.
        serverConnection.setHandler(handler);
        serverConnection.attach(this,loadingDialog);
    }

    /**
     * Matches case-insensitively on substrings: "an" matches both "Dan" and "ANNA". Results go
     * into a new list, so the source tab list is never changed.
     */
    private void filterFriends(String txt){
        ArrayList<Friend> filterData=new ArrayList<>();
        ArrayList<Friend> myFriends;
        if(currentTab==1)myFriends=onlineFriends;
        else if(currentTab==2)myFriends=allFriends;
        else myFriends=offlineFriends;
        if(myFriends==null)return;
        for(Friend friend:myFriends){
            if(friend.getName().toLowerCase().contains(txt.toLowerCase())){
                filterData.add(friend);
            }
        }
        adapter.setFriends(filterData);
    }

    /**
     * Resets all three tabs to gold text with no background, then highlights the given tab with
     * the header drawable and white text.
     */
    private void selectTab(TextView txt){
        onlineTab.setBackgroundResource(0);
        onlineTab.setTextColor(getResources().getColor(R.color.gold));
        allFriendsTab.setBackgroundResource(0);
        allFriendsTab.setTextColor(getResources().getColor(R.color.gold));
        offlineTab.setBackgroundResource(0);
        offlineTab.setTextColor(getResources().getColor(R.color.gold));

        txt.setBackgroundResource(R.drawable.score_header);
        txt.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Scans the block array one entry at a time, comparing each string with uid. A JSONException
     * stops the scan, and the uid then counts as not blocked.
     */
    private boolean isBlocked(JSONArray block, String uid){
        try {

            for (int idx = 0; idx < block.length(); idx++) {
                if (block.getString(idx).equals(uid)) {
                    return true;
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }


}
