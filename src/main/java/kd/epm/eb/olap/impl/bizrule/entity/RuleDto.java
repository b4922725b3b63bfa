/*
 * Serializable data holder for one business rule: identity, formula text, status, leaf-feature
 * data, and per-dimension member maps for the left side and the right-side items. Equality and
 * hashing rest only on id, so two instances with the same id, including both null, are equal
 * whatever their other fields hold. toString returns number. offsetMap, leftMembers and
 * rightMembers start as empty HashMaps, while the other maps, lists and objects start null. Every
 * setter stores the given reference as is, and every getter returns the live field.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

public class RuleDto implements Serializable {

    /**
     * Fixed at 1, so Java serialization does not compute a version from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The only field read by equals and hashCode.
     */
    private Long id;

    private Long modelId;

    /**
     * Also the text returned by toString.
     */
    private String number;

    private String name;

    // 规则分组
    private Long groupId;
    // 业务控制范围
    private Long bizCtrlRangeId;
    // 主维度
    private Long mainDimensionId;

    //适用范围
    private String useScope;

    //公式字符串
    private String formulaString;
    //状态
    private Boolean status;

    //旧模型的左公式
    private String mdxLeft;
    //旧模型的右公式
    private String mdxRight;

    /**
     * 测算方案id
     */
    private Long dataSetId;

    /**
     * 过滤掉自身引用
     */
    private boolean skipSelf;


    //左公式模型特征
    private LeafFeature leafFeature;
    //最新模型特征
    private kd.epm.eb.olap.service.LeafFeature newLeafFeature;
    //规则特征非叶子块版本的的左偏移特征
    private String periodOffset;
    //规则特征非叶子块版本的的 沿左规则的当期接受块的后继
    private String successors;

    /**
     * Starts null and is read and written only through its accessors.
     */
    private String offSuccessors;
    //属性
    private Map<String, Set<String>> dimRefProp;

    // <Dim,offset>
    private Map<String, Integer> offsetMap = new HashMap<>(2);
    // 左公式  <Dim,Set<Mdx表达式>>
    private Map<String, Set<String>> leftMembers = new HashMap<>(1); // size == dim
    // 右公式条目
    private List<RuleRightItemDto> ruleRightItemDto;

    /**
     * Starts null, unlike leftMembers and rightMembers, so readers must check for null.
     */
    private List<RuleFunction> functions;

    // <id, <Dim, Set<Context>>
    private Map<String, Map<String, Set<String>>> rightMembers = new HashMap<>(1);
    /**
     * Starts null. Each inner key maps to a single string here, whereas the inner values of
     * rightMembers are sets.
     */
    private Map<String, Map<String, String>> rightMemberCacheNav;
    // <id, <Dim, Set<Context>>  分页数据
    private Map<String, Map<String, Set<String>>> rightPageMembers;
    // 分页的数据块集合
    private Map<String, Set<String>> unionPageRightMembers;
    // 引用的聚合维
    private Map<String, Set<String>> calcRefMember;
    // 含非表达式元素，如，非滚动、滚动
    private boolean ifHasNotParam;

    public Long getId() {
        return id;
    }

    /**
     * Changing id while the instance is a key in a HashMap or an element of a HashSet changes its
     * hash code and strands the entry.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    /**
     * Boxed and possibly null; unboxing it in a condition throws NullPointerException when unset.
     */
    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getMdxLeft() {
        return mdxLeft;
    }

    public void setMdxLeft(String mdxLeft) {
        this.mdxLeft = mdxLeft;
    }

    public String getMdxRight() {
        return mdxRight;
    }

    public void setMdxRight(String mdxRight) {
        this.mdxRight = mdxRight;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public void setLeafFeature(LeafFeature leafFeature) {
        this.leafFeature = leafFeature;
    }

    /**
     * Fully qualified because the imported LeafFeature used by leafFeature is a different type
     * with the same simple name.
     */
    public kd.epm.eb.olap.service.LeafFeature getNewLeafFeature() {
        return newLeafFeature;
    }

    public void setNewLeafFeature(kd.epm.eb.olap.service.LeafFeature newLeafFeature) {
        this.newLeafFeature = newLeafFeature;
    }

    public String getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(String periodOffset) {
        this.periodOffset = periodOffset;
    }

    public String getSuccessors() {
        return successors;
    }

    public void setSuccessors(String successors) {
        this.successors = successors;
    }

    public String getOffSuccessors() {
        return offSuccessors;
    }

    public void setOffSuccessors(String offSuccessors) {
        this.offSuccessors = offSuccessors;
    }

    public Map<String, Set<String>> getDimRefProp() {
        return dimRefProp;
    }

    public void setDimRefProp(Map<String, Set<String>> dimRefProp) {
        this.dimRefProp = dimRefProp;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public void setMainDimensionId(Long mainDimensionId) {
        this.mainDimensionId = mainDimensionId;
    }

    /**
     * Returns the live map, so caller edits change this rule; it is an empty map unless
     * setOffsetMap replaced it, possibly with null.
     */
    public Map<String, Integer> getOffsetMap() {
        return offsetMap;
    }

    /**
     * Stores the reference without copying, so later edits to the caller's map show through here.
     */
    public void setOffsetMap(Map<String, Integer> offsetMap) {
        this.offsetMap = offsetMap;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    /**
     * Live outer map keyed by id; mutations by the caller are seen by every holder of this
     * instance.
     */
    public Map<String, Map<String, Set<String>>> getRightMembers() {
        return rightMembers;
    }

    /**
     * Replaces the initial empty map, and null is accepted and then returned by the getter.
     */
    public void setRightMembers(Map<String, Map<String, Set<String>>> rightMembers) {
        this.rightMembers = rightMembers;
    }

    public Map<String, Map<String, String>> getRightMemberCacheNav() {
        return rightMemberCacheNav;
    }

    public void setRightMemberCacheNav(Map<String, Map<String, String>> rightMemberCacheNav) {
        this.rightMemberCacheNav = rightMemberCacheNav;
    }

    public Map<String, Set<String>> getUnionPageRightMembers() {
        return unionPageRightMembers;
    }

    public void setUnionPageRightMembers(Map<String, Set<String>> unionPageRightMembers) {
        this.unionPageRightMembers = unionPageRightMembers;
    }

    public Map<String, Map<String, Set<String>>> getRightPageMembers() {
        return rightPageMembers;
    }

    public void setRightPageMembers(Map<String, Map<String, Set<String>>> rightPageMembers) {
        this.rightPageMembers = rightPageMembers;
    }

    /**
     * May return null until setFunctions is called.
     */
    public List<RuleFunction> getFunctions() {
        return functions;
    }

    public void setFunctions(List<RuleFunction> functions) {
        this.functions = functions;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    /**
     * The getClass check means a subclass instance never equals a plain RuleDto, even with the
     * same id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        RuleDto ruleDto = (RuleDto) o;
        return Objects.equals(id, ruleDto.id);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only id; a null id hashes to 31, and id 5 hashes to 31 + 5 =
        // 36.
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Returns null when number is unset.
        return number;
    }


    public void setRuleRightItemDto(List<RuleRightItemDto> ruleRightItemDto) {
        this.ruleRightItemDto = ruleRightItemDto;
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        return ruleRightItemDto;
    }

    /**
     * Defaults to false until set.
     */
    public boolean isSkipSelf() {
        return skipSelf;
    }

    public void setSkipSelf(boolean skipSelf) {
        this.skipSelf = skipSelf;
    }

    public void setCalcRefMember(Map<String, Set<String>> calcRefMember) {
        this.calcRefMember = calcRefMember;
    }

    public Map<String, Set<String>> getCalcRefMember() {
        return calcRefMember;
    }

    /**
     * Defaults to false until set.
     */
    public boolean isIfHasNotParam() {
        return ifHasNotParam;
    }

    public void setIfHasNotParam(boolean ifHasNotParam) {
        this.ifHasNotParam = ifHasNotParam;
    }
}
