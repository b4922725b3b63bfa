/*
 * Range function that reports the NPV tool and emits MDX NPV over the set-by-member tuples.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;

/** @NPV：集合上现金流按第三参数利率的净现值 */
public class NPVFun extends RangeFun {

    @Override
    protected ToolEnum getTool() {
        return ToolEnum.NPV;
    }

    @Override
    protected String mdxName() {
        return "NPV";
    }
}
