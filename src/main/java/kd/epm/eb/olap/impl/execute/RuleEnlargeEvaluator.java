/*
 * Immutable context passed down through checkRuleEnlarge: the rule plus the set of dimension
 * numbers to test. AbstractFun reports a function's own dimension only when that dimension is in
 * this set.
 */
package kd.epm.eb.olap.impl.execute;

import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/** 规则放大检查（checkRuleEnlarge）的上下文：要检查的维度 */
public class RuleEnlargeEvaluator {

    private final Set<String> dimNumbers;
    private final RuleDto ruleDto;

    public RuleEnlargeEvaluator(Set<String> dimNumbers, RuleDto ruleDto) {
        this.dimNumbers = dimNumbers;
        this.ruleDto = ruleDto;
    }

    public Set<String> getDimNumbers() { return dimNumbers; }
    public RuleDto getRuleDto() { return ruleDto; }
}
