/*
 * Stand-in for the host platform's data-set row (kd.bos.algo): values by field name (ignoring case) or 0-based index,
 * converted to the type asked for.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) { throw new IllegalArgumentException("no field " + name); }
        return values[i];
    }

    public String getString(String name) { return toStr(get(name)); }
    public String getString(int i) { return toStr(get(i)); }
    public Long getLong(String name) { return toLong(get(name)); }
    public Long getLong(int i) { return toLong(get(i)); }
    public Integer getInteger(String name) { return toInteger(get(name)); }
    public Boolean getBoolean(String name) { return toBoolean(get(name)); }
    public BigDecimal getBigDecimal(String name) { return toBigDecimal(get(name)); }
    public Date getDate(String name) { return toDate(get(name)); }

    public static String toStr(Object o) {
        return o == null ? null : o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
    }

    public static Long toLong(Object o) {
        BigDecimal d = toBigDecimal(o);
        return d == null ? null : d.longValue();
    }

    public static Integer toInteger(Object o) {
        BigDecimal d = toBigDecimal(o);
        return d == null ? null : d.intValue();
    }

    public static Boolean toBoolean(Object o) {
        if (o == null || o instanceof Boolean) { return (Boolean) o; }
        if (o instanceof Number) { return ((Number) o).intValue() != 0; }
        String s = o.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toBigDecimal(Object o) {
        if (o == null || o instanceof BigDecimal) { return (BigDecimal) o; }
        if (o instanceof Boolean) { return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO; }
        String s = o.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    /** 日期；文本按常见格式解析。 */
    public static Date toDate(Object o) {
        if (o == null || o instanceof Date) { return (Date) o; }
        if (o instanceof Number) { return new Date(((Number) o).longValue()); }
        String s = o.toString().trim();
        if (s.isEmpty()) { return null; }
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "EEE MMM dd HH:mm:ss zzz yyyy"}) {
            SimpleDateFormat fmt = new SimpleDateFormat(f, Locale.US);
            fmt.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = fmt.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) { return d; }
        }
        if (s.matches("-?\\d+")) { return new Date(Long.parseLong(s)); }
        throw new IllegalArgumentException("not a date: " + s);
    }
}
