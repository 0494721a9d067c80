/*
 * Builds its views once in the constructor and reuses them for every message. Both public entry
 * points go through one private show, which stores the recipient in otherId, resets the title and
 * the text field, and sizes the window. The Send listener reads otherId only when it is clicked.
 * Both buttons close the dialog through one guarded dismiss.
 */
package app.popups;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.models.ChatMessage;
import app.models.Friend;

/**
 * A small dialog to write a message to another user: a title, a text field and Send/Cancel.
 * Send passes the text to GameRequests.sendMessage and dismisses. Unlike the other popups the
 * window stays focusable, so the keyboard can open for the text field.
 */
public class MessageDialog {

    private final Dialog dialog;
    private final TextView titleText;
    private final EditText messageText;
    private final Button sendBtn;
    private final Button cancelBtn;
    /**
     * Set by every show call before the dialog appears, so Send always goes to the recipient of
     * the latest show; it stays null until the first show.
     */
    private String otherId;

    public MessageDialog(Activity activity) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.message_dialog);

        titleText = (TextView) dialog.findViewById(R.id.txtTitle);
        messageText = (EditText) dialog.findViewById(R.id.edtMessage);
        sendBtn = (Button) dialog.findViewById(R.id.btnPositive);
        cancelBtn = (Button) dialog.findViewById(R.id.btnNegative);

        // Sizes are in pixels scaled through PreferenceManager from the screen width, so text
        // follows the width and not the system font scale.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(34));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(28));
        sendBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(26));
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(26));

        titleText.setTypeface(PreferenceManager.fontTypeface);
        messageText.setTypeface(PreferenceManager.fontTypeface);
        sendBtn.setTypeface(PreferenceManager.fontTypeface);
        cancelBtn.setTypeface(PreferenceManager.fontTypeface);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent exactly as typed, and an empty field sends an empty string.
                GameRequests.getInstance().sendMessage(otherId, messageText.getText().toString());
                dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Reply to the sender of a received message.
     */
    public void showForChat(ChatMessage chatMessage) {
        show(chatMessage.getFrom(), chatMessage.getSenderName());
    }

    /**
     * Write to a friend from the friends list.
     */
    public void showForProfile(Friend friend) {
        show(friend.getUserId(), friend.getName());
    }

    private void show(String id, String name) {
        otherId = id;
        titleText.setText("Message to " + name);
        // Cleared on every show, so text typed for one recipient is never sent to the next.
        messageText.setText("");
        // Set on every show through PreferenceManager's scaling of 700 by 450, so the window keeps
        // the same share of the screen.
        dialog.getWindow().setLayout(PreferenceManager.getScaledWidth(700), PreferenceManager.getScaledHeight(450));
        // A second show while the dialog is open only updates the recipient, title and text in
        // place.
        if (!dialog.isShowing()) {
            // show can throw, for example when the activity is finishing; the exception is printed
            // and the dialog stays hidden.
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dismiss() {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
