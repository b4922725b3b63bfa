/*
 * A QueryRequest that also carries the rules to run, with the inherited memberInfo as the scope of
 * left-side cells to calculate. The shorter constructors delegate to the six-argument one, passing
 * null for what they omit. The no-argument constructor leaves every field null, to be filled
 * through setters.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/** 规则计算请求：查询范围（左侧单元格范围）与要执行的规则 */
public class AlgoCalcRequest extends QueryRequest {
    private static final long serialVersionUID = 1L;
    /**
     * Stored as given, not copied; RuleExecutionService passes a single-rule list.
     */
    private List<RuleDto> rules;

    public AlgoCalcRequest() {
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        this(modelId, datasetId, null, memberInfo, rules, null);
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        this(modelId, datasetId, viewMap, memberInfo, rules, null);
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> memberInfo, List<RuleDto> rules, Options options) {
        super(modelId, datasetId, memberInfo);
        setViewMap(viewMap);
        setOptions(options);
        this.rules = rules;
    }

    public List<RuleDto> getRules() {
        return rules;
    }

    public void setRules(List<RuleDto> rules) {
        this.rules = rules;
    }
}
