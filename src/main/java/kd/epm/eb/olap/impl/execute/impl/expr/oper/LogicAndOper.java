/*
 * Registers "AND", written "&&" in its alternate form, as operator number 22 with priority 3.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class LogicAndOper extends AbstractOper {
    public LogicAndOper() {
        super(22, "AND", "&&", 3);
    }
}
