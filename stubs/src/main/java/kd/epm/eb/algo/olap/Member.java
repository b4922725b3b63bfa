/*
 * Stand-in for the OLAP engine's member (kd.epm.eb.algo.olap): a row of a parent-child dimension table.
 */
package kd.epm.eb.algo.olap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Member {
    final Dimension dimension;
    final String id, parentId, name;
    final BigDecimal weight;
    final boolean disableAgg;
    Member parent;
    final List<Member> children = new ArrayList<>();
    int depth = -1;

    Member(Dimension dimension, String id, String parentId, String name, BigDecimal weight, boolean disableAgg) {
        this.dimension = dimension;
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.weight = weight;
        this.disableAgg = disableAgg;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public String getName() {
        return name;
    }

    int depth() {
        if (depth < 0) { depth = parent == null ? 0 : parent.depth() + 1; }
        return depth;
    }
}
