/*
 * Shows a vertical leaderboard list, filled first from the "data" JSON string passed in the intent
 * and later from server replies. Two separate tab pairs set scope (national or global) and period
 * (this week or all time). Clicking a tab that isn't already selected shows the loader, stores the
 * new value, requests the leaderboard with both current values, then moves the highlight within
 * that pair. Replies with what 1017 and sc 1 go through populateEntries, the same parser used for
 * the intent data, which refills the shared entries list and creates or updates the adapter.
 * Without the intent data the activity finishes.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chips.LeaderBoardAdapter;
import app.models.LeaderEntry;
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

public class LeaderBoard extends AppCompatActivity implements View.OnClickListener {
    private AppData appData;
    private ServerConnection socketHub;
    private LayoutHelper layoutHelper;
    private GameRequests gameRequests;



    private LoaderDialog loadingDialog;
    private TextView titleText;
    private TextView nationalTab,globalTab,weekTab,allTimeTab;
    private View dividerLine;
    private ImageView cancelButton;
    private RecyclerView leaderboardRecycler;

    private Handler handler;
    private LeaderBoardAdapter adapter;
    /**
     * Each request sends period and scope together, so changing one tab pair keeps the other
     * pair's choice.
     */
    private int period=1;//for 1 this week,for 2 all time
    private int scope=2;//1 for global 2 for national
    /**
     * Created on the first populate, then cleared and refilled in place each time after that.
     */
    private ArrayList<LeaderEntry> entries;


    private void initViews(){
        cancelButton =  findViewById(R.id.imgCancel);

        titleText =  findViewById(R.id.txtTitle);
        nationalTab =  findViewById(R.id.txtNational);
        globalTab =  findViewById(R.id.txtGlobal);
        weekTab =  findViewById(R.id.txtThisWeek);
        allTimeTab =  findViewById(R.id.txtAllTime);

        dividerLine =  findViewById(R.id.line);

        leaderboardRecycler = findViewById(R.id.leaderboardRecycler);

        RecyclerView.LayoutManager  layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        leaderboardRecycler.setLayoutManager(layoutManager);

        titleText.setText(Html.fromHtml("<b><u>LEADERBOARD</u></b>"));
        cancelButton.setOnClickListener(this);
        nationalTab.setOnClickListener(this);
        globalTab.setOnClickListener(this);
        allTimeTab.setOnClickListener(this);
        weekTab.setOnClickListener(this);


        // Both callbacks only forward to the base class, so scrolling triggers no paging or
        // further requests.
        leaderboardRecycler.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private void initHandler(){
        handler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only what 1017 is handled. The loader is hidden before parsing so it closes even
                // on a bad reply.
                if(msg.what==1017){
                    try{
                        loadingDialog.hide();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try{
                        JSONObject object=new JSONObject(msg.obj.toString());
                        int responseCode=object.getInt("sc");
                        // The reply is parsed twice: once here for sc, and again in
                        // populateEntries. Any other sc leaves the current list on screen.
                        if(responseCode==1){
                            populateEntries(msg.obj.toString());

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
        layoutHelper.setSizeAndMargins(titleText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                0,PreferenceManager.scaleHeight(20),0,0);

        // Gives the main container equal scaled margins on all four sides.
        layoutHelper.setSizeAndMargins(findViewById(R.id.mainLinear), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
                PreferenceManager.scaleWidth(20), PreferenceManager.scaleWidth(20), PreferenceManager.scaleWidth(20), PreferenceManager.scaleWidth(20));

        layoutHelper.setSize(leaderboardRecycler,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

        // The divider between the tab pairs is a scaled 3-unit-wide line spanning the full height.
        layoutHelper.setSizeAndMargins(dividerLine, PreferenceManager.scaleWidth(3), LinearLayout.LayoutParams.MATCH_PARENT, PreferenceManager.scaleWidth(10), 0, PreferenceManager.scaleWidth(10), 0);


        layoutHelper.setSizeAndMargins(cancelButton,PreferenceManager.scaleWidth(80),PreferenceManager.scaleWidth(80),
                0,PreferenceManager.scaleHeight(15),PreferenceManager.scaleHeight(15),0);
    }

    private void applyTextSizes(){
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(48));
        weekTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(32));
        allTimeTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(32));
        nationalTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(32));
        globalTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,PreferenceManager.scaleTextSize(32));
    }

    @Override
    public void onClick(View v) {
        if(v==cancelButton){
            finish();
        }else if(v==nationalTab){
            // A click on the scope already selected sends nothing, but the click sound below still
            // plays.
            if(scope!=2) {
                try{
                    loadingDialog.show("Getting national data...");
                }catch (Exception e){
                    e.printStackTrace();
                }
                scope=2;
                // The request goes out before the highlight changes. The new data arrives later
                // through the handler, which hides the loader.
                gameRequests.sendLeaderboard(period,scope);
                nationalTab.setBackgroundResource(R.drawable.score_header);
                nationalTab.setTextColor(getResources().getColor(R.color.white));

                globalTab.setBackgroundResource(0);
                globalTab.setTextColor(getResources().getColor(R.color.gold));
            }
        }else if(v==globalTab){
            if(scope!=1) {
                try{
                    loadingDialog.show("Getting global data...");
                }catch (Exception e){
                    e.printStackTrace();
                }
                scope=1;
                gameRequests.sendLeaderboard(period,scope);
                globalTab.setBackgroundResource(R.drawable.score_header);
                globalTab.setTextColor(getResources().getColor(R.color.white));

                nationalTab.setBackgroundResource(0);
                nationalTab.setTextColor(getResources().getColor(R.color.gold));
            }
        }else if(v==weekTab){
            if(period!=1) {
                try{
                    loadingDialog.show("Getting this week data...");
                }catch (Exception e){
                    e.printStackTrace();
                }
                period=1;
                gameRequests.sendLeaderboard(period,scope);
                weekTab.setBackgroundResource(R.drawable.score_header);
                weekTab.setTextColor(getResources().getColor(R.color.white));

                allTimeTab.setBackgroundResource(0);
                allTimeTab.setTextColor(getResources().getColor(R.color.gold));
            }
        }else if(v==allTimeTab){
            if(period!=2) {
                try{
                    loadingDialog.show("Getting all data...");
                }catch (Exception e){
                    e.printStackTrace();
                }
                period=2;
                gameRequests.sendLeaderboard(period,scope);
                allTimeTab.setBackgroundResource(R.drawable.score_header);
                allTimeTab.setTextColor(getResources().getColor(R.color.white));

                weekTab.setBackgroundResource(0);
                weekTab.setTextColor(getResources().getColor(R.color.gold));
            }
        }

        try{
            PreferenceManager.soundPlayer.playButtonClick();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leader_board);
        layoutHelper = LayoutHelper.getInstance();
        gameRequests = GameRequests.getInstance();
        appData= AppData.getInstance();
        socketHub=ServerConnection.getInstance();
        loadingDialog = new LoaderDialog(this);

        initViews();
        initHandler();
        applyLayout();
        applyTextSizes();

        try{
            // If the "data" extra is missing the activity finishes. A malformed string is handled
            // inside populateEntries, and any other exception is caught here.
            if(getIntent().getExtras()!=null&&getIntent().getExtras().containsKey("data")){
                populateEntries(getIntent().getExtras().getString("data"));
            }else finish();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On each resume the handler is set again, and this activity and its loader are attached
        // to the connection.
        socketHub.setHandler(handler);
        socketHub.attach(this,loadingDialog);
    }


    private void populateEntries(String data){

        // Clearing the existing list keeps the same object that was handed to the adapter earlier.
        if(entries==null){
            entries=new ArrayList<>();
        }else entries.clear();

        try {
            // Any missing required key throws and skips the adapter update below; the catch then
            // shows entries, which holds only what was parsed before the bad item.
            JSONArray array = new JSONObject(data).getJSONArray("data");
            for(int idx=0;idx<array.length();idx++){
                JSONObject obj=array.getJSONObject(idx);
                LeaderEntry entry = new LeaderEntry();

                entry.setId(obj.getString("_id"));
                entry.setUserName(obj.getString("un"));
                entry.setProfilePicture(obj.getString("pp"));
                // Prefers cwchips when present and falls back to chips. An item with only "chips":
                // 500 shows 500.
                if(obj.has("cwchips")) entry.setChips(obj.getLong("cwchips"));
                else entry.setChips(obj.getLong("chips"));
                String socketId=obj.getString("socketId");
                // Only ever sets online to true. An empty socketId leaves the entry with its
                // default online value.
                if(socketId!=null&&!socketId.equalsIgnoreCase("")&&socketId.length()>0){
                    entry.setOnline(true);
                }

                entries.add(entry);
            }

            // The first successful parse creates and attaches the adapter. Later parses hand it
            // the refilled list through setLeaders.
            if(adapter==null){
                adapter=new LeaderBoardAdapter(this,entries);
                leaderboardRecycler.setAdapter(adapter);
            }else adapter.setLeaders(entries);
        }catch (JSONException e){
            e.printStackTrace();
            if(adapter!=null) adapter.setLeaders(entries);
        }
    }
}
