/*
 * Robolectric tests of the audio cache service and the downloader it drives, run against a local
 * HTTP server whose handlers count requests and record Accept headers. Each test starts a fresh
 * process through newProcess, which registers one receiver for every watched broadcast, so all and
 * only can pick them out of seen by name. Host.startService runs a request to completion, while
 * deliver hands intents to services without settling, so a download can be caught while it runs.
 * assertIdle checks after each scenario that no download is counted and no notification is left.
 */
package com.sydetia.DJsodasweet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache service, its loader, saver, updater and downloader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name; a watched name becomes its action by turning its dot
     * into ".broadcast.".
     */
    private static final String P = "com.example.player.";
    /**
     * The shared cache file the screen uses, and the older file whose entries are merged into it
     * only once.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String OLD = "Audio307958_cache.dat";
    private static final String[] WATCHED = {"AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED",
            "AudioCache.ALREADY_IN_CACHE", "AudioCache.ERROR", "AudioCache.DELETED", "AudioCache.SAVED",
            "AudioCache.LOADED", "FileDownloader.PROGRESS", "FileDownloader.CANCELLED",
            "AudioCacheLoader.LOADED", "AudioCacheLoader.FILE_NOT_FOUND", "AudioCacheLoader.ERROR"};

    private Application app;
    private HttpServer server;
    /**
     * Written from the server's handler threads, which is why these are concurrent maps.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final Map<String, String> accepts = new ConcurrentHashMap<>();
    /**
     * Every recorded broadcast, in arrival order. newProcess does not clear it, so tests clear it
     * before a step whose broadcasts they count.
     */
    private final List<Intent> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and base() reads it back to build URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        newProcess();
    }

    @After
    public void tearDown() {
        // Stops with no grace period, so a handler still blocked in its write does not hold the
        // test.
        server.stop(0);
    }

    /** A fresh process, whose broadcasts are recorded from its start; only the files stay. */
    private void newProcess() {
        Host.init();
        IntentFilter filter = new IntentFilter();
        for (String name : WATCHED) {
            // For example, "FileDownloader.PROGRESS" becomes P +
            // "FileDownloader.broadcast.PROGRESS".
            filter.addAction(P + name.replace(".", ".broadcast."));
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after Host.init, which clears the LocalBroadcastManager instance, so the
        // receiver sits on the instance this process uses.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    @Test
    public void theScreenSwitchesToTheSharedCacheAndMergesTheOldOneOnce() throws Exception {
        // Both files exist before launch, each with one downloaded entry, so the merge shows in
        // the shared map.
        AudioCacheSaver.write(app, SHARED, entry("http://a/shared.mp3"));
        AudioCacheSaver.write(app, OLD, entry("http://a/old.mp3"));
        ActivityController<Audio307958> screen = Host.launch();
        AudioCacheService acs = Host.service(AudioCacheService.class);
        assertEquals(SHARED, acs.currentFileName);
        // Reference equality: the service's map must be the very object the static cache holds for
        // the shared file.
        assertTrue(acs.cacheMap == AudioCacheService.getCache(SHARED));
        assertTrue(acs.isCached("http://a/shared.mp3") && acs.isCached("http://a/old.mp3"));
        // After the merge, the old file is deleted, recorded as not found, and its map is gone
        // from the static cache.
        assertFalse(app.getFileStreamPath(OLD).exists());
        assertTrue(AudioCacheService.isNotFound(app, OLD));
        assertNull(AudioCacheService.getCache(OLD));

        // A new process: the old file, back again, is not merged a second time
        screen.pause().stop().destroy();
        Host.settle();
        newProcess();
        // Writing the old file again after the merge must not bring its entry in, and the file
        // itself is left in place.
        AudioCacheSaver.write(app, OLD, entry("http://a/again.mp3"));
        Host.launch();
        acs = Host.service(AudioCacheService.class);
        assertTrue(acs.isTracked("http://a/shared.mp3"));
        assertFalse(acs.isTracked("http://a/again.mp3"));
        assertTrue(app.getFileStreamPath(OLD).exists());
    }

    @Test
    public void downloadFetchesTheFileMarksItAndSavesTheCache() throws Exception {
        // 200000 bytes is enough to produce more than one progress broadcast, which the test
        // requires.
        byte[] body = bytes(200000);
        String url = serve("/tone.mp3", 200, "audio/mpeg", body);
        Host.launch();
        AudioCacheService acs = Host.service(AudioCacheService.class);
        // Clears the launch's broadcasts, so only and all count this download's broadcasts alone.
        seen.clear();
        Host.startService(download(url));

        assertEquals("audio/*", accepts.get("/tone.mp3"));
        String path = acs.getPath(url);
        // Here the cached file is tone.mp3, the URL's last path segment, inside the cache
        // directory.
        assertEquals(new File(acs.cacheMap.getDirectory(), "tone.mp3").getPath(), path);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, only("AudioCache.DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        List<Intent> progress = all("FileDownloader.PROGRESS");
        assertTrue(progress.size() > 1);
        Intent last = progress.get(progress.size() - 1);
        // The last progress broadcast must report the whole body both as bytes done and as the
        // total.
        assertEquals(200000L, last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(200000L, last.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(url, only("AudioCache.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(acs.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, acs.getItem(url).status);
        // A finished download also saves the shared cache file, and a fresh read of that file
        // confirms it holds the entry.
        assertEquals(SHARED, only("AudioCache.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(AudioCacheLoader.read(app, SHARED).isCached(url));
        assertIdle(acs);

        // A download that finishes for another cache file is recorded there by the updater
        String other = serve("/other.mp3", 200, "audio/mpeg", bytes(10));
        // Started straight at FileDownloader with another cache file name, bypassing the service;
        // the entry must land in other.dat.
        Intent direct = new Intent(app, FileDownloader.class);
        direct.putExtra(P + "extra.FROM_URI", other);
        direct.putExtra(P + "extra.TO_PATH", acs.cacheMap.newPath(other));
        direct.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat");
        Host.startService(direct);
        assertTrue(AudioCacheLoader.read(app, "other.dat").isCached(other));
        // Index 1, because the first DOWNLOADED broadcast belongs to the earlier tone download.
        assertEquals(other, all("AudioCache.DOWNLOADED").get(1).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void requestsThatStartNoDownloadLeaveNoNotificationNorCount() throws Exception {
        String url = serve("/a.mp3", 200, "audio/mpeg", bytes(10));
        // No screen is launched; the service alone handles every request.
        AudioCacheService acs = Host.service(AudioCacheService.class);
        // downloaded makes the entry and an empty file without any request, so hits stays empty
        // through the whole test.
        String path = downloaded(acs, url);

        // An entry already downloaded answers with ALREADY_IN_CACHE, and its status then reads
        // READY.
        Host.startService(download(url));
        assertEquals(path, only("AudioCache.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, acs.getItem(url).status);
        assertIdle(acs);

        // An empty URL must start nothing.
        Host.startService(download(""));
        assertIdle(acs);

        // With no active network, a new URL is not even tracked and no request reaches the server.
        offline();
        String fresh = url.replace("a.mp3", "b.mp3");
        Host.startService(download(fresh));
        assertFalse(acs.isTracked(fresh));
        assertIdle(acs);
        assertTrue(hits.isEmpty());
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorEndsInError() throws Exception {
        // A 200 answer with an HTML content type must fail just as a 404 does.
        String page = serve("/page.mp3", 200, "text/html; charset=utf-8", bytes(100));
        String missing = serve("/missing.mp3", 404, "text/plain", bytes(10));
        AudioCacheService acs = Host.service(AudioCacheService.class);
        // seen is cleared each round, so each URL must produce exactly one ERROR.
        for (String url : new String[] {page, missing}) {
            seen.clear();
            Host.startService(download(url));
            assertEquals(1, all("AudioCache.ERROR").size());
            assertEquals(CacheItem.Status.ERROR, acs.getItem(url).status);
            assertFalse(acs.isCached(url));
            // No partial file may remain at the path the entry would have used.
            assertFalse(new File(acs.getPath(url)).exists());
            assertIdle(acs);
        }
        // seen holds only the last round's broadcasts, so get(0) is the ERROR for the 404 URL.
        assertTrue(all("AudioCache.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void cancelSkipsAQueuedDownloadAndStopsARunningOne() throws Exception {
        // started opens once the first 20000 bytes are flushed; resume holds back the other 80000
        // until both cancels have been delivered.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces 100000 bytes but sends only 20000 until resume, so the download is still
            // partway through when it is cancelled.
            exchange.sendResponseHeaders(200, 100000);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes(20000));
            out.flush();
            started.countDown();
            try {
                resume.await(10, TimeUnit.SECONDS);
                out.write(bytes(80000));
            } catch (InterruptedException | IOException e) {
                // the client has gone
            }
            exchange.close();
        });
        String slow = base() + "/slow.mp3";
        String queued = serve("/queued.mp3", 200, "audio/mpeg", bytes(10));
        AudioCacheService acs = Host.service(AudioCacheService.class);

        // Both requests reach the downloader: the first runs, the second waits behind it
        app.startService(download(slow));
        app.startService(download(queued));
        deliver();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // The second URL waits in the queue while the first one is held.
        assertEquals(CacheItem.Status.QUEUED, acs.getItem(queued).status);
        // The row's cancel, delivered on the main thread while the first download runs
        app.startService(cancel(slow));
        app.startService(cancel(queued));
        deliver();
        // Released only after the cancels have reached the downloader, so the running download
        // sees its cancel before its body completes.
        resume.countDown();
        Host.settle();

        List<Intent> cancelled = all("FileDownloader.CANCELLED");
        // Exactly one CANCELLED for each URL, in request order: the running download first, then
        // the queued one.
        assertEquals(2, cancelled.size());
        assertEquals(slow, cancelled.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(queued, cancelled.get(1).getStringExtra(P + "extra.FROM_URI"));
        // The partly written file of the running download is removed.
        assertFalse(new File(acs.getPath(slow)).exists());
        assertEquals(CacheItem.Status.CANCELLED, acs.getItem(slow).status);
        assertEquals(CacheItem.Status.CANCELLED, acs.getItem(queued).status);
        // The queued download never reached the server.
        assertNull(hits.get("/queued.mp3"));
        assertIdle(acs);
    }

    @Test
    public void deleteRemovesTheFileWithoutANetworkAndReportsAFailure() throws Exception {
        AudioCacheService acs = Host.service(AudioCacheService.class);
        String url = "http://a/kept.mp3";
        String path = downloaded(acs, url);
        // Offline, to show that deleting touches only the file and needs no network.
        offline();
        Host.startService(delete(url));
        assertFalse(new File(path).exists());
        Intent deleted = only("AudioCache.DELETED");
        assertEquals(url, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(acs.isCached(url));
        // After a delete, the entry stays tracked with status READY and no file.
        assertEquals(CacheItem.Status.READY, acs.getItem(url).status);

        // A path that can't be deleted: a folder with a file in it
        String stuck = "http://a/stuck.mp3";
        File folder = new File(downloaded(acs, stuck));
        // Replacing the empty file with a folder that has a file in it makes File.delete fail,
        // which the service reports as an ERROR naming the path.
        assertTrue(folder.delete() && folder.mkdirs() && new File(folder, "x").createNewFile());
        Host.startService(delete(stuck));
        assertEquals("Unable to delete " + folder.getPath(),
                only("AudioCache.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A failed delete leaves the entry cached.
        assertTrue(acs.isCached(stuck));
    }

    @Test
    public void saveAndLoadRoundTripEveryEntry() throws Exception {
        Host.launch();
        // The shared file is missing, then the old one
        assertEquals(SHARED, all("AudioCacheLoader.FILE_NOT_FOUND").get(0).getStringExtra(P + "extra.FILENAME"));
        AudioCacheService acs = Host.service(AudioCacheService.class);
        // Two different entries: one downloaded with a path and progress, one paused with no path,
        // so the round trip covers both kinds.
        acs.cacheMap.setPath("http://a/1.mp3", acs.cacheMap.newPath("http://a/1.mp3"));
        acs.setDownloaded("http://a/1.mp3", true);
        acs.setProgress("http://a/1.mp3", 1234);
        acs.setItemStatus("http://a/2.mp3", CacheItem.Status.PAUSED);
        acs.setProgress("http://a/2.mp3", 5);

        // ONLY_IF_CHANGED is set, and the changes above make this first save write the file.
        Host.startService(save());
        only("AudioCache.SAVED");
        // Saved and unchanged since: ONLY_IF_CHANGED skips
        Host.startService(save());
        only("AudioCache.SAVED");

        // A new process loads the file the screen switches to
        newProcess();
        Host.launch();
        only("AudioCacheLoader.LOADED");
        // A fresh service read this map from the file, while acs still holds the earlier map to
        // compare against.
        AudioCacheMap loaded = Host.service(AudioCacheService.class).cacheMap;
        for (String url : new String[] {"http://a/1.mp3", "http://a/2.mp3"}) {
            // text joins status, fileBased, fileName and progress, so each saved field must come
            // back unchanged.
            assertEquals(text(acs.getItem(url)), text(loaded.getItem(url)));
        }

        // Truncated JSON in the shared file makes the next load fail with the loader's ERROR.
        try (FileOutputStream out = app.openFileOutput(SHARED, Context.MODE_PRIVATE)) {
            out.write("{\"entries\": [{\"url\"".getBytes("UTF-8"));
        }
        // With no FILENAME extra, the load reads the current cache file, which is the shared one.
        Host.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        assertEquals(SHARED, only("AudioCacheLoader.ERROR").getStringExtra(P + "extra.FILENAME"));

        // A file that isn't the current cache loads each time it is asked for
        AudioCacheSaver.write(app, "other.dat", entry("http://a/3.mp3"));
        for (int i = 0; i < 2; i++)
            Host.startService(cacheIntent("LOAD_CACHE").putExtra(P + "extra.FILENAME", "other.dat"));
        // One LOADED from the launch, plus one for each of the two requests for other.dat.
        assertEquals(3, all("AudioCacheLoader.LOADED").size());
    }

    @Test
    public void theRowMenuDownloadsThenPlaysAndOffersEachCacheItemWhereItActs() throws Exception {
        // The body is the project's media/remote.wav, so the shadowed player reads a real WAV
        // header when it plays the download.
        String url = serve("/remote.wav", 200, "audio/wav", Files.readAllBytes(new File("media/remote.wav").toPath()));
        ActivityController<Audio307958> screen = Host.launch();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).playlist.getTrack(2).url = url;
        // Row 0, a short local note, and row 3, the live stream, must offer no download items.
        assertFalse(menu(list, 0).contains("Download and play"));
        assertFalse(menu(list, 3).contains("Queue download"));
        List<String> items = menu(list, 2);
        assertTrue(items.contains("Download and play") && items.contains("Queue download"));
        assertFalse(items.contains("Cancel download") || items.contains("Delete download"));

        // Downloads and then plays from the cache, so the player runs a file rather than a stream.
        pick(list, 2, "Download and play");
        AudioCacheService acs = Host.service(AudioCacheService.class);
        AudioService player = Host.service(AudioService.class);
        assertTrue(acs.isCached(url));
        assertEquals("Remote Tone", player.getTrackTitle());
        assertTrue(player.isActive() && !player.isStreaming());
        items = menu(list, 2);
        // Once the file is cached, the row drops both download items.
        assertFalse(items.contains("Download and play") || items.contains("Queue download"));

        pick(list, 2, "Delete download");
        assertFalse(acs.isCached(url));
        assertFalse(menu(list, 2).contains("Delete download"));

        // Back on the screen, CacheSyncTask finds a downloaded entry's file gone and clears it
        String gone = "http://a/gone.wav";
        ((PlaylistAdapter) list.getAdapter()).playlist.getTrack(1).url = gone;
        downloaded(acs, gone);
        assertTrue(new File(acs.getPath(gone)).delete());
        // Settling after the stop and again after the resume lets the work queued by the restart
        // run through Host's task queue.
        screen.pause().stop();
        Host.settle();
        screen.restart().resume();
        Host.settle();
        assertFalse(acs.isCached(gone));
    }

    /** Long-presses a row and returns the titles of its context menu, left open. */
    static List<String> menu(RecyclerView list, int row) {
        // Scrolls and settles first so the row has a view holder; a row with no holder would give
        // null here.
        list.scrollToPosition(row);
        Host.settle();
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The context menu is an AlertDialog list, and its adapter items are the titles.
        ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(adapter.getItem(i).toString());
        return titles;
    }

    private static void pick(RecyclerView list, int row, String title) {
        // menu opens a fresh dialog, so the click goes to the most recent one.
        int index = menu(list, row).indexOf(title);
        assertTrue(title, index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        Host.settle();
    }

    /** No download counted, no foreground, no download notification. */
    private void assertIdle(AudioCacheService acs) throws Exception {
        // activeDownloads is private, so it is read by reflection.
        java.lang.reflect.Field count = AudioCacheService.class.getDeclaredField("activeDownloads");
        count.setAccessible(true);
        assertEquals(0, count.getInt(acs));
        assertNull(shadowOf(acs).getLastForegroundNotification());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    /** A downloaded entry in the service's map, with its file. */
    private static String downloaded(AudioCacheService acs, String url) throws IOException {
        // Makes a downloaded entry, plus an empty file at its path, without any request; the
        // parent folder is created first in case the cache directory is not there yet.
        String path = acs.cacheMap.newPath(url);
        acs.cacheMap.setPath(url, path);
        new File(path).getParentFile().mkdirs();
        assertTrue(new File(path).createNewFile());
        acs.setDownloaded(url, true);
        return path;
    }

    private static AudioCacheMap entry(String url) {
        // A standalone map, built with null, that holds one downloaded entry for
        // AudioCacheSaver.write to store.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, map.newPath(url));
        map.setDownloaded(url, true);
        return map;
    }

    private static String text(CacheItem item) {
        // Joins the fields a save keeps, so two items give equal text only when all of them
        // survive.
        return item.status + " " + item.fileBased + " " + item.fileName + " " + item.progress;
    }

    /** Hands started intents to their services without letting any worker finish. */
    private void deliver() throws ClassNotFoundException {
        Intent intent;
        // Unlike Host.settle, this runs no queued task, idles no looper and passes startId 0.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Host.service(cls).onStartCommand(intent, 0, 0);
        }
    }

    private void offline() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    private String serve(String path, int status, String type, byte[] body) {
        server.createContext(path, exchange -> {
            // Counts requests per path, so a path the app never asked for has no entry.
            hits.merge(path, 1, Integer::sum);
            accepts.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            exchange.getResponseHeaders().add("Content-Type", type);
            // The declared length is the body's length, so the download knows its total.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return base() + path;
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private Intent download(String url) {
        return cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
    }

    private Intent delete(String url) {
        return cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", url);
    }

    private Intent save() {
        return cacheIntent("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
    }

    private Intent cacheIntent(String action) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private Intent cancel(String url) {
        return new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // A repeating byte pattern rather than zeros, so a content mismatch shows up in
            // assertArrayEquals.
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    private List<Intent> all(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : seen) {
            // Uses the same dot-to-broadcast mapping as newProcess.
            if (intent.getAction().equals(P + name.replace(".", ".broadcast."))) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent only(String name) {
        List<Intent> found = all(name);
        // Fails with the broadcast's name when it arrived zero times or more than once.
        assertEquals(name, 1, found.size());
        return found.get(0);
    }
}
