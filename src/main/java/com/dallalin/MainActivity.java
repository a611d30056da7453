/*
 * Runs a two-pane browser: a main WebView kept to a few video and sign-in hosts, and a collapsible
 * mini WebView for other sites and a downloader page. onCreate binds the views, configures both
 * WebViews, wires the listeners and picks the first page from the launching intent's extras. After
 * each main-page load, MainWebViewClient injects scripts that hide ad elements, make the page read
 * as visible, and poll the title and og:image into the "Android" bridge, which forwards changes to
 * BackgroundService. Broadcast TOGGLE/NEXT/PREV actions are turned back into page scripts, and
 * mini-view downloads go to DownloadService with the page's cookies. Shared flags
 * (isGeneralBrowserMode, isMenuOpen, mCustomView) drive the mini-view settings, the back-button
 * order and the fullscreen state.
 */
package com.dallalin;

import adrt.ADRTLogCatReader;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import java.util.Locale;

/**
 * The listener and client classes below are inner, non-static classes, so they read and change
 * this activity's fields directly.
 */
public class MainActivity extends Activity {

    /**
     * mainWebView can be set to null by MainWebViewClient.onRenderProcessGone, which is why many
     * later uses check it first.
     */
    private WebView mainWebView, miniWebView;
    /**
     * mainContentLayout is the view that slides aside for the menu and is hidden while a page
     * shows fullscreen video.
     */
    private RelativeLayout miniBrowserLayout, mainContentLayout;
    private LinearLayout menuLayout; 
    private Button btnOpenMini, btnDownloads, btnCloseMenu, btnHome;
    private LinearLayout btnYoutube;
    private ImageButton btnDownloadFloating;
    private LinearLayout btnAdBlockToggle; 
    private TextView txtAdBlockStatus;
    private ImageView btnClose, btnMaximize, btnShare;
    private TextView txtBrowserTitle; 
    private FrameLayout fullscreenContainer;
    
    /**
     * Mirrors whether mainContentLayout sits at its 600 px offset; openMenu and closeMenu test it
     * so a repeated swipe does not restart the animation.
     */
    private boolean isMenuOpen = false; 
    /**
     * A non-null mCustomView means a page's fullscreen view is showing; both onHideCustomView and
     * onBackPressed tear it down and notify this callback.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mCustomView;
    private GestureDetector gestureDetector; 
    /**
     * True when the mini panel fills its parent, false when it is 350 dp tall.
     */
    private boolean isMiniMaximized = false;
    
    private String HOME_URL = "https://videohub.example";
    private String YOUTUBE_URL = "https://m.youtube.com"; 
    private String DOWNLOADER_URL = "https://ssyoutube.online";
    private String GOOGLE_URL = "https://www.google.com";
    
    /**
     * Loaded from the "ad_block" preference in onCreate, default true, and written back by
     * AdBlockToggleListener.
     */
    private boolean isAdBlockEnabled = true; 
    private SharedPreferences prefs;
    /**
     * True makes the mini view a plain browser (default user agent, zoom, every link loads); false
     * makes it the downloader, where MiniWebViewClient intercepts video links and blocks most
     * others.
     */
    private boolean isGeneralBrowserMode = false;
    /**
     * Set by YoutubeClickListener and consumed once by the next onPageFinished, so Back cannot
     * return to pages visited before that reset.
     */
    private boolean shouldClearHistory = false;
    /**
     * Time of the last accepted main-view navigation. With the 500 ms threshold, a link at t=1000
     * is accepted, one at t=1300 (gap 300) is cancelled, and one at t=1600 is accepted.
     */
    private long lastLoadTime = 0;
    private static int LOAD_THRESHOLD = 500; 

    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mediaReceiver = new MediaControlReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        
        // The ad SDK is set up before setContentView, with its splash screen turned off.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        StartAppAd.disableSplash();
        
        setContentView(R.layout.main);
        
        // The request is asynchronous and its result is not handled in this class, so onCreate
        // goes on at once.
        checkStoragePermission();
 
        new UpdateManager(this).checkUpdate();

        // The preference must be read before updateAdBlockButtonUI below so the button shows the
        // stored state.
        prefs = getSharedPreferences("DallaLinSettings", MODE_PRIVATE);
        isAdBlockEnabled = prefs.getBoolean("ad_block", true);

