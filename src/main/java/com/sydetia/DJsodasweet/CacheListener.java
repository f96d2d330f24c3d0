package com.sydetia.DJsodasweet;

/**
 * Listener for changes of the audio cache, held by the audio screen.
 */
public interface CacheListener {
}
