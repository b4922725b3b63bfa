/*
 * Walks an expression tree recursively and renders it back into formula text, dispatching on the
 * node's class. Binary AND/OR nodes are written in function form and other binary nodes in infix
 * form with spaces. Conditionals, members and strings get their own syntax, and function nodes
 * render themselves. The output uses the same MBR:[…] and operator symbols that the operator
 * lookup and the member parser read.
 */
package kd.epm.eb.olap.impl.execute.impl.visit;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LogicAndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LogicOrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;

/** 把表达式树写回规则公式文本（Parse2RPN 可再解析的形式） */
public class FormulaVisit {

    public FormulaVisitResult visit(IExpress expr, FormulaVisitContext ctx) {
        // Wraps the rendered text in a result object; the context is only passed down to nodes
        // that render themselves.
        return new FormulaVisitResult(formula(expr, ctx));
    }

    public static String formula(IExpress e, FormulaVisitContext ctx) {
        if (e == null) {
            // A missing child renders as an empty string, so an absent operand leaves a gap rather
            // than failing.
            return "";
        }
        if (e instanceof BinaryExpr) {
            BinaryExpr b = (BinaryExpr) e;
            if (b.getOperType() instanceof AndOper || b.getOperType() instanceof OrOper) {
                // AND/OR nodes of these two classes become calls such as "AND(MBR:[a],MBR:[b])"
                // and are never written with infix symbols.
                return b.getOperType().getOper() + "(" + formula(b.getLeft(), ctx) + "," + formula(b.getRight(), ctx) + ")";
            }
            String l = formula(b.getLeft(), ctx), r = formula(b.getRight(), ctx);
            // Operator 19 is always written "==" because the symbol lookup treats a single "=" as
            // assignment. The logical classes are written "&&" and "||", and every other operator
            // uses its getOper symbol.
            String op = b.getOperType().getSID() == 19 ? "==" : b.getOperType() instanceof LogicAndOper ? "&&" : b.getOperType() instanceof LogicOrOper ? "||" : b.getOperType().getOper();
            // Each side is parenthesised only when the node asks for it, for example a < node with
            // members a and b renders "MBR:[a] < MBR:[b]". The right side of operator 20 is never
            // wrapped.
            return (b.isAddParenthesis(b.getLeft()) ? "(" + l + ")" : l) + " " + op + " "
                    + (b.getOperType().getSID() != 20 && b.isAddParenthesis(b.getRight()) ? "(" + r + ")" : r);
        }
        if (e instanceof IfExpr) {
            IfExpr i = (IfExpr) e;
            return "IF(" + formula(i.getCondition(), ctx) + "," + formula(i.getLeft(), ctx) + "," + formula(i.getRight(), ctx) + ")";
        }
        if (e instanceof MdxMemberExpr) {
            // Produces the same MBR:[key] form that MemberProxy recognises and parses back into a
            // member node.
            return "MBR:[" + ((MdxMemberExpr) e).getName() + "]";
        }
        if (e instanceof OtherFun) {
            // OtherFun is tested before AbstractFun, so a node matching both is rendered through
            // its formulaVisit result.
            return ((OtherFun) e).formulaVisit(ctx).getFormulaStr();
        }
        if (e instanceof StringExpr) {
            // Wraps the string's toString text in single quotes.
            return "'" + e + "'";
        }
        if (e instanceof AbstractFun) {
            return ((AbstractFun) e).toFormula();
        }
        return e.toString();
    }
}
