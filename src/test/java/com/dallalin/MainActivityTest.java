package com.dallalin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.*;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    private static final String YOUTUBE = "https://m.youtube.com";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView main, mini;
    private Intent backgroundStart;

    @Before
    public void pointUpdateCheckAtNothing() {
        UpdateManager.UPDATE_URL = "http://127.0.0.1:9/update.json";
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        main = activity.findViewById(R.id.mainWebView);
        mini = activity.findViewById(R.id.miniWebView);
        backgroundStart = shadowOf(activity).getNextStartedService();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); }

    /** AsyncTasks run one after another, so once an empty one is done, those before it are too. */
    static void finishBackgroundWork() throws Exception {
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... none) { return null; }
        }.execute().get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) { return activity.findViewById(id); }

    private int visibility(int id) { return view(id).getVisibility(); }

    private void click(int id) { view(id).performClick(); idle(); }

    private static String url(WebView web) { return shadowOf(web).getLastLoadedUrl(); }

    private static List<String> loaded(WebView web) { return ((RecordingWebView) Shadow.extract(web)).loaded; }

    private String clip() {
        return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private Intent nextDownload() {
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        assertEquals(DownloadService.ACTION_START, start.getAction());
        return start;
    }

    private String nextShared() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private void assertMini(String title, String url) {
        assertEquals(View.VISIBLE, visibility(R.id.miniBrowserLayout));
        assertEquals(title, ((TextView) view(R.id.txtBrowserTitle)).getText().toString());
        assertEquals(url, url(mini));
    }

    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
        idle();
    }

    @Test
    public void startRoutesByExtras() {
        start(new Intent());
        assertEquals(YOUTUBE, url(main));
        start(new Intent().putExtra("target_url", "https://music.youtube.com/watch?v=1"));
        assertEquals("https://music.youtube.com/watch?v=1", url(main));
        assertEquals(View.GONE, visibility(R.id.miniBrowserLayout));
        start(new Intent().putExtra("target_url", "https://example.org/page"));
        assertEquals(YOUTUBE, url(main));
        assertMini("Web Browser", "https://example.org/page");
        start(new Intent().putExtra("open_mini", true));
        assertMini("Web Browser", "https://www.google.com");
    }

    @Test
    public void appHostsMatchExactlyOrAsSubdomainsOverHttp() throws Exception {
        start(new Intent());
        Method isAppHost = MainActivity.class.getDeclaredMethod("isAppHost", String.class);
        isAppHost.setAccessible(true);
        for (String url : new String[] {"http://M.YouTube.com/x", "https://youtu.be/a"}) {
            assertTrue(url, (Boolean) isAppHost.invoke(activity, url));
        }
        for (String url : new String[] {"https://youtube.com.example.org", "ftp://youtube.com", "youtube.com", null}) {
            assertFalse(url, (Boolean) isAppHost.invoke(activity, new Object[] {url}));
        }
    }

    @Test
    public void mainViewLinksStayGoToTheMiniBrowserOrAreCancelled() throws Exception {
        start(new Intent());
        WebViewClient client = shadowOf(main).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(main, "https://m.youtube.com/watch?v=1"));
        assertFalse(client.shouldOverrideUrlLoading(main, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isRedirect") ? true : Uri.parse(YOUTUBE))));
        assertTrue(client.shouldOverrideUrlLoading(main, "https://m.youtube.com/watch?v=2"));
        Thread.sleep(510);
        assertTrue(client.shouldOverrideUrlLoading(main, "intent://open"));
        assertEquals(View.GONE, visibility(R.id.miniBrowserLayout));
        Thread.sleep(510);
        assertTrue(client.shouldOverrideUrlLoading(main, "https://example.org/"));
        assertMini("Web Browser", "https://example.org/");
    }

    @Test
    public void finishedPageGetsItsScriptsAndTheDownloadButtonOnVideos() {
        start(new Intent());
        WebViewClient client = shadowOf(main).getWebViewClient();
        View button = view(R.id.btnDownloadFloating);
        assertEquals(View.GONE, button.getVisibility());
        loaded(main).clear();
        client.onPageFinished(main, "https://m.youtube.com/watch?v=1");
        assertTrue(loaded(main).get(0).contains("visibilityState"));
        assertTrue(loaded(main).get(1).contains("ytp-ad-skip-button"));
        assertTrue(loaded(main).get(2).contains("window.Android.updateMediaInfo"));
        assertEquals(View.VISIBLE, button.getVisibility());
        client.onPageFinished(main, "https://m.youtube.com/feed");
        assertEquals(View.GONE, button.getVisibility());
        client.onPageFinished(main, "https://m.youtube.com/shorts/abc");
        assertEquals(View.VISIBLE, button.getVisibility());

        RecordingWebView web = Shadow.extract(main);
        assertEquals(0, web.historyClears);
        click(R.id.btnYoutube);
        client.onPageFinished(main, YOUTUBE);
        client.onPageFinished(main, "https://m.youtube.com/feed");
        assertEquals(1, web.historyClears);
    }

    @Test
    public void adBlockToggleIsShownSavedAndReadBack() {
        start(new Intent());
        TextView status = (TextView) view(R.id.txtAdBlockStatus);
        assertEquals("AD BLOCK: ON", status.getText().toString());
        click(R.id.btnAdBlockToggle);
        assertEquals("AD BLOCK: OFF", status.getText().toString());
        assertEquals(R.drawable.bg_adblock_off, shadowOf(view(R.id.btnAdBlockToggle).getBackground()).getCreatedFromResId());
        assertFalse(activity.getSharedPreferences("DallaLinSettings", 0).getBoolean("ad_block", true));
        assertEquals(1, shadowOf(main).getReloadInvocations());

        start(new Intent());
        assertEquals("AD BLOCK: OFF", ((TextView) view(R.id.txtAdBlockStatus)).getText().toString());
        loaded(main).clear();
        shadowOf(main).getWebViewClient().onPageFinished(main, YOUTUBE);
        assertEquals(2, loaded(main).size());
        assertFalse(loaded(main).get(1).contains("ytp-ad-skip-button"));
    }

    @Test
    public void backgroundPlayNotificationFollowsThePageAndItsButtons() throws Exception {
        LocalServer server = new LocalServer();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        server.bodies.put("/thumb.png", png.toByteArray());
        start(new Intent());
        assertEquals(BackgroundService.class.getName(), backgroundStart.getComponent().getClassName());
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, backgroundStart).create().startCommand(0, 1);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        String[] titles = new String[shown.actions.length];
        for (int i = 0; i < titles.length; i++) titles[i] = shown.actions[i].title.toString();
        assertArrayEquals(new String[] {"Prev", "Toggle", "Next", "Stop"}, titles);

        MainActivity.WebAppInterface page = (MainActivity.WebAppInterface) shadowOf(main).getJavascriptInterface("Android");
        page.updateMediaInfo("Song", server.url("/thumb.png"));
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        finishBackgroundWork();
        shown = shadowOf(nm).getNotification(2);
        assertEquals("Song", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(7, shown.getLargeIcon().getBitmap().getWidth());
        server.stop();

        String[][] buttons = {{BackgroundService.ACTION_TOGGLE, "v.paused"}, {BackgroundService.ACTION_NEXT, "ytp-next-button"},
                {BackgroundService.ACTION_PREV, "history.back()"}};
        for (String[] button : buttons) {
            service.withIntent(new Intent(activity, BackgroundService.class).setAction(button[0])).startCommand(0, 3);
            idle();
            assertTrue(url(main).contains(button[1]));
        }
        assertEquals(android.R.drawable.ic_media_play, shadowOf(nm).getNotification(2).actions[1].getIcon().getResId());

        service.withIntent(new Intent(activity, BackgroundService.class).setAction(BackgroundService.ACTION_STOP)).startCommand(0, 4);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertNull(shadowOf(nm).getNotification(2));

        controller.pause().stop().destroy();
        assertEquals(BackgroundService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void downloaderCopiesTheLinkAndSendsVideoLinksToTheService() {
        start(new Intent());
        main.loadUrl("https://m.youtube.com/watch?v=1");
        click(R.id.btnDownloadFloating);
        assertEquals("https://m.youtube.com/watch?v=1", clip());
        assertMini("Downloader", "https://ssyoutube.online");

        WebViewClient client = shadowOf(mini).getWebViewClient();
        String video = "https://rr1.googlevideo.com/videoplayback?id=1";
        assertTrue(client.shouldOverrideUrlLoading(mini, video));
        Intent download = nextDownload();
        assertEquals(video, download.getStringExtra("url"));
        assertEquals("video.mp4", download.getStringExtra("filename"));
        assertFalse(client.shouldOverrideUrlLoading(mini, "https://ssyoutube.online/result"));
        assertTrue(client.shouldOverrideUrlLoading(mini, "https://ads.example/"));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void miniBrowserOpensResizesSharesDownloadsAndCloses() {
        start(new Intent());
        click(R.id.btnOpenMini);
        assertMini("Web Browser", "https://www.google.com");
        assertFalse(shadowOf(mini).getWebViewClient().shouldOverrideUrlLoading(mini, "https://ads.example/"));

        View layout = view(R.id.miniBrowserLayout);
        click(R.id.btnMaximize);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().height);
        click(R.id.btnMaximize);
        assertEquals((int) (350 * activity.getResources().getDisplayMetrics().density), layout.getLayoutParams().height);

        mini.loadUrl("https://example.org/");
        click(R.id.btnShare);
        assertEquals("https://example.org/", nextShared());

        shadowOf(mini).getDownloadListener().onDownloadStart("https://example.org/a.zip", "Agent", "attachment; filename=\"a.zip\"", "application/zip", 10);
        Intent download = nextDownload();
        assertEquals("a.zip", download.getStringExtra("filename"));
        assertEquals("Agent", download.getStringExtra("userAgent"));

        click(R.id.btnClose);
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals("about:blank", url(mini));
    }

    @Test
    public void imageLongPressOffersPreviewDownloadCopyAndShare() {
        start(new Intent());
        String image = "https://example.org/cat.png";
        shadowOf(mini).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        mini.createContextMenu(menu);
        String[] titles = {"Preview Image", "Download Image", "Copy Link", "Share Link"};
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
            assertTrue(activity.onContextItemSelected(menu.getItem(i)));
        }
        assertEquals(image, url(mini));
        assertEquals(image, nextDownload().getStringExtra("url"));
        assertEquals(image, clip());
        assertEquals(image, nextShared());

        shadowOf(mini).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, image));
        menu = new ContextMenuBuilder(activity);
        mini.createContextMenu(menu);
        assertEquals(0, menu.size());
    }

    @Test
    public void fullscreenVideoTurnsLandscapeAndHideOrBackRestores() {
        start(new Intent());
        WebChromeClient chrome = shadowOf(main).getWebChromeClient();
        FrameLayout box = (FrameLayout) view(R.id.fullscreenContainer);
        int[] hidden = {0};
        View video = new View(activity);
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertSame(video, box.getChildAt(0));
        assertEquals(View.GONE, visibility(R.id.mainContentLayout));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, visibility(R.id.mainContentLayout));
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(0, box.getChildCount());

        chrome.onShowCustomView(video, () -> hidden[0]++);
        chrome.onShowCustomView(new View(activity), () -> hidden[0] += 10);
        assertEquals(11, hidden[0]);
        activity.onBackPressed();
        assertEquals(12, hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, visibility(R.id.mainContentLayout));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sideMenuFollowsSwipesAndItsButtons() {
        start(new Intent());
        View content = view(R.id.mainContentLayout);
        swipe(10, 400);
        assertEquals(600f, content.getTranslationX(), 0);
        swipe(400, 10);
        assertEquals(0f, content.getTranslationX(), 0);
        swipe(10, 400);
        click(R.id.btnCloseMenu);
        assertEquals(0f, content.getTranslationX(), 0);

        click(R.id.btnOpenMini);
        click(R.id.btnYoutube);
        assertEquals(View.GONE, visibility(R.id.miniBrowserLayout));
        assertEquals("about:blank", url(mini));
        assertEquals(YOUTUBE, url(main));

        click(R.id.btnDownloads);
        assertEquals(DownloadsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.btnHome);
        assertEquals(NewHomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesLayersInOrder() {
        start(new Intent());
        click(R.id.btnOpenMini);
        swipe(10, 400);
        shadowOf(main).getWebChromeClient().onShowCustomView(new View(activity), () -> { });
        shadowOf(mini).setCanGoBack(true);
        shadowOf(main).setCanGoBack(true);
        View content = view(R.id.mainContentLayout);

        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.fullscreenContainer));
        assertEquals(600f, content.getTranslationX(), 0);
        activity.onBackPressed();
        idle();
        assertEquals(0f, content.getTranslationX(), 0);
        activity.onBackPressed();
        assertEquals(1, shadowOf(mini).getGoBackInvocations());
        assertEquals(View.VISIBLE, visibility(R.id.miniBrowserLayout));
        shadowOf(mini).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.miniBrowserLayout));
        activity.onBackPressed();
        assertEquals(1, shadowOf(main).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(main).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goneRendererLeavesPauseButtonsAndBackWorking() {
        start(new Intent());
        shadowOf(main).getWebViewClient().onRenderProcessGone(main, new RenderProcessGoneDetail() {
            public boolean didCrash() { return false; }
            public int rendererPriorityAtExit() { return 0; }
        });
        controller.pause();
        click(R.id.btnAdBlockToggle);
        click(R.id.btnClose);
        click(R.id.btnDownloadFloating);
        click(R.id.btnYoutube);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerVersionIsOfferedAndUpdateOpensIt() throws Exception {
        LocalServer server = new LocalServer();
        server.bodies.put("/update.json", "{\"versionCode\": 2, \"url\": \"https://videohub.example/app.apk\"}".getBytes());
        UpdateManager.UPDATE_URL = server.url("/update.json");
        start(new Intent());
        finishBackgroundWork();
        server.stop();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://videohub.example/app.apk", open.getDataString());
    }

    @Test
    public void noUpdateIsOfferedForTheSameVersionAnErrorOrNoServer() throws Exception {
        LocalServer server = new LocalServer();
        server.bodies.put("/same.json", "{\"versionCode\": 1, \"url\": \"https://videohub.example/app.apk\"}".getBytes());
        for (String url : new String[] {server.url("/same.json"), server.url("/missing.json")}) {
            UpdateManager.UPDATE_URL = url;
            start(new Intent());
            finishBackgroundWork();
            assertNull(url, ShadowAlertDialog.getLatestAlertDialog());
        }
        assertEquals(2, server.requests.size());
        server.stop();
    }

    @Test
    public void storagePermissionIsAskedOnlyWhenNotGranted() {
        start(new Intent());
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(new Intent());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
