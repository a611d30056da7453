/*
 * Runs downloads as an Android service. Intents sent to it start, pause, resume, cancel or delete
 * a download named by its URL, and each download runs as its own task on a pool of three worker
 * threads. Each task writes the file into a "DallaLin" folder under the public Downloads directory
 * and resumes partial files with HTTP Range requests. It posts a notification per URL and
 * broadcasts ACTION_UPDATE_UI after state changes so a screen can re-read the two static
 * collections. Finished downloads move from activeTasks to completedTasks, which is saved as JSON
 * in SharedPreferences and loaded again when the service is created.
 */
package com.dallalin;

import adrt.ADRTLogCatReader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadService extends Service {

    /**
     * Every command intent must carry a "url" extra; ACTION_START also reads optional "filename",
     * "userAgent" and "cookie" extras.
     */
    public static final String ACTION_START = "com.dallalin.action.START";
    public static final String ACTION_PAUSE = "com.dallalin.action.PAUSE";
    public static final String ACTION_RESUME = "com.dallalin.action.RESUME";
    public static final String ACTION_CANCEL = "com.dallalin.action.CANCEL";
    public static final String ACTION_DELETE = "com.dallalin.action.DELETE"; 
    /**
     * Sent as a bare broadcast with no extras, so receivers learn nothing from it but must re-read
     * activeTasks and completedTasks.
     */
    public static final String ACTION_UPDATE_UI = "com.dallalin.action.UPDATE_UI";
    
    private static final String CHANNEL_ID = "DallaLin_DL";
    private ExecutorService executorService;
    
    // Workers change these while the main thread reads and iterates them.
    public static Map<String, DownloadTask> activeTasks = new ConcurrentHashMap<>();
    public static List<DownloadTask> completedTasks = new CopyOnWriteArrayList<>();

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate();
        // With three threads, at most three downloads transfer at once; later tasks wait in the
        // queue, already listed in activeTasks and showing "Connecting...".
        executorService = Executors.newFixedThreadPool(3);
        
        // Notification channels exist from API 26 on; low importance and no sound keep the
        // once-a-second progress updates silent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setSound(null, null);
            getSystemService(NotificationManager.class).createNotificationChannel(serviceChannel);
        }
        
        // The load clears and rebuilds the static list, so the saved list replaces whatever was in
        // memory before this service instance was created.
        loadCompletedDownloads(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            String url = intent.getStringExtra("url");

            if (url != null) {
                if (ACTION_START.equals(action)) {
                    // Tasks are keyed by URL, so starting a known URL resumes it instead of adding
                    // a second task. A task that has stopped, as on a server error, is replaced.
                    DownloadTask known = activeTasks.get(url);
                    if (known == null || !known.isRunning) {
                        String filename = intent.getStringExtra("filename");
                        // The default name is "Video_" followed by the current time in
                        // milliseconds, so two starts without a filename get different files.
                        if (filename == null) filename = "Video_" + System.currentTimeMillis() + ".mp4";
                        startDownload(url, filename, intent.getStringExtra("userAgent"), intent.getStringExtra("cookie"));
                    } else {
                        known.resume();
                    }
                } else if (ACTION_PAUSE.equals(action)) {
                    // Pause and resume for a URL with no active task do nothing.
                    if (activeTasks.containsKey(url)) activeTasks.get(url).pause();
                } else if (ACTION_RESUME.equals(action)) {
                    if (activeTasks.containsKey(url)) activeTasks.get(url).resume();
                } else if (ACTION_CANCEL.equals(action)) {
                    // Removing before cancelling drops the task from the list at once. The worker
                    // stops at its next isRunning check, and the partial file stays on disk. A
                    // later START with the same filename then resumes from that file's length.
                    DownloadTask cancelled = activeTasks.remove(url);
                    if (cancelled != null) {
                        cancelled.cancel();
                        sendBroadcast(new Intent(ACTION_UPDATE_UI));
                    }
                } else if (ACTION_DELETE.equals(action)) {
                    deleteDownload(url);
                }
            }
        }
        return START_NOT_STICKY;
    }

    private void startDownload(String url, String filename, String userAgent, String cookie) {
        // The task goes into the map before it is queued, so a pause or cancel that arrives before
        // a worker thread picks it up still finds it.
        DownloadTask task = new DownloadTask(this, url, filename, userAgent, cookie);
        activeTasks.put(url, task);
        executorService.execute(task);
        // The notification ID is the URL's hash, the same ID updateNotif uses, so progress updates
        // replace this notification. Each new start makes the newest task's notification the
        // foreground one.
        startForeground(url.hashCode(), task.buildNotification());
    }
    
    /**
     * Cancels any active task for the URL, then deletes the file of the first completed entry with
     * that URL and drops that entry. It saves and broadcasts even when nothing matched.
     */
    private void deleteDownload(String url) {
        if (activeTasks.containsKey(url)) {
            activeTasks.get(url).cancel();
            activeTasks.remove(url);
        }
        
        for (int i = 0; i < completedTasks.size(); i++) {
            if (completedTasks.get(i).url.equals(url)) {
                File file = new File(completedTasks.get(i).filePath);
                if (file.exists()) file.delete();
                // Breaking right after the removal keeps the loop index from skipping or running
                // past the shifted list.
                completedTasks.remove(i);
                break;
            }
        }
        saveCompletedDownloads(this);
        sendBroadcast(new Intent(ACTION_UPDATE_UI));
    }

    /**
     * Rewrites the whole list under the key "completed". apply() writes asynchronously, and a JSON
     * exception leaves the previously saved value in place.
     */
    public void saveCompletedDownloads(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DallaLin", MODE_PRIVATE);
        JSONArray array = new JSONArray();
        try {
            for (DownloadTask task : completedTasks) {
                JSONObject obj = new JSONObject();
                obj.put("url", task.url);
                obj.put("filename", task.filename);
                obj.put("filePath", task.filePath);
                obj.put("fileSize", task.fileSize);
                array.put(obj);
            }
            prefs.edit().putString("completed", array.toString()).apply();
        } catch (Exception e) {}
    }

    /**
     * Restored tasks have no user agent or cookie and are marked complete at 100%. A missing
     * filePath becomes an empty string and a missing fileSize becomes 0. A parse error stops the
     * loop and keeps the entries added so far.
     */
    public static void loadCompletedDownloads(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DallaLin", MODE_PRIVATE);
        String json = prefs.getString("completed", "[]");
        completedTasks.clear();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                DownloadTask task = new DownloadTask(context, obj.getString("url"), obj.getString("filename"), null, null);
                task.filePath = obj.optString("filePath");
                task.fileSize = obj.optLong("fileSize");
                task.progress = 100;
                task.isCompleted = true;
                completedTasks.add(task);
            }
        } catch (Exception e) {}
    }

    /**
     * Holds one download's state in public fields that the UI reads while run() changes them on a
     * worker thread.
     */
    public static class DownloadTask implements Runnable {
        public String url, filename, speedString = "Connecting...", filePath;
        public long downloaded = 0, fileSize;
        public int progress = 0;
        public boolean isPaused = false, isCompleted = false;
        /**
         * Volatile so that a cancel on the main thread is seen by the worker's loops. It turns
         * false on cancel, storage error or server error, and onStartCommand uses it to decide
         * between resuming and replacing a task.
         */
        private volatile boolean isRunning = true;
        private Context context;
        private NotificationManager nm;
        private String userAgent, cookie;

        public DownloadTask(Context context, String url, String filename, String userAgent, String cookie) {
            this.context = context;
            this.url = url;
            this.filename = filename;
            this.userAgent = userAgent;
            this.cookie = cookie;
            this.nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        }

        /**
         * A read that is already blocking is not interrupted; the worker stops only at its next
         * pause check, after the current chunk arrives.
         */
        public void pause() {
            isPaused = true;
            speedString = "Paused";
            updateNotif();
        }

        public void resume() {
            isPaused = false;
            // notify() must be called while holding this object's monitor; it wakes a worker
            // blocked in wait() inside run().
            synchronized(this) { notify(); }
            updateNotif();
        }

        public void cancel() {
            isRunning = false;
            // Wake a paused worker so it can see the cancellation
            synchronized(this) { notify(); }
            nm.cancel(url.hashCode());
        }

        public Notification buildNotification() {
            // Request code 0 with FLAG_UPDATE_CURRENT makes every task share one PendingIntent
            // that opens DownloadsActivity.
            Intent i = new Intent(context, DownloadsActivity.class);
            PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(filename)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentIntent(pi)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);

            // A paused task shows the pause icon and no bar. A known percentage shows a
            // determinate bar. Anything else shows an indeterminate bar.
            if (isPaused) {
                b.setContentText("Paused " + progress + "%")
                 .setSmallIcon(android.R.drawable.ic_media_pause);
            } else if (progress > 0) {
                b.setContentText(progress + "% • " + speedString)
                 .setProgress(100, progress, false);
            } else {
                b.setContentText(speedString)
                 .setProgress(0, 0, true); // Waiting or connecting
            }
            return b.build();
        }

        private void updateNotif() {
            // Reusing the URL-hash ID replaces the task's existing notification instead of adding
            // a new one.
            nm.notify(url.hashCode(), buildNotification());
        }

        @Override
        public void run() {
            File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DallaLin");
            // The last exists() check covers the case where mkdirs() fails because another worker
            // created the folder at the same moment.
            if (!downloadDir.exists() && !downloadDir.mkdirs() && !downloadDir.exists()) {
                speedString = "Storage Error";
                updateNotif();
                context.sendBroadcast(new Intent(ACTION_UPDATE_UI));
                isRunning = false;
                return;
            }

            File file = new File(downloadDir, filename);
            // Canonical paths resolve "..", so a filename from the intent cannot place the file
            // outside the folder. The trailing separator keeps a sibling such as "DallaLin2" from
            // matching the prefix.
            if (!isWithinDir(downloadDir, file)) {
                speedString = "Storage Error";
                updateNotif();
                context.sendBroadcast(new Intent(ACTION_UPDATE_UI));
                isRunning = false;
                return;
            }
            filePath = file.getAbsolutePath();
            // Bytes already on disk become the resume offset: a 4,096-byte partial file leads to
            // the header "bytes=4096-".
            downloaded = file.exists() ? file.length() : 0;

            while (isRunning && !isCompleted) {
                try {
                    if (isPaused) {
                        // Block until resumed. The check is repeated under the lock so that a resume
                        // between the two is not lost.
                        synchronized(this) { if (isPaused) wait(); }
                        // Going back to the loop head re-checks isRunning, so a task cancelled
                        // while paused ends instead of reconnecting.
                        continue; 
                    }

                    HttpURLConnection urlConn = (HttpURLConnection) new URL(url).openConnection();
                    if (downloaded > 0) urlConn.setRequestProperty("Range", "bytes=" + downloaded + "-");
                    
                    // Falls back to a fixed mobile browser user agent when the intent gave none.
                    urlConn.setRequestProperty("User-Agent", userAgent != null ? userAgent : "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.91 Mobile Safari/537.36");
                    if (cookie != null) urlConn.setRequestProperty("Cookie", cookie);
                    
                    // A connect or read stall longer than 30 seconds throws, which sends the task
                    // to the retry path below.
                    urlConn.setConnectTimeout(30000);
                    urlConn.setReadTimeout(30000);
                    urlConn.connect();

                    int code = urlConn.getResponseCode();
                    // A 416 answers a resume whose file on disk already holds every byte, so it
                    // is not an error: nothing is read and the task completes at that length.
                    if (code >= 400 && code != 416) {
                        speedString = "Server Error " + code;
                        updateNotif();
                        context.sendBroadcast(new Intent(ACTION_UPDATE_UI));
                        isRunning = false; 
                        return; 
                    }

                    // A 200 to a Range request carries the whole file, so writing starts over at its
                    // first byte.
                    if (code == 200) downloaded = 0;

                    // Example: 4,000 bytes on disk and a 206 with Content-Length 6,000 give
                    // fileSize 10,000. After a 200, downloaded is 0, so fileSize equals the full
                    // length. fileSize is set only while it is 0, so retries keep the first value,
                    // and an unknown length of -1 leaves it 0.
                    long totalBytes = urlConn.getContentLengthLong();
                    if (code == 416) fileSize = downloaded;
                    else if (fileSize == 0 && totalBytes > 0) fileSize = totalBytes + downloaded;

                    // An empty stream lets a 416 pass through the same write-and-complete path
                    // with zero bytes read.
                    InputStream in = code == 416 ? new ByteArrayInputStream(new byte[0]) : urlConn.getInputStream();
                    // "rw" creates the file if needed. Seeking to downloaded appends a 206 body
                    // and overwrites from the start after a 200.
                    RandomAccessFile out = new RandomAccessFile(file, "rw");
                    out.seek(downloaded);

                    byte[] buffer = new byte[8192];
                    int read;
                    long lastTime = System.currentTimeMillis();
                    long lastBytes = downloaded;
                    
                    speedString = "Starting...";
                    updateNotif(); 

                    while (isRunning && (read = in.read(buffer)) != -1) {
                        // Pausing is checked once per 8 KB chunk, and while paused the file and
                        // connection stay open.
                        if (isPaused) synchronized(this) { if (isPaused) wait(); }
                        out.write(buffer, 0, read);
                        downloaded += read;

                        if (fileSize > 0) {
                            // Multiplying before dividing keeps the integer percentage exact in
                            // long arithmetic: 2,500,000 of 10,000,000 bytes gives 25.
                            int tempProgress = (int) ((downloaded * 100) / fileSize);
                            long now = System.currentTimeMillis();
                            // Progress, speed, notification and broadcast change at most once a
                            // second. The speed is the bytes written since the last update,
                            // roughly per second.
                            if (now - lastTime >= 1000) {
                                speedString = formatSpeed(downloaded - lastBytes) + "/s";
                                lastBytes = downloaded;
                                lastTime = now;
                                progress = tempProgress;
                                updateNotif();
                                context.sendBroadcast(new Intent(ACTION_UPDATE_UI)); 
                            }
                        }
                    }
                    
                    out.close();
                    in.close();

                    // With no known size, the end of the stream counts as done. If the stream ends
                    // short of fileSize, the outer loop reconnects straight away with a Range from
                    // the new offset.
                    if (isRunning && (fileSize == 0 || downloaded >= fileSize)) {
                        isCompleted = true;
                        progress = 100;
                        speedString = "Done";
                        // The task moves lists before saving, so the saved JSON already includes
                        // it.
                        activeTasks.remove(url);
                        completedTasks.add(this);
                        if (context instanceof DownloadService) ((DownloadService)context).saveCompletedDownloads(context);
                        
                        context.sendBroadcast(new Intent(ACTION_UPDATE_UI)); 
                        // The same ID swaps the ongoing progress notification for a dismissible
                        // one.
                        nm.notify(url.hashCode(), new NotificationCompat.Builder(context, CHANNEL_ID)
                                .setContentTitle("Downloaded").setContentText(filename)
                                .setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true).build());
                        break; // Exit loop on success
                    }

                } catch (Exception e) {
                    // Auto-reconnect: report and retry
                    e.printStackTrace();
                    // Any exception, including I/O errors and an interrupted wait, lands here
                    // without stopping the task. After the sleep, the outer loop re-checks cancel
                    // and pause and reconnects from the current offset.
                    speedString = "Waiting for Network...";
                    updateNotif();
                    context.sendBroadcast(new Intent(ACTION_UPDATE_UI));
                    try { Thread.sleep(5000); } catch (InterruptedException ie) {} // Wait 5s before trying again
                }
            }
        }

        private static boolean isWithinDir(File dir, File file) {
            try {
                String base = dir.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                // A path that cannot be resolved counts as outside the folder, so run() refuses
                // it.
                return false;
            }
        }

        private String formatSpeed(long bytesPerSec) {
            if (bytesPerSec < 1024) return bytesPerSec + " B";
            // The exponent picks the unit. For 1,536 bytes it is 1, which gives 1536 / 1024 = "1.5
            // KB", and exp - 1 indexes the unit letter. Locale.ENGLISH keeps the decimal separator
            // a dot.
            int exp = (int) (Math.log(bytesPerSec) / Math.log(1024));
            return String.format(Locale.ENGLISH, "%.1f %sB", bytesPerSec / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1) + "");
        }
    }
}
