/*
 * Registers "OR", written "||" in its alternate form, as operator number 23 with priority 2.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class LogicOrOper extends AbstractOper {
    public LogicOrOper() {
        super(23, "OR", "||", 2);
    }
}
