/*
 * Greater-than comparison with id 15 and priority 4, with the same text in both forms.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class GreaterThanOper extends AbstractOper {
    public GreaterThanOper() {
        super(15, ">", ">", 4);
    }
}
