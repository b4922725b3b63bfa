/*
 * Holds one instance of each operator and resolves operators by number or by symbol, both through
 * one linear scan of that table. Priority comparison and symbol lookup both use this scan, so the
 * array order decides which entry wins when several entries match. The two public sets let callers
 * classify an operator number as comparison/logic or arithmetic without looking the operator up.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * 运算符编号：( 1, ',' 2, + 10, - 11, * 12, / 13, % 14, > 15, >= 16, < 17, <> 18, == 19, = 20, <= 21,
 * AND()/&& 22, OR()/|| 23。优先级：* / % &gt; + - &gt; 比较 &gt; 与 &gt; 或 &gt; 赋值 &gt; ( ,
 */
public class OperationType {

    /**
     * Operator numbers whose result is a comparison or logical value: the five comparisons, the
     * two equality forms, AND and OR.
     */
    public static final Collection<Integer> logicCompare = new HashSet<>(Arrays.asList(15, 16, 17, 18, 19, 20, 21, 22, 23));

    /**
     * Operator numbers of the arithmetic operators + - * / %.
     */
    public static final Collection<Integer> jiajianchengchu = new HashSet<>(Arrays.asList(10, 11, 12, 13, 14));

    /**
     * Lookup table scanned in order; the first entry that matches in find() is returned, so
     * reordering entries can change which operator a symbol resolves to.
     */
    private static final AbstractOper[] OPERS = {new LeftParentheses(), new CommaOper(), new AddOper(), new SubOper(),
            new MultiplyOper(), new DivOper(), new ModOper(), new GreaterThanOper(), new GreaterEqualOper(), new LessthanOper(),
            new NotEqualOper(), new AssignmentOper(), new LessEqualOper(), new AndOper(), new OrOper(), new EqualOper()};

    /** 大于 0：a 比 b 优先级高 */
    public static int comparePRI(int sidA, int sidB) {
        // Subtracts the priorities of both operators, for example comparePRI(12, 17) gives 6 - 4 =
        // 2, so * binds tighter than <; an unknown number throws.
        return find(sidA, null).pri - find(sidB, null).pri;
    }

    /** 按符号取运算符（"=" 为赋值，"==" 为等于，"&&"/"||" 为逻辑与/或） */
    public static AbstractOper getOperByStr(String s) {
        // Passes number 0 so that only the symbol decides the match; s must be non-null because it
        // is trimmed before the search.
        return find(0, s.trim());
    }

    private static AbstractOper find(int sid, String s) {
        for (AbstractOper o : OPERS) {
            // The symbol is matched case-insensitively against getOper for every entry, so "and"
            // finds an entry whose symbol is "AND". The alternate getOperForShrek form is
            // consulted only for numbers above 18. When called from comparePRI, s is null, and
            // both string tests are false.
            if (o.getSID() == sid || o.getOper().equalsIgnoreCase(s) || o.getSID() > 18 && o.getOperForShrek().equals(s)) {
                return o;
            }
        }
        // Reached when no entry matches; the message joins the number and the symbol directly.
        throw new IllegalArgumentException("unknown operator:" + sid + s);
    }
}
