/*
 * Assignment operator with id 20 and priority 1, written = in both forms.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class AssignmentOper extends AbstractOper {
    public AssignmentOper() {
        super(20, "=", "=", 1);
    }
}
