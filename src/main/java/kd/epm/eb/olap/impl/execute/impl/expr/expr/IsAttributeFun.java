/*
 * Selects the members of a dimension whose attribute equals a value, emitting MDX
 * Filter(`dim`.Members,"attr","value"). In formula arguments the value follows the attribute.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.List;

import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;

/** @IsAttribute[k](维度,属性,值)：维度中属性等于值的成员 */
public class IsAttributeFun extends GetAttributeFun {

    private String attributeValue;

    /**
     * Trims the value before storing it.
     */
    public void setAttributeValue(String attributeValue) { this.attributeValue = attributeValue.trim(); }

    @Override
    public String toMdx(Environment env) {
        return "Filter(`" + shortNumber(env.getModelCache(), dimNumber) + "`.Members,\"" + attribute + "\",\"" + attributeValue + "\")";
    }

    @Override
    protected List<Object> formulaArgs() {
        List<Object> a = super.formulaArgs();
        a.add(attributeValue);
        return a;
    }

    /**
     * Skips GetAttributeFun's enclosing-attribute rules and runs only the set checks, so this
     * function needs no surrounding attribute context.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        checkSet(env);
    }
}
