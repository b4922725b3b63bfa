/*
 * Context for translating a single rule into MDX or Shrek text. The constructor indexes the rule's
 * right-side items by member key and its functions by function key, so translators can look them
 * up directly. The other fields are settings that translators read, and some of them set. needLink
 * and calcDimNumber are only read in this class, so they keep false and null.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

/** 规则翻译（toMdx/toShrekString）的上下文：当前数据集、固定维度、左侧成员、右侧条目、函数定义 */
public class Environment {

    private final IModelCacheHelper modelCache;
    private final RuleDto ruleDto;
    private final Long bizModelId;
    /**
     * Keyed by getMemberKey; when two items share a key, the later one replaces the earlier.
     */
    private final Map<String, RuleRightItemDto> ruleRightItemDtoMap = new HashMap<>();
    /**
     * Keyed by getFunctionKey; when two functions share a key, the later one wins.
     */
    private final Map<String, RuleFunction> functionMap = new HashMap<>();
    private Set<String> fixDimension = new HashSet<>();
    private Map<String, Long> analyzeViewMap = new HashMap<>();
    private Map<Long, Set<String>> otherCubeFixDimension = new HashMap<>();
    private Map<Long, Map<String, Member>> fillInDefaultMap = new HashMap<>();
    private boolean needLink;
    private boolean toNumber;
    private String calcDimNumber;
    private Integer periodShift;

    /** bizModelId：规则所在数据集 id */
    public Environment(IModelCacheHelper modelCache, RuleDto ruleDto, Long bizModelId) {
        this.modelCache = modelCache;
        this.ruleDto = ruleDto;
        this.bizModelId = bizModelId;
        // A null item list or a null function list simply leaves the matching map empty.
        if (ruleDto.getRuleRightItemDto() != null) {
            ruleDto.getRuleRightItemDto().forEach(i -> ruleRightItemDtoMap.put(i.getMemberKey(), i));
        }
        if (ruleDto.getFunctions() != null) {
            ruleDto.getFunctions().forEach(f -> functionMap.put(f.getFunctionKey(), f));
        }
    }

    public IModelCacheHelper getModelCache() { return modelCache; }
    public RuleDto getRuleDto() { return ruleDto; }
    public Long getBizModelId() { return bizModelId; }
    public Map<String, RuleRightItemDto> getRuleRightItemDtoMap() { return ruleRightItemDtoMap; }
    public Map<String, RuleFunction> getFunctionMap() { return functionMap; }
    public Map<String, Set<String>> getLeftMembers() { return ruleDto.getLeftMembers(); }
    /** 主维度：规则主维度 id 对应的维度，缺省为科目 */
    public String getMainDimNumber() {
        Long id = ruleDto.getMainDimensionId();
        // A null main dimension id falls back to the account dimension; otherwise the id is
        // resolved through the model cache to a dimension number.
        return id == null ? SysDimensionEnum.Account.getNumber() : modelCache.getDimension(id).getNumber();
    }
    public Set<String> getFixDimension() { return fixDimension; }
    /**
     * Replaces the whole set instead of adding to it, so whatever the caller passes becomes the
     * fixed dimensions.
     */
    public void setFixDimension(Set<String> fixDimension) { this.fixDimension = fixDimension; }
    public Map<String, Long> getAnalyzeViewMap() { return analyzeViewMap; }
    public void setAnalyzeViewMap(Map<String, Long> analyzeViewMap) { this.analyzeViewMap = analyzeViewMap; }
    public Map<Long, Set<String>> getOtherCubeFixDimension() { return otherCubeFixDimension; }
    public Map<Long, Map<String, Member>> getFillInDefaultMap() { return fillInDefaultMap; }
    public boolean getNeedLink() { return needLink; }
    public boolean getToNumber() { return toNumber; }
    public void setToNumber(boolean toNumber) { this.toNumber = toNumber; }
    public String getCalcDimNumber() { return calcDimNumber; }
    /**
     * A boxed value, so it stays null until setPeriodShift is called.
     */
    public Integer getPeriodShift() { return periodShift; }
    public void setPeriodShift(Integer periodShift) { this.periodShift = periodShift; }
}
