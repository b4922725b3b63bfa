/*
 * Registers "OR", written "||" in its alternate form, as operator number 23 with priority 2.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class OrOper extends AbstractOper {
    public OrOper() {
        super(23, "OR", "||", 2);
    }
}
