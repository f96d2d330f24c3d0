/*
 * Compares two references with equals, guarding the left side against null.
 */
package com.sydetia.DJsodasweet;

/**
 * Null-safe equality: two nulls are equal, a null and a value are not.
 */
public final class EqualityHelper {
    private EqualityHelper() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
