/*
 * Shows the weekly winners screen: up to three winner slots, each with name, won chips, picture
 * and prize, plus a row for the current user. onCreate looks up and sizes the views, then fills
 * them from the JSON string in the intent extra "data". Tapping the this-week or last-week tab
 * sends a request through GameRequests. The reply comes back as message 1024 to the handler that
 * onResume registers on the shared ServerConnection, and showWinnerData refills the same views
 * from it. selectedWeek records which week's data was last requested or shown, so repeated taps on
 * the same tab send nothing.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;
import app.socket.ServerConnection;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeeklyWinner extends AppCompatActivity implements View.OnClickListener
{
	private LayoutHelper layoutHelper;
	private Handler messageHandler;
	/**
	 * Shared connection singleton; onResume points its replies at messageHandler, so week requests
	 * sent from onClick are answered here.
	 */
	private ServerConnection socketHelper;
	/**
	 * Per-activity loading dialog, shown before each week request and hidden when the reply
	 * arrives.
	 */
	private LoaderDialog progressHelper;
	private AppData appData;
	private GameRequests gameRequests;
	
	private LinearLayout filterLayout, winnersLayout, userLayout, prizeInfoLayout;
	private TextView titleText, thisWeekText, lastWeekText, userNameText, userWonChipsText;
	private ImageView cancelImage, userChipsImage;
	private View headerLine1View, headerLine2View;
	private CircleImageView userProfileImage;
	
	/**
	 * Index i in each of these parallel arrays is winner slot i, bound to layout ids ending in i.
	 * The fixed length of 3 is also the bound showWinnerData uses when clearing unused slots.
	 */
	private LinearLayout[] winnerLayouts=new LinearLayout[3];
	private TextView[] winnerNameTexts=new TextView[3];
	private RelativeLayout[] wonUserLayouts=new RelativeLayout[3];
	private ImageView[] winnerPicImages=new ImageView[3];
	private LinearLayout[] winnerChipsLayouts=new LinearLayout[3];
	private ImageView[] winnerChipsImages=new ImageView[3];
	private TextView[] winnerChipsTexts=new TextView[3];
	private LinearLayout[] winnerPrizeLayouts=new LinearLayout[3];
	private FrameLayout[] trophyFrames=new FrameLayout[3];
	private TextView[] prizeNumberTexts=new TextView[3];
	private LinearLayout[] winnerChipsPrizeLayouts=new LinearLayout[3];
	private ImageView[] winnerChipsPrizeImages=new ImageView[3];
	private TextView[] winnerChipsPrizeTexts=new TextView[3];

	/**
	 * 2 selects this week and 1 selects last week. It is the value passed to sendWeeklyWinnersRequest.
	 * It starts at 2, so the intent data is treated as this week's and tapping "this week" first
	 * sends no request.
	 */
	private int selectedWeek=2;

	/**
	 * Must run before any sizing or data binding, because every later method reads these fields;
	 * onCreate calls it first.
	 */
	private void findViews(){
		cancelImage=(ImageView)findViewById(R.id.imgCancel);
		
		titleText=(TextView)findViewById(R.id.txtTitle);
		
		thisWeekText=(TextView)findViewById(R.id.txtThisWeek);
		lastWeekText=(TextView)findViewById(R.id.txtLastWeek);
		
		filterLayout=(LinearLayout)findViewById(R.id.filterLinear);

		winnersLayout=(LinearLayout)findViewById(R.id.winnersLayout);
		userLayout=(LinearLayout)findViewById(R.id.userLinear);
		prizeInfoLayout=(LinearLayout)findViewById(R.id.prizeInfoLinear);
		LinearLayout userChipsLayout=(LinearLayout)findViewById(R.id.userChipsLayout);
		userProfileImage=(CircleImageView)findViewById(R.id.imgUserProfile);
		userNameText=(TextView)findViewById(R.id.txtUserName);
		userChipsImage=(ImageView)findViewById(R.id.imgUserChips);
		userWonChipsText=(TextView)findViewById(R.id.txtUserWonChips);
		
		headerLine1View=(View)findViewById(R.id.headerLine1);
		headerLine2View=(View)findViewById(R.id.headerLine2);
		
		// Each slot's ids are found by name, e.g. i=1 looks up "winnerLinear1" and
		// "txtWinnerName1", so the layout must define every one of these names with suffixes 0, 1
		// and 2.
		for(int i=0;i<3;i++){
			int winnerLayoutId=
					this.getResources().getIdentifier("winnerLinear"+i, "id", this.getPackageName());
			int winnerNameTextId=
					this.getResources().getIdentifier("txtWinnerName"+i, "id", this.getPackageName());
			int wonUserLayoutId=
					this.getResources().getIdentifier("wonUserLayout"+i, "id", this.getPackageName());
			int winnerPicImageId=
					this.getResources().getIdentifier("imgWinnerPic"+i, "id", this.getPackageName());
			int winnerChipsLayoutId=
					this.getResources().getIdentifier("winnerChipsLayout"+i, "id", this.getPackageName());
			int winnerChipsImageId=
					this.getResources().getIdentifier("imgWinnerChips"+i, "id", this.getPackageName());
			int winnerChipsTextId=
					this.getResources().getIdentifier("txtWinnerChips"+i, "id", this.getPackageName());
			int winnerPrizeLayoutId=
					this.getResources().getIdentifier("winnerPrizeLayout"+i, "id", this.getPackageName());
			int trophyFrameId=
					this.getResources().getIdentifier("trophyFrame"+i, "id", this.getPackageName());
			int prizeNumberTextId=
					this.getResources().getIdentifier("txtPrizeNumber"+i, "id", this.getPackageName());
			int winnerChipsPrizeLayoutId=this.getResources().
					getIdentifier("winnerChipsPrizeLayout"+i, "id", this.getPackageName());
			int winnerChipsPrizeImageId=
					this.getResources().getIdentifier("imgWinnerChipsPrize"+i, "id", this.getPackageName());
			int winnerChipsPrizeTextId=
					this.getResources().getIdentifier("txtWinnerChipsPrize"+i, "id", this.getPackageName());

			winnerLayouts[i]=(LinearLayout)findViewById(winnerLayoutId);
			winnerNameTexts[i]=(TextView)findViewById(winnerNameTextId);

			wonUserLayouts[i]=(RelativeLayout) findViewById(wonUserLayoutId);
			winnerPicImages[i]=(ImageView)findViewById(winnerPicImageId);

			winnerChipsLayouts[i]=(LinearLayout)findViewById(winnerChipsLayoutId);
			winnerChipsImages[i]=(ImageView)findViewById(winnerChipsImageId);
			winnerChipsTexts[i]=(TextView)findViewById(winnerChipsTextId);

			winnerPrizeLayouts[i]=(LinearLayout)findViewById(winnerPrizeLayoutId);
			trophyFrames[i]=(FrameLayout)findViewById(trophyFrameId);
			prizeNumberTexts[i]=(TextView)findViewById(prizeNumberTextId);
			winnerChipsPrizeLayouts[i]=(LinearLayout)findViewById(winnerChipsPrizeLayoutId);
			winnerChipsPrizeImages[i]=(ImageView)findViewById(winnerChipsPrizeImageId);
			winnerChipsPrizeTexts[i]=(TextView)findViewById(winnerChipsPrizeTextId);
			
			// Called only after all of slot i's views are stored, since setupWinnerItem reads them
			// through the arrays.
			setupWinnerItem(i);
		}	

		titleText.setText(Html.fromHtml("<b><u>WEEKLY WINNER</u></b>"));

		thisWeekText.setOnClickListener(this);
		lastWeekText.setOnClickListener(this);
		cancelImage.setOnClickListener(this);
	}

	/**
	 * Builds the callback that receives socket messages. Until onResume registers it on the
	 * connection, week replies are not delivered here.
	 */
	private void initMessageHandler(){
		messageHandler=new Handler(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg){
				// message id of the server's response
				if(msg.what==1024){
					try{
						// A failure to hide the dialog is only printed, so the reply is still
						// parsed and shown.
						progressHelper.hide();
					} catch(Exception e){
						e.printStackTrace();
					}
					try{
						// The reply body is the message object's string form and has the same
						// shape as the intent data: "sc", "data", "prize" and "cwchips" or
						// "lwchips".
						JSONObject jsonObject=new JSONObject(msg.obj.toString());
						// status code 1 marks success
						if(jsonObject.getInt("sc")==1){
							showWinnerData(jsonObject);
						} else{
							// No week is taken as selected, so a tap on either tab asks again.
							selectedWeek=0;
							Toast.makeText(WeeklyWinner.this, "Problem occurred, Try again",
									Toast.LENGTH_LONG).show();
						}
					} catch(JSONException e){
						// Also reached when showWinnerData throws part-way, for example on a
						// missing key, so some slots may already hold new data when the toast
						// appears.
						e.printStackTrace();
						selectedWeek=0;
						Toast.makeText(WeeklyWinner.this, "Problem occurred, Try again",
								Toast.LENGTH_LONG).show();
					}
				}
				// Returning false lets Handler.handleMessage run next, but this Handler doesn't
				// override it, so nothing more happens.
				return false;
			}
		});
	}

	/**
	 * Each size and margin is a design value passed through PreferenceManager's scaling helpers
	 * before LayoutHelper applies it to the view.
	 */
	private void applyLayoutParams(){
		layoutHelper.setViewParams(filterLayout, PreferenceManager.getScaledHeight(800),
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
		layoutHelper.setViewParams(winnersLayout, PreferenceManager.getScaledHeight(700),
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 
				PreferenceManager.getScaledWidth(10), 0, 0);
		layoutHelper.setViewParams(userLayout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.getScaledHeight(40), 
				PreferenceManager.getScaledWidth(20), PreferenceManager.getScaledWidth(40), 0);
		layoutHelper.setViewParams(prizeInfoLayout, PreferenceManager.getScaledHeight(700),
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 
				PreferenceManager.getScaledWidth(20), 0, 0);
		
		layoutHelper.setViewParams(titleText, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 
				PreferenceManager.getScaledWidth(15), 0, 0);
		
		layoutHelper.setViewParams(userProfileImage, PreferenceManager.getScaledHeight(90),
				PreferenceManager.getScaledHeight(90), 0, 
				0, PreferenceManager.getScaledHeight(10), 0);
		layoutHelper.setViewParams(userChipsImage, PreferenceManager.getScaledHeight(35),
				PreferenceManager.getScaledHeight(35), 0, 
				0, PreferenceManager.getScaledWidth(5), 0);
		
		// Both header lines get identical scaled values apart from one margin argument, which is
		// 15 for the first and 0 for the second.
		layoutHelper.setViewParams(headerLine1View, ViewGroup.LayoutParams.MATCH_PARENT,
				PreferenceManager.getScaledHeight(2), PreferenceManager.getScaledHeight(170), 
				PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledHeight(170), 0);
		layoutHelper.setViewParams(headerLine2View, ViewGroup.LayoutParams.MATCH_PARENT,
				PreferenceManager.getScaledHeight(2), PreferenceManager.getScaledHeight(170), 
				0, PreferenceManager.getScaledHeight(170), 0);
		
		layoutHelper.setViewParams(cancelImage, PreferenceManager.getScaledHeight(70),
				PreferenceManager.getScaledHeight(70), 0, 
				PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15), 0);
	}

	/**
	 * Sizes are given in COMPLEX_UNIT_PX, so the already scaled float is used as raw pixels and is
	 * not multiplied again by display density or font scale.
	 */
	private void applyTextSizes(){
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				PreferenceManager.getScaledWidthFloat(48));

		thisWeekText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				PreferenceManager.getScaledWidthFloat(30));
		lastWeekText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				PreferenceManager.getScaledWidthFloat(30));

		userNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				PreferenceManager.getScaledWidthFloat(28));
		userWonChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				PreferenceManager.getScaledWidthFloat(24));
	}
	
	/**
	 * Tab taps only act when the tab differs from selectedWeek. Example: with selectedWeek 2,
	 * tapping this week does nothing; after a failed reply sets it to 0, the same tap sends a
	 * request again.
	 */
	@Override
	public void onClick(View view){
		if(view==thisWeekText){
			if(selectedWeek!=2){
				selectedWeek=2;

				// The chosen tab gets the header background and white text, and the other tab is
				// cleared to no background and gold text.
				thisWeekText.setBackgroundResource(R.drawable.score_header);
				lastWeekText.setBackgroundResource(0);

				thisWeekText.setTextColor(getResources().getColor(R.color.white));
				lastWeekText.setTextColor(getResources().getColor(R.color.gold));

				try{
					progressHelper.show("Getting this week data...");
				} catch(Exception e){
					e.printStackTrace();
				}
				// Sends 2 for this week. The reply goes to messageHandler, which hides the dialog
				// opened above.
				gameRequests.sendWeeklyWinnersRequest(selectedWeek);
			}

		} else if(view==lastWeekText){
			if(selectedWeek!=1){
				selectedWeek=1;

				lastWeekText.setBackgroundResource(R.drawable.score_header);
				thisWeekText.setBackgroundResource(0);
				thisWeekText.setTextColor(getResources().getColor(R.color.gold));
				lastWeekText.setTextColor(getResources().getColor(R.color.white));

				try{
					progressHelper.show("Getting last week data...");
				} catch(Exception e){
					e.printStackTrace();
				}
				// Sends 1 for last week, answered through the same handler path as the this-week
				// request.
				gameRequests.sendWeeklyWinnersRequest(selectedWeek);
			}

		} else if(view==cancelImage){
			WeeklyWinner.this.finish();
		}
	}

	/**
	 * Order matters here: views are found and sized first, the handler is built before onResume
	 * registers it, and only then is the intent data bound.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_weekly_winner);

		this.layoutHelper=LayoutHelper.getInstance();

		this.socketHelper=ServerConnection.getInstance();
		this.appData=AppData.getInstance();
		this.gameRequests=GameRequests.getInstance();

		// Created here, before onResume passes it to the connection's attach call.
		this.progressHelper=new LoaderDialog(WeeklyWinner.this);

		findViews();

		initMessageHandler();
		applyLayoutParams();
		applyTextSizes();

		try{
			// The extra holds the first week's data as a JSON string. A parse or key error is only
			// printed, which leaves the views as the layout and setup defined them.
			JSONObject jsonObject=new JSONObject(getIntent().getExtras().getString("data"));
			showWinnerData(jsonObject);
		} catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs on every resume, so after another screen has used the shared connection, its replies
	 * again go to this screen's handler.
	 */
	@Override
	protected void onResume(){
		super.onResume();

		this.socketHelper.attach(WeeklyWinner.this, progressHelper);
		this.socketHelper.setHandler(messageHandler);
	}	
	
	/**
	 * Sizes and text sizes for winner slot arrayId. The trophy frame and prize picture are fixed
	 * squares built from scaled heights.
	 */
	private void setupWinnerItem(int arrayId){
		layoutHelper.setViewParams(winnerLayouts[arrayId], ViewGroup.LayoutParams.MATCH_PARENT,
				PreferenceManager.getScaledWidth(290), 
				PreferenceManager.getScaledHeight(10), 0, 
				PreferenceManager.getScaledHeight(10), 0);
		
		layoutHelper.setViewParams(wonUserLayouts[arrayId], ViewGroup.LayoutParams.MATCH_PARENT,
				PreferenceManager.getScaledWidth(240), 
				0, PreferenceManager.getScaledHeight(10), 0, 0);
		layoutHelper.setViewParams(winnerPicImages[arrayId], ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.getScaledHeight(27),
				PreferenceManager.getScaledWidth(22), PreferenceManager.getScaledHeight(27),
				PreferenceManager.getScaledWidth(13));
		
		layoutHelper.setViewParams(winnerChipsLayouts[arrayId], ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0,
				PreferenceManager.getScaledWidth(25));
		layoutHelper.setViewParams(winnerChipsImages[arrayId], PreferenceManager.getScaledHeight(35),
				PreferenceManager.getScaledHeight(35), 0, 0, 
				PreferenceManager.getScaledWidth(8), 0);
		
		layoutHelper.setViewParams(trophyFrames[arrayId], PreferenceManager.getScaledHeight(55),
				PreferenceManager.getScaledHeight(55), 0, 0, 0, 0);

		layoutHelper.setViewParams(prizeNumberTexts[arrayId], ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, PreferenceManager.getScaledWidth(10));
		layoutHelper.setViewParams(winnerChipsPrizeImages[arrayId], PreferenceManager.getScaledHeight(30),
				PreferenceManager.getScaledHeight(30), 0, 0, PreferenceManager.getScaledWidth(5), 0);

		winnerNameTexts[arrayId].setTextSize(TypedValue.COMPLEX_UNIT_PX,
				PreferenceManager.getScaledWidthFloat(28));
		winnerChipsTexts[arrayId].setTextSize(TypedValue.COMPLEX_UNIT_PX,
				PreferenceManager.getScaledWidthFloat(26));
		winnerChipsPrizeTexts[arrayId].setTextSize(TypedValue.COMPLEX_UNIT_PX,
				PreferenceManager.getScaledWidthFloat(24));
		prizeNumberTexts[arrayId].setTextSize(TypedValue.COMPLEX_UNIT_PX,
				PreferenceManager.getScaledWidthFloat(22));
	}
	
	/**
	 * Fills the winner slots and the user row from one JSON object. A JSONException thrown
	 * part-way leaves earlier slots updated and later ones as they were.
	 */
	private void showWinnerData(JSONObject jsonObject) throws JSONException{
		// "data" holds one object per winner with "un", "pp" and either "cwchips" or "lwchips".
		// "prize" holds one number per slot in the same order.
		JSONArray winnerChipsArray=jsonObject.getJSONArray("data");
		JSONArray chipsPrizeArray=jsonObject.getJSONArray("prize");
		
		// Slots beyond the array length are emptied, so they don't keep another week's winners.
		for(int i=winnerChipsArray.length();i<winnerNameTexts.length;i++){
			winnerNameTexts[i].setText("");
			winnerChipsTexts[i].setText("");
			winnerPicImages[i].setImageResource(R.drawable.user_default_square);
			winnerChipsPrizeTexts[i].setText("");
		}
		// Example: with two entries, slot 2 was blanked above and slots 0 and 1 are filled here.
		for(int i=0;i<winnerChipsArray.length();i++){
			winnerNameTexts[i].setText(winnerChipsArray.getJSONObject(i).getString("un"));
			
			// If an entry has no "cwchips", getLong("lwchips") must succeed or it throws and ends
			// the fill at this slot.
			if(winnerChipsArray.getJSONObject(i).has("cwchips")){
				winnerChipsTexts[i].setText(""+appData.formatNumber(
						winnerChipsArray.getJSONObject(i).getLong("cwchips")));
			} else{
				winnerChipsTexts[i].setText(""+appData.formatNumber(
						winnerChipsArray.getJSONObject(i).getLong("lwchips")));
			}
			
			String profilePic=winnerChipsArray.getJSONObject(i).getString("pp");
			// A value containing "http" is used as given. Any other value is prefixed with
			// appData.serverUrl.
			if(profilePic.contains("http")){
				// The placeholder shows the default picture while loading, the same one that
				// cleared slots get.
				com.bumptech.glide.Glide.with(this).load(profilePic)
				.apply(new RequestOptions().placeholder(R.drawable.user_default_square))
				.into(winnerPicImages[i]);
			} else{
				com.bumptech.glide.Glide.with(this).load(appData.serverUrl+profilePic)
				.apply(new RequestOptions().placeholder(R.drawable.user_default_square)).into(winnerPicImages[i]);
			}
			
			// The prize at index i goes with winner i, so "prize" needs at least as many entries
			// as "data", or getLong throws.
			winnerChipsPrizeTexts[i].setText(""+appData.formatNumber(
					chipsPrizeArray.getLong(i)));
		}
		
		// The user row comes from locally stored preferences, not from the reply; only the user's
		// chip count below is read from the JSON.
		userNameText.setText(PreferenceManager.getUserName());
		// The same "http" rule as for winners decides whether serverUrl is prepended, but no
		// placeholder is set here.
		if(PreferenceManager.getProfilePic().contains("http")){
			com.bumptech.glide.Glide.with(this).load(PreferenceManager.getProfilePic()).into(userProfileImage);
		} else{
			com.bumptech.glide.Glide.with(this).load(appData.serverUrl+PreferenceManager.getProfilePic()).into(userProfileImage);
		}
		
		// The top-level "cwchips" or "lwchips" is the current user's own chip count; if neither is
		// present, getLong throws after every other view has been filled.
		if(jsonObject.has("cwchips")){
			userWonChipsText.setText(""+appData.formatNumber(jsonObject.getLong("cwchips")));
		} else{
			userWonChipsText.setText(""+appData.formatNumber(jsonObject.getLong("lwchips")));
		}
	}
}
