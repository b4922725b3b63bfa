/*
 * Propagates cell changes through rule formulas. In each round, every enabled rule that may run on
 * leaf cells is asked which of its left-side cells read any changed cell. Those cells are
 * recalculated through CalcBizTemplate, and the cells it returns become the next round's changes.
 * The loop stops when a round yields nothing or after rules.size()+1 rounds, which bounds cyclic
 * references. affected builds each rule's recalculation scope as a member set per dataset
 * dimension.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;

/**
 * 规则链（服务 RuleExecutionService，经 DispatchServiceHelper 调用）：由变化的单元格找出右式引用它们的规则，
 * 重算这些规则左侧受影响的明细单元格并写入，再以新的变化继续，直到没有变化（轮数以规则数为限，防止循环引用）
 */
public class RuleExecutionService {
    private static final RuleExecutionService INSTANCE = new RuleExecutionService();

    public static RuleExecutionService getInstance() {
        return INSTANCE;
    }

    public void executeRuleChain(RuleTemplateInfo templateInfo, Long datasetId, Long modelId, List<BGCell> changedCells, String executeType) {
        executeRuleChain(templateInfo, datasetId, modelId, changedCells, executeType, null);
    }

    /**
     * Options may be null and is passed unchanged into every AlgoCalcRequest.
     */
    public void executeRuleChain(RuleTemplateInfo templateInfo, Long datasetId, Long modelId, List<BGCell> changedCells, String executeType, Options options) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        // Only rules whose status is TRUE are used, so a null status counts as disabled. Rules
        // marked NOTLEAF are dropped.
        List<RuleDto> rules = RuleCacheService.getInstance().listRuleFromLocalCache(cache.getBusModelByDataSet(datasetId)).getRuleDtoList().stream()
                .filter(r -> Boolean.TRUE.equals(r.getStatus()) && r.getNewLeafFeature() != LeafFeature.NOTLEAF).collect(Collectors.toList());
        // Dataset dimension numbers, in the order each scope map is built.
        String[] dims = cache.getDimensionNums(datasetId);
        List<BGCell> changed = changedCells;
        // A null or empty change list ends the loop at once. With 3 rules, at most rounds 0 to 3
        // run, which is four rounds. With no rules, one round runs, calculates nothing and ends
        // the loop.
        for (int round = 0; changed != null && !changed.isEmpty() && round <= rules.size(); round++) {
            List<BGCell> next = new ArrayList<>();
            for (RuleDto rule : rules) {
                // A null scope means the rule reads none of the changed cells, so the rule is
                // skipped.
                Map<String, Set<String>> scope = affected(cache, rule, dims, changed);
                if (scope != null) {
                    CalcBizTemplate template = CalcBizTemplate.newInstance();
                    template.setReturnChangeData(true);
                    // Each rule is calculated alone, with no view map, over its own scope. The
                    // cells doService returns are gathered into next.
                    next.addAll(template.doService(new AlgoCalcRequest(modelId, datasetId, null, scope, Collections.singletonList(rule), options)));
                }
            }
            // Only this round's results carry forward; the previous round's cells are discarded.
            changed = next;
        }
    }

    /** 读到变化单元格的左侧单元格范围：右式条目引用的维度取左侧范围，其余维度取变化单元格的成员（跨期条目的期间反向偏移） */
    private static Map<String, Set<String>> affected(IModelCacheHelper cache, RuleDto rule, String[] dims, List<BGCell> changed) {
        // Stays null until some changed cell matches some right-side item; null tells the caller
        // to skip the rule.
        Map<String, Set<String>> scope = null;
        String period = SysDimensionEnum.BudgetPeriod.getNumber();
        // A rule with no right members yields null.
        for (Map.Entry<String, Map<String, Set<String>>> item : rule.getRightMembers() == null ? Collections.<String, Map<String, Set<String>>>emptyMap().entrySet()
                : rule.getRightMembers().entrySet()) {
            Map<String, Set<String>> refs = item.getValue();
            // Period offset of this right-side item under the same key; null or 0 means the item
            // reads the same period.
            Integer offset = rule.getOffsetMap() == null ? null : rule.getOffsetMap().get(item.getKey());
            for (BGCell cell : changed) {
                Map<String, String> mm = cell.getMemberMap();
                // A cell matches when, for every dimension the item names, the set is null (any
                // member) or contains the cell's member. An item that names no dimension matches
                // every cell.
                if (!refs.entrySet().stream().allMatch(e -> e.getValue() == null || e.getValue().contains(mm.get(e.getKey())))) {
                    continue;
                }
                Map<String, Set<String>> region = new LinkedHashMap<>();
                for (String dim : dims) {
                    // A null left entry leaves this dimension unconstrained on the left side.
                    Set<String> left = rule.getLeftMembers().get(dim);
                    Set<String> s = new LinkedHashSet<>();
                    if (refs.get(dim) != null) {
                        // The item restricts this dimension, so any left cell may read the changed
                        // member. The whole left range is taken, or the item's own members when
                        // the left side has no entry.
                        s.addAll(left == null ? refs.get(dim) : left);
                    } else if (period.equals(dim) && offset != null && offset != 0) {
                        // Cross-period item: the affected left period is the member at -offset
                        // from the changed cell's period; for example, offset 2 asks
                        // getMemberOffset for -2. If no such member exists, the set stays empty.
                        Member m = cache.getMemberOffset(period, mm.get(dim), -offset);
                        if (m != null) {
                            s.add(m.getNumber());
                        }
                    } else {
                        // A dimension the item leaves open keeps the changed cell's own member.
                        s.add(mm.get(dim));
                    }
                    if (left != null) {
                        // Intersecting with the left range keeps the scope inside the cells the
                        // rule writes.
                        s.retainAll(left);
                    }
                    if (s.isEmpty()) {
                        // An empty dimension means this cell affects no left cell, so the whole
                        // region is dropped.
                        region = null;
                        break;
                    }
                    region.put(dim, s);
                }
                if (region != null) {
                    if (scope == null) {
                        scope = region;
                    } else {
                        Map<String, Set<String>> sc = scope;
                        // Every region has a key for each dimension, so sc.get(d) is always
                        // present. Merging into the first region gives a per-dimension union. For
                        // example, regions {P1}x{A} and {P2}x{B} merge into {P1,P2}x{A,B}, which
                        // also covers P1/B.
                        region.forEach((d, s) -> sc.get(d).addAll(s));
                    }
                }
            }
        }
        return scope;
    }
}
