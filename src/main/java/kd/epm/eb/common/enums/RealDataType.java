/*
 * Names the real data type a cell value holds; BigDecimal is the only one.
 */
package kd.epm.eb.common.enums;

/** 单元格实际数据类型 */
public enum RealDataType {
    BigDecimal
}
