/*
 * Groups the outcomes of loading, expanding and saving, each led by its in-progress constant:
 * LOADING, EXPANDING and SAVING.
 */
package com.sydetia.DJsodasweet;

/**
 * The state of the last playlist operation of Audio307958_PlaylistManager, stored by name in its
 * preferences so that any context can read it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
