/*
 * Models a three-part conditional whose branches may be absent. It renders to MDX IIF or Shrek if,
 * builds editor panels, and combines branch results for range analysis, dimension enlargement and
 * type checks. A missing branch is written as NULL or null and counts as an ignored range. doCheck
 * validates the condition under an if-condition flag before the branches, and the return type
 * follows the first present branch.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/** IF(条件, 成立值, 不成立值)；空参数为 null（不取数） */
public class IfExpr implements IExpress {

    private IExpress condition;
    private IExpress left;
    private IExpress right;

    public IExpress getCondition() { return condition; }
    public void setCondition(IExpress condition) { this.condition = condition; }
    public IExpress getLeft() { return left; }
    public void setLeft(IExpress left) { this.left = left; }
    public IExpress getRight() { return right; }
    public void setRight(IExpress right) { this.right = right; }

    /**
     * Shared writer for both textual forms: head opens the call, nul is written for a missing
     * branch, and f renders each part. The condition must be present. For condition x>0, left a
     * and no right, the MDX is IIF(x>0, a, NULL).
     */
    private String join(String head, String nul, Function<IExpress, String> f) {
        return head + f.apply(condition) + ", " + (left == null ? nul : f.apply(left)) + ", " + (right == null ? nul : f.apply(right)) + ")";
    }

    @Override
    public String toMdx(Environment env) {
        return join("IIF(", "NULL", e -> e.toMdx(env));
    }

    @Override
    public String toShrekString(Environment env) {
        return join("if(", "null", e -> e.toShrekString(env));
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // Four separator panels surround the three parts: IF( before the condition, commas between
        // parts and ) at the end. A missing part adds no panel, so IF(c,,) keeps both commas.
        String[] sep = {"IF(", ",", ",", ")"};
        IExpress[] parts = {condition, left, right};
        for (int i = 0; i < 4; i++) {
            ExprPanel p = new ExprPanel(env.createKey(), ExprPanelType.String, false);
            p.addShowStringAndValue(sep[i], null);
            panels.add(p);
            // At i == 3 the closing parenthesis has no part after it, so the guard stops at 3.
            if (i < 3 && parts[i] != null) {
                panels.addAll(parts[i].toPanel(env));
            }
        }
        return panels;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Only the branches shape the range; the condition is not analysed, and a missing branch
        // contributes an ignore range.
        Map<String, Set<String>> l = left == null ? createIgnoreRange() : left.analyzeRange(leftRange, evaluator);
        Map<String, Set<String>> r = right == null ? createIgnoreRange() : right.analyzeRange(leftRange, evaluator);
        // The two branch ranges are merged by union over the evaluator's dimension count, since
        // either branch may supply the value.
        return RangeMapUtils.union(evaluator.getDimensionNum(), l, r);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Stays null when no part reports a dimension, matching the null that leaf expressions
        // return. Otherwise it collects every reported dimension in first-seen order without
        // duplicates.
        Set<String> dims = null;
        for (IExpress e : new IExpress[]{condition, left, right}) {
            Set<String> d = e == null ? null : e.checkRuleEnlarge(evaluator);
            if (d != null) {
                (dims == null ? dims = new LinkedHashSet<>() : dims).addAll(d);
            }
        }
        return dims;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The previous flag is saved so that a nested IF restores its outer state. The flag is on
        // only while the condition is checked.
        boolean old = env.isIfCondition();
        env.setIfCondition(true);
        condition.doCheck(env);
        // The type is read after the condition's own doCheck, and any type other than Boolean
        // aborts with a localized parse error.
        if (condition.getReturnType(env) != FunReturnType.Boolean) {
            throw new kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "IF函数的条件必须返回布尔类型。", "IfExpr_0", "epm-eb-olap"));
        }
        env.setIfCondition(old);
        // Marks the shared environment when this IF has an empty branch; this method only sets the
        // flag and does not clear it.
        if (left == null || right == null) {
            env.setIfHasNotParam(true);
        }
        if (left != null) {
            left.doCheck(env);
        }
        if (right != null) {
            right.doCheck(env);
        }
    }

    @Override
    public FunReturnType getReturnType() {
        // The type comes from the left branch, then the right, and is Word when both are missing.
        // For example, IF(c,,2) gives Numeric from the number.
        return left != null ? left.getReturnType() : right != null ? right.getReturnType() : FunReturnType.Word;
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        return left != null ? left.getReturnType(env) : right != null ? right.getReturnType(env) : FunReturnType.Word;
    }

    @Override
    public boolean checkRightHasNumber() {
        // True when either present branch reports a number; the condition is not consulted.
        return left != null && left.checkRightHasNumber() || right != null && right.checkRightHasNumber();
    }
}
