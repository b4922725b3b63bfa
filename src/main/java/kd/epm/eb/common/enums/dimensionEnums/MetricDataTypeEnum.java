/*
 * Encodes metric data types as string indexes and offers checks that compare a raw index string
 * against them.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/** 度量数据类型 */
public enum MetricDataTypeEnum {
    CURRENCY("1"), NONMONETARY("2"), TEXT("3"), DATE("4"), RATE("5"), ENUM("6");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static boolean isDate(String datatype) {
        // The constant's index is the receiver of equals, so a null datatype yields false instead
        // of throwing.
        return DATE.index.equals(datatype);
    }

    /** 数值类型：金额、非金额、比例 */
    public static boolean isNumber(String datatype) {
        return CURRENCY.index.equals(datatype) || NONMONETARY.index.equals(datatype) || RATE.index.equals(datatype);
    }
}
