/*
 * Holds two values of any types and prints them as first,second.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

/** 二元组 */
public class Pair<A, B> implements Serializable {
    private final A p1;
    private final B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public String toString() {
        return p1 + "," + p2;
    }
}
