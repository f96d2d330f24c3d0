package com.sydetia.DJsodasweet;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    STREAM
}
