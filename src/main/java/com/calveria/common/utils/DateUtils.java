/*
 * Parses and formats dates using the "yyyy-MM-dd HH:mm:ss" pattern and the China locale, and turns
 * timestamps into relative labels. A new SimpleDateFormat is built on every call, so no formatter
 * instance is shared between threads.
 */
package com.calveria.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    /**
     * 解析 "yyyy-MM-dd HH:mm:ss"，格式不对返回 null
     */
    public static Date parse(String text) {
        try {
            // A null input returns null without calling the parser.
            return text == null ? null : new SimpleDateFormat(DEFAULT_PATTERN, Locale.CHINA).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    /**
     * 把 "yyyy-MM-dd HH:mm:ss" 的时间串换成 pattern 格式；解析不了原样返回
     */
    public static String format(String text, String pattern) {
        Date date = parse(text);
        // For unparseable input the text is returned as is, and null becomes "".
        return date == null ? StringUtils.toString(text) : format(date, pattern);
    }

    /**
     * 毫秒数转为 "yyyy-MM-dd HH:mm:ss"
     */
    public static String toDateString(long millis) {
        return format(new Date(millis));
    }

    public static String getFriendlyTime(long millis) {
        // A timestamp in the future gives a negative diff and is labelled "刚刚".
        long diff = System.currentTimeMillis() - millis;
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        } else if (diff < 24 * HOUR) {
            // Integer division truncates. For example, 90 minutes is 5,400,000 ms divided by
            // 3,600,000, giving "1小时前".
            return diff / HOUR + "小时前";
        } else if (diff < 48 * HOUR) {
            return "昨天";
        }
        // At 48 hours or more, only the date is shown.
        return format(new Date(millis), "yyyy-MM-dd");
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
}
