/*
 * Greater-or-equal comparison with id 16 and priority 4, with the same text in both forms.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class GreaterEqualOper extends AbstractOper {
    public GreaterEqualOper() {
        super(16, ">=", ">=", 4);
    }
}
