/*
 * Range function that averages only non-empty values: it is written to MDX as AvgS and is checked
 * under the AVGRangeS tool; everything else comes from RangeFun.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;

/** @AVGRangeS：成员在集合上非空值的平均值 */
public class AVGRangeSFun extends RangeFun {

    @Override
    protected ToolEnum getTool() {
        return ToolEnum.AVGRangeS;
    }

    @Override
    protected String mdxName() {
        return "AvgS";
    }
}
