/*
 * Shows a per-round scoreboard for four seats, filled from a JSON string in the launching intent's
 * "data" extra and from the static playerInfo map. onCreate must run initializes() before
 * showScores(), because showScores writes into the views that initializes() looked up and stored
 * in the arrays. showScores adds up each seat's rounds and marks the winning seat with a spinning
 * glow. It then either shows a close button or starts a countdown that finishes the activity. The
 * timer and its seconds counter are shared by startTimerFunction, its UI-thread tick and
 * onDestroy.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.models.PlayerInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreBoard extends AppCompatActivity {
	private final RelativeLayout[] seatLayouts = new RelativeLayout[4];
	/**
	 * Must be filled before this activity is created, with keys "s" plus the seat index (s0 to
	 * s3). A null map or a missing key throws inside the try block in initializes(), which leaves
	 * that seat's picture and name unset.
	 */
	public static HashMap<String, PlayerInfo> playerInfo;
	/**
	 * Indexed as [round][seat]: five round rows by four seat columns.
	 */
	private final TextView[][] txtScores = new TextView[5][4];
	private final TextView[] txtTotalScores = new TextView[4];
	private final TextView[] txtRounds = new TextView[5];
	private final CircleImageView[] imgUsers = new CircleImageView[4];
	private final ImageView[] imgUserWinGlows = new ImageView[4];
	private TextView txtTitle;
	private LinearLayout scoreBoardMainLayout;
	private ImageView imgCancel;
	private Timer timer;
	/**
	 * Seconds left in the countdown; set in startTimerFunction, then read and decremented only by
	 * the UI-thread tick.
	 */
	private int sec = 0;
	private LayoutHelper viewScaler;
	private TextView txtStartTimer;

	public ScoreBoard() {
		// Make sure the shared AppData instance exists
		AppData.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score_board);
		viewScaler = LayoutHelper.getInstance();
		initializes();
		showScores();
	}

	/**
	 * Looks up per-seat and per-round views by building resource id names at runtime (for example
	 * "seatLayout2" or "scoreColumn3") and resolving them with getIdentifier. Then applies scaled
	 * text sizes and the shared font to them.
	 */
	private void initializes() {
		scoreBoardMainLayout = findViewById(R.id.scoreBoardMainLayout);
		txtTitle = findViewById(R.id.txtScoreBoardTitle);
		txtStartTimer = findViewById(R.id.txtGameStartTimer);
		imgCancel = findViewById(R.id.imgCancel);
		viewScaler.setSizeAndMargins(scoreBoardMainLayout, -1, -1, PreferenceManager.scaleHeight(140),
				PreferenceManager.scaleHeight(40), PreferenceManager.scaleHeight(140), PreferenceManager.scaleHeight(40));

		for (int i = 0; i < 4; i++) {
			String k = "s" + i;
			// getIdentifier returns 0 for an unknown name, so the layout must define
			// seatLayout0..3, txtTotalScore0..3, imgUserProfile0..3 and imgUserGlow0..3 for these
			// lookups to find views.
			int id = getResources().getIdentifier("seatLayout" + i, "id", getPackageName());
			int totalScoreId = getResources().getIdentifier("txtTotalScore" + i, "id", getPackageName());
			int profileImageId = getResources().getIdentifier("imgUserProfile" + i, "id", getPackageName());
			int glowId = getResources().getIdentifier("imgUserGlow" + i, "id", getPackageName());

			seatLayouts[i] = findViewById(id);
			imgUserWinGlows[i] = findViewById(glowId);
			imgUsers[i] = findViewById(profileImageId);
			CircleImageView img = imgUsers[i];
			TextView txtPlayerName = seatLayouts[i].findViewById(R.id.txtUserName);
			txtTotalScores[i] = findViewById(totalScoreId);
			txtPlayerName.setTextSize(0, PreferenceManager.scaleWidthF(26));
			txtTotalScores[i].setTextSize(0, PreferenceManager.scaleWidthF(28));
			txtTotalScores[i].setTypeface(PreferenceManager.fontTypeface);
			txtPlayerName.setTypeface(PreferenceManager.fontTypeface);
			viewScaler.setSize(img, PreferenceManager.scaleHeight(100), PreferenceManager.scaleHeight(100));

			// The catch covers a null map or a missing seat key, so one absent player does not
			// stop the remaining seats from being set up.
			try {
				Glide.with(this).load(playerInfo.get(k).getProfilePic()).into(img);
				txtPlayerName.setText(playerInfo.get(k).getName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		for (int y = 0; y < 5; y++) {
			int rowId = getResources().getIdentifier("row" + y, "id", getPackageName());
			// Every row reuses the same inner ids (row, roundLayout, scoreColumnN, txtScore), so
			// each lookup is scoped to the view found by that row's own "rowN" id.
			LinearLayout rowLayout = findViewById(rowId).findViewById(R.id.row);

			RelativeLayout roundLayout = rowLayout.findViewById(R.id.roundLayout);

			txtRounds[y] = roundLayout.findViewById(R.id.txtRound);
			txtRounds[y].setText("Round " + (y + 1));
			txtRounds[y].setTextSize(0, PreferenceManager.scaleWidthF(26));
			txtRounds[y].setTypeface(PreferenceManager.fontTypeface);

			for (int x = 0; x < 4; x++) {
				String xSeatID = "scoreColumn" + x;

				int xID = getResources().getIdentifier(xSeatID, "id", getPackageName());
				RelativeLayout seatLayout = rowLayout.findViewById(xID);

				txtScores[y][x] = seatLayout.findViewById(R.id.txtScore);
				txtScores[y][x].setTextSize(0, PreferenceManager.scaleWidthF(26));
				txtScores[y][x].setTypeface(PreferenceManager.fontTypeface);
				// Score cells start hidden; showScores reveals only the rounds present in the
				// data.
				txtScores[y][x].setVisibility(View.GONE);
			}
		}

		txtTitle.setText(Html.fromHtml("<b><u>" + "SCOREBOARD" + "</u></b>"));
		txtTitle.setTextSize(0, PreferenceManager.scaleWidthF(48));
		txtStartTimer.setTextSize(0, PreferenceManager.scaleWidthF(34));

		txtTitle.setTypeface(PreferenceManager.fontTypeface);
		txtStartTimer.setTypeface(PreferenceManager.fontTypeface);

		viewScaler.setSizeAndMargins(imgCancel, PreferenceManager.scaleHeight(80), PreferenceManager.scaleHeight(80), 0,
				PreferenceManager.scaleHeight(15), PreferenceManager.scaleHeight(15), 0);
		// The button is only visible when the data carries no "time", so a counting-down
		// scoreboard cannot be closed by hand.
		imgCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScoreBoard.this.finish();
			}
		});
	}

	/**
	 * Takes the digit after the first character of a two-character seat key, for example "s2"
	 * gives 2. Any other length returns 0, which sends the glow to seat 0.
	 */
	private int parseSeatIndex(String s) {
		int r = 0;
		if (s.length() == 2) {
			r = Integer.parseInt(s.substring(1, s.length()));
		}

		return r;
	}

	/**
	 * Expects data.data.score to be an array of round objects with numeric keys s0..s3. A
	 * JSONException from a missing key or a non-numeric value skips every remaining step, so
	 * neither the timer nor the winner glow is set up.
	 */
	private void showScores() {
		JSONObject data = null;
		try {
			data = new JSONObject(getIntent().getExtras().getString("data"));

			JSONArray allScores = data.getJSONObject("data").getJSONArray("score");
			float[] totalScores = new float[4];

			// Only five round rows exist, so the score array must hold at most five entries.
			for (int i = 0; i < allScores.length(); i++) {
				txtRounds[i].setVisibility(View.VISIBLE);

				for (int j = 0; j < 4; j++) {
					String k = "s" + j;
					double score = allScores.getJSONObject(i).getDouble(k);
					// String concatenation prints the double in its default form, so 3 shows as
					// "3.0" and -2.5 as "-2.5".
					txtScores[i][j].setText(score + "");
					txtScores[i][j].setVisibility(View.VISIBLE);
					if (score < 0) {
						txtScores[i][j].setTextColor(getResources().getColor(R.color.gold));
					}

					// Running total kept as a float. For example, rounds of 3.1 and -4.0 sum to
					// about -0.9, which the last round prints as "-0.90".
					totalScores[j] = (float) ((totalScores[j]) + (allScores.getJSONObject(i).getDouble(k)));

					// Totals are written once, after the final round is added, so an empty score
					// array leaves the total labels unchanged. String.format uses the default
					// locale, so the decimal separator can differ by device.
					if (i == allScores.length() - 1) {
						txtTotalScores[j].setText(String.format("%.2f", totalScores[j]));
					}
				}
			}

			// startTimerFunction treats "time" as milliseconds.
			if (data.getJSONObject("data").has("time")) {
				startTimerFunction(data.getJSONObject("data").getInt("time"));
				imgCancel.setVisibility(View.GONE);
			} else {
				txtStartTimer.setVisibility(View.GONE);
				imgCancel.setVisibility(View.VISIBLE);
			}

			if (data.getJSONObject("data").has("winner")) {
				String strWinnerSeat = data.getJSONObject("data").getString("winner");

				// An empty winner string leaves every glow hidden.
				if (strWinnerSeat != null && !strWinnerSeat.equalsIgnoreCase("")) {
					int winnerSeat = parseSeatIndex(strWinnerSeat);

					showWinningGlow(winnerSeat);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels any earlier timer and turns milliseconds into whole seconds by integer division
	 * (4500 gives 4). For 3000, the ticks show 3, 2 and 1, and the fourth tick, about four seconds
	 * in, finishes the activity.
	 */
	private void startTimerFunction(int time) {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		sec = time / 1000;

		timer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				// TimerTask runs on the Timer's background thread, so views and sec are touched
				// only inside this UI-thread runnable.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (sec <= 0) {
							try {
								if (timer != null) {
									timer.cancel();
									timer = null;
								}

								txtStartTimer.setText("");

								ScoreBoard.this.finish();
								// No enter animation for the screen underneath; the scoreboard
								// slides out to the right.
								overridePendingTransition(0, android.R.anim.slide_out_right);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							txtStartTimer.setVisibility(View.VISIBLE);
							txtStartTimer.setText("New game will start in " + sec + " second(s)");
						}

						// The decrement comes after the text update, so each tick displays the
						// value it started with.
						sec--;
					}
				});
			}
		};
		// First tick after one second, then one every 1000 ms.
		timer.schedule(timerTask, 1000, 1000);
	}

	/**
	 * Spins the seat's glow image without end around its own centre, one full turn per second at a
	 * steady speed, and enlarges it 2.5 times. id is the seat index from parseSeatIndex.
	 */
	private void showWinningGlow(int id) {
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());

		imgUserWinGlows[id].setVisibility(View.VISIBLE);
		imgUserWinGlows[id].setScaleX(2.5f);
		imgUserWinGlows[id].setScaleY(2.5f);
		imgUserWinGlows[id].startAnimation(rotate);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so that no later tick calls finish or touches views after the
		// activity is destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
