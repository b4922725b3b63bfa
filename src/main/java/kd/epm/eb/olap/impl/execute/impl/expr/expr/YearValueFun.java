/*
 * Builds a value lookup for a member in a year offset from the current one at a named period,
 * optionally limited by a relation set. The setters fill the member, key, offset, period and
 * relation. toMdx renders the MDX call, and toFormula writes the formula text back with quoted
 * string arguments.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;

/**
 * @YearValue[k](成员,'年偏移','期间'[,'关系函数'])：成员在（当前年+年偏移）的指定期间的值。
 * MDX：YearValue((元组),年偏移,"期间"[,集合])
 */
public class YearValueFun extends AbstractFun {

    private MdxMemberExpr memberExpr;
    private String yearoffset;
    private String specifiedperiod;
    private SetFun relationfun;

    public void setMemberExpr(MdxMemberExpr memberExpr) { this.memberExpr = memberExpr; }
    public void setFunctionKey(String functionKey) { this.funKey = functionKey; }
    public void setYearoffset(String yearoffset) { this.yearoffset = yearoffset; }
    public void setSpecifiedperiod(String specifiedperiod) { this.specifiedperiod = specifiedperiod; }
    public void setRelationfun(SetFun relationfun) { this.relationfun = relationfun; }

    @Override
    public List<IExpress> getChildren() {
        // Only the member and the relation are children; the offset and period are plain strings.
        // The list holds null when no relation is set.
        return new ArrayList<>(Arrays.asList(memberExpr, relationfun));
    }

    @Override
    protected ToolEnum getTool() {
        return ToolEnum.YearValue;
    }

    @Override
    public String toMdx(Environment env) {
        // The offset is trimmed and parsed as an integer, so non-numeric text throws
        // NumberFormatException. For example, offset ' -1 ' and period P give
        // YearValue(tuple,-1,"P").
        return "YearValue(" + memberExpr.toMdx(env, true) + "," + Integer.parseInt(yearoffset.trim()) + ",\"" + specifiedperiod + "\""
                + (relationfun == null ? "" : "," + relationfun.toMdx(env)) + ")";
    }

    @Override
    public String toFormula() {
        // The offset and period are written back untrimmed in single quotes, and the relation's
        // formula text is quoted as a fourth argument.
        return "@YearValue[" + funKey + "](" + FormulaVisit.formula(memberExpr, null) + ",'" + yearoffset + "','" + specifiedperiod + "'"
                + (relationfun == null ? "" : ",'" + relationfun.toFormula() + "'") + ")";
    }
}
