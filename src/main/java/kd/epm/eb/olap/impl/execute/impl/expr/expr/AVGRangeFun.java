/*
 * Range function that averages over a set: it is written to MDX as Avg and is checked under the
 * AVGRange tool; everything else comes from RangeFun.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;

/** @AVGRange：成员在集合上的平均值（空值按 0 计） */
public class AVGRangeFun extends RangeFun {

    @Override
    protected ToolEnum getTool() {
        return ToolEnum.AVGRange;
    }

    @Override
    protected String mdxName() {
        return "Avg";
    }
}
