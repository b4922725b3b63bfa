/*
 * Division operator with id 13 and priority 6, above addition's 5.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class DivOper extends AbstractOper {
    public DivOper() {
        super(13, "/", "/", 6);
    }
}
