/*
 * Holds process-wide app state in one lazily created shared object: message queues, server
 * address, chip counts and settings, plus three strings read once from a native library when that
 * object is built. It also supplies helpers for showing chip amounts, checking connectivity,
 * measuring elapsed time and logging analytics events.
 */
package com.velveza.callbreakmultiplayer.constants;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AppData {

    private static AppData instance = null;
    public ArrayList<Message> messageQueue = new ArrayList<>();
    public ArrayList<Message> tournamentMessageQueue = new ArrayList<>();
    public final String chooseServerUrl = getChooseServerUrl();
    public final String encryptionKey = getEncryptionKey();
    public final String initVector = getInitVector();
    public String serverUrl = "";
    public long freeChips = 0;
    public long rewardChips = 250;
    public ConstantsHolder settings = new ConstantsHolder();
    public AppExtras extras = new AppExtras();

    private AppData() {
    }

    /**
     * Creates the object on the first call; later calls return the same one, so every caller
     * shares its queues and fields.
     */
    public static AppData getInstance() {
        if (instance == null) {
            instance = new AppData();
        }
        return instance;
    }

    public native String getChooseServerUrl();

    public native String getEncryptionKey();

    public native String getInitVector();

    private String formatAbbreviated(final long value) {
        final String formatValue;
        // Values under 1000, negatives included, print as plain digits; larger ones are truncated,
        // not rounded, so 1,999,999 gives "1 M".
        if (value < 1000) {
            formatValue = "" + value;
        } else {
            if (value >= 1000 && value < 1000_000) {
                formatValue = (value / 1000L) + " K";
            } else if (value >= 1000_000 && value < 1000_000_000) {
                formatValue = (value / 1_000_000L) + " M";
            } else if (value >= 1000_000_000 && value < 1000_000_000_000L) {
                formatValue = (value / 1_000_000_000L) + " B";
            } else if (value >= 1000_000_000_000L) {
                formatValue = (value / 1_000_000_000_000L) + " T";
            } else {
                formatValue = "";
            }
        }
        return formatValue;
    }

    public String formatNumber(final long in){
        final String format;
        // Up to 99999 uses locale grouping, e.g. 12345 becomes "12,345" under an English locale;
        // if formatting throws, the plain digits in format are returned. Larger values take the
        // abbreviated form, e.g. 150000 gives "150 K".
        if (in <= 99999){
            format = in + "";
            try {
                final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
                return numberFormat.format(in);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            format = formatAbbreviated(in);
        }
        return format;
    }

    public boolean isNetworkAvailable(Context context) {
        // A null context reports no network instead of failing.
        if (context == null) return false;
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public double secondsSince(final long targetTimeMs) {
        // Dividing by 1000.0 keeps fractions: a time 2500 ms ago yields 2.5.
        return (System.currentTimeMillis() - targetTimeMs) / 1000.0;
    }

    public void logEvent(final String contentName, final String contentType, final String contentId){
        final Answers answers = Answers.getInstance();
        final CustomEvent customEvent = new CustomEvent(contentName)
                .putCustomAttribute("contentType", contentType)
                .putCustomAttribute("contentId", contentId)
                .putCustomAttribute("version", "2.7");
        answers.logCustom(customEvent);
    }

    static {
        // Runs when the class is initialized, before getInstance can build an object, so the
        // native field initializers find their library.
        System.loadLibrary("native-lib");
    }
}
