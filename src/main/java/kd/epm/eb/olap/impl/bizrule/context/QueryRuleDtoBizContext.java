/*
 * Carries the state of one rule query. The model cache and member property cache are given at
 * construction, and the view map and rule list are set later. The per-rule maps of left members
 * and right items are filled by callers through the returned maps. getPubMemberCache expands a
 * member over a range through the model cache and remembers the result per dimension, member and
 * range, so repeated expansions within the query cost one lookup.
 */
package kd.epm.eb.olap.impl.bizrule.context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

/** 一次规则查询（RuleService.listRule）的上下文：体系缓存、视图、规则左右成员及成员范围缓存 */
public class QueryRuleDtoBizContext {

    private final IModelCacheHelper modelCache;
    private final MemberPropCache memberPropCache;
    /**
     * Set this before getPubMemberCache is used for a dimension. Expansions already cached are not
     * recomputed when the map is replaced later.
     */
    private Map<String, Long> viewMap;
    private List<RuleDto> dtos;
    private CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum;
    /** 规则id -> 左侧成员 */
    private final Map<Long, List<FormulaMemberDto>> leftMemberObjs = new HashMap<>(16);
    /** 规则id -> 右侧条目 */
    private final Map<Long, List<RuleRightItemDto>> rightMemberObjs = new HashMap<>(16);
    /** 维度|成员|范围 -> 展开的成员编码 */
    private final Map<String, Set<String>> pubMemberCache = new HashMap<>(16);

    public QueryRuleDtoBizContext(Long modelId, IModelCacheHelper modelCache, MemberPropCache memberPropCache) {
        this.modelCache = modelCache;
        this.memberPropCache = memberPropCache;
    }

    public IModelCacheHelper getModelCache() { return modelCache; }
    public MemberPropCache getMemberPropCache() { return memberPropCache; }
    public Map<String, Long> getViewMap() { return viewMap; }
    public void setViewMap(Map<String, Long> viewMap) { this.viewMap = viewMap; }
    public List<RuleDto> getDtos() { return dtos; }
    public void setDtos(List<RuleDto> dtos) { this.dtos = dtos; }
    public CustomAttributeRelationTypeEnum getCustomAttributeRelationTypeEnum() { return customAttributeRelationTypeEnum; }
    public void setCustomAttributeRelationTypeEnum(CustomAttributeRelationTypeEnum e) { this.customAttributeRelationTypeEnum = e; }
    /**
     * Returns the live map, not a copy, so callers fill it directly.
     */
    public Map<Long, List<FormulaMemberDto>> getLeftMemberObjs() { return leftMemberObjs; }
    public Map<Long, List<RuleRightItemDto>> getRightMemberObjs() { return rightMemberObjs; }

    /** 成员按范围（RangeEnum 的 index）在业务模型视图下展开，结果缓存，返回副本 */
    public Set<String> getPubMemberCache(String dimNumber, String memberNumber, int rangeIndex) {
        // For example, dimension Account, member A01 and range 2 give the key "Account|A01|2". A
        // null viewMap, or a dimension missing from it, passes a null view id to getMember.
        Set<String> members = pubMemberCache.computeIfAbsent(dimNumber + '|' + memberNumber + '|' + rangeIndex,
                k -> modelCache.getMember(dimNumber, viewMap == null ? null : viewMap.get(dimNumber), memberNumber, rangeIndex)
                        .stream().map(Member::getNumber).collect(Collectors.toSet()));
        // Returns a fresh copy on each call, so callers can change their set without altering the
        // cached one.
        return new HashSet<>(members);
    }
}
