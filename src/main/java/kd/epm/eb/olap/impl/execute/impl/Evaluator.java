/*
 * Context for analyzeRange that carries the partition dimension, the rule, the model cache, the
 * dimension numbers and the dataset. ArgsFun passes dimensionNum to RangeMapUtils.union as the
 * list of dimensions. The collect map holds range maps by key, and within this class it is only
 * read and cleared.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/** 范围分析（analyzeRange）的上下文，按分片维度（partDimension）逐成员分析 */
public class Evaluator {

    private final String partDimension;
    private final RuleDto ruleDto;
    private final IModelCacheHelper modelCache;
    private final String[] dimensionNum;
    private final Dataset dataSet;
    /**
     * Its only operations here are the lookups and clear; hasCollect is false for any key not
     * already present.
     */
    private final Map<String, Map<String, Set<String>>> collect = new HashMap<>();

    public Evaluator(String partDimension, RuleDto ruleDto, IModelCacheHelper modelCache, String[] dimensionNum, Dataset dataSet) {
        this.partDimension = partDimension;
        this.ruleDto = ruleDto;
        this.modelCache = modelCache;
        this.dimensionNum = dimensionNum;
        this.dataSet = dataSet;
    }

    public String getPartDimension() { return partDimension; }
    public RuleDto getRuleDto() { return ruleDto; }
    public IModelCacheHelper getModelCache() { return modelCache; }
    public String[] getDimensionNum() { return dimensionNum; }
    public Dataset getDataSet() { return dataSet; }
    public boolean hasCollect(String key) { return collect.containsKey(key); }
    public Map<String, Set<String>> getCollect(String key) { return collect.get(key); }
    public void clearCollect() { collect.clear(); }
}
