/*
 * Two nulls count as equal; a null never equals a non-null value.
 */
package com.soldetro.kantalagadjdoll;

/** Null-safe comparison. */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
