/*
 * Shows a card over a transparent window that takes a video link, either shared in as plain text,
 * pasted from the clipboard or typed, and hands the download to DownloadService. Pressing Download
 * copies the link to the clipboard, swaps the input for a WebView and loads a downloader site,
 * where the user pastes the link. Two paths reach startCustomDownload: navigations to URLs that
 * look like video files, caught in UrlOverrideWebViewClient, and downloads the page starts,
 * reported to StartDownloadListener. Either way the service gets the URL, a guessed file name, the
 * user agent and the WebView's cookies, and the popup finishes once the service has been started.
 */
package com.dallalin;

import adrt.ADRTLogCatReader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

public class PopupActivity extends Activity {

    /**
     * The Download button hides inputLayout and shows webLayout.
     */
    private LinearLayout popupCard, inputLayout;
    private RelativeLayout webLayout;
    private EditText edtUrl;
    private WebView popupWebView;
    /**
     * Shown by the Download button and hidden by ProgressWebChromeClient when progress reaches
     * 100.
     */
    private ProgressBar loadingBar;

    // আপনার ডাউনলোডিং ওয়েবসাইটের URL
    private String DOWNLOADER_BASE = "https://ssyoutube.online"; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);

        // StartApp SDK Initialization
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        StartAppAd.showAd(this); // Show ad when PopupActivity loads

        // requestWindowFeature must come before setContentView; Android throws if a window feature
        // is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.activity_popup);
        // Sets the window to fill the screen in both directions after the content is set, so the
        // transparent background lies behind the card across the whole screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Initialize Views
        popupCard = findViewById(R.id.popupCard);
        inputLayout = findViewById(R.id.inputLayout);
        webLayout = findViewById(R.id.webLayout);
        loadingBar = findViewById(R.id.loadingBar);
        popupWebView = findViewById(R.id.popupWebView);
        edtUrl = findViewById(R.id.edtUrl);
        ImageView btnClose = findViewById(R.id.btnClosePopup);
        Button btnDownload = findViewById(R.id.btnDownload);
        Button btnPaste = findViewById(R.id.btnPaste);

        // Animation
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        popupCard.startAnimation(anim);

        // Setup WebView
        setupWebView();

        // Handle Share Intent
        handleSharedIntent(getIntent());

        btnPaste.setOnClickListener(new PasteClickListener());
        btnDownload.setOnClickListener(new DownloadButtonListener());
        btnClose.setOnClickListener(new ClosePopupClickListener());
    }

    /**
     * Fills the field only for ACTION_SEND of text/plain with non-null text, and puts in the whole
     * shared text unchanged, so a caption that contains a link stays as it is. Any other intent,
     * including a plain launch, leaves the field as the layout set it.
     */
    private void handleSharedIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    edtUrl.setText(sharedText);
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // JavaScript and DOM storage are enabled for the downloader site. The fixed mobile user
        // agent set below is also the one passed to the service for video links caught in
        // UrlOverrideWebViewClient.
        WebSettings settings = popupWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        
        // মোবাইল ব্রাউজারের User-Agent সেট
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.91 Mobile Safari/537.36");

        // Loading bar control
        popupWebView.setWebChromeClient(new ProgressWebChromeClient());

        // WebViewClient to handle link override
        popupWebView.setWebViewClient(new UrlOverrideWebViewClient());

        // Listener for download start
        popupWebView.setDownloadListener(new StartDownloadListener());
    }

    private void startCustomDownload(String url, String userAgent, String contentDisposition, String mimetype) {
        try {
            // For caught video links the disposition "attachment" holds no file name, so the name
            // comes from the URL's last path segment. If that segment has no extension, one is
            // added from the MIME type: for example, a path ending in videoplayback gives
            // videoplayback.mp4.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            // Get cookies for the URL
            String cookies = CookieManager.getInstance().getCookie(url);

            Intent svc = new Intent(this, DownloadService.class);
            svc.setAction("com.dallalin.action.START");
            svc.putExtra("url", url);
            svc.putExtra("filename", fileName);
            svc.putExtra("userAgent", userAgent);
            svc.putExtra("cookie", cookies);
            
            // From Android 8.0 (API 26) a background app must use startForegroundService, and the
            // started service then has to call startForeground shortly afterwards; older versions
            // use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
            else startService(svc);
            
            Toast.makeText(getApplicationContext(), "Download Started!", Toast.LENGTH_SHORT).show();
            // Runs only after the service call returns. On an exception the popup stays open and
            // shows the message.
            finish(); 

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    class PasteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.hasPrimaryClip()) {
                // Only the first clip item is read; a clip with no text leaves the field
                // unchanged.
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                if (item.getText() != null) {
                    edtUrl.setText(item.getText().toString());
                }
            }
        }
    }

    class DownloadButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The link is copied to the clipboard rather than loaded: the downloader site opens at
            // its base address, and the user pastes the link into that page.
            String url = edtUrl.getText().toString().trim();
            if (!url.isEmpty()) {
                // Copy Link First
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Video URL", url);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(PopupActivity.this, "Link Copied! Please Paste in the box.", Toast.LENGTH_LONG).show();

                // Hide Input, Show Web
                inputLayout.setVisibility(View.GONE);
                webLayout.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.VISIBLE); // Show progress
                
                // Load the Downloader Site
                popupWebView.loadUrl(DOWNLOADER_BASE);

            } else {
                Toast.makeText(PopupActivity.this, "No link found!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class ClosePopupClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            StartAppAd.onBackPressed(PopupActivity.this);
            finish();
        }
    }

    class ProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                // Only a full load hides the bar; it is shown again only by the Download button.
                loadingBar.setVisibility(View.GONE);
            }
        }
    }

    class UrlOverrideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL counts as a video if it contains googlevideo.com or videoplayback, or ends in
            // .mp4. For example, .../clip.mp4?x=1 fails the suffix test because of its query
            // string.
            boolean isVideo = url.contains("googlevideo.com") || 
                              url.endsWith(".mp4") || 
                              url.contains("videoplayback");

            if (isVideo) {
                String myUserAgent = popupWebView.getSettings().getUserAgentString();
                // Video links are handed to the service instead of loaded, and returning true
                // stops the WebView from navigating to them.
                startCustomDownload(url, myUserAgent, "attachment", "video/mp4");
                return true;
            }

            // A URL counts as internal when any of these names appears anywhere in it, query
            // string included.
            boolean isInternalSite = url.contains("ssyoutube.online") || 
                                     url.contains("savefrom.net") || 
                                     url.contains("youtube.com") || 
                                     url.contains("google.com");

            // False lets the WebView load internal pages itself. For any other URL, true blocks
            // the navigation and nothing else is done with it.
            return !isInternalSite;
        }
    }

    class StartDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Downloads that the page starts arrive with the server's content disposition and MIME
            // type and go through the same service path; contentLength is not used.
            startCustomDownload(url, userAgent, contentDisposition, mimetype);
        }
    }
}
