package com.sydetia.DJsodasweet;

/**
 * The audio cache service as its binder hands it to bound clients, which use the service's own
 * members.
 */
public interface AudioCacheController {
}
