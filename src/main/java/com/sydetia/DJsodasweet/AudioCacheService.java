/*
 * Keeps the active AudioCacheMap for the current cache file name and drives downloads, saves and
 * loads by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services, then reacting to their local broadcasts. Four receivers registered in onCreate update
 * item status, the set of downloading URLs and the activeDownloads counter, and send results on
 * under AudioCache actions. A static map of cache maps by file name is shared across the process,
 * and startSaving puts a map there before the saver starts. The service goes foreground when a
 * download starts and leaves it, saving if anything changed, once the counter drops back to zero.
 * A name left in pendingLoadFileName is loaded as soon as the running save ends.
 */
package com.sydetia.DJsodasweet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Name of the cache file the active map belongs to, empty until switchCache sets it. download
     * stamps it into each downloader intent, and FileDownloaderReceiver compares the name that
     * comes back with it to decide whether a result belongs to the active cache.
     */
    String currentFileName = "";

    // Cache maps by file name
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Created lazily by getNotificationBuilder and then reused, so each PROGRESS update only
     * changes the text and progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Raised once per download that download() actually starts, and lowered by the DOWNLOADED,
     * CANCELLED and ERROR handlers. Each handler clamps it at zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads = 0;
    /**
     * Null whenever empty: every removal sets it back to null once the last URL is gone, so
     * isDownloading and the handlers check for null first. Being a set, adding a URL twice keeps
     * one entry.
     */
    private Set<String> downloadingUrls = null;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Compared with lastSaveTime by hasPendingChanges. itemListener and the loader receiver move
     * it forward, and a successful save moves lastSaveTime past it.
     */
    private long lastActivityTime;
    /**
     * Name of the load in flight. startLoading skips a second request for the same name, and the
     * loader receiver only reports CANCELLED and errors for this name before clearing it.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight. startSaving drops a second save for the same name, and the saver
     * receiver ignores results for any other name.
     */
    private String savingFileName;
    private long lastSaveTime;

    /**
     * Optional extra listener; itemListener calls it after broadcasting, only when it is not null.
     */
    private StatusListener listener;

    /**
     * A load waiting for the running save to finish. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and both startLoading and a LOADED for the same name clear it.
     */
    private String pendingLoadFileName = "";

    /**
     * Handed to every map this service makes or adopts so that deletes done by the map are
     * reported. A found file gives a DELETED broadcast with its path; a missing one gives an ERROR
     * broadcast with the formatted message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(final String fileName, final String path, final boolean found) {
            if (found) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastFileError(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map. This initializer runs before onCreate, so onCreate only replaces it when it
     * is null or EMPTY. onDestroy sets it to null, which is why every public accessor below checks
     * for null.
     */
    AudioCacheMap cacheMap
            = new AudioCacheMap(deleteCallback);

    /**
     * Attached to the active map. Each status change moves lastActivityTime forward, so
     * hasPendingChanges stays true until the next successful save. It then sends STATUS_CHANGE
     * with the status name and key, and forwards the change to listener.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String fileName, final CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();

            // broadcast
            Intent msgIntent = new Intent();
            msgIntent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            msgIntent.putExtra("com.example.player.extra.STATUS", status.name());
            msgIntent.putExtra("com.example.player.extra.FILE", fileName);

            localBroadcastManager.sendBroadcast(msgIntent);

            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Handles the five FileDownloader actions. A result is applied only when its URL key is
     * non-empty and either the intent names currentFileName or the active map already tracks the
     * key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String receivedAction = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");

            boolean containsItem;

            // True only for an exact name match; a missing cache name counts as another cache.
            final boolean onCurrentCache = null != audioCacheFileName && audioCacheFileName.equals(currentFileName);

            // The action checks are separate ifs, but an intent carries a single action, so at
            // most one block runs per broadcast.
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(receivedAction)) {
                final String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (null != key && key.length() > 0) {
                    containsItem = onCurrentCache || cacheMap.isTracked(key);

                    if (containsItem) {
                        final String path = intent.getStringExtra("com.example.player.extra.TO_PATH");

                        // Recording the URL here makes isDownloading true for the key by the time
                        // its DOWNLOADED, CANCELLED or ERROR result arrives.
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addDownloadingUrl(key);

                        // Broadcast
                        Intent msgIntent = new Intent();
                        msgIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        msgIntent.putExtra("com.example.player.extra.FROM_URI", key);
                        msgIntent.putExtra("com.example.player.extra.TO_PATH", path);

                        localBroadcastManager.sendBroadcast(msgIntent);
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(receivedAction)) {
                final String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (null != key && key.length() > 0) {
                    containsItem = onCurrentCache || cacheMap.isTracked(key);
                    if (containsItem) {
                        final String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        boolean decrementDownloads = false;

                        // setStatus goes through itemListener, so this also sends a STATUS_CHANGE
                        // broadcast and marks the cache as changed.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // If we are autoplaying, start the player
                        if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                            // A cancelled PendingIntent is swallowed so a player that went away
                            // cannot stop the bookkeeping below from running.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cx) {
                                }
                            }
                        }

                        // Count down only if it belongs to the current cache or is tracked as downloading
                        decrementDownloads = onCurrentCache || isDownloading(key);

                        // This runs after decrementDownloads has been worked out. In the other
                        // order isDownloading would already be false, and a tracked download for
                        // another cache would never lower the counter.
                        if (null != downloadingUrls) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }

                        // Broadcast
                        broadcastDownloaded(key, path);

                        // With two downloads running, the first result lowers the counter from 2
                        // to 1 and nothing else happens. The second lowers it to 0, which saves if
                        // anything changed and removes the foreground notification.
                        if (decrementDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache are recorded by the updater
                    if (!onCurrentCache) {
                        // Runs even when the block above already handled a tracked key. The
                        // updater is started as a foreground service with all extras of the
                        // original intent plus the cache name, key and path, and it needs all
                        // three to be non-empty.
                        final String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        if (null != audioCacheFileName && audioCacheFileName.length() > 0
                                && key.length() > 0
                                && null != path && path.length() > 0) {
                            final Intent updaterIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.example.player.extra.KEY", key);
                            updaterIntent.putExtra("com.example.player.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Shows the file's last path segment and the byte counts in the download notification.
            if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(receivedAction)) {
                final String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (null != key && key.length() > 0) {
                    containsItem = onCurrentCache || cacheMap.isTracked(key);
                    if (containsItem) {
                        final long progress = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0),
                                total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);

                        // change the notification
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        if (null == path) {
                            path = "";
                        } else {
                            // For "/cache/a1.mp3" the segment is "a1.mp3". A backslash is only
                            // looked for when the path has no '/', and a path with neither
                            // separator is shown whole.
                            int cSlash = path.lastIndexOf('/');
                            if (cSlash < 0) {
                                cSlash = path.lastIndexOf('\\');
                            }
                            if (cSlash >= 0) {
                                path = path.substring(cSlash + 1);
                            }
                        }

                        // The builder is shared, so the title, icon and ongoing flag set in
                        // getNotificationBuilder carry over. Because the same id is used as in
                        // startForeground, the foreground notification is replaced in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Marks the item CANCELLED without a DOWNLOADED broadcast. The counter is lowered only
            // for the current cache or a URL in downloadingUrls, with the same clamp, save and
            // stop as DOWNLOADED.
            if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(receivedAction)) {
                final String key = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if (null != key && key.length() > 0) {
                    containsItem = onCurrentCache || cacheMap.isTracked(key);
                    if (containsItem) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                        if (onCurrentCache || isDownloading(key)) {
                            if (null != downloadingUrls) {
                                downloadingUrls.remove(key);
                                if (downloadingUrls.isEmpty()) {
                                    downloadingUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Marks the item ERROR. A non-empty message is sent on with the key as FILE; otherwise
            // broadcastError sends a generic error with an empty FILE. The counter is then handled
            // as in CANCELLED.
            if ("com.example.player.FileDownloader.broadcast.ERROR".equals(receivedAction)) {
                final String key = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if (null != key && key.length() > 0) {
                    containsItem = onCurrentCache || cacheMap.isTracked(key);
                    if (containsItem) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        final String errorMsg = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                        if (null != errorMsg && errorMsg.length() > 0) {
                            // Broadcast
                            Intent msgIntent = new Intent();
                            msgIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            msgIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMsg);
                            msgIntent.putExtra("com.example.player.extra.FILE", key);

                            localBroadcastManager.sendBroadcast(msgIntent);
                        } else {
                            broadcastError();
                        }

                        if (onCurrentCache || isDownloading(key)) {
                            if (null != downloadingUrls) {
                                downloadingUrls.remove(key);
                                if (downloadingUrls.isEmpty()) {
                                    downloadingUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A normal LOADED makes the loaded map active; a LOADED with
     * MERGE_AND_DELETE folds that map into the current cache and removes its file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String receivedAction = intent.getAction();

            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(receivedAction)) {
                final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (null != fileName && fileName.length() > 0) {
                    boolean markLoadedAgain = false;

                    // A normal LOADED request
                    if (!intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                        if (fileName.equals(currentFileName)) {
                            switchCache(fileName, true);

                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }

                            // Last activity time
                            lastActivityTime = System.currentTimeMillis();

                            // Broadcast
                            broadcastLoaded(fileName);

                            // Cleared only after switchCache. While it still equals fileName, a
                            // startLoading call made inside switchCache for the same name is
                            // skipped.
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    } else {
                        // Merge the loaded cache into the current one and delete its file
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            final AudioCacheMap map = getCache(fileName);
                            if (null != map) {
                                map.deleteCallback = deleteCallback;
                                map.statusListener = itemListener;

                                // Merge with current cache
                                if (map != cacheMap && null != cacheMap) {
                                    map.merge(cacheMap);
                                }

                                // Put in the caches map and swap out consolidated cache maps
                                cacheMap = map;
                                // Stored under the current name before the old name's entry is
                                // removed below, so the merged map stays reachable in the static
                                // map the whole time.
                                putCache(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(final boolean success) {
                                            // Result intentionally ignored
                                        }
                                    }).execute(path);
                                }

                                // Flagged so isNotFound reports this merged-away file as not found
                                // from now on.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && null != cacheMaps) {
                                    cacheMaps.remove(fileName);
                                }

                                // Set only by a merge that found its map. A normal load has
                                // already sent LOADED above, so it is not sent twice.
                                markLoadedAgain = true;
                            }
                        }
                    }

                    if (markLoadedAgain) {
                        // Last activity time
                        lastActivityTime = System.currentTimeMillis();

                        // Broadcast
                        broadcastLoaded(fileName);
                    }
                }
            }

            // Only a cancel for the load in flight is reported; cancels for any other name are
            // ignored.
            if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(receivedAction)) {
                final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (null != fileName && fileName.equals(loadingFileName)) {
                    // Broadcast
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            }

            // err is true for a normal load. For a merge, the missing file is only flagged and
            // loadingFileName is left alone; for a normal load, a generic error is sent if the
            // name is the load in flight.
            if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(receivedAction)) {
                // For a merge the missing file only needs to be remembered as not found
                final String fileName  = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean err = !intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                if (!err) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (null != fileName && fileName.equals(loadingFileName)) {
                        // Broadcast
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }

            // Errors from merge loads are ignored. A normal load reports an error only when it is
            // the load in flight, and then clears it.
            if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(receivedAction)) {
                final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean err = !intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);

                if (err && null != fileName && fileName.equals(loadingFileName)) {
                    // Broadcast
                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Each SAVED, CANCELLED or ERROR for savingFileName is broadcast, clears savingFileName and
     * then starts any pending load. Results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String receivedAction = intent.getAction();

            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(receivedAction)) {
                final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFileName)) {
                    // Last save time
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast
                    Intent msgIntent = new Intent();
                    msgIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra("com.example.player.extra.FILENAME", fileName);

                    localBroadcastManager.sendBroadcast(msgIntent);

                    // Cleared so a later startSaving for the same name is not dropped.
                    savingFileName = "";

                    // Start a load that was waiting for the save
                    if (null != pendingLoadFileName && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        // startLoading clears this itself when it starts the load. Clearing it
                        // here as well covers the case where startLoading skipped the name because
                        // it was already loading.
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(receivedAction)) {
                final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFileName)) {
                    // Broadcast
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (null != pendingLoadFileName && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(receivedAction)) {
                final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFileName)) {
                    // Broadcast
                    broadcastError();

                    savingFileName = "";

                    if (null != pendingLoadFileName && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belong to another cache. SAVED always
     * runs autoplay and broadcasts DOWNLOADED; CANCELLED and ERROR only do bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String receivedAction = intent.getAction();

            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(receivedAction)) {
                final String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (null != key && key.length() > 0) {
                    final String path = intent.getStringExtra("com.example.player.extra.PATH");

                    // If we are autoplaying, start the player
                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cx) {
                            }
                        }
                    }

                    // A key the downloader receiver already handled, because the active map tracks
                    // it, is gone from downloadingUrls. Such a key only gets the broadcast here,
                    // so the counter is not lowered twice.
                    if (isDownloading(key)) {
                        if (null != downloadingUrls) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }

                        // Broadcast
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // No broadcast; only releases the URL and lowers the counter if the key is still in
            // downloadingUrls.
            if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(receivedAction)) {
                final String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (null != key && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (null != downloadingUrls) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Same bookkeeping as CANCELLED; error details are not forwarded.
            if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(receivedAction)) {
                final String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (null != key && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (null != downloadingUrls) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so the
     * messages stay inside the app's own process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each bind returns a new ServiceBinder built around this service as its AudioCacheController.
     */
    @Override
    public IBinder onBind(Intent intent) {
        ServiceBinder<AudioCacheController> binder
                = new ServiceBinder<>(this);

        return binder;
    }

    /**
     * The channel id "audio_cache" created here must match the id used in getNotificationBuilder,
     * or notifications on Android 8 and later have no channel to post to.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Oreo we need to create a channel for this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel
                    = new NotificationChannel("audio_cache"
                        , getString(R.string.audio_manager_notification_channel)
                        , NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);

            // Configure the notification channel.
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Create the cache
        if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Set after the possible replacement above, so whichever map ends up active reports status
        // changes to itemListener.
        cacheMap.statusListener = itemListener;

        // Watcher for file downloads
        if (null == downloaderReceiver) {
            // Lists exactly the five actions FileDownloaderReceiver checks; a new action handled
            // there must be added here as well.
            IntentFilter fdLocalFilter
                    = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            fdLocalFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            fdLocalFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            fdLocalFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            fdLocalFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            fdLocalFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, fdLocalFilter);
            }
        }

        // Watcher for file saving
        if (null == saverReceiver) {
            IntentFilter saveLocalFilter
                    = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            saveLocalFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            saveLocalFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            saveLocalFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, saveLocalFilter);
                // Reset when the receiver is registered, so no stale name makes startSaving drop a
                // save.
                savingFileName = "";
            }
        }

        // Watcher for file loading
        if (null == loaderReceiver) {
            IntentFilter loadLocalFilter
                    = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            loadLocalFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadLocalFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            loadLocalFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            loadLocalFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadLocalFilter);
                loadingFileName = "";
            }
        }

        // Watcher for file updating
        if (null == updaterReceiver) {
            IntentFilter updateLocalFilter
                    = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            updateLocalFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            updateLocalFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            updateLocalFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, updateLocalFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no result can arrive while the map is being
     * detached. saveIfChanged runs while cacheMap is still set; startSaving stores the map in the
     * static map, so the saver can still reach it after this field is nulled.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache if we can before destroying
        saveIfChanged();

        // Detaching the callbacks stops the map, which is still held in the static map, from
        // calling back into this destroyed service.
        if (null != cacheMap) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, so the intent and its action must be non-null.
     * START_NOT_STICKY keeps the system from restarting the service by itself after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String fileName;

        if (action.equals("com.example.player.AudioCache.action.START")) {
            // Nothing to do for this action
        } else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) { // Save cache
            fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
            // A missing or empty name falls back to currentFileName. If both are empty,
            // startSaving ignores the request.
            if ((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // Without ONLY_IF_CHANGED the save always runs. With it, a save runs only if activity
            // has happened since the last successful save.
            if (!intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) { // Load cache
            fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
            if ((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // startLoading ignores an empty name and a name that is already loading.
            startLoading(fileName);
        } else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            // The autoplay PendingIntent is optional and may be null.
            String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");

            boolean bOverwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean bAutoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent
                    = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");

            download(fromUri, bOverwrite, bAutoplay, autoplayIntent);
        } else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.example.player.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Registers a cache map under a key, or removes the key when the map is null.
     *
     * @param setKey
     * @param inCacheMap
     */
    public static void putCache(final String setKey, final AudioCacheMap inCacheMap) {
        // Null or empty keys are ignored. The static map is created on first use as a
        // ConcurrentHashMap.
        if (null != setKey && setKey.length() > 0) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (null != cacheMaps) {
                // ConcurrentHashMap does not accept null values, so a null map removes the key
                // instead of storing null.
                if (null != inCacheMap) {
                    cacheMaps.put(setKey, inCacheMap);
                } else {
                    cacheMaps.remove(setKey);
                }
            }
        }
    }

    /**
     * Saves the cache to disk.
     *
     * @param fileName
     */
    final void saveCache(final String fileName) {
        // Always saves the active map, whatever name it is given. startSaving ignores an empty
        // name and drops the request while a save with the same name is running.
        startSaving(fileName, cacheMap);
    }

    /**
     * Returns null for a null or empty name, before any putCache call, or for an unknown name.
     */
    public static AudioCacheMap getCache(final String fileName) {
        return (null != fileName && fileName.length() > 0 && null != cacheMaps)
                ? cacheMaps.get(fileName)
                : null;
    }

    /**
     * Stores "notfound_" plus the name in the private "AudioCacheService" preferences; apply
     * writes it in the background. isNotFound reads the same key.
     */
    private static void markNotFound(final Context context
            , final String fileName) {

        // mark in shared prefs
        if (null != fileName && fileName.length() > 0) {
            SharedPreferences prefs
                    = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor
                        = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }

        }
    }

    /**
     * fileName must not be null. An empty name returns false without reading the preferences.
     */
    static boolean isNotFound(final Context context
            , final String fileName) {

        // read from shared prefs
        if (fileName.length() > 0) {
            SharedPreferences prefs
                    = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            return (null != prefs) && prefs.getBoolean("notfound_" + fileName, false);
        }

        return false;
    }

    /**
     * Loads the cache from disk.
     *
     * @param fileName
     */
    final void startLoading(final String fileName) {
        // loadingFileName is set before the loader starts so an immediate repeat request is
        // skipped. The result comes back through AudioCacheLoaderReceiver.
        if (null != fileName && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent outintent = new Intent(this, AudioCacheLoader.class);
                outintent.putExtra("com.example.player.extra.FILENAME", fileName);

                loadingFileName = fileName;

                startService(outintent);

                // The pending load is now running, so it is cleared so that the saver receiver
                // does not start it again.
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Switches active map.
     *
     * @param fileName
     * @param mustCreate
     */
    final void switchCache(final String fileName, final boolean mustCreate) {
        // mustCreate only controls the merge: when true, the previously active map's items go into
        // the found map before it replaces it. An unknown name always gets a fresh, registered map
        // and a load request, whatever mustCreate is.
        final AudioCacheMap map = getCache(fileName);
        if (null == map) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = itemListener;
            putCache(fileName, cacheMap);

            startLoading(fileName);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = itemListener;

            // Merge with current cache
            if (mustCreate && null != cacheMap && map != cacheMap) {
                map.merge(cacheMap);
            }

            // Make it the active map
            cacheMap = map;
        }

        // Set in both branches after the map swap, so from here on download stamps new requests
        // with this name.
        currentFileName = fileName;
    }

    /**
     * False for a null URL or when no URL is recorded.
     */
    final boolean isDownloading(final String inURL) {
        if (null != downloadingUrls && null != inURL) {
            return downloadingUrls.contains(inURL);
        }

        return false;
    }

    /**
     * Creates the set on first use; adding the same URL again keeps a single entry.
     */
    private void addDownloadingUrl(final String inURL) {
        if (null == downloadingUrls) {
            downloadingUrls = new ArraySet<>();
        }

        downloadingUrls.add(inURL);
    }

    /**
     * Same action as broadcastFileError but with an empty FILE and no ERROR_MESSAGE, so receivers
     * cannot tell which item failed.
     */
    final void broadcastError() {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.example.player.extra.FILE", "");

        localBroadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Sent by deleteCallback and by deleteCachedFile once a file has been removed.
     */
    final void broadcastDeleted(final String fileName, final String path) {
        // Broadcast
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.example.player.extra.FROM_URI", fileName);
        msgIntent.putExtra("com.example.player.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Sent both for downloads of the active cache and, via the updater receiver, for downloads
     * recorded in another cache.
     */
    final void broadcastDownloaded(final String key, final String path) {
            // Broadcast
            Intent msgIntent = new Intent();
            msgIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            msgIntent.putExtra("com.example.player.extra.FROM_URI", key);
            msgIntent.putExtra("com.example.player.extra.TO_PATH", path);

            localBroadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Used by both the loader and the saver receiver with the cache file name, so one action
     * covers both kinds of cancel.
     */
    final void broadcastCancelled(final String fileName) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.example.player.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Sent after a normal load makes the map active, or after a merge has completed.
     */
    final void broadcastLoaded(final String fileName) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.example.player.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Like the two setters below, this acts on the active map only and does nothing after
     * onDestroy has nulled it.
     */
    public final void setItemStatus(final String url,final CacheItem.Status status) {
        if (null != cacheMap) {
            cacheMap.setStatus(url, status);
        }
    }

    public final void setDownloaded(final String url,final boolean bStatus) {
        if (null != cacheMap) {
            cacheMap.setDownloaded(url, bStatus);
        }
    }

    public final void setProgress(final String url,final int nCurrent) {
        if (null != cacheMap) {
            cacheMap.setProgress(url, nCurrent);
        }
    }

    /**
     * Same action as broadcastError, but carries the item key and a message.
     */
    final void broadcastFileError(final String fileName, final String msg) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", msg);
        msgIntent.putExtra("com.example.player.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Built once and shared by download and the PROGRESS handler. With setOnlyAlertOnce, only the
     * first post may alert, so later progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder
                    = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    // title
                    .setContentTitle(getString(R.string.status_downloading))

                    // category
                    .setCategory(Notification.CATEGORY_SERVICE)

                    // system download icon
                    .setSmallIcon(android.R.drawable.stat_sys_download)

                    // Empty ticker
                    .setTicker("")

                    // Only alert the first alert
                    .setOnlyAlertOnce(true)

                    // It's always when we are downloading
                    .setOngoing(true)

                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Plain download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(final String inURL) {
        return download(inURL, false, false, null);
    }

    /**
     * Returns true when the URL is already downloading, already cached with its file on disk, or a
     * download was started. Returns false when there is no active map, the URL is empty, or
     * isAvailable reports no connection. A cache hit sends ALREADY_IN_CACHE and does not touch the
     * counter.
     */
    public final boolean download(final String inURL, final boolean bOverwrite, final boolean bAutoplay, final PendingIntent autoplayIntent) {
        if (isDownloading(inURL)) {
            // Already downloading
            return true;
        }

        if (null != cacheMap && null != inURL && inURL.length() > 0) {
            // With bOverwrite the cache check is skipped and the file is fetched again.
            boolean existing = !bOverwrite && cacheMap.isCached(inURL);

            if (existing) {
                final String path = cacheMap.getPath(inURL);
                // A recorded path whose file is gone falls through and is downloaded again.
                if (new File(path).exists()) {
                    cacheMap.setStatus(inURL, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.player.extra.FROM_URI", inURL);
                    intent.putExtra("com.example.player.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            // When isAvailable returns false, nothing is queued and the method returns false.
            if (ConnectivityChecker.isAvailable()) {
                cacheMap.setStatus(inURL, CacheItem.Status.QUEUED);

                // The directory is created before the downloader needs to write into it; an
                // existing directory is left as it is.
                final File tmpDir = new File(cacheMap.getDirectory());
                tmpDir.mkdirs();

                // The new path is stored in the map first, so the intent carries the same path the
                // map will report from getPath.
                final String targetPath = cacheMap.newPath(inURL);
                cacheMap.setPath(inURL, targetPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.example.player.extra.FROM_URI", inURL);
                intent.putExtra("com.example.player.extra.TO_PATH", cacheMap.getPath(inURL));
                intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.player.extra.AUTOPLAY", bAutoplay);
                // The cache name travels with the download so the receiver can tell later whether
                // the result belongs to the active cache, even if the cache has been switched in
                // the meantime.
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());

                if (null != autoplayIntent) {
                    intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.example.player.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Only a download really started counts and shows the notification. The
                // DOWNLOADED, CANCELLED and ERROR handlers lower the counter, clamp it at zero and
                // leave the foreground there.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);

                // Add the URL to our downloading set
                addDownloadingUrl(inURL);

                return true;
            }
        }

        return false;
    }

    /**
     * Deletes a local file, so it needs no connection. Returns true for any cached URL, even when
     * its path is empty or the delete is still running.
     */
    public final boolean deleteCachedFile(final String inURL) {
        if (null != cacheMap && null != inURL && inURL.length() > 0) {
                if (cacheMap.isCached(inURL)) {
                    final String filePath = cacheMap.getPath(inURL);
                    if (null != filePath && filePath.length() > 0) {
                        final File file = new File(filePath);
                        // If the file exists, it is deleted in the background and the map is
                        // changed only in the callback, on success. If it is already gone, the map
                        // is reset at once and no DELETED broadcast is sent.
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public final void onResult(final boolean success) {
                                    if (success) {
                                        // Set flag on db & state
                                        cacheMap.setDownloaded(inURL, false);
                                        cacheMap.setStatus(inURL, CacheItem.Status.READY);

                                        // Broadcast
                                        broadcastDeleted(inURL, filePath);
                                    } else {
                                        broadcastFileError(inURL, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            // Set flag on db & state
                            cacheMap.setDownloaded(inURL, false);
                            cacheMap.setStatus(inURL, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
        }

        return false;
    }

    /**
     * This and the accessors below fall back to false, an empty path or CacheItem.empty() once the
     * active map is null.
     */
    public final boolean isTracked(final String inURL) {
        return (null != cacheMap) ? cacheMap.isTracked(inURL) : false;
    }

    public final boolean isCached(final String inURL) {
        return (null != cacheMap) ? cacheMap.isCached(inURL) : false;
    }

    public final String getPath(final String inURL) {
        return (null != cacheMap) ? cacheMap.getPath(inURL) : "";
    }

    public final CacheItem getItem(final String inURL) {
        return (null != cacheMap) ? cacheMap.getItem(inURL) : CacheItem.empty();
    }

    /**
     * Saves the cache to disk if it has pending changes.
     */
    private void saveIfChanged() {
        // Saves under currentFileName, so nothing is saved while no cache has been switched in,
        // because startSaving ignores the empty name.
        if (hasPendingChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private boolean hasPendingChanges() {
        // With activity at 5000 ms and the last save at 4000 ms this is true; after a save at 6000
        // ms it stays false until the next status change.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Saves the cache to disk.
     *
     * @param fileName
     * @param inMap
     */
    private void startSaving(final String fileName, final AudioCacheMap inMap) {
        if (null != fileName && fileName.length() > 0) {
            if (null != inMap) {
                // A second save for the same name while one is running is dropped, not queued.
                // savingFileName is cleared only by the saver receiver.
                if (!fileName.equals(savingFileName)) {
                    Intent outintent = new Intent(this, AudioCacheSaver.class);

                    putCache(fileName, inMap); // the saver reads the map from the caches map

                    outintent.putExtra("com.example.player.extra.FILENAME", fileName);

                    savingFileName = fileName;

                    // Started as a foreground service, which on Android 8 and later must itself
                    // call startForeground shortly after starting.
                    ContextCompat.startForegroundService(this, outintent);
                }
            }
        }
    }
}
