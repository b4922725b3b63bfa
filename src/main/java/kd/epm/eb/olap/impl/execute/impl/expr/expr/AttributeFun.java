/*
 * Set function that filters a member set by an attribute value, writing MDX
 * Filter(set,"attr",value). Its check rejects the main dimension and exposes its attribute to
 * nested checks through the environment.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;

/** @Attribute[k](维度,集合,属性,值)：集合中属性等于值（或 GetAttribute 取得的值）的成员；维度不能是主维度 */
public class AttributeFun extends SetFun {

    private String attribute;
    private SetFun attributeValue;

    public void setAttribute(String attribute) { this.attribute = attribute.trim(); }
    public void setAttributeValue(SetFun attributeValue) { this.attributeValue = attributeValue; }

    @Override
    public List<IExpress> getChildren() {
        // Only the set and the value expression are children; the attribute is plain text.
        return new ArrayList<>(Arrays.asList(set, attributeValue));
    }

    @Override
    public String toMdx(Environment env) {
        return "Filter(" + set.toMdx(env) + ",\"" + attribute + "\"," + attributeValue.toMdx(env) + ")";
    }

    @Override
    protected List<Object> formulaArgs() {
        List<Object> a = super.formulaArgs();
        // Inserts the attribute at index 1, right after the first argument from the parent list.
        a.add(1, attribute);
        return a;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        if (dimNumber.equals(env.getMainDimNumber())) {
            ParseExceptionCatcher.throwAttributeDimIsMainDimException();
        }
        String old = env.getAttribute();
        env.setAttribute(attribute);
        try {
            super.doCheck(env);
        } finally {
            env.setAttribute(old);
        }
    }
}
