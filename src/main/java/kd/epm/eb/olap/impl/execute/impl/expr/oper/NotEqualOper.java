/*
 * Registers "<>", written "!=" in its alternate form, as operator number 18 with priority 4.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class NotEqualOper extends AbstractOper {
    public NotEqualOper() {
        super(18, "<>", "!=", 4);
    }
}
