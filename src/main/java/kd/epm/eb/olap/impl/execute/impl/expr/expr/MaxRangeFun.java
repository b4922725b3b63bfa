/*
 * Range function that reports the MaxRange tool and emits MDX Max over the set-by-member tuples.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;

/** @MaxRange：成员在集合上的最大值 */
public class MaxRangeFun extends RangeFun {

    @Override
    protected ToolEnum getTool() {
        return ToolEnum.MaxRange;
    }

    @Override
    protected String mdxName() {
        return "Max";
    }
}
