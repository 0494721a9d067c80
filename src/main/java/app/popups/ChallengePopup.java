/*
 * Shows an incoming table challenge in a dialog, and on Accept asks the server to join that table
 * and routes the reply. The constructor builds the dialog and installs a new static
 * messageHandler, remembering it in ownHandler. showChallenge fills the dialog and wires Accept
 * and Decline. Accept shows the loader and sends the join request. The reply reaches the handler
 * as message 1003, which closes the popup and clears messageHandler. It then opens the matching
 * playing screen or shows a RejoinPopup with the server's message. Because messageHandler is
 * static, only the most recently constructed popup handles replies.
 */
package app.popups;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.ui.activities.PlayingScreen;
import com.velveza.callbreakmultiplayer.ui.activities.PlayingScreen3Deck;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengePopup {


    private Activity activity;
    private AppData appData;
    private GameRequests gameRequests;
    /**
     * Static and shared: each new ChallengePopup replaces it, and it becomes null once a join
     * reply is handled or the owning popup is declined.
     */
    public static Handler messageHandler;
    private LoaderDialog loader;
    private RejoinPopup rejoinPopup;
    private Dialog dialog;
    /**
     * The handler this instance installed; Decline compares it with messageHandler to tell whether
     * the static handler still belongs to this popup.
     */
    private Handler ownHandler;

    public ChallengePopup(Activity activity) {
        this.activity = activity;
        appData = AppData.getInstance();
        gameRequests = GameRequests.getInstance();
        rejoinPopup = new RejoinPopup(activity);
        loader = new LoaderDialog(activity);
        // Must run before ownHandler is assigned so that ownHandler captures this instance's
        // handler. The Handler binds to the calling thread's Looper, so the popup has to be built
        // on a thread that has one, such as the main thread.
        initMessageHandler();
        ownHandler = messageHandler;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // FLAG_NOT_FOCUSABLE keeps the dialog from taking input focus, and touches outside it go
        // to the window behind.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.setContentView(R.layout.challenge_popup_layout);

    }

    /**
     * Can be called again on the same instance: the dialog is reused and its views and click
     * listeners are set anew each time. profilePic must not be null, since contains is called on
     * it.
     */
    public void showChallenge(String profilePic, String name, final String tableId, long value) {

        // Width and height are PreferenceManager scalings of design sizes rather than fixed
        // pixels.
        dialog.getWindow().setLayout(PreferenceManager.scaleWidth(900), PreferenceManager.scaleHeight(500));

        LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.popupMainLayout);
        LinearLayout betLayout = (LinearLayout) dialog.findViewById(R.id.betLayout);
        LinearLayout buttonLayout = (LinearLayout) dialog.findViewById(R.id.buttonsLayout);
        ImageView profileImg = (ImageView) dialog.findViewById(R.id.imgUserProfile);
        ImageView chipsIcon = (ImageView) dialog.findViewById(R.id.icnBetChips);
        ImageView leftSword = (ImageView) dialog.findViewById(R.id.leftSward);
        ImageView rightSword = (ImageView) dialog.findViewById(R.id.rightSward);
        TextView challengedText = (TextView) dialog.findViewById(R.id.txtGotChallenged);
        TextView betText = (TextView) dialog.findViewById(R.id.txtBootValue);
        TextView nameText = (TextView) dialog.findViewById(R.id.txtUserName);
        TextView infoText = (TextView) dialog.findViewById(R.id.txtInvite);
        Button acceptBtn = (Button) dialog.findViewById(R.id.btnAccept);
        Button declineBtn = (Button) dialog.findViewById(R.id.btnDecline);

        LayoutHelper.getInstance().setViewParams(mainLayout, PreferenceManager.scaleWidth(650), ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleWidth(40), 0, PreferenceManager.scaleWidth(40), 0);
        mainLayout.setPadding(0, 0, 0, PreferenceManager.scaleWidth(30));

        LayoutHelper.getInstance().setViewParams(betLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleHeight(25), 0, 0);
        LayoutHelper.getInstance().setViewParams(profileImg, PreferenceManager.scaleWidth(120), PreferenceManager.scaleWidth(120), 0, PreferenceManager.scaleHeight(15), 0, PreferenceManager.scaleHeight(15));
        LayoutHelper.getInstance().setViewParams(buttonLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleHeight(20), 0, 0);
        LayoutHelper.getInstance().setViewParams(acceptBtn, PreferenceManager.scaleWidth(200), PreferenceManager.scaleHeight(70), 0, 0, 0, 0);
        LayoutHelper.getInstance().setViewParams(declineBtn, PreferenceManager.scaleWidth(200), PreferenceManager.scaleHeight(70), PreferenceManager.scaleWidth(30), 0, 0, 0);

        LayoutHelper.getInstance().setViewParams(chipsIcon, PreferenceManager.scaleWidth(40), PreferenceManager.scaleHeight(40), PreferenceManager.scaleWidth(10), 0, PreferenceManager.scaleWidth(5), 0);

        LayoutHelper.getInstance().setViewSize(leftSword, PreferenceManager.scaleWidth(200), PreferenceManager.scaleHeight(190));
        LayoutHelper.getInstance().setViewSize(rightSword, PreferenceManager.scaleWidth(200), PreferenceManager.scaleHeight(190));

        challengedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(38));
        betText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(26));
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(26));
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(32));
        acceptBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(28));
        declineBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(28));

        challengedText.setText(Html.fromHtml("<b><u>GOT CHALLENGED</u></b>"));

        // Any string containing "http" is loaded as given. Anything else is prefixed with
        // appData.serverUrl.
        if (profilePic.contains("http")) {
            Glide.with(activity).load(profilePic).into(profileImg);
        } else {
            Glide.with(activity).load(appData.serverUrl + profilePic).into(profileImg);
        }

        nameText.setText(name);
        betText.setText("" + appData.formatNumber(value));

        acceptBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The loader stays up until the 1003 reply arrives; only the handler hides it.
                loader.show("Joining friend's table...");
                // The challenge dialog is left open here; the handler dismisses it once the reply
                // comes back.
                gameRequests.sendJoinFriendTable(tableId);
            }
        });

        declineBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Dropping its own handler stops a later join reply from being handled by this popup;
                // a newer popup's handler stays.
                if (messageHandler == ownHandler) {
                    messageHandler = null;
                }
            }
        });

        // show can throw if the activity's window is no longer usable, for example while it is
        // finishing; the error is printed and the popup simply does not appear.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initMessageHandler() {
        // Messages other than 1003 are ignored. Returning false lets the Handler's own
        // handleMessage run as well, and a plain Handler does nothing there.
        messageHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                // 1003: server reply to the table join request
                if (msg.what == 1003) {
                    try {
                        // Loader and dialog are closed before parsing, so they close even when the
                        // reply cannot be parsed.
                        loader.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // With the static handler cleared, nothing is routed here until a new
                    // ChallengePopup installs another handler.
                    messageHandler = null;

                    try {
                        // msg.obj's text is parsed as JSON. A missing sc, data, totalDeck or
                        // Message key throws JSONException, which is printed, and then no screen
                        // or alert is shown.
                        JSONObject response = new JSONObject(msg.obj.toString());

                        int statusCode = response.getInt("sc");

                        // 1: joined successfully
                        if (statusCode == 1) {

                            // A totalDeck of 3 opens the three-deck screen, and any other value
                            // opens the standard one. Both receive the whole reply string in the
                            // data extra.
                            if (response.getJSONObject("data").getInt("totalDeck") == 3) {
                                Intent i = new Intent(activity, PlayingScreen3Deck.class);
                                i.putExtra("data", msg.obj.toString());
                                activity.startActivity(i);

                            } else {
                                Intent i = new Intent(activity, PlayingScreen.class);
                                i.putExtra("data", msg.obj.toString());
                                activity.startActivity(i);
                            }
                        } else if (statusCode == 501) {
                            // 501: offer to buy chips
                            rejoinPopup.showRejoin("Alert", response.getString("Message"), "Buy Chips", "Cancel");
                            // The listener is set after showRejoin; this works because RejoinPopup
                            // reads its listener only when a button is clicked.
                            rejoinPopup.setListener(new RejoinPopup.ButtonCallback() {

                                @Override
                                public void onPositive(Dialog dialog) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // The loader is shown again while chip data is requested;
                                        // nothing in this class hides it afterwards.
                                        loader.show("Getting chips data...");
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
                        } else {
                            // An empty negative label hides the second button, so only Ok appears;
                            // both callbacks just dismiss the alert.
                            rejoinPopup.showRejoin("Alert", response.getString("Message"), "Ok", "");
                            rejoinPopup.setListener(new RejoinPopup.ButtonCallback() {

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

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
    }


}
