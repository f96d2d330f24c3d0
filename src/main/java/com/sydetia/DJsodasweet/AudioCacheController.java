package com.sydetia.DJsodasweet;

import android.app.PendingIntent;

/**
 * What the audio cache service offers its bound clients: downloads into the cache and the state
 * of the active cache's entries.
 */
public interface AudioCacheController {
    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String url);

    boolean deleteCachedFile(String url);

    boolean isTracked(String url);

    boolean isCached(String url);

    String getPath(String url);

    CacheItem getItem(String url);

    void setItemStatus(String url, CacheItem.Status status);

    void setDownloaded(String url, boolean downloaded);

    void setProgress2(String url, int progress);
}
