/*
 * Addition operator with id 10 and priority 5, whose operand ranges combine by union.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class AddOper extends AbstractOper {
    public AddOper() {
        super(10, "+", "+", 5);
    }

    @Override
    public boolean isUnion() {
        return true;
    }
}
