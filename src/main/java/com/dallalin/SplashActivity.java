package com.dallalin;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;

/**
 * লোগোর ১.৫ সেকেন্ডের fade‑in,
 * ৪ সেকেন্ড পর StartApp Ad দেখাবে।
 * অ্যাড বন্ধ হলে বা না দেখালে NewHomeActivity‑এ যাবে।
 */
public class SplashActivity extends Activity {

    private StartAppAd startAppAd;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
          ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);

        // StartApp SDK ইনিশিয়ালাইজ
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        // Turns off the SDK's own splash so only this screen shows. The 4000 ms delay outlasts the
        // 1500 ms fade.
        StartAppAd.disableSplash();

        setContentView(R.layout.activity_splash);

        // Logo fade‑in (optional)
        ImageView imgLogo = findViewById(R.id.imgLogo);
        if (imgLogo != null) {
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(1500);
            imgLogo.startAnimation(fade);
        }

        startAppAd = new StartAppAd(this);

        // ৪ সেকেন্ড পর ঘটনাক্রম শুরু
        handler.postDelayed(new DelayedHomeRunnable(), 4000);
    }

    /**
     * The pending ad and home launch go with this screen, so leaving or rotating it within the
     * four seconds starts neither later.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** অ্যাড দেখাবে, তারপর হোমে যাবে */
    class DelayedHomeRunnable implements Runnable {
        @Override
        public void run() {
            // ad দেখাবে, বন্ধ হলে goToHome()
            startAppAd.showAd(new HomeAfterAdListener());
        }

        /**
         * Home opens only when the ad is hidden or never shown. Displayed and clicked events leave
         * the user on the ad.
         */
        class HomeAfterAdListener implements AdDisplayListener {

            @Override /* বিজ্ঞাপন দেখানো হয়েছে */
            public void adDisplayed(Ad ad) {
                // no‑op
            }

            @Override /* বিজ্ঞাপন শো হয়নি */
            public void adNotDisplayed(Ad ad) {
                goToHome();
            }

            @Override /* ইউজার ক্লিক করেছে */
            public void adClicked(Ad ad) {
                // no‑op
            }

            @Override /* বিজ্ঞাপন বন্ধ হয়ে গেছে */
            public void adHidden(Ad ad) {
                goToHome();
            }
        }
    }

    /** হোম স্ক্রিনে রিডাইরেক্ট */
    private void goToHome() {
        Intent intent = new Intent(this, NewHomeActivity.class);
        startActivity(intent);
        // finish removes the splash from the back stack, so back from home does not return here.
        finish();
    }
}
