/*
 * Runs OlapReportService on the demo model, where rule R001 computes A0102 from A0101 current and
 * opening values. Cells are saved through OlapManager and read back the same way. init creates the
 * BV01 fact table and seeds A0101 for E0101 and E0102, leaving the A0102 cells empty. Several
 * tests overwrite these seeded cells and restore them before they finish, so the expected numbers
 * in other tests depend on that restore. values reduces results to sorted "entity|account" keys
 * with plain number strings, and stored reads back what was actually written.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.common.graph.MutableGraph;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.example.DemoModel;
import kd.epm.eb.olap.impl.bizrule.RuleTraceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/** 报表服务：规则 R001（A0102 = A0101 + A0101(期初) * 2，明细规则）在演示模型上计算 */
class OlapReportServiceTest {
    static final OlapReportService ORS = OlapReportService.getInstance();
    static final String PERIOD = "FY2024.M01";

    @BeforeAll
    static void init() {
        DemoModel.load();
        // The fact table key for model 1, dataset 1 and version BV01 is created before the first
        // save.
        OlapTableUtils.getOrCreateFactTableKey(1L, 1L, ModelCacheContext.getOrCreate(1L).getMember("Version", "BV01").getId());
        // Seeds E0101 with 10 current and 1 opening, E0102 with 20 and 2, and both A0102 cells as
        // null.
        save(cell("E0101", "A0101", "CurrentPeriod", 10), cell("E0102", "A0101", "CurrentPeriod", 20),
                cell("E0101", "A0101", "Opening", 1), cell("E0102", "A0101", "Opening", 2),
                cell("E0101", "A0102", "CurrentPeriod", null), cell("E0102", "A0102", "CurrentPeriod", null));
    }

    /**
     * Fills the nine dimensions in a fixed order; a null amount saves an empty cell.
     */
    static BGCell cell(String org, String acc, String ct, Integer v) {
        Map<String, String> m = new LinkedHashMap<>();
        String[] dims = {"Entity", "Account", "BudgetPeriod", "Version", "DataType", "ChangeType", "AuditTrail", "InternalCompany", "Metric"};
        String[] members = {org, acc, PERIOD, "BV01", "Budget", ct, "EntityInput", "ICNone", "Money"};
        for (int i = 0; i < dims.length; i++) {
            m.put(dims[i], members[i]);
        }
        return new BGCell(m, v == null ? null : new BigDecimal(v));
    }

    static void save(BGCell... cells) {
        OlapManager.getInstance().saveList(new SaveRequest(1L, 1L, List.of(cells)), new OlapWriteOption());
    }

    /**
     * Every dimension gets one member except Entity (the given orgs) and Account (both accounts).
     */
    static Map<String, Set<String>> scope(String... orgs) {
        Map<String, Set<String>> s = new LinkedHashMap<>();
        s.put("Entity", Set.of(orgs));
        s.put("Account", Set.of("A0101", "A0102"));
        s.put("BudgetPeriod", Set.of(PERIOD));
        s.put("Version", Set.of("BV01"));
        s.put("DataType", Set.of("Budget"));
        s.put("ChangeType", Set.of("CurrentPeriod"));
        s.put("AuditTrail", Set.of("EntityInput"));
        s.put("InternalCompany", Set.of("ICNone"));
        s.put("Metric", Set.of("Money"));
        return s;
    }

    static List<QueryRequest> req(Map<String, Set<String>> scope) {
        return new ArrayList<>(List.of(new QueryRequest(1L, 1L, scope)));
    }

    /** 组织|科目 -> 值 */
    static Map<String, String> values(List<BGCell> cells) {
        Map<String, String> map = new TreeMap<>();
        for (BGCell c : cells) {
            if (c.getValue() != null) {
                map.put(c.getMemberMap().get("Entity") + "|" + c.getMemberMap().get("Account"), ((BigDecimal) c.getValue()).stripTrailingZeros().toPlainString());
            }
        }
        return map;
    }

