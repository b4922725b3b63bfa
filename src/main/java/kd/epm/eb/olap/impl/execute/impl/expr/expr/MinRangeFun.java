/*
 * Range function that reports the MinRange tool and emits MDX Min over the set-by-member tuples.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;

/** @MinRange：成员在集合上的最小值 */
public class MinRangeFun extends RangeFun {

    @Override
    protected ToolEnum getTool() {
        return ToolEnum.MinRange;
    }

    @Override
    protected String mdxName() {
        return "Min";
    }
}
