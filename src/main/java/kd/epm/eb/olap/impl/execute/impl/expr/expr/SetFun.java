/*
 * Base for relation functions that yield a member set on one dimension. It renders both formula
 * text and display panels from the same argument list. Its check enforces where and on which
 * dimension it may be used before the parent check runs.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;

/**
 * 关系函数 @Name[funKey](维度, ...)：返回维度 dimNumber 上的成员集合，只能用在范围函数中。
 * set 为嵌套的集合参数，member 为 `编码` 成员参数。
 */
public abstract class SetFun extends AbstractFun {

    /**
     * Nested set argument; both setSetExpr and setSetFun write this one field.
     */
    protected SetFun set;
    protected SingleMemberExpr member;

    public void setSetExpr(SetFun set) { this.set = set; }
    public void setSetFun(SetFun set) { this.set = set; }
    public void setMemberExpr(SingleMemberExpr member) { this.member = member; }

    /** 公式中 维度 之后的参数：表达式或文本 */
    protected List<Object> formulaArgs() {
        // Returns a copy of args(), so subclasses can insert into it; AttributeFun adds its
        // attribute this way.
        return new ArrayList<>(args());
    }

    @Override
    public List<IExpress> getChildren() {
        // Either field may be null; Arrays.asList keeps null entries.
        return new ArrayList<>(Arrays.asList(set, member));
    }

    @Override
    public String toFormula() {
        // Expression arguments go through FormulaVisit.formula and others through toString, then
        // the dimension number goes first, giving @Name[k](D,x,y).
        List<String> a = formulaArgs().stream().map(o -> o instanceof IExpress ? FormulaVisit.formula((IExpress) o, null) : o.toString()).collect(Collectors.toList());
        a.add(0, dimNumber);
        return "@" + getFunName() + "[" + funKey + "](" + String.join(",", a) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // Panels show the dimension's display name where toFormula writes its number, and they
        // leave out the funKey.
        text(env, panels, "@" + getFunName() + "(" + env.getModelCache().getDimension(dimNumber).getName());
        for (Object o : formulaArgs()) {
            text(env, panels, ",");
            if (o instanceof IExpress) {
                panels.addAll(((IExpress) o).toPanel(env));
            } else {
                text(env, panels, o.toString());
            }
        }
        text(env, panels, ")");
        return panels;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.MemberSet;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        ToolEnum parent = env.getParentToolEnum();
        // A set function with no enclosing function fails; inside a function that is not a range
        // function it fails with another error.
        if (parent == null) {
            ParseExceptionCatcher.throwRangeException();
        }
        if (!ToolEnum.rangeFunctionBoolean(parent)) {
            ParseExceptionCatcher.throwRelationNotInSumRangeException();
        }
        // Skipped when either the dimension or the dataset id is absent.
        if (dimNumber != null && env.getDataSetId() != null
                && !Arrays.asList(env.getModelCache().getDimensionNums(env.getDataSetId())).contains(dimNumber)) {
            ParseExceptionCatcher.throwDimNotInDataSetException();
        }
        // A nested set must be on the same dimension as its parent.
        if (set != null && set.dimNumber != null && dimNumber != null && !set.dimNumber.equals(dimNumber)) {
            ParseExceptionCatcher.throwDimNotEqualsParentException(dimNumber, set.dimNumber);
        }
        super.doCheck(env);
    }

    /** 维度 dim 中编码为 number 的成员的 MDX 路径 */
    public static String memberMdx(IModelCacheHelper modelCache, String dim, String number) {
        Member m = modelCache.getMember(dim, number);
        // Falls back to the raw number as the path when the member is not in the cache.
        return ParseUtils.genLongNumberMdx(shortNumber(modelCache, dim), m == null ? number : m.getLongNumber());
    }

    static String shortNumber(IModelCacheHelper modelCache, String dim) {
        return modelCache.getDimension(dim).getShortNumber();
    }
}
