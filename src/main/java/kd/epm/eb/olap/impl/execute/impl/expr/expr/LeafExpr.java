/*
 * Shared base for constant leaves that keep one trimmed text value. Shrek output reuses MDX, the
 * editor shows the text as one string panel, and these leaves add no range, no enlarged dimensions
 * and no checks. Subclasses supply toMdx and the plain return type.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/** 常量类叶子表达式（数字、文本、词、日期、成员编码）的公共部分：不约束范围，不放大维度 */
public abstract class LeafExpr implements IExpress {

    protected final String name;

    protected LeafExpr(String name) {
        // Trimming here means every subclass renders its value without surrounding spaces; null is
        // kept as null.
        this.name = name == null ? null : name.trim();
    }

    public String getName() {
        return name;
    }

    @Override
    public String toShrekString(Environment env) {
        return toMdx(env);
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        ExprPanel p = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        // Uses toString, so SingleMemberExpr shows its backquoted form in the panel.
        p.addShowStringAndValue(toString(), null);
        return Lists.newArrayList(p);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Constants never narrow the target range.
        return createIgnoreRange();
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Null means there is no dimension to enlarge; IfExpr skips null results when merging.
        return null;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        // A leaf's type does not depend on the check environment.
        return getReturnType();
    }

    @Override
    public String toString() {
        return name;
    }
}
