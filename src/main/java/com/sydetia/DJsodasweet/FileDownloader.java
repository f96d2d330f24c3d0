/*
 * Runs as an IntentService. onStartCommand runs on the main thread and records each request and
 * cancel in the shared sets before the intent joins the worker's queue; onHandleIntent then takes
 * the intents one by one on the worker thread. A download checks the cancelled set between chunks,
 * so a cancel reaches it without waiting for the queue. Every outcome is sent as a local broadcast
 * whose action ends in the outcome's name and which carries the request's extras, so a receiver
 * can tell which URL it concerns.
 */
package com.sydetia.DJsodasweet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker thread, sending
 * ACCEPT_HEADER and refusing an answer whose Content-Type is in UNACCEPTABLE_MIME_TYPES or an HTTP
 * error. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES, 0 when the server gives
 * no length), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each with every extra of the request.
 * The CANCEL action (FROM_URI) takes effect at once: a queued download of that URL is skipped, a
 * running one stops at its next chunk and its partial file is deleted.
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel is a start command with this action and the URL in FROM_URI; it needs no TO_PATH.
     */
    private static final String CANCEL = "com.example.player.FileDownloader.action.CANCEL";

    // URLs waiting in the queue, the one downloading, and those cancelled while in either. The
    // sets are touched by onStartCommand on the main thread and by the worker thread.
    private final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Holds the URL onHandleIntent is working on, or null between requests; it is volatile so the
     * main thread sees the worker's writes.
     */
    private volatile String running;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String url = intent.getStringExtra("com.example.player.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // Marked here: the queue may be busy with the very download this cancels
            if (null != url && (queued.contains(url) || url.equals(running))) {
                cancelled.add(url);
            }
        } else if (null != url) {
            // A new request for the URL outlives an earlier cancel
            cancelled.remove(url);
            queued.add(url);
        }
        // A cancel goes through the queue too, doing nothing there, so that the service stops
        // only once every start has been handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The cancel itself was handled in onStartCommand; here it only uses up its start id.
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        final String url = intent.getStringExtra("com.example.player.extra.FROM_URI");
        // running is set before the URL leaves the queue, so a cancel always finds it in one
        running = url;
        queued.remove(url);
        try {
            // Cancelled while still queued: nothing is fetched and no file is touched.
            if (cancelled.contains(url)) {
                broadcast("CANCELLED", intent);
            } else {
                download(intent, url);
            }
        } finally {
            running = null;
            // Drops the URL's mark once its request is over, so the set does not keep it.
            cancelled.remove(url);
        }
    }

    private void download(final Intent intent, final String url) {
        final File file = new File(intent.getStringExtra("com.example.player.extra.TO_PATH"));
        broadcast("DOWNLOADING", intent);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Waits up to 15 s to connect and 30 s between reads; a timeout is an IOException and
            // ends as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER");
            if (null != accept) {
                connection.setRequestProperty("Accept", accept);
            }

            final int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails; for example 404 divides to 4 and 304 to 3.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (null != type) {
                // A value like "Audio/MPEG; charset=x" becomes "audio/mpeg", so the unacceptable
                // list must hold lower-case types to match.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                final ArrayList<String> unacceptable
                        = intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
                if (null != unacceptable && unacceptable.contains(type)) {
                    throw new IOException("Unacceptable content type " + type);
                }
            }

            // getContentLength gives -1 for an unknown length, which becomes 0 here and means
            // there is no total.
            final long total = Math.max(0, connection.getContentLength());
            long done = 0;
            // The output file is created or truncated only after the status and type checks above
            // have passed.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[16384];
                // -1 matches no step, so the first chunk always reports.
                long reported = -1;
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // The chunk just read has already been written; the partial file is deleted
                    // after the loop.
                    if (cancelled.contains(url)) {
                        break;
                    }
                    // One PROGRESS per whole percent (per 64 KiB without a length), not per chunk
                    final long step = total > 0 ? done * 100 / total : done >> 16;
                    if (step != reported) {
                        reported = step;
                        final Intent progress = message("PROGRESS", intent);
                        progress.putExtra("com.example.player.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.example.player.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if (cancelled.contains(url)) {
                file.delete();
                broadcast("CANCELLED", intent);
            } else if (total > 0 && done < total) {
                // A body shorter than a known length is an error; when there is no length, any end
                // counts as DOWNLOADED.
                throw new IOException("Download ended at " + done + " of " + total + " bytes");
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // Runs for every failure, including those raised before the file was opened, so
            // whatever is at TO_PATH is removed.
            file.delete();
            final Intent error = message("ERROR", intent);
            // An exception without a message falls back to its toString form.
            error.putExtra("com.example.player.extra.ERROR_MESSAGE",
                    null != e.getMessage() ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(final String what, final Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(message(what, request));
    }

    private static Intent message(final String what, final Intent request) {
        final Intent msgIntent = new Intent("com.example.player.FileDownloader.broadcast." + what);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so FROM_URI and TO_PATH come back in every broadcast.
        msgIntent.putExtras(request);
        return msgIntent;
    }
}
