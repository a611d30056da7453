/*
 * Robolectric tests for PopupActivity, which takes a shared or pasted link and opens a downloader
 * site in a WebView. It starts DownloadService when that site yields a video URL or a file
 * download. open replaces the popup field, so later view lookups reach the newest activity.
 */
package com.dallalin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.view.View;
import android.webkit.*;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {
    private PopupActivity popup;

    private static Intent share(String type, String text) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text);
    }

    private void open(Intent intent) {
        popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
    }

    private View view(int id) { return popup.findViewById(id); }

    private String box() { return ((TextView) view(R.id.edtUrl)).getText().toString(); }

    @Test
    public void sharedLinkIsDownloadedThroughTheDownloaderSite() {
        Intent shared = share("text/plain", "https://youtu.be/abc");
        // Resolving the share through the package manager confirms that a text/plain ACTION_SEND
        // is routed to PopupActivity.
        assertEquals(PopupActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(shared, 0).activityInfo.name);
        open(shared);
        assertEquals("https://youtu.be/abc", box());

        // Download copies the box text to the clipboard, swaps the input layout for the web layout
        // and loads the downloader site.
        view(R.id.btnDownload).performClick();
        ClipboardManager clipboard = popup.getSystemService(ClipboardManager.class);
        assertEquals("https://youtu.be/abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.GONE, view(R.id.inputLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.webLayout).getVisibility());
        WebView web = (WebView) view(R.id.popupWebView);
        assertEquals("https://ssyoutube.online", shadowOf(web).getLastLoadedUrl());
        // At progress 60 the loading bar is shown, and at 100 it is hidden.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
        assertEquals(View.VISIBLE, view(R.id.loadingBar).getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, view(R.id.loadingBar).getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false lets the WebView load the page itself. Pages on the downloader host
        // load, and an ad host is blocked without closing the popup. A googlevideo playback URL is
        // blocked and instead sent to DownloadService with ACTION_START and the URL, after which
        // the popup finishes.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://ssyoutube.online/download-guide"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://ads.example/"));
        assertFalse(popup.isFinishing());
        String video = "https://rr2.googlevideo.com/videoplayback?id=7";
        assertTrue(client.shouldOverrideUrlLoading(web, video));
        Intent download = shadowOf(popup).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(DownloadService.ACTION_START, download.getAction());
        assertEquals(video, download.getStringExtra("url"));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void boxFillsOnlyFromATextShareOrThePasteButton() {
        // An image share with the same text leaves the box empty. Download on an empty box shows a
        // toast and keeps the input visible.
        open(share("image/png", "https://youtu.be/abc"));
        assertEquals("", box());
        view(R.id.btnDownload).performClick();
        assertEquals("No link found!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.inputLayout).getVisibility());

        popup.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("l", "https://youtu.be/xyz"));
        view(R.id.btnPaste).performClick();
        assertEquals("https://youtu.be/xyz", box());

        // A file download from the WebView passes the name from its Content-Disposition header,
        // here a.mp4, to the service and closes the popup.
        shadowOf((WebView) view(R.id.popupWebView)).getDownloadListener()
                .onDownloadStart("https://cdn.example/a.mp4", "Agent", "attachment; filename=\"a.mp4\"", "video/mp4", 1);
        assertEquals("a.mp4", shadowOf(popup).getNextStartedService().getStringExtra("filename"));
        assertTrue(popup.isFinishing());

        // An intent with no extras still opens the popup, and its close button finishes it.
        open(new Intent());
        view(R.id.btnClosePopup).performClick();
        assertTrue(popup.isFinishing());
    }
}
