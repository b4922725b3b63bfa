/*
 * Immutable description of an operator: an id, its MDX and display text, its Shrek text and a
 * priority. A hook reports whether operand ranges combine by union.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/** 运算符：编号(SID)、MDX/显示文本、Shrek 文本、优先级 */
public abstract class AbstractOper {

    private final int sid;
    private final String oper;
    private final String shrek;
    /**
     * Priority value, visible within the package. For example, division has 6, addition 5,
     * comparisons 4 and comma 0.
     */
    final int pri;

    protected AbstractOper(int sid, String oper, String shrek, int pri) {
        this.sid = sid;
        this.oper = oper;
        this.shrek = shrek;
        this.pri = pri;
    }

    public int getSID() {
        return sid;
    }

    public String getOper() {
        return oper;
    }

    public String getOperForShrek() {
        return shrek;
    }

    /** 加减：两侧有数即有数（范围取并集）；其他取交集 */
    public boolean isUnion() {
        return false;
    }

    @Override
    public String toString() {
        return oper;
    }
}
