/*
 * Stand-in for the StartApp ad SDK, which no registry here serves. There is no ad server, so no
 * ad is ever shown: a listener is told at once that none was displayed.
 */
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.content.Context;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public void showAd(AdDisplayListener listener) {
        listener.adNotDisplayed(null);
    }

    public static void showAd(Context context) {
    }

    public static void disableSplash() {
    }

    public static void onBackPressed(Activity activity) {
    }
}
