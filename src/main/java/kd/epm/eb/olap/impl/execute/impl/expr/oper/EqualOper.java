/*
 * Equality operator with id 19 and priority 4; MDX uses = and Shrek uses ==.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class EqualOper extends AbstractOper {
    public EqualOper() {
        super(19, "=", "==", 4);
    }
}
