/*
 * Leaf expression for an attribute value written inside an attribute filter. It has no children
 * and no checks, and its type is String. It is written as the bare value in formulas, as a
 * double-quoted string in MDX, and as a StringExpr panel for display.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Collections;
import java.util.List;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/** Attribute 函数中写出的属性值常量 */
public class AttributeValueExpr extends SetFun {

    private final String attribute;
    private final String value;

    public AttributeValueExpr(String attribute, String value) {
        this.attribute = attribute;
        // The value is trimmed here, so it must not be null; the attribute name is kept as given.
        this.value = value.trim();
    }

    @Override
    public List<IExpress> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public String toMdx(Environment env) {
        // Example: a value of Q1 is written as "Q1" in MDX.
        return '"' + value + '"';
    }

    @Override
    public String toFormula() {
        return value;
    }

    @Override
    public List<kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel> toPanel(kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment env) {
        return new StringExpr(value).toPanel(env);
    }

    /**
     * A constant has nothing to validate, so checking this node always succeeds.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }

    @Override
    public String toString() {
        // The attribute name is included only here, in the form attribute=value; formula and MDX
        // output contain the value alone.
        return attribute + "=" + value;
    }
}
