/*
 * Shared flag text and the numeric bounds for cell values.
 */
package kd.epm.eb.common.constant;

import java.math.BigDecimal;

public class BgConstant {
    public static final String TRUE_STR = "true";
    /** 数值上下限：18 位整数 */
    public static final BigDecimal MAX_VALUE = new BigDecimal("999999999999999999");
    /**
     * Negating MAX_VALUE makes the range symmetric.
     */
    public static final BigDecimal MIN_VALUE = MAX_VALUE.negate();
}
