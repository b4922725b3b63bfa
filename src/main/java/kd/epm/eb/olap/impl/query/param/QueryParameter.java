/*
 * Parameters of one query task: a leaf flag for the org batch, the batch's org numbers, and a
 * LogStats created with each instance.
 */
package kd.epm.eb.olap.impl.query.param;

import java.util.Set;

import kd.epm.eb.common.utils.LogStats;

/** 一个查询任务的参数：叶子或非叶子组织批次 */
public class QueryParameter {
    private boolean leaf;
    /**
     * Null means no org restriction, so MemberFilter then lets every entity member through.
     */
    private Set<String> refOrgUnits;
    private final LogStats stats = new LogStats("budget-olap-log : ");

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /** 本批次的组织编码 */
    public Set<String> getRefOrgUnits() {
        return refOrgUnits;
    }

    public void setRefOrgUnits(Set<String> refOrgUnits) {
        this.refOrgUnits = refOrgUnits;
    }

    public LogStats getStats() {
        return stats;
    }
}
