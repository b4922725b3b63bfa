/*
 * A cell value that is numeric, text or date, with type tests and typed getters. compareTo returns
 * a boolean equality result rather than an ordering.
 */
package kd.epm.eb.olap.api.base;

import java.io.Serializable;
import java.math.BigDecimal;

/** 单元格的值：数值、文本或日期 */
public interface IKDValue extends Serializable {
    boolean isString();

    boolean isDate();

    boolean isDecimal();

    boolean isEmpty();

    String getString();

    void setString(String value);

    /** 非数值时为 null */
    BigDecimal getDecimal();

    /** 为空时为 null */
    Object getValue();

    /** 值是否相等 */
    boolean compareTo(IKDValue value);
}
