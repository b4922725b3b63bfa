/*
 * Base for aggregations over the product of a relation set and a member tuple. Subclasses pick the
 * tool and the MDX name, while this class renders the call and checks the member's non-main
 * members against the set. Arguments live in a fixed three-slot array filled by the setters.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Arrays;
import java.util.List;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 范围函数：对 成员 × 关系函数集合 的每个元组取值再聚合。
 * MDX：名称({集合*(成员元组)}[,第三参数])，名称见 {@link #mdxName()}。
 */
public abstract class RangeFun extends AbstractFun {

    /** 0 成员，1 集合，2 可选数值 */
    protected final IExpress[] arg = new IExpress[3];

    public void setArg0(IExpress e) { arg[0] = e; }
    public void setArg1(IExpress e) { arg[1] = e; }
    public void setArg2(IExpress e) { arg[2] = e; }
    /**
     * Fills slots from index 0 and leaves any later slot as it was. More than three arguments
     * throw ArrayIndexOutOfBoundsException.
     */
    public void setArgs(List<IExpress> args) { for (int i = 0; i < args.size(); i++) arg[i] = args.get(i); }

    @Override
    public List<IExpress> getChildren() {
        // Returns a fixed-size view of the array, so the list always has three entries, with null
        // for unset slots.
        return Arrays.asList(arg);
    }

    @Override
    public String getFunName() {
        // The function name is the tool's enum constant name.
        return getTool().name();
    }

    protected abstract String mdxName();

    @Override
    public String toMdx(Environment env) {
        // A member expression is rendered in its tuple form; any other first argument uses plain
        // MDX.
        String tuple = arg[0] instanceof MdxMemberExpr ? ((MdxMemberExpr) arg[0]).toMdx(env, true) : arg[0].toMdx(env);
        // For example, set S, tuple T and no third argument give Sum({S*T}), and NPV with rate r
        // gives NPV({S*T},r).
        return mdxName() + "({" + arg[1].toMdx(env) + "*" + tuple + "}" + (arg[2] == null ? "" : "," + arg[2].toMdx(env)) + ")";
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        super.doCheck(env);
        // The formula record is looked up by the member expression's name. Without a record, or
        // without non-main members, nothing more is checked.
        FormulaPojo pojo = arg[0] instanceof MdxMemberExpr ? env.getFormulaPojoMap().get(((MdxMemberExpr) arg[0]).getName()) : null;
        if (pojo == null || pojo.getNotMainMemberList() == null) {
            return;
        }
        // The set function's dimension, used below to reject a member of the same dimension inside
        // a List set.
        String setDim = arg[1] instanceof AbstractFun ? ((AbstractFun) arg[1]).getDimNumber() : null;
        for (FormulaMembPojo m : pojo.getNotMainMemberList()) {
            // Only for sums: a budget-period member written with a leading @ is rejected as a
            // period offset.
            if (getTool() == ToolEnum.SumRange && SysDimensionEnum.BudgetPeriod.getNumber().equals(m.getDimNumber())
                    && m.getNumberString() != null && m.getNumberString().startsWith("@")) {
                throw new ParseException(ParseExceptionCatcher.loadNotPeriodOffset());
            }
            // A List set over a dimension that the member also fixes is rejected.
            if (arg[1] instanceof ListFun && m.getDimNumber().equals(setDim)) {
                ParseExceptionCatcher.throwListException();
            }
        }
    }
}
