/*
 * Shows a three-tier tournament bracket and keeps it current from server messages: 16 first-round
 * seats, 8 second-tier seats and 4 final seats. onCreate finds and sizes the views and builds the
 * static message handler. It then fills the seats from the JSON in the "data" extra and replays
 * queued messages. onResume gives that handler and the loader dialog to the shared
 * ServerConnection. Incoming messages are dispatched by code to populatePlayers, handleSeatUpdate
 * or handleReconnect, or open another screen. joinedCount and roomId are the state these paths
 * share, and leaveTournament clears the handler and finishes.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.socket.ServerConnection;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TournamentActivity extends AppCompatActivity{
	
	private LayoutHelper layoutHelper;
	private GameRequests gameRequests;
	private AppData appData;
	private ServerConnection serverConnection;
	private LoaderDialog loadingIndicator;
	/**
	 * Public and static so the shared ServerConnection can be given it in onResume. It is rebuilt
	 * in each onCreate and set to null by leaveTournament, so it is null until another instance
	 * runs onCreate.
	 */
	public static Handler messageHandler; 

	private LinearLayout allUsersLayout, finalLayout, finalTeamLayout;
	/**
	 * First-tier group containers teamLinear0 to teamLinear3 hold four seats each, so 4 × 4 fills
	 * the 16 first-round slots.
	 */
	private LinearLayout[] teamLayouts = new LinearLayout[4];
	/**
	 * Second-tier containers teamLinear00 and teamLinear01 hold four seats each, for the 8 slots
	 * of group 2.
	 */
	private LinearLayout[] secondTeamLayouts = new LinearLayout[2];
	/**
	 * Seat views are indexed by server seat number: index n shows seat "sn" of g1, as both
	 * populatePlayers and handleSeatUpdate read it. The 8- and 4-element arrays do the same for g2
	 * and g3.
	 */
	private ImageView[] playerImages = new ImageView[16];
	private ImageView[] quarterPlayerImages = new ImageView[8];
	private ImageView[] finalPlayerImages = new ImageView[4];
	private TextView[] playerNames = new TextView[16];
	private TextView[] quarterPlayerNames = new TextView[8];
	private TextView[] finalPlayerNames = new TextView[4];
	private View[] connectorLines = new View[6];
	private View[] arrowViews = new View[3];
	private ImageView cancelImage;
	private View divider0, divider1, divider2;
	private TextView rank1Text, rank2Text, rank1RewardText, rank2RewardText, finalMatchText, waitingText;
	
	/**
	 * Counts first-round players seated. It is set from "tp" in a full payload and raised by one
	 * for each group 1 seat update, and the waiting text shows 16 minus it.
	 */
	private int joinedCount = 0;
	/**
	 * A non-empty value makes populatePlayers send a resume-join request. It is set from the
	 * "roomId" extra in onCreate and from a reconnect reply in handleReconnect, so a later full
	 * data message can trigger that request.
	 */
	private String roomId = "";

	@Override
	protected void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		setContentView(R.layout.activity_tournament);
		
		layoutHelper 	= LayoutHelper.getInstance();
		gameRequests 	= GameRequests.getInstance();
		appData 		= AppData.getInstance(); 
		serverConnection	= ServerConnection.getInstance();
		loadingIndicator= new LoaderDialog(this);
		
		// initViews must run before populatePlayers and the layout and text calls, which all write
		// to the fields it fills.
		initViews();
		initMessageHandler();
		applyLayout();
		applyTextStyles();
		
		try{
			// Without a "data" extra the screen has nothing to show and closes. "roomId" is read
			// only when "data" is present.
			if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("data")){
				if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("roomId")){
					roomId = getIntent().getExtras().getString("roomId");
				}
				populatePlayers(getIntent().getExtras().getString("data"));

				// Messages saved in tournamentMessageQueue are replayed through the handler after the
				// queue is cleared. They are only posted here, so they run after onCreate returns
				// and the views are ready.
				appData.messageQueue.clear();
				// sendPendingMessages walks tournamentMessageQueue from its end, so with queued
				// messages A, B, C the handler receives C, B, A.
				sendPendingMessages();
			}else {
				finish();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Re-registers on every resume, so after another activity has been on top, this screen's
		// handler and loader are given to the connection again.
		serverConnection.attach(this, loadingIndicator);
		serverConnection.setHandler(messageHandler);
	}

	/**
	 * The empty body disables the back button. The screen closes only through the cancel image or
	 * leaveTournament from a server message.
	 */
	@Override
	public void onBackPressed(){}


	/**
	 * Fills all three tiers from a full payload holding data.g1, data.g2 and data.g3 plus two
	 * prize amounts; a missing group or prize key throws JSONException to the caller. Seats absent
	 * from a group are left untouched, so a later refresh overwrites only the seats it names.
	 */
	private void populatePlayers(String gameData) throws JSONException{
		JSONObject tableData = new JSONObject(gameData);
		JSONObject grp1 = tableData.getJSONObject("data").getJSONObject("g1");
		for(int i = 0; i < playerImages.length; i++){
			// Seat keys are "s" plus the index; for example, i = 5 reads g1.s5 into
			// playerImages[5] and playerNames[5].
			String seatId = "s" + i;
			if(grp1.has(seatId)){
				String imageUrl = grp1.getJSONObject(seatId).getString("pp");
				String userName = grp1.getJSONObject(seatId).getString("un");
				// Values without "http" are treated as relative paths and prefixed with
				// appData.serverUrl.
				if(imageUrl.contains("http")){
					// The test matches "http" anywhere in the value, not only as a prefix, so
					// "https" values take this branch too.
					Glide.with(TournamentActivity.this).load(imageUrl).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(playerImages[i]);
				}else{
					Glide.with(TournamentActivity.this).load(appData.serverUrl + imageUrl).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(playerImages[i]);
				}
				playerNames[i].setText(userName + "");
			}
		}
		// tp replaces joinedCount outright; for example, tp = 10 gives "waiting for 6 more
		// players.". Without tp, the earlier count and text are kept.
		if(tableData.has("tp")){
			joinedCount = tableData.getInt("tp");
			waitingText.setText("waiting for " + (16 - joinedCount) + " more players.");
		}
		JSONObject grp2 = tableData.getJSONObject("data").getJSONObject("g2");
		for(int i = 0; i < quarterPlayerImages.length; i++){
			String seatId = "s" + i;
			if(grp2.has(seatId)){
				String imageUrl = grp2.getJSONObject(seatId).getString("pp");
				String userName = grp2.getJSONObject(seatId).getString("un");
				if(imageUrl.contains("http")){
					Glide.with(TournamentActivity.this).load(imageUrl).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(quarterPlayerImages[i]);
				}else{
					Glide.with(TournamentActivity.this).load(appData.serverUrl + imageUrl).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(quarterPlayerImages[i]);
				}
				quarterPlayerNames[i].setText(userName + "");
			}
		}
		JSONObject grp3 = tableData.getJSONObject("data").getJSONObject("g3");
		for(int i = 0; i < finalPlayerImages.length; i++){
			String seatId = "s" + i;
			if(grp3.has(seatId)){
				String imageUrl = grp3.getJSONObject(seatId).getString("pp");
				String userName = grp3.getJSONObject(seatId).getString("un");
				if(imageUrl.contains("http")){
					Glide.with(TournamentActivity.this).load(imageUrl).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(finalPlayerImages[i]);
				}else{
					Glide.with(TournamentActivity.this).load(appData.serverUrl + imageUrl).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(finalPlayerImages[i]);
				}
				finalPlayerNames[i].setText(userName + "");
			}
		}

		// fprice and sprice are read as longs and passed through appData.formatNumber for the
		// first- and second-place reward labels.
		rank1RewardText.setText(appData.formatNumber(tableData.getJSONObject("data").getLong("fprice")) + "");
		rank2RewardText.setText(appData.formatNumber(tableData.getJSONObject("data").getLong("sprice")) + "");

		// Only a known room triggers a resume-join. The loader shown here is hidden when a code
		// 1003 or 1049 message arrives.
		if(roomId!=null && roomId.length() > 0){
			try{
				loadingIndicator.show("Joining tournament table...");
			}catch (Exception e){
				e.printStackTrace();
			}
			gameRequests.sendResumeJoin();
		}
	}

	/**
	 * Finds every view and applies scaled sizes. Ids are looked up by composed names; a name with
	 * no matching id makes getIdentifier return 0, findViewById return null and the next call on
	 * the view throw.
	 */
	private void initViews(){
		allUsersLayout 	= (LinearLayout) findViewById(R.id.allUsersLinear);
		finalLayout 	= (LinearLayout) findViewById(R.id.finalLayout);
		cancelImage 	= (ImageView) findViewById(R.id.imgCancel);
		divider0		= (View) findViewById(R.id.vLine0);
		divider1		= (View) findViewById(R.id.vLine1);
		divider2		= (View) findViewById(R.id.vLine2);
		rank1Text		= (TextView) findViewById(R.id.txtRank1);
		rank2Text		= (TextView) findViewById(R.id.txtRank2);
		rank1RewardText	= (TextView) findViewById(R.id.txtRank1Reward);
		rank2RewardText	= (TextView) findViewById(R.id.txtRank2Reward);
		finalMatchText	= (TextView) findViewById(R.id.txtFinalMatch);
		waitingText		= (TextView) findViewById(R.id.txtWaiting);

		int playerCount = 0;
		for(int i = 0; i < teamLayouts.length; i++){
			int mId = getResources().getIdentifier("teamLinear" + i, "id", getPackageName());
			teamLayouts[i] = (LinearLayout) findViewById(mId);		
			teamLayouts[i].setPadding(PreferenceManager.scaleWidth(9), PreferenceManager.scaleWidth(9), PreferenceManager.scaleWidth(9), PreferenceManager.scaleWidth(9));
			// The inner loop also runs teamLayouts.length (4) times, so playerCount = i * 4 + j;
			// for example, userLayout21 becomes index 9.
			for(int j = 0; j < teamLayouts.length; j++){
				int mId1 = getResources().getIdentifier("userLayout" + i + j, "id", getPackageName());
				RelativeLayout userLayout = (RelativeLayout) findViewById(mId1);
				playerImages[playerCount] = (ImageView) userLayout.findViewById(R.id.imgUserProfile);
				playerNames[playerCount] = (TextView) userLayout.findViewById(R.id.txtUserName);
				playerNames[playerCount].setText("waiting...");
				playerNames[playerCount].setSingleLine(true);
				// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the scaled value is used as raw pixels.
				playerNames[playerCount].setTextSize(0, PreferenceManager.scaleTextSize(12));
				layoutHelper.setViewSize(playerNames[playerCount], PreferenceManager.scaleWidth(55), ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutHelper.setViewSize(playerImages[playerCount], PreferenceManager.scaleWidth(60), PreferenceManager.scaleWidth(60));
				playerCount++;
			}
		}

		int qPlayerCount = 0;
		for(int i = 0; i < secondTeamLayouts.length; i++){
			// "teamLinear0" + i yields teamLinear00 and teamLinear01, names distinct from the
			// first tier's teamLinear0.
			int mId = getResources().getIdentifier("teamLinear0" + i, "id", getPackageName());
			secondTeamLayouts[i] = (LinearLayout) findViewById(mId);
			secondTeamLayouts[i].setPadding(PreferenceManager.scaleWidth(9), PreferenceManager.scaleWidth(9), PreferenceManager.scaleWidth(9), PreferenceManager.scaleWidth(9));
			for(int j = 0; j < 4; j++){
				// Seats are userLayout0 followed by two digits; for example, i = 1, j = 2 gives
				// userLayout012 at qPlayerCount 6. These cannot clash with the first tier's
				// two-digit names userLayout00 to userLayout33.
				int mId1 = getResources().getIdentifier("userLayout0" + i + j, "id", getPackageName());
				RelativeLayout userLayout = (RelativeLayout) findViewById(mId1);
				quarterPlayerImages[qPlayerCount] = (ImageView) userLayout.findViewById(R.id.imgUserProfile);
				quarterPlayerNames[qPlayerCount] = (TextView) userLayout.findViewById(R.id.txtUserName);
				quarterPlayerNames[qPlayerCount].setText("waiting...");
				quarterPlayerNames[qPlayerCount].setSingleLine(true);
				quarterPlayerNames[qPlayerCount].setTextSize(0, PreferenceManager.scaleTextSize(12));
				layoutHelper.setViewSize(quarterPlayerNames[qPlayerCount], PreferenceManager.scaleWidth(55), ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutHelper.setViewSize(quarterPlayerImages[qPlayerCount], PreferenceManager.scaleWidth(60), PreferenceManager.scaleWidth(60));
				qPlayerCount++;
			}
		}

		finalTeamLayout = (LinearLayout) findViewById(R.id.finalLinear);
		int finalPlayerCount = 0;
		for(int j = 0; j < finalPlayerImages.length; j++){
			int mId1 = getResources().getIdentifier("finalUserLayout" + j, "id", getPackageName());
			RelativeLayout userLayout = (RelativeLayout) findViewById(mId1);
			finalTeamLayout.setPadding(PreferenceManager.scaleWidth(9), PreferenceManager.scaleWidth(9), PreferenceManager.scaleWidth(9), PreferenceManager.scaleWidth(9));
			finalPlayerImages[finalPlayerCount] = (ImageView) userLayout.findViewById(R.id.imgUserProfile);
			finalPlayerNames[finalPlayerCount] = (TextView) userLayout.findViewById(R.id.txtUserName);
			finalPlayerNames[finalPlayerCount].setText("waiting...");
			finalPlayerNames[finalPlayerCount].setSingleLine(true);
			// Final seats use larger scaled text and images (14, 70 and 75) than the earlier tiers
			// (12, 55 and 60).
			finalPlayerNames[finalPlayerCount].setTextSize(0, PreferenceManager.scaleTextSize(14));
			layoutHelper.setViewSize(finalPlayerNames[finalPlayerCount], PreferenceManager.scaleWidth(70), ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutHelper.setViewSize(finalPlayerImages[finalPlayerCount], PreferenceManager.scaleWidth(75), PreferenceManager.scaleWidth(75));
			finalPlayerCount++;
		}

		for(int i = 0; i < connectorLines.length; i++){
			int underLineId = getResources().getIdentifier( "line" + i, "id", getPackageName());
			connectorLines[i] = (View) findViewById(underLineId);
			layoutHelper.setViewSize(connectorLines[i], ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.scaleHeight(3));
		}

		for(int i = 0; i < arrowViews.length; i++){
			int arrowId = getResources().getIdentifier( "hArrow" + i, "id", getPackageName());
			arrowViews[i] = (View) findViewById(arrowId);
			// Every arrow but the last gets a plain 20-unit height. The last also receives
			// margins, with scaleHeight(200) passed as the final margin argument.
			if(i < arrowViews.length - 1){
				layoutHelper.setViewSize(arrowViews[i], ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.scaleHeight(20));
			} else {
				layoutHelper.setSizeAndMargins(arrowViews[i], ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.scaleHeight(20), 0, 0, 0, PreferenceManager.scaleHeight(200));
			}
		}

		cancelImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The server is told the tournament is left before the screen closes.
				gameRequests.sendLeaveTournament();
				leaveTournament();
			}
		});
	}

	private void initMessageHandler() {
		// Created in onCreate without a looper argument, so it runs on the main thread. Each
		// branch selects on message.what and reads message.obj as a JSON string, and most act only
		// when its "sc" field equals 1.
		messageHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message message) {
				// seat update in one of the tournament groups
				if (message.what == 1046){
					try{
						// message.obj is parsed twice: here to check sc, and again inside
						// handleSeatUpdate.
						JSONObject networkData = new JSONObject(message.obj.toString());
						if (networkData.getInt("sc") == 1) {
							handleSeatUpdate(message.obj.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				// table joined
				}else if (message.what == 1003){
					try{
						loadingIndicator.hide();
					} catch (Exception e) {
						e.printStackTrace();
					}
					System.out.println(">>>> join table...44444"); 
					try{
						JSONObject networkData = new JSONObject(message.obj.toString());
						if (networkData.getInt("sc") == 1) {
							System.out.println(">>>> join table...555555"); 
							// The raw payload is passed on unchanged as the "data" extra. This
							// screen is not finished here, so it stays in the back stack beneath
							// PlayingScreen.
							Intent intent = new Intent(TournamentActivity.this, PlayingScreen.class);
							intent.putExtra("data", message.obj.toString());
							startActivity(intent);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if (message.what == 1047){
					// Code 1047 closes the screen with no payload check.
					leaveTournament();
				// tournament finished, show the winners
				}else if (message.what == 1048){
					try {
						JSONObject networkData = new JSONObject(message.obj.toString());
						if (networkData.getInt("sc") == 1) {
							Intent i = new Intent(TournamentActivity.this, TournamentWinnerActivity.class);
							i.putExtra("data", message.obj.toString());
							startActivity(i);
						}
						// Reached whenever sc parses, whether or not it is 1, so this screen
						// closes after a code 1048 message either way. A parse failure skips it.
						leaveTournament();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				// full tournament data
				}else if(message.what == 1049){
					try {
						loadingIndicator.hide();
					} catch(Exception e) {
						e.printStackTrace();
					}
					try {
						JSONObject networkData = new JSONObject(message.obj.toString());
						if (networkData.getInt("sc") == 1) {
							// A full payload with sc = 1 refills every tier. If roomId is set by
							// then, populatePlayers also sends another resume-join.
							populatePlayers(message.obj.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				// connection restored
				}else if(message.what == 101){
					try {
						loadingIndicator.show("Reconnecting...");
					} catch(Exception e) {
						e.printStackTrace();
					}
					
					// The login request is chosen from the stored login type: "fb", compared
					// case-insensitively, sends the Facebook login, and anything else sends the
					// guest login.
					if(PreferenceManager.getLoginType().equalsIgnoreCase("fb")){
						gameRequests.sendFacebookLogin();
					}else{
						gameRequests.sendGuestLogin();
					}
				// reconnect info
				}else if(message.what == 1001 || message.what == 1019){
					// Both codes share handleReconnect, which acts only on a reply marked for
					// tournament rejoin.
					try {
						handleReconnect(message.obj.toString());
					} catch(JSONException e) {
						e.printStackTrace();
					}
				}
				// Returning false lets Handler also run its own handleMessage, which does nothing
				// for a plain Handler.
				return false;
			}
		});
	}

	/**
	 * Delivers and empties tournamentMessageQueue. Walking from the end lets each remove(i) drop
	 * the entry just sent without shifting the indices still to visit. sendMessage only enqueues,
	 * so the branches run later on the main thread.
	 */
	private void sendPendingMessages() {
		for (int i = appData.tournamentMessageQueue.size() - 1; i >= 0; --i) {
			messageHandler.sendMessage(appData.tournamentMessageQueue.get(i));
			appData.tournamentMessageQueue.remove(i);
		}
	}
	
	private void applyLayout(){
		layoutHelper.setViewSize(allUsersLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutHelper.setSizeAndMargins(finalLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.scaleWidth(0), 0, 0, 0);
		
		layoutHelper.setSizeAndMargins(waitingText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, PreferenceManager.scaleHeight(10));
		
		layoutHelper.setSizeAndMargins(cancelImage, PreferenceManager.scaleWidth(80), PreferenceManager.scaleWidth(80), 0, PreferenceManager.scaleHeight(15), PreferenceManager.scaleHeight(15), 0);

		layoutHelper.setViewSize(divider0, PreferenceManager.scaleWidth(3), PreferenceManager.scaleHeight(163));
		layoutHelper.setViewSize(divider1, PreferenceManager.scaleWidth(3), PreferenceManager.scaleHeight(163));
		// The third divider gets 322 scaled height against 163 for the first two.
		layoutHelper.setViewSize(divider2, PreferenceManager.scaleWidth(3), PreferenceManager.scaleHeight(322));

	}

	private void applyTextStyles(){
		// All sizes are in pixels (unit 0) taken from PreferenceManager.scaleTextSize.
		waitingText.setTextSize(0, PreferenceManager.scaleTextSize(28));
		rank1Text.setTextSize(0, PreferenceManager.scaleTextSize(20));
		rank2Text.setTextSize(0, PreferenceManager.scaleTextSize(20));
		rank1RewardText.setTextSize(0, PreferenceManager.scaleTextSize(28));
		rank2RewardText.setTextSize(0, PreferenceManager.scaleTextSize(28));
		finalMatchText.setTextSize(0, PreferenceManager.scaleTextSize(36));

		waitingText.setTypeface(PreferenceManager.fontTypeface);
		rank1Text.setTypeface(PreferenceManager.fontTypeface);
		rank2Text.setTypeface(PreferenceManager.fontTypeface);
		rank1RewardText.setTypeface(PreferenceManager.fontTypeface);
		rank2RewardText.setTypeface(PreferenceManager.fontTypeface);
		finalMatchText.setTypeface(PreferenceManager.fontTypeface);
	}

	/**
	 * Drops the first character and parses the rest, so "s12" gives 12. A rest that is not an
	 * integer, including the empty rest of a one-character input, throws NumberFormatException.
	 */
	private int parseSeatNumber(String input) {
		int seatNo = Integer.parseInt(input.substring(1, input.length()));
		System.out.println(">>>>> seat no::::" + input);
		return seatNo;
	}

	private void leaveTournament(){
		// Cleared before finish so the static field no longer points at this closing instance's
		// handler.
		messageHandler = null;
		finish();
	}

	/**
	 * Applies one seat change: "group" picks the tier arrays and data.sno the index, both read
	 * through parseSeatNumber. Group values other than 1, 2 and 3 are ignored.
	 */
	private void handleSeatUpdate(String data) throws JSONException {

		// Updates arriving while the screen is closing are dropped.
		if (isFinishing()) {
			return;
		}
		JSONObject seatUpdate = new JSONObject(data);
		int group = parseSeatNumber(seatUpdate.getString("group"));
		if (group == 1) {
			int seatNo = parseSeatNumber(seatUpdate.getJSONObject("data").getString("sno"));
			playerNames[seatNo].setText(seatUpdate.getJSONObject("data").getString("un") + "");
			String imageUrl = seatUpdate.getJSONObject("data")
					.getString("pp");
			if (imageUrl.contains("http")) {
				Glide.with(TournamentActivity.this)
						.load(imageUrl)
						.apply(new RequestOptions().placeholder(R.drawable.user_default))
						.into(playerImages[seatNo]);
			} else {
				Glide.with(TournamentActivity.this)
						.load(appData.serverUrl + imageUrl)
						.apply(new RequestOptions().placeholder(R.drawable.user_default))
						.into(playerImages[seatNo]);
			}
			// Only first-round joins are counted. At joinedCount 15 this seat makes 16, so the
			// text briefly reads "waiting for 0 more players." and is then replaced by "starting
			// tournament...".
			joinedCount++;
			waitingText.setText("waiting for " + (16 - joinedCount) + " more players.");
			if(joinedCount == 16){
				waitingText.setText("starting tournament...");
			}
		} else if (group == 2) {
			int seatNo = parseSeatNumber(seatUpdate.getJSONObject("data").getString("sno"));
			quarterPlayerNames[seatNo].setText(seatUpdate.getJSONObject("data").getString("un") + "");
			String imageUrl = seatUpdate.getJSONObject("data")
					.getString("pp");
			if (imageUrl.contains("http")) {
				Glide.with(TournamentActivity.this)
						.load(imageUrl)
						.apply(new RequestOptions().placeholder(R.drawable.user_default))
						.into(quarterPlayerImages[seatNo]);
			} else {
				Glide.with(TournamentActivity.this)
						.load(appData.serverUrl + imageUrl)
						.apply(new RequestOptions().placeholder(R.drawable.user_default))
						.into(quarterPlayerImages[seatNo]);
			}
			// Seats in groups 2 and 3 leave joinedCount unchanged and show the same wait message.
			waitingText.setText("Please wait while other players finishes their games...");
		} else if (group == 3) {
			int seatNo = parseSeatNumber(seatUpdate.getJSONObject("data").getString("sno"));
			finalPlayerNames[seatNo].setText(seatUpdate.getJSONObject("data").getString("un") + "");
			String imageUrl = seatUpdate.getJSONObject("data")
					.getString("pp");
			if (imageUrl.contains("http")) {
				if(getApplicationContext() != null){
					Glide.with(TournamentActivity.this)
							.load(imageUrl)
							.apply(new RequestOptions().placeholder(R.drawable.user_default))
							.into(finalPlayerImages[seatNo]);
				}
			} else {
				if(getApplicationContext() != null){
					Glide.with(TournamentActivity.this)
							.load(appData.serverUrl + imageUrl)
							.apply(new RequestOptions().placeholder(R.drawable.user_default))
							.into(finalPlayerImages[seatNo]);
				}
			}
			waitingText.setText("Please wait while other players finishes their games...");
		}
	}

	/**
	 * Handle reconnect content and action
	 * 
	 * @param data
	 * @throws JSONException
	 */
	private void handleReconnect(String data) throws JSONException {
		// Acts only when sc is 1, IR is present and true, and type is 2. Any other reply leaves
		// roomId unchanged and sends nothing.
		JSONObject loginReply = new JSONObject(data);

		if (loginReply.getInt("sc") == 1) {
			if (loginReply.has("IR")) {
				if (loginReply.getBoolean("IR")) {
					if(loginReply.has("type") && loginReply.getInt("type") == 2){
						// roomId is stored even when tnmtId is absent, so the next populatePlayers
						// call will send a resume-join.
						roomId = loginReply.getJSONObject("data").getString("roomId");
						
						// Without tnmtId, no rejoin request is sent and no loader is shown.
						if(loginReply.getJSONObject("data").has("tnmtId")){
							String tourId = loginReply.getJSONObject("data").getString("tnmtId");
							try{
								loadingIndicator.show("Reconnecting...");
							}catch (Exception e){
								e.printStackTrace();
							}
							gameRequests.sendRejoinTournament(tourId);
						}
					}
				}
			}
		}
	}
}
