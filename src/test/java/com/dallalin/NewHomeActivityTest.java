/*
 * Robolectric tests drive NewHomeActivity through its views: each test builds a fresh activity,
 * clicks buttons by id and checks the next started activity, the side menu's translation, or the
 * mini browser's visibility and URL. Started intents are taken one at a time from the shadow's
 * queue, so each test reads them in the order its clicks produced them.
 */
package com.dallalin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class NewHomeActivityTest {
    private NewHomeActivity home;

    @Before
    public void startHome() {
        // setup() takes the activity through create, start and resume, so its layout and listeners
        // exist before a test touches them.
        home = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
    }

    private View view(int id) { return home.findViewById(id); }

    private void click(int id) { view(id).performClick(); MainActivityTest.idle(); }

    /**
     * Taking the next started activity removes it from the queue, so two calls check two separate
     * launches.
     */
    private Intent nextStarted(Class<?> screen) {
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    private float menuX() { return view(R.id.menuLayout).getTranslationX(); }

    @Test
    public void searchOpensTheBrowserOnYouTubeResults() {
        EditText box = (EditText) view(R.id.edtHomeSearch);
        // A query of only spaces counts as empty and starts nothing. " cats " arrives trimmed to
        // "cats", and an editor action on the box sends the same query.
        box.setText("   ");
        click(R.id.btnHomeSearch);
        assertNull(shadowOf(home).getNextStartedActivity());

        box.setText(" cats ");
        click(R.id.btnHomeSearch);
        assertEquals("cats", nextStarted(MainActivity.class).getStringExtra("search_query"));
        box.onEditorAction(3);
        Intent search = nextStarted(MainActivity.class);
        assertEquals("cats", search.getStringExtra("search_query"));

        UpdateManager.UPDATE_URL = "http://127.0.0.1:9/update.json";
        // Feeding the search intent to a real MainActivity checks the receiving end: the query
        // becomes the YouTube results URL that its WebView loads.
        MainActivity browser = Robolectric.buildActivity(MainActivity.class, search).setup().get();
        WebView web = browser.findViewById(R.id.mainWebView);
        assertEquals("https://m.youtube.com/results?search_query=cats", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void sideMenuSlidesInAndOut() {
        // The menu rests at translationX -800, and opening it moves it to 0. The close button, the
        // home entry and Back each return it to -800, and a Back that only closes the menu leaves
        // the activity running.
        assertEquals(-800f, menuX(), 0);
        click(R.id.btnMenu);
        assertEquals(0f, menuX(), 0);
        click(R.id.menuBtnClose);
        assertEquals(-800f, menuX(), 0);
        click(R.id.btnMenu);
        click(R.id.menuBtnHome);
        assertEquals(-800f, menuX(), 0);
        click(R.id.btnMenu);
        home.onBackPressed();
        MainActivityTest.idle();
        assertEquals(-800f, menuX(), 0);
        assertFalse(home.isFinishing());
    }

    @Test
    public void miniBrowserOpensOnGoogleAndClosesThreeWays() {
        WebView web = (WebView) view(R.id.homeWebView);
        // Each pass closes the mini browser a different way: its close button, a tap on the dim
        // overlay, or, for 0, the Back key.
        for (int close : new int[] {R.id.btnCloseMini, R.id.dimOverlay, 0}) {
            click(R.id.menuBtnMini);
            assertEquals(View.VISIBLE, view(R.id.dimOverlay).getVisibility());
            assertEquals(View.VISIBLE, view(R.id.homeMiniBrowser).getVisibility());
            assertEquals("https://www.google.com", shadowOf(web).getLastLoadedUrl());
            shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.google.com");
            assertTrue(shadowOf(web).wasClearHistoryCalled());
            if (close != 0) {
                click(close);
            } else {
                // While the WebView can go back, Back steps back once and keeps the browser open.
                // Only once it cannot does Back close it.
                shadowOf(web).setCanGoBack(true);
                home.onBackPressed();
                assertEquals(1, shadowOf(web).getGoBackInvocations());
                assertEquals(View.VISIBLE, view(R.id.homeMiniBrowser).getVisibility());
                shadowOf(web).setCanGoBack(false);
                home.onBackPressed();
            }
            assertEquals(View.GONE, view(R.id.dimOverlay).getVisibility());
            assertEquals(View.GONE, view(R.id.homeMiniBrowser).getVisibility());
            assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        }
        // With the menu and mini browser both closed, Back finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void movieAndDownloadsOpenTheirScreens() {
        // The menu entries and the bottom navigation entries for movie and downloads open the same
        // screens.
        click(R.id.menuBtnMovie);
        nextStarted(MainActivity.class);
        click(R.id.navMovie);
        nextStarted(MainActivity.class);
        click(R.id.menuBtnDownloads);
        nextStarted(DownloadsActivity.class);
        click(R.id.navDownloads);
        nextStarted(DownloadsActivity.class);
    }
}
