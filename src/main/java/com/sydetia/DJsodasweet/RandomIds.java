/*
 * Draws ints from one shared Random.
 */
package com.sydetia.DJsodasweet;

import java.util.Random;

/**
 * Random non-negative ids, such as PendingIntent request codes that must not collide.
 */
public final class RandomIds {
    private static final Random random = new Random();

    private RandomIds() {
    }

    public static int next() {
        // The bound is exclusive, so results run from 0 to Integer.MAX_VALUE - 1 and are never
        // negative.
        return random.nextInt(Integer.MAX_VALUE);
    }
}
