/*
 * Shows a full-screen connection-error dialog with a title, a description and a Reconnect button
 * whose action the caller supplies. The same Dialog is reused across calls to showInternetError.
 */
package app.popups;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velveza.callbreakmultiplayer.R;

public class InternetDialog {

    private Activity activity;
    private final Dialog dialog;

    /**
     * Receives the dialog so the caller decides whether to dismiss it; the Reconnect button itself
     * never closes it.
     */
    public interface ReconnectListener {

        void onReconnect(Dialog dialog);

    }

    public InternetDialog(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.setContentView(R.layout.internet_dialog_layout);
    }

    /**
     * title must not be null, since it is upper-cased before being wrapped in bold and underline
     * tags.
     */
    public void showInternetError(String title, String description, final ReconnectListener listener) {
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView titleText = (TextView) dialog.findViewById(R.id.txtTitle);
        TextView descriptionText = (TextView) dialog.findViewById(R.id.txtDescription);
        Button reconnectBtn = (Button) dialog.findViewById(R.id.btnReconnect);

        titleText.setText(Html.fromHtml("<b><u>" + title.toUpperCase() + "</u></b>"));
        descriptionText.setText(description);

        reconnectBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With a null listener the Reconnect button does nothing.
                if (listener != null) {
                    listener.onReconnect(dialog);
                }
            }
        });

        // Skipped while the activity is finishing. If the dialog is already visible, the texts and
        // listener above are still updated, but it is not shown a second time.
        if (!activity.isFinishing()) {
            if ((dialog != null) && (!dialog.isShowing())) {
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
