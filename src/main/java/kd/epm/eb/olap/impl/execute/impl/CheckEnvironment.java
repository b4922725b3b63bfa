/*
 * Mutable state passed through doCheck calls on a formula tree. It holds fixed inputs (model
 * cache, main dimension, dataset id, formula map), flags that nested checks set, and two
 * collectors read after the check. The collectors only grow and are never cleared here, so each
 * check pass needs a fresh instance to avoid mixing results.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;

/** 公式注册检查（doCheck）的上下文；检查后可取引用的维度与右侧成员 key */
public class CheckEnvironment {

    private final IModelCacheHelper modelCache;
    private final String mainDimNumber;
    private final Long dataSetId;
    private final Map<String, FormulaPojo> formulaPojoMap;
    /**
     * Maps a key to the dimensions it references; each key's set keeps insertion order and ignores
     * duplicates.
     */
    private final Map<String, Set<String>> memberRefDimension = new HashMap<>();
    /**
     * Insertion-ordered and free of duplicates.
     */
    private final Set<String> rightMemberKeys = new LinkedHashSet<>();
    /**
     * Starts true; nothing in this class resets it except setMain.
     */
    private boolean main = true;
    private boolean ifHasNotParam;
    private boolean ifCondition;
    private boolean yearOrMonth;
    /**
     * The function enclosing the node being checked; SetFun fails the check when it is null or not
     * a range function.
     */
    private ToolEnum parentToolEnum;
    private String attribute;

    public CheckEnvironment(IModelCacheHelper modelCache, String mainDimNumber, Long dataSetId, Map<String, FormulaPojo> formulaPojoMap) {
        this.modelCache = modelCache;
        this.mainDimNumber = mainDimNumber;
        this.dataSetId = dataSetId;
        this.formulaPojoMap = formulaPojoMap;
    }

    public IModelCacheHelper getModelCache() { return modelCache; }
    public String getMainDimNumber() { return mainDimNumber; }
    public Long getDataSetId() { return dataSetId; }
    public Map<String, FormulaPojo> getFormulaPojoMap() { return formulaPojoMap; }
    public Map<String, Set<String>> getMemberRefDimension() { return memberRefDimension; }
    public void addMemberRefDimension(String key, String dim) { memberRefDimension.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(dim); }
    public Set<String> getRightMemberKeys() { return rightMemberKeys; }
    public void addRightMemberKeys(String key) { rightMemberKeys.add(key); }
    public boolean isMain() { return main; }
    public void setMain(boolean main) { this.main = main; }
    public boolean isIfHasNotParam() { return ifHasNotParam; }
    public void setIfHasNotParam(boolean b) { this.ifHasNotParam = b; }
    public boolean isIfCondition() { return ifCondition; }
    public void setIfCondition(boolean b) { this.ifCondition = b; }
    public boolean isYearOrMonth() { return yearOrMonth; }
    public void setYearOrMonth(boolean b) { this.yearOrMonth = b; }
    public ToolEnum getParentToolEnum() { return parentToolEnum; }
    public void setParentToolEnum(ToolEnum t) { this.parentToolEnum = t; }
    /** 外层 Attribute 函数的属性（GetAttribute 校验用） */
    public String getAttribute() { return attribute; }
    /**
     * AttributeFun sets this around its own children and restores the previous value in a finally
     * block, so nested Attribute calls see the innermost attribute.
     */
    public void setAttribute(String attribute) { this.attribute = attribute; }
}
