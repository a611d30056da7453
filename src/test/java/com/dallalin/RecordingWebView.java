package com.dallalin;

import android.webkit.WebView;

import java.util.*;

import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

/** A WebView shadow that keeps every URL loaded and counts history clears. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> loaded = new ArrayList<>();
    int historyClears;

    @Implementation
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }

    @Implementation
    protected void clearHistory() {
        historyClears++;
        super.clearHistory();
    }
}
