/*
 * Represents the date function over either a period set or a text date. It emits MDX Date(...)
 * from its arguments and builds the formula text from the first argument only.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;

/** @Date[k](期间集合 或 '文本')：期间的日期或文本日期；MDX Date(set) / Date("文本") */
public class DateFun extends AbstractFun {

    private SetFun setFun;
    private StringExpr expr;

    public void setSetFun(SetFun setFun) { this.setFun = setFun; }
    public void setExpr(StringExpr expr) { this.expr = expr; }

    @Override
    public List<IExpress> getChildren() {
        // Both slots are returned even when one is null, so the list always has two entries. The
        // ArrayList copy lets callers modify it.
        return new ArrayList<>(Arrays.asList(setFun, expr));
    }

    @Override
    public String toMdx(Environment env) {
        return "Date(" + mdxArgs(env) + ")";
    }

    @Override
    public String toFormula() {
        // An editor-chosen member set is written as the class name rather than its formula text,
        // which matches SimpleMemberSetFun's own formula form.
        return "@Date[" + funKey + "](" + (setFun instanceof SimpleMemberSetFun ? "SimpleMemberSetFun" : FormulaVisit.formula(args().get(0), null)) + ")";
    }

    /**
     * No checks are run at this level, and the children are not checked from here.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Date;
    }
}
