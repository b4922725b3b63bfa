/*
 * Stand-in for the OLAP engine's result cell (kd.epm.eb.algo.olap): its members, one per dimension, and its value.
 */
package kd.epm.eb.algo.olap;

public class Cell {
    private final Member[] members;
    private final Object value;

    public Cell(Member[] members, Object value) {
        this.members = members;
        this.value = value;
    }

    public Member[] getMemberContext() {
        return members;
    }

    public Object getValue() {
        return value;
    }
}
