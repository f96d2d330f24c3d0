/*
 * Handles a finished download for a cache other than the one in use, in the foreground like the
 * saver. onHandleIntent takes the registered map for AUDIO_CACHE_FILENAME, reads it from its file
 * when none is registered, or starts an empty map when no file exists. It then records PATH and
 * the downloaded flag for KEY and writes the file back through AudioCacheSaver.write.
 */
package com.sydetia.DJsodasweet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the active one (its one action,
 * SET_DOWNLOADED): KEY downloaded at PATH in AUDIO_CACHE_FILENAME's map, taken from the registry
 * or else from its file, and saves that file on its worker thread. SAVED or ERROR carries every
 * extra it got, so AudioCacheService can autoplay and report the download. It is started with
 * startForegroundService, so it enters the foreground on each start.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.player.extra.KEY");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (null == map) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // setPath comes before setDownloaded, so the entry already names its file by the time
            // its status turns DOWNLOADED and any status listener fires.
            map.setPath(key, intent.getStringExtra("com.example.player.extra.PATH"));
            map.setDownloaded(key, true);
            AudioCacheSaver.write(this, fileName, map);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }

        final Intent msgIntent = new Intent("com.example.player.AudioCacheUpdater.broadcast." + result);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, KEY and PATH among them, into the
        // broadcast.
        msgIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
    }
}
