/*
 * Holds what a track info task found: the text is fixed at construction, while the public counters
 * are set afterwards by whoever fills the object; a single shared instance stands for no result.
 */
package com.sydetia.DJsodasweet;

/**
 * What a track info task found: for a live stream the SHOUTcast status (status is non-zero when
 * the stream is up, listener counts, bitrate in kbps) and the current song; for a file the text of
 * its tags, with the counts left at 0. empty() is the one "nothing found" value, which the
 * activity recognises by reference.
 */
public class TrackMetadata {
    /**
     * Every empty() call returns this same object, so its public counters must never be written,
     * or every empty result would show the written values.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String text;

    TrackMetadata(String text) {
        this.text = text;
    }

    /** The song title of a stream, or the tags of a file; never null. */
    public String getText() {
        return text;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }
}
