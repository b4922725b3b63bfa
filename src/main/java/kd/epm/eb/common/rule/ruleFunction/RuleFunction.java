/*
 * Holds one custom rule function as a key, a name and a map of definition values, and hands
 * member-reference work to FunctionRefMember. genRefMemberFirst derives references from a whole
 * left-side scope. analyzeRealMember reuses it on a single dimension to map left-side members to
 * the members the function actually reads.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;

/** 规则引用的自定义函数（eb_rulefunctionsentity 一行）：key 如 F`Count`1，名称为 RuleFunctionEnum 常量名 */
public class RuleFunction implements IRuleFunction, Serializable {

    private static final long serialVersionUID = 1L;

    private final String functionKey;
    private final String functionName;
    private final Map<String, Object> values;
    private Long bizRuleId;
    private String functionShowStr;

    public RuleFunction(String functionKey, String functionName, Map<String, Object> values) {
        this.functionKey = functionKey;
        this.functionName = functionName;
        // A null map is replaced by an empty HashMap, so getValue on a missing key returns null
        // instead of failing.
        this.values = values == null ? new HashMap<>() : values;
    }

    public String getFunctionKey() { return functionKey; }
    @Override
    public String getFunctionName() { return functionName; }
    @Override
    public Map<String, Object> getAllValues() { return values; }
    public Object getValue(String key) { return values.get(key); }
    public Long getBizRuleId() { return bizRuleId; }
    public void setBizRuleId(Long bizRuleId) { this.bizRuleId = bizRuleId; }
    public void setFunctionShowStr(String functionShowStr) { this.functionShowStr = functionShowStr; }

    /** 按规则左侧范围推算函数引用的成员 */
    public FunctionRefMember genRefMemberFirst(Map<String, Set<String>> leftScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        return FunctionRefMember.gen(this, leftScope, modelCache, viewMap);
    }

    /** 跳过维 dim 上，左侧成员 members 对应的函数实际取数成员 */
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dim, Set<String> members) {
        // Builds a one-dimension scope, so only the members of dim drive the calculation. If the
        // function references another dimension, or none (as with Count), the input members come
        // back unchanged. For example, RecognitionP on BudgetPeriod returns the shifted periods
        // instead.
        FunctionRefMember ref = genRefMemberFirst(Collections.singletonMap(dim, members), modelCache, viewMap);
        return dim.equals(ref.getDimNumber()) ? ref.getMembers() : members;
    }
}
