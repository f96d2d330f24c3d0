/*
 * Persists a registered cache map as a foreground job. Each start promotes the service to the
 * foreground with the shared notification. onHandleIntent then looks the map up by file name,
 * writes it through the static write, and broadcasts the outcome with the file name.
 * AudioCacheUpdater reuses both write and notification.
 */
package com.sydetia.DJsodasweet;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that private file on its worker
 * thread and reports SAVED, ERROR or, when the service is destroyed before it writes, CANCELLED.
 * It is started with startForegroundService, so it enters the foreground on each start.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater uses 2, so the two workers' foreground notifications do not replace each
     * other when both run.
     */
    private static final int NOTIFICATION_ID = 1;

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Called before super on every start, including one that is only queued behind a running
        // save, because a service started with startForegroundService must enter the foreground
        // promptly.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result;
        // A file name with no registered map is reported as ERROR without touching the file.
        if (null == map) {
            result = "ERROR";
        } else if (destroyed) {
            result = "CANCELLED";
        } else {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        final Intent msgIntent = new Intent("com.example.player.AudioCacheSaver.broadcast." + result);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.example.player.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Writes the map to a private file, the format AudioCacheLoader.read reads. It goes to a
     * temporary file first and is renamed over the old one, so a failed save keeps the last good
     * file.
     */
    static void write(final Context context, final String fileName, final AudioCacheMap map) throws IOException {
        final byte[] bytes;
        try {
            // The whole JSON is encoded before any file is opened, so a JSONException leaves both
            // the file and any temporary file untouched.
            bytes = map.toJson().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException("Unable to write " + fileName, e);
        }
        // For "audio_cache.dat" the data first goes to "audio_cache.dat.tmp" in the app's private
        // files folder.
        final String tempName = fileName + ".tmp";
        try (OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
        final File temp = context.getFileStreamPath(tempName);
        // When the rename fails, the temporary file is deleted so it does not linger, and the
        // previous file stays as it was.
        if (!temp.renameTo(context.getFileStreamPath(fileName))) {
            temp.delete();
            throw new IOException("Unable to replace " + fileName);
        }
    }

    /** The small notification of the cache's foreground workers, on the channel ACS creates. */
    static Notification notification(final Context context) {
        // setOngoing keeps the notification from being swiped away while a worker runs, and
        // setShowWhen(false) hides its time stamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
