/*
 * Loads a saved cache map off the main thread. onHandleIntent reads and parses the file through
 * the static read and registers the result with AudioCacheService unless the service is being
 * destroyed. It always sends exactly one local broadcast naming the outcome. AudioCacheUpdater
 * also calls read directly, so read's exceptions double as the loader's result codes.
 */
package com.sydetia.DJsodasweet;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file (a private file of JSON written by AudioCacheSaver) on its worker
 * thread, registers the map with AudioCacheService under the file's name and reports LOADED,
 * FILE_NOT_FOUND, ERROR or, when the service is destroyed mid-load, CANCELLED. Each broadcast
 * carries FILENAME and MERGE_AND_DELETE, so AudioCacheService can tell a merge from a load.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
        String result;
        try {
            final AudioCacheMap map = read(this, fileName);
            // A load that finishes after onDestroy is dropped, so the parsed map is never
            // registered once the service is going away.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        // The action ends in the result, for example ".LOADED", so receivers can filter on the
        // action alone.
        final Intent msgIntent = new Intent("com.example.player.AudioCacheLoader.broadcast." + result);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.example.player.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is echoed unchanged, and is false when the request lacked it.
        msgIntent.putExtra("com.example.player.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * The map in a private cache file: FileNotFoundException when there is none, IOException when
     * it holds something else than a saved cache.
     */
    static AudioCacheMap read(final Context context, final String fileName) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            final byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; the whole file is
            // buffered first because fromJson takes one complete string.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache: " + fileName, e);
        }
    }
}
