/*
 * Logical AND operator with id 22 and priority 3, written && in Shrek.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class AndOper extends AbstractOper {
    public AndOper() {
        super(22, "AND", "&&", 3);
    }
}
