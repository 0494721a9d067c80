/*
 * Shows two tournaments side by side from the JSON passed in the "data" extra and lets the player
 * join either one. onCreate sets up the views, text styles and reply handler, then bindTournaments
 * fills both cards and stores their ids; without a "data" extra the screen closes. Tapping an
 * Enter Now button shows a loader and sends the matching id through GameRequests, and the reply
 * comes back as message 1045 to the handler that onResume hands to ServerConnection. A successful
 * join moves on to TournamentActivity. Code 501 offers a chips purchase that ends in ChipsStore
 * through message 1020, and any other code shows the server's message.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.socket.ServerConnection;
import app.popups.RejoinPopup;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TournamentSelectionActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * tournamentId1 and tournamentId2 are only assigned in bindTournaments. They come from "_id" of the first
     * and second entries of the "data" array.
     */
    private String tournamentId1;
    private String tournamentId2;

    private ImageView cancelImage;
    private LayoutHelper layoutHelper;
    private GameRequests gameRequests;
    private ServerConnection serverConnection;
    private RejoinPopup rejoinPopup;
    private AppData appData;
    private LoaderDialog loaderDialog;
    /**
     * Built by initHandler and passed to ServerConnection in onResume; it acts only on message
     * codes 1045 and 1020 and ignores every other code.
     */
    private Handler handler;


    private TextView titleText;
    private TextView betAmount1Text;
    private TextView betAmount2Text;
    private TextView betAmountValue1Text;
    private TextView betAmountValue2Text;
    private TextView winnersReward1Text;
    private TextView winnersReward2Text;
    private TextView reward1Player1Text;
    private TextView reward1Player2Text;
    private TextView reward2Player1Text;
    private TextView reward2Player2Text;
    private TextView label1Player1Text;
    private TextView label1Player2Text;
    private TextView label2Player1Text;
    private TextView label2Player2Text;
    private TextView onlinePlayers1Text;
    private TextView onlinePlayers2Text;
    private Button enterNow1Button;
    private Button enterNow2Button;

    private void initViews() {
        cancelImage = (ImageView) findViewById(R.id.imgCancel);
        titleText = (TextView) findViewById(R.id.txtTitle);
        betAmount1Text = (TextView) findViewById(R.id.txtBetAmount1);
        betAmount2Text = (TextView) findViewById(R.id.txtBetAmount2);
        betAmountValue1Text = (TextView) findViewById(R.id.txtBetAmountValue1);
        betAmountValue2Text = (TextView) findViewById(R.id.txtBetAmountValue2);
        winnersReward1Text = (TextView) findViewById(R.id.txtWinnersReward1);
        winnersReward2Text = (TextView) findViewById(R.id.txtWinnersReward2);
        reward1Player1Text = (TextView) findViewById(R.id.txtReward1Player1);
        reward1Player2Text = (TextView) findViewById(R.id.txtReward1Player2);
        reward2Player1Text = (TextView) findViewById(R.id.txtReward2Player1);
        reward2Player2Text = (TextView) findViewById(R.id.txtReward2Player2);
        label1Player1Text = (TextView) findViewById(R.id.txt1Player1);
        label1Player2Text = (TextView) findViewById(R.id.txt1Player2);
        label2Player1Text = (TextView) findViewById(R.id.txt2Player1);
        label2Player2Text = (TextView) findViewById(R.id.txt2Player2);
        onlinePlayers1Text = (TextView) findViewById(R.id.txtOnlinePlayers1);
        onlinePlayers2Text = (TextView) findViewById(R.id.txtOnlinePlayers2);
        enterNow1Button = (Button) findViewById(R.id.btnEnterNow1);
        enterNow2Button = (Button) findViewById(R.id.btnEnterNow2);
        // Both size arguments are height scaling of 80, so the cancel icon gets equal dimensions,
        // while its two non-zero margins use width scaling of 15. layoutHelper must already be
        // set, which onCreate does before calling this.
        layoutHelper.setSizeAndMargins(cancelImage, PreferenceManager.getScaledHeight(80), PreferenceManager.getScaledHeight(80), 0, PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15), 0);
        titleText.setText(Html.fromHtml("<b><u>TOURNAMENT<u><b>"));

        // The activity itself listens for all three controls, and onClick tells them apart by
        // comparing view references.
        enterNow1Button.setOnClickListener(this);
        enterNow2Button.setOnClickListener(this);
        cancelImage.setOnClickListener(this);
    }

    private void initHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Server response to a tournament join request
                if (msg.what == 1045) {
                    try {
                        // The loader shown by onClick is hidden before the reply is parsed, so it
                        // goes away even if the JSON is malformed; a failure while hiding is only
                        // logged.
                        loaderDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());

                        // The whole raw reply text is forwarded to TournamentActivity, and finish
                        // removes this screen so going back from the tournament does not return
                        // here. If the reply has no "sc" key, getInt throws and the JSONException
                        // catch below only logs it.
                        if (json.getInt("sc") == 1) {
                            Intent intent = new Intent(TournamentSelectionActivity.this, TournamentActivity.class);
                            intent.putExtra("data", msg.obj.toString());
                            startActivity(intent);
                            finish();
                        } else if (json.getInt("sc") == 501) {
                            // The popup text comes from the reply's "Message" key, and it is read
                            // before showRejoin runs, so a reply without that key ends in the
                            // JSONException catch and no popup appears.
                            rejoinPopup.showRejoin("Alert", json.getString("Message"), "Buy Chips", "Cancel");
                            rejoinPopup.setListener(new RejoinPopup.ButtonCallback() {
                                @Override
                                public void onPositive(Dialog d) {
                                    try {
                                        d.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // The loader is shown again because the chips list request
                                        // is another round trip, and the 1020 branch hides it.
                                        loaderDialog.show("Getting chips data...");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The reply arrives as what 1020 below, which opens ChipsStore.
                                    gameRequests.sendChipsList();
                                }

                                @Override
                                public void onNegative(Dialog d) {
                                    try {
                                        d.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // Any other code shows the server message with an Ok button and an
                            // empty second label. Both callbacks only dismiss the dialog, which
                            // leaves the user on this screen to pick again.
                            rejoinPopup.showRejoin("Alert", json.getString("Message"), "Ok", "");
                            rejoinPopup.setListener(new RejoinPopup.ButtonCallback() {
                                @Override
                                public void onPositive(Dialog d) {
                                    try {
                                        d.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNegative(Dialog d) {
                                    try {
                                        d.dismiss();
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
                        loaderDialog.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Any code other than 1 leaves the user here with the loader hidden. This
                        // screen is not finished, so closing ChipsStore brings the user back to
                        // the tournament cards and onResume runs again. The store slides in from
                        // the left with no exit animation for this screen.
                        if (new JSONObject(msg.obj.toString()).getInt("sc") == 1) {
                            Intent intent = new Intent(TournamentSelectionActivity.this, ChipsStore.class);
                            intent.putExtra("data", msg.obj.toString());
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.slide_in_left, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false lets the Handler go on to its own handleMessage, which does
                // nothing for a plain Handler built with only a callback.
                return false;
            }
        });
    }

    /**
     * Every size is in pixels (unit 0) scaled from screen width, so text follows screen width: 48
     * for the title, 42 for bet values, 38 for bet captions and rewards, 32 for the buttons and 28
     * for small labels. This must run after initViews, because all these fields are null until
     * then.
     */
    private void applyTextStyles() {
        this.titleText.setTextSize(0, PreferenceManager.getScaledWidthFloat(48));
        this.betAmount1Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(38));
        this.betAmount2Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(38));
        this.betAmountValue1Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(42));
        this.betAmountValue2Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(42));
        this.winnersReward1Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(38));
        this.winnersReward2Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(38));
        this.reward1Player1Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(38));
        this.reward1Player2Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(38));
        this.reward2Player1Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(38));
        this.reward2Player2Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(38));
        this.label1Player1Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(28));
        this.label1Player2Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(28));
        this.label2Player1Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(28));
        this.label2Player2Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(28));
        this.onlinePlayers1Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(28));
        this.onlinePlayers2Text.setTextSize(0, PreferenceManager.getScaledWidthFloat(28));
        this.enterNow1Button.setTextSize(0, PreferenceManager.getScaledWidthFloat(32));
        this.enterNow2Button.setTextSize(0, PreferenceManager.getScaledWidthFloat(32));

        this.titleText.setTypeface(PreferenceManager.fontTypeface);
        this.betAmount1Text.setTypeface(PreferenceManager.fontTypeface);
        this.betAmount2Text.setTypeface(PreferenceManager.fontTypeface);
        this.betAmountValue1Text.setTypeface(PreferenceManager.fontTypeface);
        this.betAmountValue2Text.setTypeface(PreferenceManager.fontTypeface);
        this.winnersReward1Text.setTypeface(PreferenceManager.fontTypeface);
        this.winnersReward2Text.setTypeface(PreferenceManager.fontTypeface);
        this.reward1Player1Text.setTypeface(PreferenceManager.fontTypeface);
        this.reward1Player2Text.setTypeface(PreferenceManager.fontTypeface);
        this.reward2Player1Text.setTypeface(PreferenceManager.fontTypeface);
        this.reward2Player2Text.setTypeface(PreferenceManager.fontTypeface);
        this.label1Player1Text.setTypeface(PreferenceManager.fontTypeface);
        this.label1Player2Text.setTypeface(PreferenceManager.fontTypeface);
        this.label2Player1Text.setTypeface(PreferenceManager.fontTypeface);
        this.label2Player2Text.setTypeface(PreferenceManager.fontTypeface);
        this.onlinePlayers1Text.setTypeface(PreferenceManager.fontTypeface);
        this.onlinePlayers2Text.setTypeface(PreferenceManager.fontTypeface);
        this.enterNow1Button.setTypeface(PreferenceManager.fontTypeface);
        this.enterNow2Button.setTypeface(PreferenceManager.fontTypeface);
    }

    @Override
    public void onClick(View view) {
        // Both Enter Now buttons take the same steps and differ only in which stored id is sent.
        // If bindTournaments threw before assigning the ids, the id sent here is still null.
        if (view == enterNow1Button) {
            try {
                loaderDialog.show("Joining tournament...");
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.gameRequests.sendEnterTournament(tournamentId1);
        } else if (view == enterNow2Button) {

            try {
                loaderDialog.show("Joining tournament...");
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.gameRequests.sendEnterTournament(tournamentId2);
        } else if (view == cancelImage) {
            // Cancel closes the screen without sending any server request.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {

        // Order matters here. layoutHelper must exist before initViews uses it, the views must
        // exist before applyTextStyles and bindTournaments touch them, and appData must be set
        // before bindTournaments formats numbers.
        super.onCreate(bundle);
        setContentView(R.layout.activity_tournament_selection);
        layoutHelper = LayoutHelper.getInstance();
        gameRequests = GameRequests.getInstance();
        appData = AppData.getInstance();
        serverConnection = ServerConnection.getInstance();
        loaderDialog = new LoaderDialog(this);
        rejoinPopup = new RejoinPopup(this);
        initViews();
        applyTextStyles();
        initHandler();

        // A missing extras bundle or a missing "data" key closes the screen at once. A JSON error
        // in bindTournaments is only logged, so the screen stays open with whatever fields were
        // filled before the failure.
        try {
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("data")) {
                    bindTournaments(getIntent().getExtras().getString("data"));
                } else
                    finish();
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is done in onResume rather than onCreate so the connection gets this activity, its
        // loader and its handler again each time the screen returns to the front, for example
        // after ChipsStore closes.
        this.serverConnection.attach(this, this.loaderDialog);
        this.serverConnection.setHandler(this.handler);
    }


    /**
     * Expects "data" to hold at least two objects, each with "_id", "ba", "1p", "2p" and "to", and
     * uses only the first two. Entry 0 fills the views numbered 1 and entry 1 fills the views
     * numbered 2. Fewer than two entries or a missing key makes a lookup throw JSONException,
     * which leaves every later field untouched.
     */
    public void bindTournaments(String data) throws JSONException {
        JSONObject root = new JSONObject(data);
        tournamentId1 = root.getJSONArray("data").getJSONObject(0).getString("_id");
        tournamentId2 = root.getJSONArray("data").getJSONObject(1).getString("_id");
        betAmountValue1Text.setText(appData.formatNumber(root.getJSONArray("data").getJSONObject(0).getLong("ba")));
        betAmountValue2Text.setText(appData.formatNumber(root.getJSONArray("data").getJSONObject(1).getLong("ba")));
        reward1Player1Text.setText(appData.formatNumber(root.getJSONArray("data").getJSONObject(0).getLong("1p")));
        reward1Player2Text.setText(appData.formatNumber(root.getJSONArray("data").getJSONObject(0).getLong("2p")));
        reward2Player1Text.setText(appData.formatNumber(root.getJSONArray("data").getJSONObject(1).getLong("1p")));
        reward2Player2Text.setText(appData.formatNumber(root.getJSONArray("data").getJSONObject(1).getLong("2p")));
        // "to" is read as text and a suffix is added, so a value of 152 shows as "152 Players
        // online".
        onlinePlayers1Text.setText(root.getJSONArray("data").getJSONObject(0).getString("to") + " Players online");
        onlinePlayers2Text.setText(root.getJSONArray("data").getJSONObject(1).getString("to") + " Players online");
    }


}
