/*
 * Sum range function; its typed setters fill the member and set slots. It reports the SumRange
 * tool, which turns on RangeFun's period-offset check.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;

/** @SumRange：成员在集合上求和 */
public class SumFun extends RangeFun {

    public void setMemberExpr(MdxMemberExpr e) { arg[0] = e; }
    public void setSetExpr(SetFun e) { arg[1] = e; }

    @Override
    protected ToolEnum getTool() {
        return ToolEnum.SumRange;
    }

    @Override
    protected String mdxName() {
        return "Sum";
    }
}