    static String stored(String org, String acc) {
        return values(OlapManager.getInstance().queryList(new QueryRequest(1L, 1L, scope(org)))).get(org + "|" + acc);
    }

    @Test
    void reportQueryComputesRulesAndExportDoesNotWriteBack() {
        // A0102 = A0101 + Opening * 2: E0101 gives 10 + 1 * 2 = 12 and E0102 gives 20 + 2 * 2 =
        // 24, and the parent E01 totals 30 and 36.
        Map<String, String> expected = Map.of("E01|A0101", "30", "E01|A0102", "36", "E0101|A0101", "10", "E0101|A0102", "12", "E0102|A0101", "20", "E0102|A0102", "24");
        assertEquals(new TreeMap<>(expected), values(ORS.reportQuery(Set.of(1L), req(scope("E01", "E0101", "E0102")))));
        assertEquals("12", stored("E0101", "A0102"));// 明细规则结果已写入
        // 导出不算明细规则、不回写
        save(cell("E0101", "A0101", "CurrentPeriod", 40));
        Map<String, String> exported = values(ORS.export(1L, req(scope("E01", "E0101"))));
        assertEquals("12", exported.get("E0101|A0102"));
        assertEquals("36", exported.get("E01|A0102"));
        assertEquals("12", stored("E0101", "A0102"));
        // 按模板：模板 1 分配了 R001
        assertEquals("42", values(ORS.reportQuery(1L, req(scope("E0101")))).get("E0101|A0102"));
        // 不在所给规则中时不计算
        save(cell("E0101", "A0101", "CurrentPeriod", 10));
        assertEquals("42", values(ORS.reportQuery(Set.of(2L), req(scope("E0101")))).get("E0101|A0102"));
        // Running R001 again gives 12 and leaves the stored value as it was before this test.
        assertEquals("12", values(ORS.reportQuery(Set.of(1L), req(scope("E0101")))).get("E0101|A0102"));
    }

    /** R003：RecognitionP 取 {Lag(1):Lag(0)} 的和 / 2，首期没有上一期时只取已有的期间 */
    @Test
    void recognitionAtTheFirstPeriodSumsThePeriodsThatExist() {
        Map<String, Set<String>> s = scope("E0102");
        s.put("Account", Set.of("A0101"));
        s.put("DataType", Set.of("Actual"));
        assertEquals("10", values(ORS.reportQuery(Set.of(3L), req(s))).get("E0102|A0101"));
    }

    @Test
    void reportSaveReturnsChangedCellsAndRunsTheRuleChain() {
        // Only the opening value changes (2 to 5), while the current value 20 is already stored,
        // so one changed cell is returned.
        List<BGCell> changed = ORS.reportSave(null, new SaveRequest(1L, 1L, List.of(cell("E0102", "A0101", "Opening", 5), cell("E0102", "A0101", "CurrentPeriod", 20))));
        assertEquals(1, changed.size());
        assertEquals("Opening", changed.get(0).getMemberMap().get("ChangeType"));
        assertEquals("30", stored("E0102", "A0102"));// 规则链重算：20 + 5 * 2
        // Restores the seeded opening value of 2.
        save(cell("E0102", "A0101", "Opening", 2));
    }

    @Test
    void floatMembersAreTheCombinationsWithValues() {
        // Entity is fixed to E0101, and Account is the floating dimension.
        FloatQueryRequest.FixedDim fixed = new FloatQueryRequest.FixedDim(List.of("Entity"), List.of(List.of("E0101")));
        FloatQueryRequest request = new FloatQueryRequest(1L, 1L, "F1", 1, List.of("Account"), scope("E0101", "E0102"), 0, fixed);
        save(cell("E0101", "A0102", "CurrentPeriod", 12));
        // For E0101, A0101 holds 10 and A0102 the 12 just saved, so both accounts appear as float
        // rows.
        List<FloatRows> rows = ORS.getFloatMember(1L, List.of(request), "0");
        assertEquals(1, rows.size());
        assertEquals(List.of(List.of("A0101"), List.of("A0102")), rows.get(0).getFloatRows().stream().map(FloatRows.FloatRow::getColItems).sorted((a, b) -> a.get(0).compareTo(b.get(0))).toList());
        // An empty request list yields null rather than an empty list.
        assertNull(ORS.getFloatMember(1L, List.of(), "0"));
        save(cell("E0101", "A0102", "CurrentPeriod", null));// 明细规则回写的断言不受此值影响
    }

