/*
 * Lists the built-in rule-editor functions and marks which of them are range functions.
 */
package kd.epm.eb.common.rule.edit;

import java.util.EnumSet;

/** 规则编辑器的内置函数 */
public enum ToolEnum {
    SumRange, Max, MaxRange, Min, MinRange, ABS, Month, Year, YearValue, AVGRange, AVGRangeS, PeriodShift, IRR, NPV;

    private static final EnumSet<ToolEnum> RANGE = EnumSet.of(SumRange, MaxRange, MinRange, AVGRange, AVGRangeS, IRR, NPV, YearValue);

    /** 是否范围函数（参数中可用关系函数，取数限当前数据集） */
    public static boolean rangeFunctionBoolean(ToolEnum tool) {
        // A null tool yields false; otherwise the result is a membership test on the fixed range
        // set.
        return tool != null && RANGE.contains(tool);
    }
}
