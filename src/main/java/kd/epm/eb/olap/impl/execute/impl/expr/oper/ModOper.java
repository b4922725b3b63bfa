/*
 * Registers "%" as operator number 14, sharing priority 6 with multiplication.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class ModOper extends AbstractOper {
    public ModOper() {
        super(14, "%", "%", 6);
    }
}
