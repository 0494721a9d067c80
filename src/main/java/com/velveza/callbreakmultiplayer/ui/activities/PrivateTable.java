/*
 * Lets the user set a boot value with a seek bar and choose one to three decks in a dialog. It
 * then asks the server to create a private table. The singletons and dialogs come first in
 * onCreate because initViews formats chips through appData. Server replies come through the
 * Handler that onResume gives the ServerConnection. Reply 1003 opens PlayingScreen3Deck when
 * totalDeck is 3 and PlayingScreen for any other count. Its sc 501 offers to buy chips, which
 * sends a chips-list request whose reply 1020 opens ChipsStore.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.popups.RejoinPopup;
import app.socket.ServerConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateTable extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout youHaveLayout;
    private TextView titleText;
    private LinearLayout seekInfoLayout;
    private LinearLayout seekChipsLayout;
    private TextView bootValueText;
    private TextView seekChipsText;
    private TextView userChipsText;
    private ImageView chipsIcon;
    private ImageView seekChipsIcon;
    private ImageView closeIcon;
    private SeekBar seekBar;
    private Button createButton;

    /**
     * These are the 20 boot levels the seek bar can pick, in rising order. Level n (1 to 20) maps
     * to bootValues[n - 1].
     */
    private final long[] bootValues = {
            500L, 1000L, 2500L, 5000L, 10000L, 15000L, 30000L, 50000L, 75000L, 100000L,
            1500000L, 3000000L, 5000000L, 7500000L, 10000000L, 15000000L, 30000000L, 50000000L,
            75000000L, 100000000L
    };
    /**
     * The starting value matches bootValues[0], so a table made without touching the bar uses the
     * first level.
     */
    private long selectedBootValue = 500L;

    private Handler handler;
    private Dialog deckDialog;
    private LoaderDialog loadingDialog;
    private RejoinPopup dialogHelper;
    private AppData appData;
    private ServerConnection session;
    private LayoutHelper layoutHelper;
    private GameRequests gameRequests;

    /**
     * Each 5 points of progress is one level, and the remainder is dropped. For example, progress
     * 37 gives level 7 and bootValues[6] = 30000, and progress 100 gives level 20, the last entry.
     * The caller must pass at least 5, since level 0 would read index -1.
     */
    private void updateSeekBootValue(int progress) {
        int level = progress / 5;
        // Only the upper bound is checked. With the bar's max of 100 the level never goes past 20,
        // so this test always passes.
        if (level <= bootValues.length) {
            selectedBootValue = bootValues[level - 1];
            seekChipsText.setText("" + appData.formatNumber(selectedBootValue));
        }
    }

    /**
     * Uses appData, so it must run after appData is set in onCreate.
     */
    private void initViews() {
        youHaveLayout = (RelativeLayout) findViewById(R.id.youHaveLayoutMain);
        seekInfoLayout = (LinearLayout) findViewById(R.id.seekInfoLinear);
        seekChipsLayout = (LinearLayout) findViewById(R.id.seekChipsLinear);
        titleText = (TextView) findViewById(R.id.txtTitle);
        bootValueText = (TextView) findViewById(R.id.txtBootValue);
        seekChipsText = (TextView) findViewById(R.id.txtSeekChips);
        userChipsText = (TextView) findViewById(R.id.txtUserChips);
        chipsIcon = (ImageView) findViewById(R.id.icnChips);
        seekChipsIcon = (ImageView) findViewById(R.id.icnSeekChips);
        ImageView lineIcon = (ImageView) findViewById(R.id.line1);
        closeIcon = (ImageView) findViewById(R.id.imgCancel);
        seekBar = (SeekBar) findViewById(R.id.seekPrivateTable);
        createButton = (Button) findViewById(R.id.btnCreateTable);

        // The title is shown bold and underlined by parsing this small HTML string.
        titleText.setText(Html.fromHtml("<b><u>PRIVATE TABLE</u></b>"));
        userChipsText.setText("" + appData.formatNumber(PreferenceManager.getUserChips()));

        // The listener is not attached yet, so the initial 500 is
        // set directly.
        seekBar.setProgress(1);
        // A maximum of 100 divided into steps of 5 gives exactly the 20 entries of bootValues.
        seekBar.setMax(100);
        // Passing 5 gives level 1, so this shows the same 500 that selectedBootValue already
        // holds.
        updateSeekBootValue(5);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                System.out.println(">>>> progress:::::" + progress);
                // Progress 0..4 counts as 5, the first level, as level 0 would index -1.
                updateSeekBootValue(Math.max(progress, 5));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Both views share the activity's onClick, which tells them apart by reference.
        closeIcon.setOnClickListener(this);
        createButton.setOnClickListener(this);
    }

    /**
     * The Handler is made in onCreate on the main thread, so replies are handled where views and
     * activities can be touched. Any message code other than 1003 and 1020 is ignored.
     */
    private void initHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // 1003: reply to the create-table request
                if (message.what == 1003) {
                    try {
                        // The loader is hidden first for every 1003 reply, so it closes even when
                        // the reply fails or cannot be parsed.
                        loadingDialog.hideLoader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // message.obj must hold the JSON text of the reply. If parsing or a
                        // missing key throws, the JSONException below only prints it.
                        JSONObject response = new JSONObject(message.obj.toString());
                        int sc = response.getInt("sc");
                        if (sc == 1) {
                            JSONObject data = response.getJSONObject("data");
                            // Only a count of exactly 3 goes to the three-deck screen, and every
                            // other count opens PlayingScreen. Both get the full raw reply as the
                            // "data" extra.
                            if (data.getInt("totalDeck") == 3) {
                                Intent tableIntent = new Intent(PrivateTable.this, PlayingScreen3Deck.class);
                                tableIntent.putExtra("data", message.obj.toString());
                                startActivity(tableIntent);
                            } else {
                                Intent tableIntent = new Intent(PrivateTable.this, PlayingScreen.class);
                                tableIntent.putExtra("data", message.obj.toString());
                                startActivity(tableIntent);
                            }
                        } else if (sc == 501) {
                            dialogHelper.showRejoin("Alert", response.getString("Message"), "Buy Chips", "Cancel");
                            dialogHelper.setListener(new RejoinPopup.ButtonCallback() {
                                @Override
                                public void onPositive(Dialog dialog) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        loadingDialog.showLoader("Getting chips data...");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    gameRequests.sendChipsList();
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
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 1020) {
                    // 1020: chips store data
                    try {
                        loadingDialog.hideLoader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject response = new JSONObject(message.obj.toString());
                        int sc = response.getInt("sc");
                        // Only sc 1 opens the store. Any other code just leaves the loader hidden.
                        if (sc == 1) {
                            Intent storeIntent = new Intent(PrivateTable.this, ChipsStore.class);
                            storeIntent.putExtra("data", message.obj.toString());
                            startActivity(storeIntent);
                            // The store slides in from the left, and this screen has no exit
                            // animation.
                            overridePendingTransition(android.R.anim.slide_in_left, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false lets the Handler also run its own handleMessage after this
                // callback.
                return false;
            }
        });
    }

    /**
     * Every size and margin is scaled through PreferenceManager. Some use scaleHeight and others
     * scaleWidth, so each view keeps its proportion against that screen dimension.
     */
    private void layoutViews() {
        layoutHelper.setSizeAndMargins(youHaveLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleHeight(15), PreferenceManager.scaleHeight(15), 0, 0);
        layoutHelper.setSizeAndMargins(titleText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleHeight(15), 0, 0);
        layoutHelper.setSizeAndMargins(seekInfoLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleHeight(170), 0, PreferenceManager.scaleHeight(170), 0);
        layoutHelper.setSizeAndMargins(seekChipsLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(20), 0, PreferenceManager.scaleWidth(20));
        layoutHelper.setSizeAndMargins(seekChipsText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleHeight(15), 0, 0, 0);
        layoutHelper.setSizeAndMargins(userChipsText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleHeight(10), 0, 0, 0);

        layoutHelper.setSize(this.chipsIcon, PreferenceManager.scaleHeight(35), PreferenceManager.scaleHeight(35));
        layoutHelper.setSize(this.seekChipsIcon, PreferenceManager.scaleHeight(55), PreferenceManager.scaleHeight(55));

        // The button width is taken from the height scale, like the other sizes in this method.
        int buttonWidth = PreferenceManager.scaleHeight(300);
        layoutHelper.setSizeAndMargins(createButton, buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleWidth(60), 0, 0);
        layoutHelper.setSizeAndMargins(this.closeIcon, PreferenceManager.scaleHeight(80), PreferenceManager.scaleHeight(80), 0, PreferenceManager.scaleWidth(15), PreferenceManager.scaleWidth(15), 0);
    }

    /**
     * Sizes are set in COMPLEX_UNIT_PX because the scaled values are already pixels, so no density
     * scaling is added on top.
     */
    private void applyTextStyles() {
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(48));
        userChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(26));
        seekChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(38));
        bootValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(34));
        createButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleWidthF(30));

        titleText.setTypeface(PreferenceManager.fontTypeface);
        userChipsText.setTypeface(PreferenceManager.fontTypeface);
        seekChipsText.setTypeface(PreferenceManager.fontTypeface);
        bootValueText.setTypeface(PreferenceManager.fontTypeface);
        createButton.setTypeface(PreferenceManager.fontTypeface);
    }

    /**
     * An open dialog is dismissed before a new one is built, so repeated taps on create never
     * stack two dialogs. A dialog that exists but is hidden is simply replaced.
     */
    private void showDeckSelectionDialog() {
        if (deckDialog != null && deckDialog.isShowing()) {
            deckDialog.dismiss();
            deckDialog = null;
        }
        deckDialog = new Dialog(this);
        // It must be requested before setContentView.
        deckDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deckDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog window is flagged as not focusable, so it does not take input focus from the
        // activity.
        deckDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        deckDialog.setContentView(R.layout.deck_selection_dialog);
        // The window size is set after setContentView, once the dialog has its content.
        deckDialog.getWindow().setLayout(PreferenceManager.scaleHeight(500), PreferenceManager.scaleWidth(600));

        final RadioButton deck1Button = (RadioButton) deckDialog.findViewById(R.id.rdoDeck1);
        final RadioButton deck2Button = (RadioButton) deckDialog.findViewById(R.id.rdoDeck2);
        final RadioButton deck3Button = (RadioButton) deckDialog.findViewById(R.id.rdoDeck3);
        deck1Button.setChecked(true);

        Button positiveButton = (Button) deckDialog.findViewById(R.id.btnPositive);
        ImageView closeImage = (ImageView) deckDialog.findViewById(R.id.imgCancel);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value stays 1 unless deck 2 or deck 3 is checked, so the request always
                // carries 1, 2 or 3.
                int selectedDeck = 1;
                if (!deck1Button.isChecked()) {
                    if (deck2Button.isChecked()) {
                        selectedDeck = 2;
                    } else if (deck3Button.isChecked()) {
                        selectedDeck = 3;
                    }
                }
                try {
                    // The loader stays up until the 1003 reply hides it.
                    loadingDialog.showLoader("Creating private table...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The boot value sent is whatever the seek bar last set, or 500 if it was never
                // moved.
                gameRequests.sendCreatePrivateTable(selectedBootValue, selectedDeck);
                try {
                    deckDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    deckDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The dialog is shown only while the activity is not finishing, so no window is opened on
        // a closing screen.
        if (!isFinishing() && !deckDialog.isShowing()) {
            deckDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == closeIcon) {
            finish();
        } else if (v == createButton) {
            showDeckSelectionDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_table);

        layoutHelper = LayoutHelper.getInstance();
        gameRequests = GameRequests.getInstance();
        appData = AppData.getInstance();
        session = ServerConnection.getInstance();
        loadingDialog = new LoaderDialog(this);
        dialogHelper = new RejoinPopup(this);

        initViews();
        initHandler();
        layoutViews();
        applyTextStyles();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connection and handler are set on every resume, not once in onCreate. This makes the
        // connection point at this activity and its handler each time it comes back to the
        // foreground.
        session.attach(this, loadingDialog);
        session.setHandler(handler);
    }
}
