/*
 * Range function that reports the IRR tool and emits MDX IRR over the set-by-member tuples.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;

/** @IRR：集合上现金流的内部收益率，第三参数为猜测值 */
public class IRRFun extends RangeFun {

    @Override
    protected ToolEnum getTool() {
        return ToolEnum.IRR;
    }

    @Override
    protected String mdxName() {
        return "IRR";
    }
}
