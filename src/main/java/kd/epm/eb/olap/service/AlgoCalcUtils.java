/*
 * Helpers for rule calculation: they narrow query scopes and cells to what the current user may
 * read, pick the rules that apply to a scope and leaf kind, find calculated cells whose value
 * differs from the stored one, and convert cells to the engine cell type. Each permission filter
 * builds its own member-permission cache from the model cache for the current user, the dataset's
 * business model and the dataset's dimension numbers.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.request.QueryRequest;

/** 规则计算的辅助：按读权限过滤、按范围与叶子特性选规则、取变化的单元格 */
public class AlgoCalcUtils {

    private static IMemberPermCache perm(IModelCacheHelper cache, Long datasetId) {
        return MemberPermCacheServiceHelper.build(UserUtils.getUserId(), cache.getModelobj().getId(), cache.getBusModelByDataSet(datasetId), cache.getDimensionNums(datasetId));
    }

    /** 只留有读权限的成员；某维度没有成员时为 null */
    public static QueryRequest filterPermRead(QueryRequest request, IModelCacheHelper cache) {
        IMemberPermCache perm = perm(cache, request.getDatasetId());
        Map<String, Set<String>> memberInfo = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> e : request.getMemberInfo().entrySet()) {
            // Filtering keeps the request's member order; dimensions are checked in map order, and
            // the first one left with no readable member stops the loop.
            Set<String> members = e.getValue().stream().filter(m -> perm.hasReadPerm(e.getKey(), m)).collect(Collectors.toCollection(LinkedHashSet::new));
            if (members.isEmpty()) {
                return null;
            }
            memberInfo.put(e.getKey(), members);
        }
        // The result is a new request; the input request and its member sets are left unchanged.
        QueryRequest re = new QueryRequest(request.getModelId(), request.getDatasetId(), memberInfo);
        re.setViewMap(request.getViewMap());
        re.setOptions(request.getOptions());
        return re;
    }

    public static List<QueryRequest> filterPermRead(List<QueryRequest> requests, IModelCacheHelper cache) {
        List<QueryRequest> re = new ArrayList<>(requests.size());
        // Requests with an unreadable dimension are dropped, so the result can be shorter than the
        // input; order is kept.
        for (QueryRequest request : requests) {
            QueryRequest r = filterPermRead(request, cache);
            if (r != null) {
                re.add(r);
            }
        }
        return re;
    }

    public static List<BGCell> filterPermRead(List<BGCell> cells, Long datasetId, IModelCacheHelper cache) {
        IMemberPermCache perm = perm(cache, datasetId);
        // A cell is kept only if every member in its member map is readable; a cell with an empty
        // member map passes.
        return cells.stream().filter(c -> c.getMemberMap().entrySet().stream().allMatch(e -> perm.hasReadPerm(e.getKey(), e.getValue())))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /** 叶子特性相符（全部适用的规则两处都执行），且左侧每个维度与范围有交集的规则 */
    public static List<RuleDto> filterRuleByScope(Map<String, Set<String>> scope, List<RuleDto> rules, LeafFeature feature) {
        // Example: scope {Entity:[A,B]} with left side {Entity:[B,C], Account:[X]} keeps the rule,
        // since Entity meets at B and Account is not in scope to limit it.
        return filterRuleByLeafFeature(rules, feature).stream().filter(rule -> rule.getLeftMembers().entrySet().stream()
                .allMatch(e -> !scope.containsKey(e.getKey()) || !Collections.disjoint(scope.get(e.getKey()), e.getValue())))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public static List<RuleDto> filterRuleByLeafFeature(List<RuleDto> rules, LeafFeature feature) {
        // A rule with no leaf feature, or with ALL, matches any requested feature; otherwise it
        // must be equal, so requesting ALL drops LEAF and NOTLEAF rules.
        return rules.stream().filter(r -> r.getNewLeafFeature() == null || r.getNewLeafFeature() == LeafFeature.ALL || r.getNewLeafFeature() == feature)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /** 计算结果中与原值不同的单元格（原来没有的空值不算变化） */
    public static List<BGCell> getOnlyNewChangeCell(List<BGCell> oldCells, List<BGCell> calcCells, List<Dimension> dimensions) {
        Map<MembersKey, Object> old = new HashMap<>();
        // Stored cells are keyed by their members in the given dimension order, and a repeated key
        // keeps the last value; stored cells missing from the calculation are never reported.
        oldCells.forEach(c -> old.put(new MembersKey(c.getMemberKey(dimensions)), c.getValue()));
        return calcCells.stream().filter(c -> !ConvertUtils.equalValue(old.get(new MembersKey(c.getMemberKey(dimensions))), c.getValue()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public static IKDCell toKDCell(BGCell cell) {
        // Key order is the member map's iteration order, not a dimension list. Null or numeric
        // values become decimal cells and anything else a text cell, e.g. "abc".
        String[] key = cell.getMemberMap().values().toArray(new String[0]);
        Object v = cell.getValue();
        return v == null || v instanceof Number ? KDCell.of(key, ConvertUtils.toDecimal(v)) : KDCell.of(key, v.toString());
    }
}
