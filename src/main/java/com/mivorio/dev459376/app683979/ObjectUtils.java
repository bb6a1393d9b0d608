/*
 * Null-safe equality: two nulls are equal, a null and a value are not.
 */
package com.mivorio.dev459376.app683979;

final class ObjectUtils {

    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
