/*
 * Carries the context that is shared while a rule is turned into display panels. This context
 * includes the rule key, member and function lookups, the model cache and a counter. The counter
 * feeds createKey, so keys for text panels are unique within one environment instance. The maps
 * and the cache are stored and returned as given.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;

/** 规则展示（toPanel）的上下文：成员 key -> 显示名与值 */
public class PanelEnvironment {

    private final String ruleKey;
    private final Map<String, ReportShowBizRuleMemberBo> ruleMemberMap;
    private final Map<String, RuleFunction> functionMap;
    private final IModelCacheHelper modelCache;
    /**
     * Next suffix for createKey; starts at 0 and only increases.
     */
    private int seq;

    public PanelEnvironment(String ruleKey, Map<String, ReportShowBizRuleMemberBo> ruleMemberMap, Map<String, RuleFunction> functionMap,
            IModelCacheHelper modelCache) {
        this.ruleKey = ruleKey;
        this.ruleMemberMap = ruleMemberMap;
        this.functionMap = functionMap;
        this.modelCache = modelCache;
    }

    /** 文本面板的唯一 key */
    public String createKey() { return ruleKey + "_p" + seq++; }
    /**
     * With rule key "R1", the first createKey call returns "R1_p0" and the next returns "R1_p1",
     * because seq is post-incremented.
     */
    public String getRuleKey() { return ruleKey; }
    public Map<String, ReportShowBizRuleMemberBo> getRuleMemberMap() { return ruleMemberMap; }
    public Map<String, RuleFunction> getFunctionMap() { return functionMap; }
    public IModelCacheHelper getModelCache() { return modelCache; }
}
