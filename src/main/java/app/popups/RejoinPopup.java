/*
 * Shows a reusable alert dialog with a title, a description, up to two labelled buttons and a
 * close image. showRejoin sets the texts and hides any button whose label is empty. setListener
 * supplies the ButtonCallback that the two buttons call with the dialog. The listener is read at
 * click time, so it can be set before or after showRejoin, and a later setListener also applies to
 * a dialog already on screen. The close image dismisses the dialog directly without calling the
 * listener.
 */
package app.popups;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

public class RejoinPopup {

	/**
	 * Null until setListener is called; while it is null, both buttons do nothing.
	 */
	private ButtonCallback listener;
    private final Dialog dialog;

	/**
	 * Both callbacks receive this popup's dialog and are responsible for dismissing it; a button
	 * press alone does not close it.
	 */
	public interface ButtonCallback {

		void onPositive(Dialog dialog);

		void onNegative(Dialog dialog);
		
	}
	
	public RejoinPopup(Activity activity) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.setContentView(R.layout.rejoin_popup);
	}
	
	/**
	 * positiveText and negativeText must not be null, since equalsIgnoreCase is called on them; an
	 * empty label hides that button.
	 */
	public void showRejoin(String title, String description, String positiveText, String negativeText) {
        dialog.getWindow().setLayout(PreferenceManager.scaleWidth(700), PreferenceManager.scaleHeight(450));

        RelativeLayout mainLayout = (RelativeLayout) dialog.findViewById(R.id.mainPopupLayout);
        ImageView cancelImage = (ImageView) dialog.findViewById(R.id.imgCancel);
        TextView titleText = (TextView) dialog.findViewById(R.id.txtTitle);
        TextView descriptionText = (TextView) dialog.findViewById(R.id.txtDescription);
        Button positiveBtn = (Button) dialog.findViewById(R.id.btnPositive);
        Button negativeBtn = (Button) dialog.findViewById(R.id.btnNegative);
        LinearLayout buttonLayout = (LinearLayout) dialog.findViewById(R.id.buttonsLayout);

        LayoutHelper.getInstance().setViewParams(cancelImage, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
        mainLayout.setPadding(PreferenceManager.scaleWidth(20), PreferenceManager.scaleHeight(20), PreferenceManager.scaleWidth(20), PreferenceManager.scaleHeight(30));

        titleText.setText(title);
        descriptionText.setText(description);
        positiveBtn.setText(positiveText);
        negativeBtn.setText(negativeText);

        // True only when both labels are non-empty. For example, ("Ok", "") shows just the
        // positive button and leaves the flag false, so that button gets zero margins. ("Buy
        // Chips", "Cancel") shows both buttons, with extra scaled margins that set them apart.
        boolean isBothVisible;
        if(positiveText.equalsIgnoreCase("")){
            positiveBtn.setVisibility(View.GONE);
            isBothVisible = false;
        }else{
            positiveBtn.setVisibility(View.VISIBLE);
            isBothVisible = true;
        }

        // Runs after the positive check so that an empty negative label clears the flag even when
        // the positive check set it.
        if(negativeText.equalsIgnoreCase("")){
            negativeBtn.setVisibility(View.GONE);
            isBothVisible = false;
        }else{
            negativeBtn.setVisibility(View.VISIBLE);
        }


        if (isBothVisible) {
            LayoutHelper.getInstance().setViewParams(negativeBtn, PreferenceManager.scaleWidth(200), PreferenceManager.scaleHeight(70), 0, 0, PreferenceManager.scaleWidth(30), 0);
            LayoutHelper.getInstance().setViewParams(positiveBtn, PreferenceManager.scaleWidth(200), PreferenceManager.scaleHeight(70), PreferenceManager.scaleWidth(30), 0, 0, 0);
        } else {
            LayoutHelper.getInstance().setViewParams(positiveBtn, PreferenceManager.scaleWidth(200), PreferenceManager.scaleHeight(70), 0, 0, 0, 0);
            LayoutHelper.getInstance().setViewParams(negativeBtn, PreferenceManager.scaleWidth(200), PreferenceManager.scaleHeight(70), 0, 0, 0, 0);
        }


        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(34));
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(28));
        positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(26));
        negativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(26));

        titleText.setTypeface(PreferenceManager.fontTypeface);
        descriptionText.setTypeface(PreferenceManager.fontTypeface);
        positiveBtn.setTypeface(PreferenceManager.fontTypeface);
        negativeBtn.setTypeface(PreferenceManager.fontTypeface);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPositive(dialog);
                }
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNegative(dialog);
                }
            }
        });

        cancelImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Shown only if not already visible, so calling showRejoin while the dialog is open
        // updates its content in place.
        if ((dialog != null) && (!dialog.isShowing())) {
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	public void setListener(ButtonCallback buttonListener) {
		this.listener = buttonListener;
	}
	
}
