/*
 * Provides null-safe string checks and conversions.
 */
package com.calveria.common.utils;

public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * null 转为 ""
     */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String toString(Object first, Object second) {
        // Concatenates the two values with null treated as "". For example, (null, "b") gives "b".
        return toString(first) + toString(second);
    }
}
