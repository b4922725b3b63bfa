/*
 * Describes a dimension inside a request together with its ordered members. It can be built from a
 * cached dimension, which supplies only id, number, name and short number. It can also be
 * deep-copied, in which case each copied Member points back at the new Dimension.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 请求中的维度及其成员 */
public class Dimension implements Serializable {
    private Long id;
    private String number;
    private String name;
    private String shortNumber;
    private String fieldMapped;
    /**
     * New dimensions count as tree-model unless setTreeModel(false) is called.
     */
    private boolean treeModel = true;
    private List<Member> members = new ArrayList<>();

    public Dimension(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    /**
     * The returned dimension starts with an empty member list, so callers add the members
     * themselves.
     */
    public static Dimension loadFormCache(kd.epm.eb.common.cache.impl.Dimension dim) {
        Dimension d = new Dimension(dim.getId(), dim.getNumber(), dim.getName());
        d.shortNumber = dim.getShortNumber();
        return d;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    public void setTreeModel(boolean treeModel) {
        this.treeModel = treeModel;
    }

    public List<Member> getMembers() {
        return members;
    }

    public void add(Member member) {
        members.add(member);
    }

    /** 复制维度及其成员 */
    public Dimension copy() {
        Dimension d = new Dimension(id, number, name);
        d.shortNumber = shortNumber;
        for (Member m : members) {
            d.members.add(m.copy(d));
        }
        return d;
    }

    @Override
    public String toString() {
        // Prints the number followed by the member numbers, e.g. Account[1001, 1002].
        return number + members;
    }
}
