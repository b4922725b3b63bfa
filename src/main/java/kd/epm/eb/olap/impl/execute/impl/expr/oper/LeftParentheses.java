/*
 * Registers the opening parenthesis "(" as operator number 1 with priority 0, the lowest priority
 * of any operator shown.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class LeftParentheses extends AbstractOper {
    public LeftParentheses() {
        super(1, "(", "(", 0);
    }
}
