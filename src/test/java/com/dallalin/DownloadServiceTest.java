package com.dallalin;

import static com.dallalin.DownloadService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private LocalServer server;
    private ServiceController<DownloadService> service;

    @Before
    public void startService() throws Exception {
        activeTasks.clear();
        completedTasks.clear();
        server = new LocalServer();
        service = Robolectric.buildService(DownloadService.class).create();
    }

    @After
    public void stopAll() {
        for (DownloadTask task : activeTasks.values()) task.cancel();
        server.stop();
    }

    static byte[] body(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    static void send(ServiceController<DownloadService> service, String action, String url) {
        service.withIntent(new Intent(action).putExtra("url", url).putExtra("filename", url.substring(url.lastIndexOf('/') + 1))).startCommand(0, 1);
    }

    private String serve(String name, byte[] data) {
        server.bodies.put("/" + name, data);
        return server.url("/" + name);
    }

    private Notification shown(String url) {
        return shadowOf(service.get().getSystemService(NotificationManager.class)).getNotification(url.hashCode());
    }

    static File saved(String name) {
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DallaLin"), name);
    }

    private static byte[] bytes(String name) throws Exception { return Files.readAllBytes(saved(name).toPath()); }

    @Test
    public void startDownloadsWithItsAgentAndCookieThenKeepsTheFile() throws Exception {
        byte[] data = body(300_000);
        String url = serve("v.mp4", data);
        service.withIntent(new Intent(ACTION_START).putExtra("url", url).putExtra("filename", "v.mp4")
                .putExtra("userAgent", "Agent").putExtra("cookie", "id=1")).startCommand(0, 1);
        assertEquals("v.mp4", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        waitFor(() -> "Downloaded".equals(shown(url).extras.getString(Notification.EXTRA_TITLE)));
        assertArrayEquals(data, bytes("v.mp4"));
        assertEquals("Agent", server.requests.get(0).getFirst("User-Agent"));
        assertEquals("id=1", server.requests.get(0).getFirst("Cookie"));
        assertTrue(activeTasks.isEmpty());
        assertEquals(url, completedTasks.get(0).url);
        assertTrue(service.get().getSharedPreferences("DallaLin", Context.MODE_PRIVATE).getString("completed", "").contains("v.mp4"));
    }

    @Test
    public void brokenConnectionResumesFromTheBytesOnDisk() throws Exception {
        byte[] data = body(100_000);
        String url = serve("r.mp4", data);
        server.cutAfter = 40_000;
        send(service, ACTION_START, url);
        waitFor(() -> completedTasks.size() == 1);
        assertEquals("bytes=40000-", server.requests.get(1).getFirst("Range"));
        assertArrayEquals(data, bytes("r.mp4"));
        server.ignoreRange = true;
        server.cutAfter = 40_000;
        send(service, ACTION_START, serve("i.mp4", data));
        waitFor(() -> completedTasks.size() == 2);
        assertArrayEquals(data, bytes("i.mp4"));
    }

    @Test
    public void wholeFileOnDiskEndsCompletedAtItsLength() throws Exception {
        byte[] data = body(50_000);
        String url = serve("w.mp4", data);
        saved("w.mp4").getParentFile().mkdirs();
        Files.write(saved("w.mp4").toPath(), data);
        send(service, ACTION_START, url);
        waitFor(() -> completedTasks.size() == 1);
        assertEquals("bytes=50000-", server.requests.get(0).getFirst("Range"));
        assertEquals(50_000, completedTasks.get(0).fileSize);
        assertArrayEquals(data, bytes("w.mp4"));
    }

    @Test
    public void atMostThreeTransferAtOnce() throws Exception {
        server.gate = new CountDownLatch(1);
        for (int i = 0; i < 4; i++) send(service, ACTION_START, serve(i + ".mp4", body(10)));
        waitFor(() -> server.requests.size() == 3);
        Thread.sleep(300);
        assertEquals(3, server.requests.size());
        server.gate.countDown();
        waitFor(() -> completedTasks.size() == 4);
    }

    @Test
    public void serverErrorStopsTheTaskWithoutRetrying() throws Exception {
        String url = server.url("/missing.mp4");
        send(service, ACTION_START, url);
        DownloadTask task = activeTasks.get(url);
        waitFor(() -> "Server Error 404".equals(task.speedString));
        Thread.sleep(300);
        assertEquals(1, server.requests.size());
        assertFalse(task.isCompleted);
        server.bodies.put("/missing.mp4", body(10));
        send(service, ACTION_START, url);
        waitFor(() -> completedTasks.size() == 1);
    }

    @Test
    public void pauseHoldsResumeContinuesCancelStopsAndDeleteRemoves() throws Exception {
        byte[] data = body(200_000);
        String url = serve("p.mp4", data);
        server.gate = new CountDownLatch(1);
        send(service, ACTION_START, url);
        DownloadTask task = activeTasks.get(url);
        send(service, ACTION_PAUSE, url);
        server.gate.countDown();
        Thread.sleep(500);
        assertEquals(0, task.downloaded);
        assertTrue(shown(url).extras.getString(Notification.EXTRA_TEXT).startsWith("Paused"));
        send(service, ACTION_RESUME, url);
        waitFor(() -> task.isCompleted);
        assertArrayEquals(data, bytes("p.mp4"));

        String other = serve("c.mp4", body(1000));
        server.gate = new CountDownLatch(1);
        send(service, ACTION_START, other);
        DownloadTask cancelled = activeTasks.get(other);
        send(service, ACTION_PAUSE, other);
        send(service, ACTION_START, other);
        assertSame(cancelled, activeTasks.get(other));
        assertFalse(cancelled.isPaused);
        send(service, ACTION_CANCEL, other);
        assertFalse(activeTasks.containsKey(other));
        List<Intent> broadcasts = shadowOf(service.get()).getBroadcastIntents();
        assertEquals(ACTION_UPDATE_UI, broadcasts.get(broadcasts.size() - 1).getAction());
        server.gate.countDown();
        Thread.sleep(300);
        assertFalse(cancelled.isCompleted);

        send(service, ACTION_DELETE, url);
        assertFalse(saved("p.mp4").exists());
        assertTrue(completedTasks.isEmpty());
        assertEquals("[]", service.get().getSharedPreferences("DallaLin", Context.MODE_PRIVATE).getString("completed", ""));
    }

    @Test
    public void completedListRoundTripsThroughPrefsAndKeepsWhatBadJsonAllows() throws Exception {
        Context context = service.get();
        DownloadTask task = new DownloadTask(context, "http://h/x.mp4", "x.mp4", null, null);
        task.filePath = "/d/x.mp4";
        task.fileSize = 42;
        completedTasks.add(task);
        service.get().saveCompletedDownloads(context);
        DownloadService.loadCompletedDownloads(context);
        DownloadTask loaded = completedTasks.get(0);
        assertEquals("http://h/x.mp4 x.mp4 /d/x.mp4 42 100 true",
                loaded.url + " " + loaded.filename + " " + loaded.filePath + " " + loaded.fileSize + " " + loaded.progress + " " + loaded.isCompleted);

        context.getSharedPreferences("DallaLin", Context.MODE_PRIVATE).edit()
                .putString("completed", "[{\"url\":\"u\",\"filename\":\"f\"},{\"url\":\"v\"}]").commit();
        DownloadService.loadCompletedDownloads(context);
        assertEquals(1, completedTasks.size());
        assertEquals("", completedTasks.get(0).filePath);
        assertEquals(0, completedTasks.get(0).fileSize);
        context.getSharedPreferences("DallaLin", Context.MODE_PRIVATE).edit().putString("completed", "not json").commit();
        DownloadService.loadCompletedDownloads(context);
        assertTrue(completedTasks.isEmpty());
    }

    @Test
    public void speedIsShownInBytesOrTheLargestUnit() throws Exception {
        Method format = DownloadTask.class.getDeclaredMethod("formatSpeed", long.class);
        format.setAccessible(true);
        DownloadTask task = new DownloadTask(service.get(), "http://h/s", "s", null, null);
        assertEquals("1023 B", format.invoke(task, 1023L));
        assertEquals("1.0 KB", format.invoke(task, 1024L));
        assertEquals("1.5 MB", format.invoke(task, 1_572_864L));
    }
}