    @Test
    void dagGraphLinksSuccessorsWithoutSelfLoops() {
        List<RuleDto> rules = new ArrayList<>();
        for (long id = 1; id <= 3; id++) {
            RuleDto r = new RuleDto();
            r.setId(id);
            // Rule 1 lists itself and the unknown id 9, and neither becomes an edge, which leaves
            // 1→2, 1→3 and 2→3.
            r.setSuccessors(id == 1 ? "1,2,3,9" : id == 2 ? "3" : null);
            rules.add(r);
        }
        MutableGraph<Long> g = ORS.buildDagGraph(rules);
        assertEquals(Set.of(1L, 2L, 3L), g.nodes());
        assertEquals(Set.of(2L, 3L), g.successors(1L));
        assertEquals(Set.of(3L), g.successors(2L));
        assertEquals(3, g.edges().size());
    }

    /** P、Q 各读 D 计算的一个科目的期初：D 的计算范围包含两者 */
    @Test
    void traceWidensADependencyReadTwice() {
        // P and Q write CurrentPeriod of A0101 and A0102 and read Opening; D writes Opening, reads
        // nothing, and gets both accounts on the next line.
        RuleDto p = traced(1L, "A0101", "CurrentPeriod", "Opening"), q = traced(2L, "A0102", "CurrentPeriod", "Opening"), d = traced(3L, null, "Opening", null);
        d.getLeftMembers().put("Account", Set.of("A0101", "A0102"));
        RuleTraceHelper.RuleTraceContext ctx = new RuleTraceHelper.RuleTraceContext(
                new LinkedHashMap<>(Map.of("Account", Set.of("A0101", "A0102"), "ChangeType", Set.of("CurrentPeriod"))), List.of(p, q, d), ModelCacheContext.getOrCreate(1L));
        RuleTraceHelper.findRuleToGraph(ctx);
        // D's node is found by equality with a RuleNodeBo of id 3 and null.
        RuleNodeBo dn = ctx.getGraph().nodes().stream().filter(n -> n.equals(new RuleNodeBo(3L, null))).findFirst().orElseThrow();
        // D's calculation request covers both accounts that P and Q read.
        assertEquals(Set.of("A0101", "A0102"), dn.getCalcRequest().getMemberInfo().get("Account"));
        assertEquals(2, ctx.getGraph().predecessors(dn).size());
    }

    /**
     * Builds a rule on dataset 1 that writes the given ChangeType and optional account; reads sets
     * the ChangeType of its single right item k1, or leaves no right members when null.
     */
    static RuleDto traced(Long id, String account, String changeType, String reads) {
        RuleDto r = new RuleDto();
        r.setId(id);
        r.setDataSetId(1L);
        r.setLeftMembers(new HashMap<>(Map.of("ChangeType", Set.of(changeType))));
        if (account != null) {
            r.getLeftMembers().put("Account", Set.of(account));
        }
        r.setRightMembers(reads == null ? null : Map.of("k1", Map.of("ChangeType", Set.of(reads))));
        return r;
    }

    @Test
    void scopeMissingADimensionThrows() {
        // With AuditTrail removed from the scope, the query fails with a message naming that
        // dimension.
        Map<String, Set<String>> s = scope("E0101");
        s.remove("AuditTrail");
        assertEquals("数据查询错误，查询范围缺少维度“AuditTrail”的成员。", assertThrows(KDBizException.class, () -> ORS.reportQuery(Set.of(1L), req(s))).getMessage());
    }
}
