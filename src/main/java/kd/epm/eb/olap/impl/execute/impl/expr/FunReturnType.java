/*
 * Lists the seven result kinds that rule expressions are type-checked against. getType maps a
 * metric data type string onto one of them.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/** 表达式返回类型 */
public enum FunReturnType {
    Numeric, Member, MemberSet, Boolean, Word, String, Date;

    public String getName() {
        return name();
    }

    /** 度量数据类型（MetricDataTypeEnum 的索引）转返回类型 */
    public static FunReturnType getType(String datatype) {
        if (MetricDataTypeEnum.isDate(datatype)) {
            return Date;
        }
        // Date is tested first; a null type or a numeric type gives Numeric, and any other type
        // gives String.
        return datatype == null || MetricDataTypeEnum.isNumber(datatype) ? Numeric : String;
    }
}
