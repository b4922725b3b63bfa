/*
 * Static helpers that turn stored values into BigDecimal or Date, compare values numerically when
 * both convert, and print dates as yyyy-MM-dd.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 值转换 */
public class ConvertUtils {
    /**
     * from tries these in this order; toDateString reuses index 1.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /** 转为 BigDecimal，空值或不能转换时为 null */
    public static BigDecimal toDecimal(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj instanceof Number) {
            // Going through toString makes a Double 0.1 become exactly 0.1, not its binary
            // expansion.
            return new BigDecimal(obj.toString());
        }
        try {
            String s = obj.toString().trim();
            return s.isEmpty() ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 数值相等（忽略精度），否则按 equals 比较 */
    public static boolean equalValue(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal x = toDecimal(a), y = toDecimal(b);
        if (x != null && y != null) {
            // compareTo ignores scale, so 1.0 and 1.00 are equal here.
            return x.compareTo(y) == 0;
        }
        // Reached when either side fails to convert: "abc" equals "abc", but 1 and "x" differ.
        return a.toString().equals(b.toString());
    }

    /** 存储的日期文本（或毫秒数）转为日期，不能解析时为 null */
    public static Date from(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String s = value.trim();
        // Only nine or more digits are read as epoch milliseconds; an eight-digit string such as
        // 12345678 goes on to the patterns instead.
        if (s.matches("\\d{9,}")) {
            return new Date(Long.parseLong(s));
        }
        for (String f : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** 日期显示为 yyyy-MM-dd */
    public static String toDateString(Object date) {
        return date instanceof Date ? new SimpleDateFormat(DATE_FORMATS[1]).format((Date) date) : (date == null ? null : date.toString());
    }
}
