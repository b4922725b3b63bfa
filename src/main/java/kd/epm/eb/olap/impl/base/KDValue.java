/*
 * Wraps one cell value that is a BigDecimal, String, Date or null and renders it as text.
 * valueOf(Object) turns any Number into BigDecimal and any other type into null. compareTo treats
 * null and empty text as the same empty value, compares two decimals by numeric value, and
 * compares everything else by rendered text.
 */
package kd.epm.eb.olap.impl.base;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.olap.api.base.IKDValue;

/** 单元格的值 */
public class KDValue implements IKDValue {
    private static final long serialVersionUID = 1L;

    /** 共用的空值，不可修改 */
    public static final IKDValue NULL_VALUE = new KDValue(null) {
        @Override
        public void setString(String value) {
            throw new UnsupportedOperationException("NULL_VALUE");
        }
    };

    private Object value;

    private KDValue(Object value) {
        this.value = value;
    }

    public static IKDValue valueOf(BigDecimal value) {
        return new KDValue(value);
    }

    public static IKDValue valueOf(String value) {
        return new KDValue(value);
    }

    public static IKDValue valueOf(Date value) {
        return new KDValue(value);
    }

    public static IKDValue valueOf(Object value) {
        if (value instanceof String || value instanceof Date) {
            return new KDValue(value);
        }
        // An Integer 5 becomes BigDecimal 5; a Boolean or null ends up as a null-valued KDValue.
        return valueOf(value instanceof Number ? ConvertUtils.toDecimal(value) : null);
    }

    @Override
    public boolean isString() {
        return value instanceof String;
    }

    @Override
    public boolean isDate() {
        return value instanceof Date;
    }

    @Override
    public boolean isDecimal() {
        return value instanceof BigDecimal;
    }

    @Override
    public boolean isEmpty() {
        // The empty string also counts as empty, so getValue returns null for it.
        return value == null || "".equals(value);
    }

    @Override
    public String getString() {
        // Null stays null, but a date or decimal comes back in toString's rendered form.
        return value == null ? null : toString();
    }

    @Override
    public void setString(String value) {
        this.value = value;
    }

    @Override
    public BigDecimal getDecimal() {
        return isDecimal() ? (BigDecimal) value : null;
    }

    @Override
    public Object getValue() {
        return isEmpty() ? null : value;
    }

    @Override
    public boolean compareTo(IKDValue other) {
        if (other == null || isEmpty() || other.isEmpty()) {
            // Two empty values (null or "") match; one empty value or a null other does not.
            return other != null && isEmpty() == other.isEmpty();
        }
        if (isDecimal() && other.isDecimal()) {
            return getDecimal().compareTo(other.getDecimal()) == 0;
        }
        return Objects.equals(toString(), other.toString());
    }

    @Override
    public String toString() {
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