        // These three actions are the only ones MediaControlReceiver acts on.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dallalin.action.TOGGLE");
        filter.addAction("com.dallalin.action.NEXT");
        filter.addAction("com.dallalin.action.PREV");
        registerReceiver(mediaReceiver, filter);

        // Started here and stopped in onDestroy, so its lifetime follows this activity.
        startMyService();

        mainWebView = findViewById(R.id.mainWebView);
        miniWebView = findViewById(R.id.miniWebView);
        mainContentLayout = findViewById(R.id.mainContentLayout);
        miniBrowserLayout = findViewById(R.id.miniBrowserLayout);
        menuLayout = findViewById(R.id.menuLayout);
        fullscreenContainer = findViewById(R.id.fullscreenContainer);

        btnAdBlockToggle = findViewById(R.id.btnAdBlockToggle);
        txtAdBlockStatus = findViewById(R.id.txtAdBlockStatus);
        btnDownloads = findViewById(R.id.btnDownloads);
        btnYoutube = findViewById(R.id.btnYoutube);
        btnHome = findViewById(R.id.btnHome);
        btnOpenMini = findViewById(R.id.btnOpenMini);
        btnCloseMenu = findViewById(R.id.btnCloseMenu); 
        btnDownloadFloating = findViewById(R.id.btnDownloadFloating);

        btnClose = findViewById(R.id.btnClose);
        btnMaximize = findViewById(R.id.btnMaximize);
        btnShare = findViewById(R.id.btnShare);
        txtBrowserTitle = findViewById(R.id.txtBrowserTitle);

        // The floating download button stays hidden until onPageFinished sees a watch or shorts
        // URL.
        if(btnDownloadFloating != null) btnDownloadFloating.setVisibility(View.GONE);

        // Needs btnAdBlockToggle and txtAdBlockStatus, so it runs after they are bound.
        updateAdBlockButtonUI();

        // The main view gets the shared base settings before its own clients; setupMiniBrowser
        // applies the same base settings to the mini view.
        setupFixedAppWebView(mainWebView);
        setupMainBrowser(); 
        setupMiniBrowser();

        if(btnDownloadFloating != null) {
            btnDownloadFloating.setOnClickListener(new DownloaderClickListener());
        }

        btnDownloads.setOnClickListener(new DownloadsClickListener());
        btnAdBlockToggle.setOnClickListener(new AdBlockToggleListener());
        btnYoutube.setOnClickListener(new YoutubeClickListener());
        btnHome.setOnClickListener(new HomeClickListener());
        btnOpenMini.setOnClickListener(new OpenMiniBrowserClickListener());
        btnCloseMenu.setOnClickListener(new CloseMenuClickListener()); 
        btnClose.setOnClickListener(new CloseMiniBrowserClickListener());
        btnMaximize.setOnClickListener(new MaximizeClickListener());
        if(btnShare != null) btnShare.setOnClickListener(new ShareClickListener());
        
        // A long press on the mini view leads to onCreateContextMenu, which adds items only for
        // images.
        registerForContextMenu(miniWebView);

        GestureDetector.SimpleOnGestureListener swipeListener = new SwipeListener();
        gestureDetector = new GestureDetector(this, swipeListener);
        // The touch listener feeds the gesture detector but returns false, so the WebView still
        // scrolls and taps normally.
        mainWebView.setOnTouchListener(new GestureTouchListener());

        String url = getIntent().getStringExtra("target_url");
        String query = getIntent().getStringExtra("search_query"); 
        boolean openMini = getIntent().getBooleanExtra("open_mini", false);
        
