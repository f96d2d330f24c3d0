/*
 * Holds the mutable state the audio cache keeps per URL in public fields. A new entry starts as
 * NONE, not file-based, with an empty file name and zero progress, and empty() hands out exactly
 * such a fresh entry.
 */
package com.sydetia.DJsodasweet;

/**
 * One entry of an audio cache: where a URL stands (downloading, downloaded, playing...), whether a
 * downloaded file backs it, that file's name in the cache folder and the stored play progress.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status status = Status.NONE;
    // True while a downloaded file backs the entry
    public boolean fileBased;
    // The file's name in the cache folder, "" before a path was chosen
    public String fileName = "";
    /**
     * Starts at 0, and nothing in this class bounds it.
     */
    public int progress;

    /**
     * The entry of an untracked URL. A new instance each time, so a caller that changes it changes
     * no other entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
