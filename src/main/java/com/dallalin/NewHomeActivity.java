/*
 * Runs the home screen: a search box that sends the trimmed query to MainActivity, a side menu
 * that slides in and out, and a mini browser shown over a full-screen dim layer. openMenu and
 * closeMenu check and flip isMenuOpen, so repeated taps do not start a second animation. The mini
 * browser's open state is read from its container's visibility. onBackPressed first closes the
 * menu, then steps back through the mini browser's history or closes it, and only then leaves the
 * activity. Each click or editor event goes to a small inner listener that calls one of these
 * methods or starts another activity.
 */
package com.dallalin;

import adrt.ADRTLogCatReader;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NewHomeActivity extends Activity {

    private EditText edtSearch;
    /**
     * Container of the mini browser; its visibility is the only record of whether the browser is
     * open, and onBackPressed reads it.
     */
    private RelativeLayout homeMiniBrowser;
    private WebView homeWebView;
    /**
     * Full-screen view shown behind the mini browser; a tap on it closes the browser.
     */
    private View dimOverlay;
    private LinearLayout menuLayout;
    /**
     * Flips as soon as an animation starts, not when it ends, so it records where the menu is
     * heading rather than where it is drawn.
     */
    private boolean isMenuOpen = false;
    /**
     * Set on each opening and consumed when the next page finishes, so back from that page closes
     * the browser instead of returning to pages of an earlier opening.
     */
    private boolean shouldClearHistory = false;

    @Override
    protected void onCreate(Bundle bundle) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(bundle);
        setContentView(R.layout.activity_new_home);

        edtSearch = findViewById(R.id.edtHomeSearch);
        ImageView btnSearch = findViewById(R.id.btnHomeSearch);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        menuLayout = findViewById(R.id.menuLayout);
        homeMiniBrowser = findViewById(R.id.homeMiniBrowser);
        dimOverlay = findViewById(R.id.dimOverlay);
        homeWebView = findViewById(R.id.homeWebView);
        ImageView btnCloseMini = findViewById(R.id.btnCloseMini);
        // A WebViewClient keeps link taps inside this WebView instead of handing them to
        // another app.
        homeWebView.getSettings().setJavaScriptEnabled(true);
        homeWebView.setWebViewClient(new HomeWebViewClient());

        Button menuBtnHome = findViewById(R.id.menuBtnHome);
        Button menuBtnMovie = findViewById(R.id.menuBtnMovie);
        Button menuBtnDownloads = findViewById(R.id.menuBtnDownloads);
        Button menuBtnMini = findViewById(R.id.menuBtnMini);
        Button menuBtnClose = findViewById(R.id.menuBtnClose);
        LinearLayout navMovie = findViewById(R.id.navMovie);
        LinearLayout navDownloads = findViewById(R.id.navDownloads);

        // The Home menu button only closes the menu and starts nothing, because this screen is
        // already showing.
        btnMenu.setOnClickListener(new OpenMenuClickListener());
        menuBtnClose.setOnClickListener(new CloseMenuClickListener());
        menuBtnHome.setOnClickListener(new HomeMenuButtonListener());
        menuBtnMovie.setOnClickListener(new MovieMenuButtonListener());
        menuBtnDownloads.setOnClickListener(new DownloadsMenuButtonListener());
        menuBtnMini.setOnClickListener(new MiniBrowserMenuButtonListener());
        btnCloseMini.setOnClickListener(new CloseMiniBrowserListener());
        dimOverlay.setOnClickListener(new DimOverlayClickListener());
        btnSearch.setOnClickListener(new SearchClickListener());
        edtSearch.setOnEditorActionListener(new SearchEditorActionListener());
        // These navigation entries start the same activities as the menu's Movie and Downloads
        // buttons; neither path closes the menu first.
        navMovie.setOnClickListener(new MovieNavClickListener());
        navDownloads.setOnClickListener(new DownloadsNavClickListener());
    }

    // ─────────────── ওপেন / ক্লোজ মিনি ব্রাউজার ───────────────

    private void openMiniBrowser() {
        // ১) Full‑screen dim চালু
        dimOverlay.setVisibility(View.VISIBLE);

        // ২) মাঝের WebView চালু
        homeMiniBrowser.setVisibility(View.VISIBLE);

        // ৩) প্রারম্ভিক URL লোড – Google
        shouldClearHistory = true;
        // The flag is set before loadUrl so it is already true when this load finishes. If the
        // user browses two links, closes and reopens, back from the start page then closes the
        // browser instead of returning to those links.
        homeWebView.loadUrl("https://www.google.com");
    }

    /**
     * History left by this session is not cleared here; it is dropped when the next opening's
     * first page finishes.
     */
    private void closeMiniBrowser() {
        // Dim ও WebView দুটোই উধাও
        dimOverlay.setVisibility(View.GONE);
        homeMiniBrowser.setVisibility(View.GONE);

        // ফাঁকা পাতা লোড করে আগের পেজ সরাও
        homeWebView.loadUrl("about:blank");
    }


    /**
     * A query of only spaces starts nothing. For example, "  cat " reaches MainActivity as "cat"
     * under the key search_query, while "   " is dropped without any message.
     */
    private void performSearch() {
        String query = edtSearch.getText().toString().trim();
          if (!query.isEmpty()) {

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("search_query", query);
            startActivity(intent);
        }
    }

    private void openMenu() {
        if (!isMenuOpen) {
            // Animates translationX to 0, the menu's layout position, over 300 ms.
            ObjectAnimator.ofFloat(menuLayout, "translationX", 0f)
                    .setDuration(300)
                    .start();
            isMenuOpen = true;
        }
    }

    private void closeMenu() {
        if (isMenuOpen) {
            // Moves the menu 800 pixels left of its layout position over the same 300 ms.
            ObjectAnimator.ofFloat(menuLayout, "translationX", -800f)
                    .setDuration(300)
                    .start();
            isMenuOpen = false;
        }
    }

    @Override
    public void onBackPressed() {
        // প্রথমে মেনু খোলা থাকলে বন্ধ করো
        if (isMenuOpen) {
            closeMenu();
        }
        // যদি মিনি‑ব্রাউজার খোলা থাকে
        else if (homeMiniBrowser.getVisibility() == View.VISIBLE) {

            // WebView‑এর হিস্টরিতে ফেরার অপশন থাকলে আগে সেটাই চালাবো
            if (homeWebView.canGoBack()) {
                // goBack stays within pages loaded since this opening, because history from before
                // them was cleared when the start page finished.
                homeWebView.goBack();
            } else {
                // ইতিহাস নেই → ব্রাউজার বন্ধ করো
                closeMiniBrowser();
            }
        }
        // অন্যথায় স্বাভাবিক back আচরণ
        else {
            super.onBackPressed();
        }
    }

    /**
     * Clears history once, after the first page finish that follows an opening. The flag is reset
     * at once, so later pages in the same session build history normally.
     */
    class HomeWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (shouldClearHistory) { view.clearHistory(); shouldClearHistory = false; }
        }
    }

    class OpenMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            openMenu();
        }
    }

    class CloseMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            closeMenu();
        }
    }

    class HomeMenuButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            closeMenu();
        }
    }

    class MovieMenuButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Starts MainActivity without the search_query extra that performSearch adds.
            Intent intent = new Intent(NewHomeActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }

    class DownloadsMenuButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(NewHomeActivity.this, DownloadsActivity.class);
            startActivity(intent);
        }
    }

    class MiniBrowserMenuButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The menu is closed first so it slides away as the browser appears; the call does
            // nothing if the menu is already closed.
            closeMenu();
            openMiniBrowser();
        }
    }

    class CloseMiniBrowserListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            closeMiniBrowser();
        }
    }

    class DimOverlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Closes the browser the same way the close button does, including loading the blank
            // page.
            closeMiniBrowser();
        }
    }

    class SearchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            performSearch();
        }
    }

    class SearchEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
            // Only the search action runs the search. Returning false for other ids leaves the
            // editor's default handling in place.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        }
    }

    class MovieNavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(NewHomeActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }

    class DownloadsNavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Same target as the Downloads menu button.
            Intent intent = new Intent(NewHomeActivity.this, DownloadsActivity.class);
            startActivity(intent);
        }
    }
}
