/*
 * Checks whether a metric data type is numeric by asking MetricDataTypeEnum.
 */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

public class MetricUtils {
    /** 度量数据类型是否数值 */
    public static boolean isNumeric(String datatype) {
        return MetricDataTypeEnum.isNumber(datatype);
    }
}
