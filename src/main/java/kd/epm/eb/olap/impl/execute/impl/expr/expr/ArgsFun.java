/*
 * Base for functions that compute cell by cell from their arguments. arg renders one argument by
 * position, either as MDX or as Shrek. analyzeRange starts from the ignore range and unions in
 * every argument's range. checkRightHasNumber is true when any argument reports a number, and
 * checkDateArgs runs the inherited checks with the year-or-month flag set.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import java.util.Map;
import java.util.Set;

/** 按参数逐格计算的函数（Max、Min、ABS、Month、Year、DateDif、PeriodShift）：范围取各参数并集 */
public abstract class ArgsFun extends AbstractFun {

    protected List<IExpress> args = new ArrayList<>();

    /**
     * The given list is kept as is and returned by getChildren, so the caller and this function
     * share the same list.
     */
    public void setArgs(List<IExpress> args) { this.args = args; }

    /**
     * Replaces all current arguments with a new single-element list.
     */
    public void setExpress(IExpress e) { args = new ArrayList<>(); args.add(e); }

    @Override
    public List<IExpress> getChildren() {
        return args;
    }

    protected String arg(Environment env, int i, boolean shrek) {
        return shrek ? args.get(i).toShrekString(env) : args.get(i).toMdx(env);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Each argument's range, including null for the full range, is folded in by
        // RangeMapUtils.union, using the evaluator's dimension numbers as the dimension list.
        Map<String, Set<String>> r = createIgnoreRange();
        for (IExpress e : args) {
            r = RangeMapUtils.union(evaluator.getDimensionNum(), r, e.analyzeRange(leftRange, evaluator));
        }
        return r;
    }

    @Override
    public boolean checkRightHasNumber() {
        return args.stream().anyMatch(IExpress::checkRightHasNumber);
    }

    /** 日期函数：参数可为日期类型度量 */
    protected void checkDateArgs(CheckEnvironment env) {
        // The flag is saved and restored in finally, so nested checks see it only while this
        // function's arguments are being checked.
        boolean old = env.isYearOrMonth();
        env.setYearOrMonth(true);
        try {
            super.doCheck(env);
        } finally {
            env.setYearOrMonth(old);
        }
    }
}
