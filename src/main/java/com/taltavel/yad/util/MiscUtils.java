/*
 * Counts a null string and an empty one alike as empty. A string made only of whitespace counts as
 * not empty.
 */
package com.taltavel.yad.util;

public class MiscUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
