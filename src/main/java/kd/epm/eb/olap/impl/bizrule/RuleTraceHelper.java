/*
 * Builds a directed graph of rule nodes for a calc scope. Every rule whose left side meets the
 * leaf members of the scope seeds a node. Each right-side reference is then matched against the
 * other rules to add dependency edges. Work sits on a stack, and a node found again with new
 * members is widened and traced again, so tracing ends once no scope grows.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * 规则追溯：找出计算查询范围内明细单元格的规则，再找出计算其右式所读单元格的规则，连成依赖图
 * （边由规则指向它依赖的规则，不成环）
 */
public class RuleTraceHelper {

    public static void findRuleToGraph(RuleTraceContext ctx) {
        Map<Long, RuleNodeBo> nodes = new HashMap<>();
        Deque<Object[]> todo = new ArrayDeque<>();
        for (RuleDto rule : ctx.rules) {
            Map<String, Set<String>> scope = region(ctx, rule, ctx.memberInfo);
            if (scope != null) {
                todo.push(new Object[] {rule, node(ctx, nodes, rule, scope)});
            }
        }
        while (!todo.isEmpty()) {
            Object[] item = todo.pop();
            RuleDto rule = (RuleDto) item[0];
            RuleNodeBo node = (RuleNodeBo) item[1];
            for (Map<String, Set<String>> refs : rule.getRightMembers() == null ? Collections.<Map<String, Set<String>>>emptyList() : rule.getRightMembers().values()) {
                // Starts from the node's current scope and overrides only dimensions that the
                // reference names and the scope already has. For example, scope {Account:[A1],
                // Period:[P1]} with reference {Account:[B1], X:[x]} reads {Account:[B1],
                // Period:[P1]}.
                Map<String, Set<String>> read = new HashMap<>(node.getCalcRequest().getMemberInfo());
                refs.forEach((d, s) -> {
                    if (s != null && read.containsKey(d)) {
                        read.put(d, s);
                    }
                });
                for (RuleDto dep : ctx.rules) {
                    // A rule never depends on itself here; region returns null when the read scope
                    // has no overlap with dep's left side.
                    Map<String, Set<String>> scope = dep == rule ? null : region(ctx, dep, read);
                    if (scope == null) {
                        continue;
                    }
                    // Must be checked before node(), which would insert it.
                    boolean added = !nodes.containsKey(dep.getId());
                    RuleNodeBo depNode = node(ctx, nodes, dep, scope);
                    // A new node is traced once; an old one is traced again only if widen added
                    // members, which ends the loop once scopes stop growing.
                    if (added || widen(depNode, scope)) {
                        todo.push(new Object[] {dep, depNode});
                    }
                    ctx.graph.putEdge(node, depNode);
                    // Any edge that would close a cycle is dropped at once, keeping the graph
                    // acyclic; the check walks the whole graph after each edge.
                    if (Graphs.hasCycle(ctx.graph)) {
                        ctx.graph.removeEdge(node, depNode);
                    }
                }
            }
        }
    }

    private static RuleNodeBo node(RuleTraceContext ctx, Map<Long, RuleNodeBo> nodes, RuleDto rule, Map<String, Set<String>> scope) {
        // Creates the node and its calc request only the first time a rule id is seen; later
        // scopes are merged by widen instead.
        return nodes.computeIfAbsent(rule.getId(), id -> {
            RuleNodeBo node = new RuleNodeBo(id, new AlgoCalcRequest(ctx.modelCache.getModelobj().getId(), rule.getDataSetId(), ctx.viewMap, scope,
                    Collections.singletonList(rule), null));
            ctx.graph.addNode(node);
            return node;
        });
    }

    /** 已有节点的计算范围并入新读到的范围，有新成员时需再追溯其依赖 */
    private static boolean widen(RuleNodeBo node, Map<String, Set<String>> scope) {
        boolean grown = false;
        for (Map.Entry<String, Set<String>> e : scope.entrySet()) {
            // addAll reports true when at least one new member went in; the request's member map
            // is changed in place.
            grown |= node.getCalcRequest().getMemberInfo().computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).addAll(e.getValue());
        }
        return grown;
    }

    /** 范围的明细成员与规则左侧的交集；某维度为空或（跳过汇总时）左侧指标有汇总时为 null */
    private static Map<String, Set<String>> region(RuleTraceContext ctx, RuleDto rule, Map<String, Set<String>> base) {
        Map<String, Set<String>> left = rule.getLeftMembers();
        String metric = SysDimensionEnum.Metric.getNumber();
        // With skipAgg on, a rule whose left metric list holds any member with aggregation is left
        // out entirely.
        if (ctx.skipAgg && left.containsKey(metric) && left.get(metric).stream().anyMatch(m -> {
            Member member = ctx.modelCache.getMember(metric, m);
            return member != null && member.hasAgg();
        })) {
            return null;
        }
        Map<String, Set<String>> re = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> e : base.entrySet()) {
            Set<String> leaves = new LinkedHashSet<>();
            for (String number : e.getValue()) {
                // Members unknown to the cache are kept as given; known ones expand to their
                // leaves, in the dimension's view when a view map is set.
                Member m = ctx.modelCache.getMember(e.getKey(), ctx.viewMap == null ? null : ctx.viewMap.get(e.getKey()), number);
                if (m == null) {
                    leaves.add(number);
                } else {
                    m.getLeaf().forEach(l -> leaves.add(l.getNumber()));
                }
            }
            // Dimensions missing from the left side are not narrowed.
            if (left.containsKey(e.getKey())) {
                leaves.retainAll(left.get(e.getKey()));
            }
            // One empty dimension empties the whole region, for example left Account {A1} against
            // base leaves {A2, A3}.
            if (leaves.isEmpty()) {
                return null;
            }
            re.put(e.getKey(), leaves);
        }
        return re;
    }

    public static class RuleTraceContext {
        private final Map<String, Set<String>> memberInfo;
        private final List<RuleDto> rules;
        private final IModelCacheHelper modelCache;
        /**
         * Edges point from a rule to a rule it reads from; self-loops are refused.
         */
        private final MutableGraph<RuleNodeBo> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        private Map<String, Long> viewMap;
        private boolean skipAgg;

        public RuleTraceContext(Map<String, Set<String>> memberInfo, List<RuleDto> rules, IModelCacheHelper modelCache) {
            this.memberInfo = memberInfo;
            this.rules = rules;
            this.modelCache = modelCache;
        }

        public void setViewMap(Map<String, Long> viewMap) {
            this.viewMap = viewMap;
        }

        /** 跳过左侧指标有汇总的规则 */
        public void setSkipAgg(boolean skipAgg) {
            this.skipAgg = skipAgg;
        }

        public MutableGraph<RuleNodeBo> getGraph() {
            return graph;
        }
    }
}
