package com.dallalin;

import static com.dallalin.DownloadService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.view.*;
import android.widget.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {
    private ActivityController<DownloadsActivity> controller;
    private DownloadsActivity screen;
    private ListView list;

    @Before
    public void clearTasks() {
        activeTasks.clear();
        completedTasks.clear();
    }

    private static void active(String name, int progress) {
        DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication(), "http://h/" + name, name, null, null);
        task.progress = progress;
        task.speedString = "1.5 MB/s";
        activeTasks.put(task.url, task);
    }

    private static void completed(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("DallaLin", Context.MODE_PRIVATE).edit().putString("completed", json).commit();
    }

    private void open() {
        controller = Robolectric.buildActivity(DownloadsActivity.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.downloadListView);
    }

    private View view(int id) { return screen.findViewById(id); }

    private String text(int id) { return ((TextView) view(id)).getText().toString(); }

    private View row(int position) { return list.getAdapter().getView(position, null, list); }

    private static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    private void tap(int position) { list.performItemClick(row(position), position, position); }

    private void longPress(int position) { list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position); }

    @Test
    public void listShowsActiveThenCompletedRowsAndRefreshes() {
        active("a.mp4", 40);
        completed("[{\"url\":\"http://h/b\",\"filename\":\"b.mp4\",\"filePath\":\"/d/b.mp4\",\"fileSize\":1992294},"
                + "{\"url\":\"http://h/c\",\"filename\":\"c.mp4\",\"fileSize\":512000},{\"url\":\"http://h/e\",\"filename\":\"e.mp4\"}]");
        open();
        assertEquals("Downloads (4)", text(R.id.txtHeaderTitle));
        View row = row(0);
        assertEquals("a.mp4 1.5 MB/s 40%", text(row, R.id.fileName) + " " + text(row, R.id.txtSpeed) + " " + text(row, R.id.txtPercent));
        assertEquals(40, ((ProgressBar) row.findViewById(R.id.progressBar)).getProgress());
        assertEquals(View.GONE, row.findViewById(R.id.btnArrow).getVisibility());
        row = row(1);
        assertEquals("b.mp4 Completed 1 MB", text(row, R.id.fileName) + " " + text(row, R.id.txtSpeed) + " " + text(row, R.id.txtPercent));
        assertEquals(View.GONE, row.findViewById(R.id.progressBar).getVisibility());
        assertEquals("500 KB", text(row(2), R.id.txtPercent));
        assertEquals("0 MB", text(row(3), R.id.txtPercent));

        active("f.mp4", 5);
        screen.sendBroadcast(new Intent(ACTION_UPDATE_UI));
        MainActivityTest.idle();
        assertEquals("Downloads (5)", text(R.id.txtHeaderTitle));
        activeTasks.clear();
        controller.pause().resume();
        assertEquals("Downloads (3)", text(R.id.txtHeaderTitle));

        tap(0);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("/d/b.mp4", shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        active("g.mp4", 5);
        controller.pause().resume();
        tap(0);
        assertEquals("Downloading... Please wait.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void playerWithoutAPathToastsAndLeaves() {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals("Video path error", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void selectedRowsAreDeletedThroughTheServiceAndStayGone() throws Exception {
        LocalServer server = new LocalServer();
        byte[] data = DownloadServiceTest.body(20_000);
        server.bodies.put("/u.mp4", data);
        String url = server.url("/u.mp4");
        server.gate = new CountDownLatch(1);
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        DownloadServiceTest.send(service, ACTION_START, url);
        File finished = DownloadServiceTest.saved("done.mp4");
        finished.getParentFile().mkdirs();
        Files.write(finished.toPath(), data);
        completed("[{\"url\":\"http://h/done\",\"filename\":\"done.mp4\",\"filePath\":\"" + finished + "\",\"fileSize\":20000}]");
        DownloadService.loadCompletedDownloads(service.get());
        open();

        longPress(0);
        assertEquals(View.VISIBLE, view(R.id.selectionHeader).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnDeleteSelection).getVisibility());
        assertTrue(((CheckBox) row(0).findViewById(R.id.chkSelect)).isChecked());
        tap(1);
        assertEquals("2 item", text(R.id.txtSelectionCount));
        assertTrue(((CheckBox) view(R.id.chkSelectAll)).isChecked());
        view(R.id.btnDeleteSelection).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivityTest.idle();
        assertFalse(finished.exists());
        assertEquals(View.VISIBLE, view(R.id.normalHeader).getVisibility());
        for (Intent told = shadowOf(screen).getNextStartedService(); told != null; told = shadowOf(screen).getNextStartedService()) {
            assertEquals(told.getStringExtra("url").equals(url) ? ACTION_CANCEL : ACTION_DELETE, told.getAction());
            service.withIntent(told).startCommand(0, 2);
        }
        MainActivityTest.idle();
        assertEquals("Downloads (0)", text(R.id.txtHeaderTitle));

        server.gate.countDown();
        DownloadServiceTest.send(service, ACTION_START, url);
        DownloadServiceTest.waitFor(() -> completedTasks.size() == 1);
        assertEquals(url, completedTasks.get(0).url);
        assertEquals(data.length, DownloadServiceTest.saved("u.mp4").length());
        server.stop();
    }

    @Test
    public void selectionGuardsTheListAndEndsByBackOrClose() {
        active("a.mp4", 1);
        active("b.mp4", 2);
        open();
        longPress(1);
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0));
        active("c.mp4", 3);
        screen.sendBroadcast(new Intent(ACTION_UPDATE_UI));
        MainActivityTest.idle();
        assertEquals(2, list.getAdapter().getCount());
        view(R.id.chkSelectAll).performClick();
        assertEquals("2 item", text(R.id.txtSelectionCount));
        view(R.id.chkSelectAll).performClick();
        assertEquals("0 item", text(R.id.txtSelectionCount));
        view(R.id.btnDeleteSelection).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        tap(0);
        assertEquals("1 item", text(R.id.txtSelectionCount));
        tap(0);
        assertEquals("0 item", text(R.id.txtSelectionCount));
        screen.onBackPressed();
        assertEquals(View.GONE, view(R.id.selectionHeader).getVisibility());
        assertFalse(screen.isFinishing());
        longPress(0);
        view(R.id.btnCloseSelection).performClick();
        assertEquals(View.GONE, view(R.id.selectionHeader).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.chkSelect).getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
