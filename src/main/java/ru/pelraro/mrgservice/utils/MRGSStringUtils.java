/*
 * Treats null and zero-length CharSequences alike as empty, so callers need no separate null
 * check.
 */
package ru.pelraro.mrgservice.utils;

public class MRGSStringUtils {
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
