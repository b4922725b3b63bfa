/*
 * Stand-in for the OLAP engine's dimension (kd.epm.eb.algo.olap): members read from the schema's dimension table,
 * linked parent to child when the level has a parent column.
 */
package kd.epm.eb.algo.olap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dimension {
    final String name, table;
    final boolean ordered;
    String foreignKey;
    final List<Member> members = new ArrayList<>();
    final Map<String, Member> byId = new HashMap<>(), byName = new HashMap<>();

    Dimension(String name, String table, boolean ordered) {
        this.name = name;
        this.table = table;
        this.ordered = ordered;
    }

    public String getName() {
        return name;
    }

    void add(Member m) {
        members.add(m);
        byId.put(m.id, m);
        byName.putIfAbsent(m.name, m);
    }

    void link() {
        for (Member m : members) {
            m.parent = m.parentId == null ? null : byId.get(m.parentId);
            if (m.parent != null) { m.parent.children.add(m); }
        }
        if (ordered) { members.sort(Comparator.comparing(m -> m.name)); }
    }

    /** 与 m 同层的成员（按顺序）。 */
    List<Member> level(Member m) {
        List<Member> level = new ArrayList<>();
        for (Member x : members) {
            if (x.depth() == m.depth()) { level.add(x); }
        }
        return level;
    }

    /** 同层成员按顺序偏移（Lead 为正、Lag 为负）。 */
    Member lead(Member m, int n) {
        List<Member> level = level(m);
        int i = level.indexOf(m) + n;
        return i < 0 || i >= level.size() ? null : level.get(i);
    }
}
