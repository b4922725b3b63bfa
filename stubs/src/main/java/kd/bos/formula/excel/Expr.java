/*
 * Stand-in for the host platform's parsed Excel-style formula (kd.bos.formula.excel): a node of the
 * expression tree, a number, a variable, or an operator (+ - * /, 'n' for negation) over sub-nodes.
 */
package kd.bos.formula.excel;

public class Expr {
    public final char op;
    public final Object leaf;
    public final Expr left;
    public final Expr right;

    public Expr(char op, Object leaf, Expr left, Expr right) {
        this.op = op;
        this.leaf = leaf;
        this.left = left;
        this.right = right;
    }
}
