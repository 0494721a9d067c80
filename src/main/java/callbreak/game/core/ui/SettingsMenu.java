/*
 * The constructor builds the dialog and wires every listener once. Each show then reloads the
 * three switches from PreferenceManager, sets the login button's label from the stored login type,
 * and sizes the window before it displays. A switch writes its preference as soon as it changes,
 * so there is no save step. Both buttons close the dialog: the login button calls the listener
 * first, and the weekly button leaves the loader showing after it sends the request.
 */
package callbreak.game.core.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

/**
 * The lobby settings dialog: switches for sound, vibration and push notifications, stored in
 * PreferenceManager, a weekly winners button that asks the server with the caller's loader
 * showing (the caller's handler opens WeeklyWinner on the 1024 reply), and one login/logout
 * button that hands over to the listener.
 */
public class SettingsMenu {

    /**
     * The same method is called whether the button reads login or logout, so the implementation
     * has to tell the two apart by the login type.
     */
    public interface SettingsListener {
        void onLoginRequested();
    }

    private final Dialog dialog;
    private final LoaderDialog loaderDialog;
    private final Switch soundSwitch;
    private final Switch vibrateSwitch;
    private final Switch pushSwitch;
    private final Button weeklyWinnersBtn;
    private final Button loginBtn;
    /**
     * Null until setListener is called; until then the login button only closes the dialog.
     */
    private SettingsListener listener;

    public SettingsMenu(Activity activity, LoaderDialog loaderDialog) {
        this.loaderDialog = loaderDialog;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window cannot take focus, so it never raises the keyboard; this dialog has no text
        // field, while MessageDialog leaves this flag off so its keyboard can open.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.setContentView(R.layout.settings_menu);

        TextView titleText = (TextView) dialog.findViewById(R.id.txtTitle);
        soundSwitch = (Switch) dialog.findViewById(R.id.switchSound);
        vibrateSwitch = (Switch) dialog.findViewById(R.id.switchVibrate);
        pushSwitch = (Switch) dialog.findViewById(R.id.switchPush);
        weeklyWinnersBtn = (Button) dialog.findViewById(R.id.btnWeeklyWinners);
        loginBtn = (Button) dialog.findViewById(R.id.btnLogin);

        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(34));
        soundSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(28));
        vibrateSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(28));
        pushSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(28));
        weeklyWinnersBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(26));
        loginBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledWidthFloat(26));

        titleText.setTypeface(PreferenceManager.fontTypeface);
        soundSwitch.setTypeface(PreferenceManager.fontTypeface);
        vibrateSwitch.setTypeface(PreferenceManager.fontTypeface);
        pushSwitch.setTypeface(PreferenceManager.fontTypeface);
        weeklyWinnersBtn.setTypeface(PreferenceManager.fontTypeface);
        loginBtn.setTypeface(PreferenceManager.fontTypeface);

        // The setChecked calls in show also fire these listeners when a switch's state changes,
        // and they write the stored value back unchanged.
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.setSoundEnabled(isChecked);
            }
        });

        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.setVibrateEnabled(isChecked);
            }
        });

        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.setPushNotificationsEnabled(isChecked);
            }
        });

        weeklyWinnersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings close before the loader opens, so only the loader is on screen while
                // the request is pending.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The dismiss and the loader are each wrapped on their own, so a failure in either
                // one still lets the request go out.
                try {
                    loaderDialog.show("Getting weekly winners...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This week (ctype 2), the tab WeeklyWinner opens on.
                GameRequests.getInstance().sendWeeklyWinnersRequest(2);
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dialog is dismissed, so the dialog is still showing
                // while the listener starts a login or logout.
                if (listener != null) {
                    listener.onLoginRequested();
                }
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    /**
     * The int is accepted and not used.
     */
    public void show(int page) {
        // Reloaded on every show, so a preference changed elsewhere since the last show appears
        // correctly.
        soundSwitch.setChecked(PreferenceManager.isSoundEnabled());
        vibrateSwitch.setChecked(PreferenceManager.isVibrateEnabled());
        pushSwitch.setChecked(PreferenceManager.isPushNotificationsEnabled());
        // Compared ignoring case, so "Guest" also gets the Facebook label; any other login type
        // gets Logout.
        if (PreferenceManager.getLoginType().equalsIgnoreCase("guest")) {
            loginBtn.setText("Login with Facebook");
        } else {
            loginBtn.setText("Logout");
        }
        // Set before every show, scaled through PreferenceManager from 700 by 500.
        dialog.getWindow().setLayout(PreferenceManager.getScaledWidth(700), PreferenceManager.getScaledHeight(500));
        // When the dialog is already open, a repeat call only refreshes the switches and the
        // button label.
        if (!dialog.isShowing()) {
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
