/*
 * Node of a dimension's member tree, filled in by ModelCacheHelper. It carries the aggregation,
 * dataset, data type and partition attributes used for accounts and metrics. The tree walks go
 * through collect, which visits a member before its children.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;

/** 维度成员（树节点） */
public class Member extends BaseCache {
    String longNumber;
    /**
     * Null for a root; also null when the parent id matched no loaded member.
     */
    Member parent;
    /**
     * Holds base children and, for an analysis parent, analysis children; analysis members under a
     * base parent are not added.
     */
    final List<Member> children = new ArrayList<>();
    boolean leaf;
    int level;
    String aggOperation;
    Long datasetId;
    String datatype;
    int partIndex;
    /** 分析视图成员所属视图，基础成员为 null */
    Long viewId;

    /** 长编码，上级编码以 ! 分隔 */
    public String getLongNumber() {
        return longNumber;
    }

    public Member getParent() {
        return parent;
    }

    /** 汇总方式：+ 加、- 减、~ 忽略 */
    public String getAggOperation() {
        return aggOperation;
    }

    public boolean isLeaf() {
        return leaf;
    }

    /** 科目成员所属数据集 */
    public Long getDatasetId() {
        return datasetId;
    }

    /** 度量成员的数据类型（MetricDataTypeEnum 的 index） */
    public String getDatatype() {
        return datatype;
    }

    /** 是否参与汇总（聚合方式不是忽略 ~） */
    public boolean hasAgg() {
        // A null aggregation operation counts as aggregating, since only the literal ~ returns
        // false.
        return !"~".equals(aggOperation);
    }

    /** 科目成员所在的事实表分区 */
    public int getPartIndex() {
        return partIndex;
    }

    public boolean isAnalyzeMember() {
        return viewId != null;
    }

    /** 成员本身及所有下级 */
    public List<Member> getAllMembers() {
        List<Member> list = new ArrayList<>();
        collect(list, false);
        return list;
    }

    /** 所有叶子下级（叶子成员返回自身） */
    public List<Member> getLeaf() {
        List<Member> list = new ArrayList<>();
        collect(list, true);
        return list;
    }

    /**
     * Preorder walk, self before children. onlyLeaf uses the stored leaf flag and not whether
     * children is empty.
     */
    void collect(List<Member> list, boolean onlyLeaf) {
        if (!onlyLeaf || leaf) {
            list.add(this);
        }
        for (Member c : children) {
            c.collect(list, onlyLeaf);
        }
    }

    @Override
    public String toString() {
        // Only the number is printed, so members from different dimensions or views can print the
        // same.
        return number;
    }
}
