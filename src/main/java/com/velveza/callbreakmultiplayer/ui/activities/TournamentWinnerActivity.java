/*
 * Shows the top two winners of a tournament from the JSON passed in the "data" extra: each
 * winner's name, profile picture and chips won. initViews finds the two sets of views by building
 * resource names with an index suffix and sizes their text. onCreate then passes the extra to
 * showWinners, which fills each set from the "winner" array. Without a "data" extra the screen
 * closes at once, and the cancel icon also closes it.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TournamentWinnerActivity extends AppCompatActivity {

    private TextView titleText;
    /**
     * Each array has exactly two slots, matching the loop bound of 2 in initViews and showWinners.
     * Index i holds the views whose resource names end in i.
     */
    private TextView[] winnerLabels = new TextView[2];
    private TextView[] userNameTexts = new TextView[2];
    private TextView[] wonTexts = new TextView[2];
    private TextView[] winChipsTexts = new TextView[2];
    private ImageView cancelImage;
    private ImageView[] raysImages = new ImageView[2];
    private ImageView[] profileBgImages = new ImageView[2];
    private ImageView[] userProfileImages = new ImageView[2];
    private ImageView[] crownImages = new ImageView[2];
    private ImageView[] winChipsIcons = new ImageView[2];

    private AppData appData;

    /**
     * Reads entries 0 and 1 of "winner", and each needs "un", "pp" and "wchips". Fewer than two
     * entries or a missing key throws JSONException, which onCreate only logs, so the first winner
     * stays shown if only the second fails.
     */
    private void showWinners(String data) throws JSONException {
        JSONObject root = new JSONObject(data);
        for (int i = 0; i < 2; i++) {
            this.userNameTexts[i].setText(root.getJSONArray("winner").getJSONObject(i).getString("un"));
            String imageUrl = root.getJSONArray("winner").getJSONObject(i).getString("pp");
            // Relative profile picture paths are prefixed with the app's base address
            if (imageUrl.contains("http")) {
                com.bumptech.glide.Glide.with(this).load(imageUrl).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(this.userProfileImages[i]);
            } else {
                com.bumptech.glide.Glide.with(this).load(this.appData.serverUrl + imageUrl).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(this.userProfileImages[i]);
            }
            this.winChipsTexts[i].setText(this.appData.formatNumber(root.getJSONArray("winner").getJSONObject(i).getLong("wchips")));
        }
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.txtTitle);
        cancelImage = (ImageView) findViewById(R.id.imgCancel);
        for (int i = 0; i < 2; i++) {
            // Names are built per index, for example "txtWinner0" and "txtWinner1", so the layout
            // must declare each name for both indices. getIdentifier returns 0 when a name is not
            // found.
            int winnerId = getResources().getIdentifier("txtWinner" + i, "id", getPackageName());
            int userNameId = getResources().getIdentifier("txtUserName" + i, "id", getPackageName());
            int wonId = getResources().getIdentifier("txtWon" + i, "id", getPackageName());
            int winChipId = getResources().getIdentifier("txtWinChips" + i, "id", getPackageName());
            int raysId = getResources().getIdentifier("imgRays" + i, "id", getPackageName());
            int profileBgId = getResources().getIdentifier("imgProfileBg" + i, "id", getPackageName());
            int userProfileId = getResources().getIdentifier("imgUserProfile" + i, "id", getPackageName());
            int crownId = getResources().getIdentifier("imgCrown" + i, "id", getPackageName());
            int winChipIconId = getResources().getIdentifier("icnWinChips" + i, "id", getPackageName());
            this.winnerLabels[i] = (TextView) findViewById(winnerId);
            this.userNameTexts[i] = (TextView) findViewById(userNameId);
            this.wonTexts[i] = (TextView) findViewById(wonId);
            this.winChipsTexts[i] = (TextView) findViewById(winChipId);
            this.raysImages[i] = (ImageView) findViewById(raysId);
            this.profileBgImages[i] = (ImageView) findViewById(profileBgId);
            this.userProfileImages[i] = (ImageView) findViewById(userProfileId);
            this.crownImages[i] = (ImageView) findViewById(crownId);
            this.winChipsIcons[i] = (ImageView) findViewById(winChipIconId);
            // Text sizes are in pixels scaled from screen width. Only the four text views are
            // sized here; the image views are only looked up.
            this.winnerLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(36));
            this.userNameTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(32));
            this.wonTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(28));
            this.winChipsTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(28));
        }
        this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(48));
        this.titleText.setText(Html.fromHtml("<b><u>TOURNAMENT WINNER</u></b>"));
        this.cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TournamentWinnerActivity.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament_winner);
        this.appData = AppData.getInstance();
        initViews();
        try {
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("data")) {
                    showWinners(getIntent().getExtras().getString("data"));
                    // The returns stop the closing finish below from running after a successful
                    // bind, so only a null extras bundle reaches that call.
                    return;
                } else {
                    finish();
                    return;
                }
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