        // open_mini wins over the other extras; in that branch nothing is loaded into the main
        // view.
        if (openMini) {
             isGeneralBrowserMode = true;
             updateMiniBrowserSettings(); 
             txtBrowserTitle.setText("Web Browser");
             openMiniBrowser(GOOGLE_URL); 
        } else if (url != null) {
            if (isAppHost(url)) {
                loadSafeUrl(url);
            } else {
                loadSafeUrl(YOUTUBE_URL);
                isGeneralBrowserMode = true;
                updateMiniBrowserSettings();
                txtBrowserTitle.setText("Web Browser");
                openMiniBrowser(url);
            }
        } else if (query != null) {
            // Uri.encode makes the query safe in a URL; "cats dogs" becomes "cats%20dogs".
            loadSafeUrl("https://m.youtube.com/results?search_query=" + Uri.encode(query));
        } else {
            loadSafeUrl(YOUTUBE_URL);
        }
    }

    /**
     * Runtime requests exist only from API 23; earlier versions grant the manifest permissions at
     * install. The request code 1 is not read back in this class.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                }, 1);
            }
        }
    }

    /**
     * Gives a view JavaScript, DOM storage, a wide viewport, no zoom and a fixed mobile Chrome
     * user agent, so sites serve their mobile layout.
     */
    private void setupFixedAppWebView(WebView webView) {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        s.setSupportZoom(false); s.setBuiltInZoomControls(false); s.setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        String userAgent = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.91 Mobile Safari/537.36";
        s.setUserAgentString(userAgent);
    }

    /**
     * Must run after isGeneralBrowserMode changes and before the next load, since the user agent
     * applies to later requests. A null agent restores WebView's default; downloader mode puts the
     * fixed mobile agent back.
     */
    private void updateMiniBrowserSettings() {
        WebSettings s = miniWebView.getSettings();
        if (isGeneralBrowserMode) {
            s.setUserAgentString(null); 
            s.setSupportZoom(true); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
        } else {
            s.setUserAgentString("Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.91 Mobile Safari/537.36");
            s.setSupportZoom(false);
        }
    }

    /**
     * The bridge name "Android" must match the window.Android call in the poller script of
     * onPageFinished.
     */
    private void setupMainBrowser() {
        mainWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        mainWebView.setWebChromeClient(new FullscreenChromeClient());
        mainWebView.setWebViewClient(new MainWebViewClient());
    }

    /**
     * The mini view gets a default WebChromeClient, so only the main view's FullscreenChromeClient
     * changes the fullscreen state.
     */
    private void setupMiniBrowser() {
        setupFixedAppWebView(miniWebView);
        miniWebView.setWebChromeClient(new WebChromeClient());
        miniWebView.setDownloadListener(new DownloadStartListener()); 
        miniWebView.setWebViewClient(new MiniWebViewClient());
    }

    /**
     * URLUtil guesses the file name from the URL, Content-Disposition and MIME type; the cookie
     * string lets DownloadService repeat the request with the page's session. downloadImage passes
     * nulls, so the name then comes from the URL alone.
     */
    private void startCustomDownload(String url, String userAgent, String contentDisposition, String mimetype) {
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(url);

        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("com.dallalin.action.START");
        intent.putExtra("url", url);
        intent.putExtra("filename", fileName);
        intent.putExtra("userAgent", userAgent);
        intent.putExtra("cookie", cookie);
        
        // From API 26 a background-started service must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        Toast.makeText(this, "Starting Download...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Accepts only http or https URLs whose host equals a listed domain or is a subdomain of one.
     */
    private boolean isAppHost(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return false;
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) return false;
        // Locale.ROOT keeps lowercasing stable across device languages. For example,
        // "M.YouTube.com" becomes "m.youtube.com", which ends with ".youtube.com" and matches,
        // while "notyoutube.com" neither equals nor ends with ".youtube.com", so it does not.
        host = host.toLowerCase(Locale.ROOT);
        String[] domains = {"youtube.com", "youtu.be", "videohub.example", "accounts.google.com"};
        for (String d : domains) {
            if (host.equals(d) || host.endsWith("." + d)) return true;
        }
        return false;
    }

    /**
     * stopLoading first keeps an earlier pending page from finishing over the new one; the null
     * check covers a main view destroyed after renderer loss.
     */
    private void loadSafeUrl(String url) {
        if (mainWebView != null) {
            mainWebView.stopLoading();
            mainWebView.loadUrl(url);
        }
    }

    private void updateAdBlockButtonUI() {
        if (isAdBlockEnabled) {
            btnAdBlockToggle.setBackgroundResource(R.drawable.bg_adblock_on);
            txtAdBlockStatus.setText("AD BLOCK: ON");
        } else {
            btnAdBlockToggle.setBackgroundResource(R.drawable.bg_adblock_off);
            txtAdBlockStatus.setText("AD BLOCK: OFF");
        }
    }

    /**
     * Runs in the current page through a javascript: URL. It adds a style that hides the listed ad
     * classes, plus a one-second timer that clicks skip and overlay-close buttons when present.
     * onPageFinished calls it after every load while ad blocking is on.
     */
    private void injectAdBlocker() {
        String adRemovalJS = "javascript:(function() { " +
                "var style = document.createElement('style'); " +
                "style.innerHTML = '.ad-container, .ad-div, .video-ads, .ytp-ad-module, .ytm-promoted-sparkles-web-renderer, .ytm-promoted-video-renderer, .player-ads { display: none !important; }'; " +
                "document.head.appendChild(style); " +
                "setInterval(function(){ " +
                "var skipBtn = document.querySelector('.ytp-ad-skip-button') || document.querySelector('.ytp-ad-skip-button-modern'); " +
                "if(skipBtn) { skipBtn.click(); } " +
                "var adOverlay = document.querySelector('.ytp-ad-overlay-close-button'); " +
                "if(adOverlay) { adOverlay.click(); } " +
                "}, 1000); " +
                "})()";
        mainWebView.loadUrl(adRemovalJS);
    }

    /**
     * Same version split as startCustomDownload, with no extras, so the service starts in its
     * default state.
     */
    private void startMyService() {
        Intent serviceIntent = new Intent(this, BackgroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    /**
     * Listeners in the capture phase stop visibilitychange events from reaching the page, and
     * redefined document.hidden and visibilityState make the page read as visible. It runs after
     * each load and again in onPause.
     */
    private void injectScript() {
        String js = "javascript:(function() { " +
                "document.addEventListener('visibilitychange', function(e) { e.stopImmediatePropagation(); }, true); " +
                "document.addEventListener('webkitvisibilitychange', function(e) { e.stopImmediatePropagation(); }, true); " +
                "Object.defineProperty(document, 'hidden', { get: function() { return false; } }); " +
                "Object.defineProperty(document, 'visibilityState', { get: function() { return 'visible'; } }); " +
                "})()";
        if (mainWebView != null) mainWebView.loadUrl(js);
    }

    /**
     * After the base pause, the script is re-applied and the main view's timers and rendering are
     * resumed, so the page keeps running while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        injectScript(); 
        if (mainWebView != null) { mainWebView.resumeTimers(); mainWebView.onResume(); }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The exception is ignored so a receiver that is no longer registered does not stop the
        // remaining cleanup.
        try { unregisterReceiver(mediaReceiver); } catch(Exception e){}
        stopService(new Intent(this, BackgroundService.class));
        if (mainWebView != null) mainWebView.destroy();
    }

    /**
     * Exposed to page JavaScript as window.Android; its method runs on a WebView thread, not the
     * UI thread.
     */
    public class WebAppInterface {
        Context mContext; String lastTitle = "";
        WebAppInterface(Context c) { mContext = c; }
        @JavascriptInterface public void updateMediaInfo(String t, String img) {
            // The poller calls every two seconds, so only a changed title sends an intent to
            // BackgroundService; the thumbnail alone never triggers one.
            if(!t.equals(lastTitle)) {
                lastTitle = t;
                Intent i = new Intent(mContext, BackgroundService.class);
                i.setAction("com.dallalin.action.UPDATE_TITLE"); i.putExtra("title", t); i.putExtra("thumbnailUrl", img);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i);
                else startService(i);
            }
        }
    }

    /**
     * Turns notification actions into page scripts run in the main view; it does nothing once that
     * view has been destroyed.
     */
    class MediaControlReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            if(i.getAction()==null || mainWebView == null) return;
            String a = i.getAction();
            if(a.equals("com.dallalin.action.TOGGLE")) {
                // Toggles the first video element; if the page has none, it clicks the player's
                // play button instead.
                mainWebView.loadUrl("javascript:(function(){ var v=document.querySelector('video'); if(v){ if(v.paused) v.play(); else v.pause(); } else { var btn=document.querySelector('.ytp-play-button'); if(btn) btn.click(); } })()");
            } else if (a.equals("com.dallalin.action.NEXT")) {
                // Clicks a next button only if it is laid out (offsetParent not null); otherwise
                // it opens the first related-video link.
                String js = "javascript:(function(){ " +
                        "var nextBtn = document.querySelector('.ytp-next-button') || document.querySelector('.ytm-next-btn') || document.querySelector('[aria-label=\"Next video\"]'); " +
                        "if(nextBtn && nextBtn.offsetParent !== null) { nextBtn.click(); } " +
                        "else { var relatedVideo = document.querySelector('ytm-compact-video-renderer a') || document.querySelector('ytm-video-with-context-renderer a'); if(relatedVideo) { relatedVideo.click(); } } " +
                        "})()";
                mainWebView.loadUrl(js);
            } else if (a.equals("com.dallalin.action.PREV")) {
                // Clicks a previous button if one exists, otherwise goes back in the page's
                // history.
                String js = "javascript:(function(){ " +
                        "var prevBtn = document.querySelector('.ytp-prev-button') || document.querySelector('.ytm-prev-btn'); " +
                        "if(prevBtn) prevBtn.click(); else window.history.back(); " +
                        "})();";
                mainWebView.loadUrl(js);
            }
        }
    }

    /**
     * Callers set isGeneralBrowserMode, apply updateMiniBrowserSettings and set the title before
     * calling this, so the load uses the matching user agent.
     */
    private void openMiniBrowser(String url) {
        miniBrowserLayout.setVisibility(View.VISIBLE);
        miniWebView.loadUrl(url);
    }

    /**
     * Collapsing converts 350 dp to pixels; at density 2.0 the panel becomes 700 px tall.
     */
    private void toggleMiniMaximize() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) miniBrowserLayout.getLayoutParams();
        if(isMiniMaximized) {
            params.height = (int) (350 * getResources().getDisplayMetrics().density); isMiniMaximized = false;
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT; isMiniMaximized = true;
        }
        miniBrowserLayout.setLayoutParams(params);
    }

    private void openMenu() {
        if(!isMenuOpen) {
            // The offset is 600 pixels, not dp, so the share of the screen it covers depends on
            // the device.
            ObjectAnimator.ofFloat(mainContentLayout, "translationX", 600).setDuration(300).start();
            isMenuOpen = true;
        }
    }

    private void closeMenu() {
        if(isMenuOpen) {
            ObjectAnimator.ofFloat(mainContentLayout, "translationX", 0).setDuration(300).start();
            isMenuOpen = false;
        }
    }

    private void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Link", text);
        cm.setPrimaryClip(clip);
    }

    private void shareUrl(String url) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(i, "Share"));
    }

    private void downloadImage(String url) {
        startCustomDownload(url, null, null, null);
    }

    /**
     * Items appear only for image hits on the mini view; their ids 1 to 4 must match the switch in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == miniWebView) {
            WebView.HitTestResult result = miniWebView.getHitTestResult();
            if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                menu.setHeaderTitle("Image Options");
                menu.add(0, 1, 0, "Preview Image"); menu.add(0, 2, 0, "Download Image");
                menu.add(0, 3, 0, "Copy Link"); menu.add(0, 4, 0, "Share Link");
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The hit test is read again at selection time; a null URL leaves the item unhandled.
        WebView.HitTestResult result = miniWebView.getHitTestResult();
        String url = result.getExtra();
        if(url == null) return false;
        switch (item.getItemId()) {
            case 1: miniWebView.loadUrl(url); return true;
            case 2: downloadImage(url); return true;
            case 3: copyToClipboard(url); return true;
            case 4: shareUrl(url); return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Back is handled in priority order: leave fullscreen, close the menu, step back or hide the
     * mini panel, step back in the main view, and only then the ad hook and the default finish.
     */
    @Override
    public void onBackPressed() {
        if (mCustomView != null) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            fullscreenContainer.removeView(mCustomView); mCustomView = null;
            fullscreenContainer.setVisibility(View.GONE); mainContentLayout.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if(mCustomViewCallback != null) mCustomViewCallback.onCustomViewHidden();
        } else if (isMenuOpen) {
            closeMenu();
        } else if (miniBrowserLayout.getVisibility() == View.VISIBLE) {
            // Hiding here keeps the mini page loaded, unlike the close button, which blanks it.
            if (miniWebView.canGoBack()) miniWebView.goBack(); else miniBrowserLayout.setVisibility(View.GONE);
        } else if (mainWebView != null && mainWebView.canGoBack()) {
            mainWebView.goBack();
        } else {
            StartAppAd.onBackPressed(this);
            super.onBackPressed();
        }
    }

    /**
     * A fling counts only if it is mostly horizontal and both the distance and the speed exceed
     * 100 (px and px/s); a right fling opens the menu, a left one closes it.
     */
    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            try {
                if(Math.abs(e2.getX()-e1.getX()) > Math.abs(e2.getY()-e1.getY())) {
                    if(Math.abs(e2.getX()-e1.getX()) > 100 && Math.abs(vx) > 100) {
                        if(e2.getX() > e1.getX()) openMenu(); else closeMenu();
                        return true;
                    }
                }
            } catch (Exception e) {} return false;
        }
    }

    /**
     * Copies the main page URL for pasting into the downloader page, and switches the mini view to
     * downloader mode first so MiniWebViewClient's video interception applies.
     */
    class DownloaderClickListener implements View.OnClickListener {
        public void onClick(View v) {
            String currentUrl = mainWebView != null ? mainWebView.getUrl() : null; copyToClipboard(currentUrl);
            isGeneralBrowserMode = false; updateMiniBrowserSettings();
            txtBrowserTitle.setText("Downloader"); miniBrowserLayout.setVisibility(View.VISIBLE);
            miniWebView.loadUrl(DOWNLOADER_URL); miniWebView.requestFocus();
            Toast.makeText(MainActivity.this, "Link Copied! Paste below.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false so the event goes on to the WebView after the detector sees it.
     */
    public class GestureTouchListener implements View.OnTouchListener { public boolean onTouch(View v, MotionEvent e) { gestureDetector.onTouchEvent(e); return false; } }
    
    class DownloadsClickListener implements View.OnClickListener { 
        public void onClick(View v) { 
            // Close menu first
            closeMenu();
            // Open DownloadsActivity
            Intent downloadsIntent = new Intent(MainActivity.this, DownloadsActivity.class);
            startActivity(downloadsIntent);
        } 
    }
    
    /**
     * The preference is saved at once, and the reload makes onPageFinished run again; turning it
     * off takes effect because the reload drops the styles and timers injected earlier.
     */
    class AdBlockToggleListener implements View.OnClickListener { public void onClick(View v) { isAdBlockEnabled = !isAdBlockEnabled; SharedPreferences.Editor editor = prefs.edit(); editor.putBoolean("ad_block", isAdBlockEnabled); editor.apply(); updateAdBlockButtonUI(); if (mainWebView != null) mainWebView.reload(); } }
    
    class YoutubeClickListener implements View.OnClickListener { 
        public void onClick(View v) { 
            // Loading about:blank stops the hidden mini page instead of leaving it running.
            if(miniBrowserLayout.getVisibility() == View.VISIBLE) { miniBrowserLayout.setVisibility(View.GONE); miniWebView.loadUrl("about:blank"); }
            // The flag is set before the load so that the next onPageFinished clears the main
            // view's history.
            shouldClearHistory = true; loadSafeUrl(YOUTUBE_URL); closeMenu(); if (mainWebView != null) mainWebView.requestFocus(); 
        } 
    }
    
    class HomeClickListener implements View.OnClickListener { 
        public void onClick(View v) { 
            // finish removes this activity, so onDestroy then stops BackgroundService.
            Intent i = new Intent(MainActivity.this, NewHomeActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); startActivity(i); finish(); 
        } 
    }
    
    class OpenMiniBrowserClickListener implements View.OnClickListener { 
        public void onClick(View v) { closeMenu(); isGeneralBrowserMode = true; updateMiniBrowserSettings(); txtBrowserTitle.setText("Web Browser"); openMiniBrowser(GOOGLE_URL); } 
    }
    
    class CloseMenuClickListener implements View.OnClickListener { public void onClick(View v) { closeMenu(); } }
    
    /**
     * Blanks the mini page so it stops, then returns focus to the main view.
     */
    class CloseMiniBrowserClickListener implements View.OnClickListener { public void onClick(View v) { miniBrowserLayout.setVisibility(View.GONE); miniWebView.loadUrl("about:blank"); if (mainWebView != null) mainWebView.requestFocus(); } }

    class MaximizeClickListener implements View.OnClickListener { public void onClick(View v) { toggleMiniMaximize(); } }
    /**
     * Shares the mini view's current URL through the system chooser.
     */
    class ShareClickListener implements View.OnClickListener { public void onClick(View v) { shareUrl(miniWebView.getUrl()); } }

    class FullscreenChromeClient extends WebChromeClient {
        @Override public void onShowCustomView(View v, CustomViewCallback c) {
            // A second fullscreen request while one is showing is refused at once by reporting its
            // view as hidden.
            if(mCustomView != null) c.onCustomViewHidden(); else {
                mCustomView = v; mCustomViewCallback = c; mainContentLayout.setVisibility(View.GONE);
                fullscreenContainer.setVisibility(View.VISIBLE); fullscreenContainer.addView(v);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Fullscreen forces landscape; both teardown paths restore portrait and clear the
                // fullscreen flag.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        @Override public void onHideCustomView() {
            if(mCustomView != null) {
                fullscreenContainer.removeView(mCustomView); mCustomView = null; fullscreenContainer.setVisibility(View.GONE); mainContentLayout.setVisibility(View.VISIBLE); if(mCustomViewCallback!=null) mCustomViewCallback.onCustomViewHidden(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    class MainWebViewClient extends WebViewClient {
        /**
         * Per load, in order: clear history once if requested, re-apply the visibility script,
         * inject the ad blocker when enabled, start the title poller, and update the floating
         * button.
         */
        @Override public void onPageFinished(WebView v, String url) { 
            super.onPageFinished(v, url); 
            if(shouldClearHistory) { v.clearHistory(); shouldClearHistory = false; }
            injectScript(); 
            if(isAdBlockEnabled) injectAdBlocker();
            String infoJS = "javascript:(function(){ " +
                    "setInterval(function(){ " +
                    "  var title = document.title; " +
                    "  var thumb = ''; " +
                    "  var meta = document.querySelector('meta[property=\"og:image\"]'); " +
                    "  if(meta) { thumb = meta.content; } " +
                    "  window.Android.updateMediaInfo(title, thumb); " +
                    "}, 2000); " +
                    "})()";
            // Starts another two-second timer that reports title and og:image to WebAppInterface,
            // which drops unchanged titles.
            mainWebView.loadUrl(infoJS);
            if(btnDownloadFloating != null) {
                // A substring test, so any URL containing "watch?v=" or "/shorts/" shows the
                // button.
                if (url.contains("watch?v=") || url.contains("/shorts/")) btnDownloadFloating.setVisibility(View.VISIBLE);
                else btnDownloadFloating.setVisibility(View.GONE);
            }
        }
        /**
         * Navigations less than LOAD_THRESHOLD ms after the last accepted one are swallowed
         * (returning true cancels them). lastLoadTime is updated before the scheme check, so a
         * rejected non-http link also restarts the window. Allowed hosts stay in the main view;
         * anything else opens in the mini browser in general mode. The overload below lets
         * redirects through the window.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView v, String url) { long t=System.currentTimeMillis(); if(t-lastLoadTime<LOAD_THRESHOLD) return true; lastLoadTime=t; if(!url.startsWith("http")) return true; if(isAppHost(url)) return false; isGeneralBrowserMode=true; updateMiniBrowserSettings(); txtBrowserTitle.setText("Web Browser"); openMiniBrowser(url); return true; }
        /**
         * A server redirect belongs to a navigation already accepted, so it skips the
         * LOAD_THRESHOLD window and then takes the same checks.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { if(r.isRedirect()) lastLoadTime=0; return shouldOverrideUrlLoading(v, r.getUrl().toString()); }
        /**
         * When the renderer was killed rather than crashed, the main view is destroyed and nulled
         * and true keeps the app alive; a crash returns false, leaving the default handling, which
         * ends the app.
         */
        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) { if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && !d.didCrash() && mainWebView!=null) { mainWebView.destroy(); mainWebView=null; return true; } return false; }
    }
    
    class MiniWebViewClient extends WebViewClient { 
        /**
         * In general mode every link loads in the mini view. In downloader mode, a link containing
         * "googlevideo.com" or ending in .mp4 or .webm goes to DownloadService as "video.mp4" with
         * the view's user agent; any other link loads only if it contains one of the three
         * substrings on the last line, otherwise it is cancelled.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView v, String url) { 
            if(isGeneralBrowserMode) return false; 
            if(url.contains("googlevideo.com") || url.endsWith(".mp4") || url.endsWith(".webm")) { 
                String userAgent = miniWebView.getSettings().getUserAgentString();
                startCustomDownload(url, userAgent, "attachment; filename=\"video.mp4\"", "video/mp4"); 
                return true; 
            } 
            return !(url.contains("ssyoutube") || url.contains("savefrom") || url.contains("google.com")); 
        } 
    }

    /**
     * Called by the mini view for responses it will not display; the content length is not passed
     * on.
     */
    class DownloadStartListener implements DownloadListener {
        @Override public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            startCustomDownload(url, userAgent, contentDisposition, mimetype);
        }
    }
}
