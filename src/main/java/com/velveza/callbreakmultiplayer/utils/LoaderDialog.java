/*
 * Wraps a loading dialog that is built once in the constructor and then shown and hidden
 * repeatedly. The dialog has no title, a transparent background and cannot be cancelled; it holds
 * a looping 24-frame animation and a text line. show sets the text and starts the animation, and
 * hide stops it and dismisses the dialog; showLoader, hideLoader and dismiss only delegate. Sizes
 * come from PreferenceManager's screen scaling, so they are zero if the screen size has not been
 * set before construction.
 */
package com.velveza.callbreakmultiplayer.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveza.callbreakmultiplayer.R;

public class LoaderDialog {

    private Dialog dialog;
    private Activity activity;
    private TextView waitingText;
    private ImageView imageView;
    private AnimationDrawable loaderAnimation;

    public LoaderDialog(Activity activity) {
        this.activity = activity;
        setupDialog();
    }

    private void buildLoaderAnimation() {
        loaderAnimation = new AnimationDrawable();

        // Frames are found by name, loader1 to loader24, at 100 ms each, so one cycle lasts 2.4 s.
        // A missing name gives id 0, and getDrawable then throws.
        for (int i = 1; i <= 24; i++) {
            int id = activity.getResources().getIdentifier("loader" + i, "drawable", activity.getPackageName());
            loaderAnimation.addFrame(activity.getResources().getDrawable(id), 100);
        }

        imageView.setImageDrawable(loaderAnimation);
        loaderAnimation.setOneShot(false);
    }

    private void setupDialog() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With this flag the dialog never takes focus, so the activity window underneath keeps it.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.setContentView(R.layout.loader);
        dialog.setCancelable(false);

        imageView = (ImageView) dialog.findViewById(R.id.imgLoader);
        waitingText = (TextView) dialog.findViewById(R.id.txtWaiting);

        // Both sides use 200 design units. On a 1080x1920 screen that is 300 by 300 pixels.
        LayoutHelper.getInstance().setViewSize(imageView, PreferenceManager.getScaledHeight(200), PreferenceManager.getScaledWidth(200));
        // Unit 0 is pixels, so the text is 38 design units scaled by width: 38 px at 720 wide, 57
        // px at 1080.
        waitingText.setTextSize(0, PreferenceManager.getScaledWidthFloat(38));

        buildLoaderAnimation();
    }

    public void show(String text) {
        System.out.println(">>>>> Loader show loader.....");
        // A call made while the dialog is already showing does nothing, so its new text is not
        // applied.
        if (!activity.isFinishing() && dialog != null && !dialog.isShowing()) {
            waitingText.setText(text);
            loaderAnimation.start();
            dialog.show();
        }
    }

    public void hide() {
        System.out.println(">>>>> Loader finish loader.....000");
        // Skipped for a destroyed activity, whose window has gone with it; a finishing one's
        // dialog is still dismissed.
        if (!activity.isDestroyed() && dialog.isShowing()) {
            loaderAnimation.stop();
            dialog.dismiss();
        }
    }

    public void showLoader(String text) {
        show(text);
    }

    public void hideLoader() {
        hide();
    }

    public void dismiss() {
        hide();
    }
}
