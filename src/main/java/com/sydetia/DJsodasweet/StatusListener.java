/*
 * One-method callback that receives a file name and its new CacheItem.Status.
 */
package com.sydetia.DJsodasweet;

/**
 * Told by an AudioCacheMap whenever an entry's status is set.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.Status status);
}
