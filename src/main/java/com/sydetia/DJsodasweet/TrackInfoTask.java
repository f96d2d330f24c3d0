/*
 * Base of the background metadata readers. doInBackground calls the subclass's read with the
 * single parameter and folds both a null result and any IOException or RuntimeException into the
 * shared empty value. onPostExecute then passes that result to deliver on the main thread.
 * Subclasses supply only read and deliver.
 */
package com.sydetia.DJsodasweet;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the track info tasks, so the activity can hold and cancel whichever runs.
 * Each reads the metadata of its one parameter off the main thread; a failure or nothing found
 * gives TrackMetadata.empty(). The result is handed to the listener on the main thread, and not
 * at all once the task is cancelled (AsyncTask then calls onCancelled instead of onPostExecute).
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    /** Connection and read timeout of the network tasks, in ms. */
    static final int TIMEOUT = 15000;

    /** Reads the metadata; null when nothing was found. */
    protected abstract TrackMetadata read(P param) throws IOException;

    /** Hands the result to the listener. */
    protected abstract void deliver(TrackMetadata metadata);

    @SafeVarargs
    @Override
    protected final TrackMetadata doInBackground(P... params) {
        try {
            // Only the first parameter is read and any extra ones are ignored. An empty array
            // throws ArrayIndexOutOfBoundsException, which is a RuntimeException, so the catch
            // turns it into the empty result too.
            TrackMetadata metadata = read(params[0]);
            return metadata != null ? metadata : TrackMetadata.empty();
        } catch (IOException | RuntimeException e) {
            // A bad URL, an unreachable server or unreadable bytes all mean no metadata.
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        deliver(metadata);
    }
}
