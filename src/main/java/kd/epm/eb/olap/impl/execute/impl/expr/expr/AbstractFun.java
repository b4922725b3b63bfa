/*
 * Shared base for rule functions. Formula text, MDX argument lists, display panels, enlarge checks
 * and validation all go through args(), which drops null children. toShrekString throws by
 * default, so a function works in Shrek only if it overrides that method. doCheck records this
 * function's tool on the check environment while its arguments are checked, then restores the
 * previous tool. Return type defaults to Numeric.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;

/**
 * 内置函数（@Name(...)）的公共部分：参数即子表达式；展示为 @Name( 参数 , ... )；
 * 范围不可收窄（null）；放大维度取各参数并集；检查时把自身作为参数的父函数。
 */
public abstract class AbstractFun implements IExpress {

    protected String funKey;
    protected String dimNumber;

    public String getFunKey() { return funKey; }
    public void setFunKey(String funKey) { this.funKey = funKey; }
    public String getDimNumber() { return dimNumber; }
    /**
     * The dimension number is trimmed on the way in, and null stays null.
     */
    public void setDimNumber(String dimNumber) { this.dimNumber = dimNumber == null ? null : dimNumber.trim(); }

    /** 参数（子表达式），无则空 */
    public abstract List<IExpress> getChildren();

    /** 公式中的函数名 */
    public String getFunName() {
        // Every "Fun" in the simple class name is removed; for example, AVGRangeFun becomes
        // AVGRange. Subclasses such as AbsFun override this to return their own spelling.
        return getClass().getSimpleName().replace("Fun", "");
    }

    /** 作为父函数时的工具枚举（范围函数等），无则 null */
    protected ToolEnum getTool() {
        return null;
    }

    protected List<IExpress> args() {
        // Null children are left out, so positions in args() can differ from positions in
        // getChildren().
        return getChildren().stream().filter(e -> e != null).collect(Collectors.toList());
    }

    /** 写回公式文本 */
    public String toFormula() {
        // Example: two arguments a and b in AVGRangeFun give @AVGRange(a,b), with each argument
        // written by FormulaVisit.formula.
        return "@" + getFunName() + "(" + args().stream().map(e -> FormulaVisit.formula(e, null)).collect(Collectors.joining(",")) + ")";
    }

    protected String mdxArgs(Environment env) {
        return args().stream().map(e -> e.toMdx(env)).collect(Collectors.joining(","));
    }

    @Override
    public String toShrekString(Environment env) {
        // By default every function refuses Shrek translation, and the error names the function.
        throw new KDBizException(ResManager.loadKDString("函数%1不能用于 Shrek 计算。", "AbstractFun_0", "epm-eb-olap", getFunName()));
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // Each literal token (name with parenthesis, comma, closing parenthesis) becomes its own
        // String panel with a fresh key from env.createKey, and the argument panels sit between
        // them.
        text(env, panels, "@" + getFunName() + "(");
        List<IExpress> args = args();
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                text(env, panels, ",");
            }
            panels.addAll(args.get(i).toPanel(env));
        }
        text(env, panels, ")");
        return panels;
    }

    static void text(PanelEnvironment env, List<ExprPanel> panels, String s) {
        ExprPanel p = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        p.addShowStringAndValue(s, null);
        panels.add(p);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return null;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> dims = new LinkedHashSet<>();
        // Arguments that return null, meaning a plain number, contribute nothing to the result.
        for (IExpress e : args()) {
            Set<String> d = e.checkRuleEnlarge(evaluator);
            if (d != null) {
                dims.addAll(d);
            }
        }
        // The function's own dimension is added only when the evaluator's set contains it. The
        // result is never null; for example, an evaluator set of {Entity} and a dimNumber of
        // Entity with no arguments gives {Entity}.
        if (dimNumber != null && evaluator.getDimNumbers().contains(dimNumber)) {
            dims.add(dimNumber);
        }
        return dims;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The previous tool is saved so that nested arguments see the nearest enclosing tool
        // function. The finally block restores it even when an argument's check throws.
        ToolEnum old = env.getParentToolEnum();
        if (getTool() != null) {
            env.setParentToolEnum(getTool());
        }
        try {
            args().forEach(e -> e.doCheck(env));
        } finally {
            env.setParentToolEnum(old);
        }
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        // The environment is ignored here, so a subclass that only overrides getReturnType() also
        // changes this result.
        return getReturnType();
    }

    @Override
    public String toString() {
        return toFormula();
    }
}
