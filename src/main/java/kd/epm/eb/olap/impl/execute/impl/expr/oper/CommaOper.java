/*
 * Argument separator with id 2 and priority 0, the lowest priority used.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class CommaOper extends AbstractOper {
    public CommaOper() {
        super(2, ",", ",", 0);
    }
}
