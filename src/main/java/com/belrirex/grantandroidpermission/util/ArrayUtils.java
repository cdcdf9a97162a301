/*
 * Null-tolerant array check: both null and zero-length arrays count as empty.
 */
package com.belrirex.grantandroidpermission.util;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
