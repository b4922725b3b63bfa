/*
 * Immutable pair of a dimension number and one page of its member numbers. The constructor keeps
 * the given list as is, without copying it.
 */
package kd.epm.eb.olap.entity;

import java.util.List;

/**
 * 维度的一页成员
 */
public class DimPage {
    private final String dimNumber;
    private final List<String> members;

    public DimPage(String dimNumber, List<String> members) {
        this.dimNumber = dimNumber;
        this.members = members;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public List<String> getMembers() {
        return members;
    }
}
