/*
 * Keeps a media-style notification with previous, play/pause, next and stop buttons in the
 * foreground while playback continues in the background. Each button sends its action back to this
 * service through onStartCommand. Stop ends the service, a title update changes the text and may
 * start a thumbnail download, and every other action is rebroadcast to the activity, with toggle
 * also flipping the play icon. Every rebuild reads the shared fields videoTitle, currentThumbnail
 * and isPlaying, and the media style uses the token of the session created in onCreate.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.MediaSession;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import java.io.InputStream;
import java.net.URL;

public class BackgroundService extends Service {
    
    private static final String CHANNEL_ID = "DallaLinMedia";
    /**
     * startForeground and updateNotification both post under this id, so an update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 2;
    private MediaSession mediaSession;
    private String videoTitle = "DallaLin Background Play";
    private String thumbnailUrl = null;
    private Bitmap currentThumbnail = null;
    /**
     * Starts true and changes only when a toggle action arrives; it picks whether the toggle
     * button shows a pause or a play icon.
     */
    private boolean isPlaying = true;

    public static final String ACTION_PREV = "com.dallalin.action.PREV";
    public static final String ACTION_TOGGLE = "com.dallalin.action.TOGGLE";
    public static final String ACTION_NEXT = "com.dallalin.action.NEXT";
    public static final String ACTION_STOP = "com.dallalin.action.STOP";
    public static final String ACTION_UPDATE_TITLE = "com.dallalin.action.UPDATE_TITLE";

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate();
        createNotificationChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The session exists only on Lollipop and later, and buildNotification reads its token
            // only under the same check.
            mediaSession = new MediaSession(this, "DallaLinSession");
            mediaSession.setActive(true);
        }
    }

    @Override
    public void onDestroy() {
        // Stop ends the service, and its media session goes with it.
        if (mediaSession != null) mediaSession.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null && i.getAction() != null) {
            String a = i.getAction();
            if (ACTION_UPDATE_TITLE.equals(a)) {
                // The extra is taken as it is, so an update without a title extra leaves the title
                // null.
                videoTitle = i.getStringExtra("title");
                String tUrl = i.getStringExtra("thumbnailUrl");
                // Only a new, different URL starts a download, and its completion redraws the
                // notification; sending the same URL twice downloads once, and the second send
                // just redraws with the cached thumbnail.
                if (tUrl != null && !tUrl.equals(thumbnailUrl)) {
                    thumbnailUrl = tUrl;
                    new LoadThumbTask().execute(thumbnailUrl);
                } else updateNotification();
            } else if (ACTION_STOP.equals(a)) {
                stopForeground(true);
                stopSelf();
                // Returning here skips the startForeground call below, so the stop path does not
                // post the notification again.
                return START_NOT_STICKY;
            } else {
                // The bare intent carries only the action string, so the activity gets no extras;
                // unknown actions are passed on as well.
                sendBroadcastToActivity(a);
                if (ACTION_TOGGLE.equals(a)) { isPlaying = !isPlaying; updateNotification(); }
            }
        }
        // Every path except stop, including the null intent of a sticky restart, posts the
        // foreground notification again.
        startForeground(NOTIFICATION_ID, buildNotification());
        return START_STICKY;
    }

    private class LoadThumbTask extends AsyncTask<String, Void, Bitmap> {
        @Override protected Bitmap doInBackground(String... p) {
            // Runs off the main thread; a failure to open or decode gives null instead of
            // throwing.
            try (InputStream in = new URL(p[0]).openStream()) { return BitmapFactory.decodeStream(in); }
            catch (Exception e) { return null; }
        }
        @Override protected void onPostExecute(Bitmap b) {
            // Runs on the main thread; a failed download yields null and keeps the previous
            // thumbnail, and its URL is forgotten so that the next update fetches it again.
            if (b != null) { currentThumbnail = b; updateNotification(); } else thumbnailUrl = null;
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Media Playback", NotificationManager.IMPORTANCE_LOW);
            // Low importance with no sound keeps each rebuild of the notification silent.
            channel.setSound(null, null);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    private void sendBroadcastToActivity(String a) { sendBroadcast(new Intent(a)); }

    private void updateNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
    }

    private Notification buildNotification() {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Each button carries its own action, so onStartCommand can tell the four presses apart.
        PendingIntent prevI = PendingIntent.getService(this, 0, new Intent(this, BackgroundService.class).setAction(ACTION_PREV), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent toggleI = PendingIntent.getService(this, 1, new Intent(this, BackgroundService.class).setAction(ACTION_TOGGLE), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent nextI = PendingIntent.getService(this, 2, new Intent(this, BackgroundService.class).setAction(ACTION_NEXT), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stopI = PendingIntent.getService(this, 3, new Intent(this, BackgroundService.class).setAction(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        // Until a download succeeds, the platform play icon, decoded to a bitmap, stands in as the
        // artwork.
        Bitmap art = (currentThumbnail != null) ? currentThumbnail : BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_media_play);
        builder.setContentTitle(videoTitle).setContentText("Background Play").setSmallIcon(android.R.drawable.ic_media_play).setLargeIcon(art).setContentIntent(contentIntent).setOngoing(true)
               .addAction(android.R.drawable.ic_media_previous, "Prev", prevI)
               .addAction(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, "Toggle", toggleI)
               .addAction(android.R.drawable.ic_media_next, "Next", nextI)
               .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopI);
        // The compact-view indices follow the order in which actions were added, so 0, 1 and 3
        // show Prev, Toggle and Stop and leave Next out of the collapsed view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 3).setMediaSession(mediaSession.getSessionToken()));
        return builder.build();
    }
}
