/*
 * Wraps a rule id with its calc request so it can act as a node in hashed collections.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Objects;

import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/** 规则依赖图的节点：一条规则及其计算请求（按规则判等） */
public class RuleNodeBo {
    private final Long ruleId;
    private final AlgoCalcRequest calcRequest;

    public RuleNodeBo(Long ruleId, AlgoCalcRequest calcRequest) {
        this.ruleId = ruleId;
        this.calcRequest = calcRequest;
    }

    public AlgoCalcRequest getCalcRequest() {
        return calcRequest;
    }

    @Override
    public boolean equals(Object o) {
        // The calc request is ignored, so two nodes of the same rule are equal and a set keeps
        // only one of them. Two null rule ids also count as equal.
        return o instanceof RuleNodeBo && Objects.equals(ruleId, ((RuleNodeBo) o).ruleId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ruleId);
    }
}
