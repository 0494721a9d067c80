package com.google.android.gms.ads;

import android.app.Activity;

/**
 * Stand-in for Google Mobile Ads' full-screen ad activity. The stand-in ads show nothing, so it is
 * never started; the app only tests activities against its type.
 */
public class AdActivity extends Activity {
}
