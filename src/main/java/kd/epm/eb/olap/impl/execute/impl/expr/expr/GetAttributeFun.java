/*
 * Renders a member's attribute lookup as MDX GetAttribute(member path,"attribute"). Its check
 * requires an enclosing attribute context in the check environment that names the same attribute,
 * then runs the set checks. Formula arguments add the attribute after the parent's.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.List;

import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;

/** @GetAttribute[k](维度,`m`,属性)：m 的属性值，只能作 Attribute 函数（同一属性）的属性值参数 */
public class GetAttributeFun extends SetFun {

    protected String attribute;

    /**
     * Stores the attribute trimmed; null stays null.
     */
    public void setAttribute(String attribute) { this.attribute = attribute == null ? null : attribute.trim(); }

    @Override
    public String toMdx(Environment env) {
        return "GetAttribute(" + member.toMdx(env.getModelCache(), dimNumber) + ",\"" + attribute + "\")";
    }

    @Override
    protected List<Object> formulaArgs() {
        List<Object> a = super.formulaArgs();
        a.add(attribute);
        return a;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The check environment carries the attribute of the enclosing attribute function. When
        // there is none, this call is outside one and is rejected.
        if (env.getAttribute() == null) {
            ParseExceptionCatcher.throwGetAttributeNotInAttributeException();
        }
        if (!env.getAttribute().equals(attribute)) {
            ParseExceptionCatcher.throwGetAttributeNotEqualsAttributeException(env.getAttribute(), attribute);
        }
        checkSet(env);
    }

    /**
     * Runs only SetFun's checks; IsAttributeFun calls this to skip the attribute-context rules.
     */
    protected void checkSet(CheckEnvironment env) {
        super.doCheck(env);
    }
}
