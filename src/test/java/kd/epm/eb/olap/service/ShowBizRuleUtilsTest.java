/*
 * Tests ShowBizRuleUtils against the demo model, working on a fixed set of cells. init builds the
 * shared model cache and writes three values for entity E0102: A0101 CurrentPeriod 10, A0101
 * Opening 3 and A0102 CurrentPeriod 99. clean sets those cells back to null. Every test reads this
 * seeded data, so the tests depend on init having run first. The tests cover finding the rule
 * behind a cell and computing its left and right values, getting cell values for summary and leaf
 * members, building the one-term mock formula, and checking cells and scopes against a rule's
 * members.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.*;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.example.DemoModel;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;

/** 单元格背后的规则（R001: A0102 = A0101 + A0101 期初 * 2；数据只用 E0102、FY2024.M02） */
class ShowBizRuleUtilsTest {
    /**
     * The order here must match the positions in key(), because cell() pairs DIMS[i] with
     * key(...)[i].
     */
    static final String[] DIMS = {"Entity", "Account", "BudgetPeriod", "Version", "DataType", "ChangeType", "AuditTrail", "InternalCompany", "Metric"};
    static IModelCacheHelper cache;

    /**
     * Only the entity, account and change type vary, so every seeded or queried cell shares the
     * other six members.
     */
    static String[] key(String org, String acc, String ct) {
        return new String[] {org, acc, "FY2024.M02", "BV01", "Budget", ct, "EntityInput", "ICNone", "Money"};
    }

    /**
     * The map is a mutable LinkedHashMap in DIMS order, so tests can put "_" in a dimension or
     * remove one to build incomplete cells.
     */
    static Map<String, String> cell(String org, String acc, String ct) {
        Map<String, String> m = new LinkedHashMap<>();
        String[] k = key(org, acc, ct);
        for (int i = 0; i < DIMS.length; i++) {
            m.put(DIMS[i], k[i]);
        }
        return m;
    }

    /**
     * The value is always written to entity E0102. A null v saves a null BigDecimal, and clean()
     * calls it that way for each cell that init wrote.
     */
    static void save(String acc, String ct, String v) {
        new OlapServiceCaller().save(KDOlapRequestUtils.of(1L, 1L, 1L, 1L, new ArrayList<>(List.of(KDCell.of(key("E0102", acc, ct), v == null ? null : new BigDecimal(v))))));
    }

    /**
     * Normalises numbers so that stored scale does not matter: 10.00 strips to 1E+1, and
     * toPlainString then gives "10". A null value stays null.
     */
    static String num(Object v) {
        return v == null ? null : new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
    }

    /**
     * Reads the rules of model 1 from the local rule cache. Callers pick the rule they need by id.
     */
    static List<RuleDto> rules() {
        return RuleCacheService.getInstance().listRuleFromLocalCache(1L).getRuleDtoList();
    }

    @BeforeAll
    static void init() {
        // This cache is built once and shared: leafBoolean and containVirtualMemberBoolean take it
        // as an argument.
        cache = ModelCacheContext.getOrCreate(DemoModel.load());
        // The fact table for version BV01 is set up ahead of the saves below.
        OlapTableUtils.getOrCreateFactTableKey(1L, 1L, cache.getMember("Version", "BV01").getId());
        // With these values the rule gives 10 + 3 * 2 = 16, while the stored A0102 is 99, so the
        // tests can tell a computed value from a stored one.
        save("A0101", "CurrentPeriod", "10");
        save("A0101", "Opening", "3");
        save("A0102", "CurrentPeriod", "99");
    }

    @AfterAll
    static void clean() {
        save("A0101", "CurrentPeriod", null);
        save("A0101", "Opening", null);
        save("A0102", "CurrentPeriod", null);
    }

    @Test
    void ruleBehindCell() {
        ReportShowBizRuleBo bo = ShowBizRuleUtils.getReportShowBizRuleBo(cell("E0102", "A0102", "CurrentPeriod"), 1L, null);
        assertEquals(1L, bo.getId());
        assertEquals("R001", bo.getNumber());
        assertEquals("MBR:[k0] = MBR:[k1] + MBR:[k2] * 2", bo.getFormulaString());
        assertEquals("k0", bo.getLeftMember().getMemberKey());
        assertTrue(bo.getLeftMember().isLeft());
        assertEquals("成本", bo.getLeftMember().getName());
        // For this leaf cell the left member carries the stored 99, not the computed 16.
        assertEquals("99", num(bo.getLeftMember().getValue()));
        // Keyed by member key. Collectors.toMap throws IllegalStateException if two right members
        // share a key.
        Map<String, ReportShowBizRuleMemberBo> right = bo.getRightMembers().stream().collect(Collectors.toMap(ReportShowBizRuleMemberBo::getMemberKey, b -> b));
        assertEquals("10", num(right.get("k1").getValue()));
        assertEquals("3", num(right.get("k2").getValue()));
        // k2 differs from k1 only in its ChangeType member, Opening.
        assertEquals("Opening", right.get("k2").getDimNumberToMemberNumber().get("ChangeType"));
        // 无规则计算的单元格、期间为 "_"、维度不全：null
        assertNull(ShowBizRuleUtils.getReportShowBizRuleBo(cell("E0102", "A0101", "CurrentPeriod"), 1L, null));
        Map<String, String> noPeriod = cell("E0102", "A0102", "CurrentPeriod");
        noPeriod.put("BudgetPeriod", "_");
        // This uses the four-argument overload. The next call, with the dimension removed, uses
        // the three-argument one.
        assertNull(ShowBizRuleUtils.getReportShowBizRuleBo(noPeriod, 1L, 1L, null));
        noPeriod.remove("BudgetPeriod");
        assertNull(ShowBizRuleUtils.getReportShowBizRuleBo(noPeriod, 1L, null));
    }

    @Test
    void nonLeafCellComputedWithRule() {
        // R001 放宽到非明细组织 E01：E01 的值按规则算（10 + 3 * 2），不取存储的汇总 99
        RuleDto r1 = RuleService.getInstance().listRule(1L, true, Set.of(1L)).get(0);
        r1.setLeftMembers(new HashMap<>(r1.getLeftMembers()));
        r1.getLeftMembers().put("Entity", Set.of("E01", "E0101", "E0102"));
        // This LeafFeature is the kd.epm.eb.olap.service enum, not the imported
        // kd.epm.eb.algo.olap one that hasRelationBoolean takes below.
        r1.setNewLeafFeature(kd.epm.eb.olap.service.LeafFeature.ALL);
        ReportShowBizRuleBo bo = ShowBizRuleUtils.createReportShowBizRuleBo(1L, null, cell("E01", "A0102", "CurrentPeriod"), r1, null);
        assertEquals("16", num(bo.getLeftMember().getValue()));
        // The first right member is expected to be A0101 at E01. Only E0102 holds data, so its
        // value is 10.
        assertEquals("10", num(bo.getRightMembers().get(0).getValue()));
        // 右项汇总方式需算法计算（AVG）：按只含该项的公式 MBR:[k0] = MBR:[k2] * 2 计算
        RuleDto r2 = RuleService.getInstance().listRule(1L, true, Set.of(1L)).get(0);
        // Calling get() throws NoSuchElementException if the rule has no k2 item.
        RuleRightItemDto k2 = r2.getRuleRightItemDto().stream().filter(i -> "k2".equals(i.getMemberKey())).findFirst().get();
        RuleRightItemDto avg = new RuleRightItemDto("k2", 1, false, k2.getFormulaMemberList(), k2.getRefMemberMap());
        avg.setDataSetId(1L);
        // k2 is made the only right item, so the expected 6 is 3 (the Opening value) * 2.
        r2.setRuleRightItemDto(List.of(avg));
        bo = ShowBizRuleUtils.createReportShowBizRuleBo(1L, null, cell("E0102", "A0102", "CurrentPeriod"), r2, null);
        assertEquals("6", num(bo.getRightMembers().get(0).getValue()));
    }

    @Test
    void cellValues() {
        OlapPojo sum = new OlapPojo(1L, cell("E01", "A0101", "CurrentPeriod"), false);
        List<CellPojo> cells = ShowBizRuleUtils.getCellPojoList(sum, null);
        assertEquals("10", num(cells.get(0).getValueString()));
        assertEquals(Set.of("E01"), sum.getDimensionAndMemberNumberSetMap().get("Entity"));
        cells = ShowBizRuleUtils.getCellPojoList(new OlapPojo(1L, cell("E01", "A0101", "CurrentPeriod"), true), null);
        assertEquals(1, cells.size());
        assertEquals("E0102", cells.get(0).getDimensionAndMemberStringMap().get("Entity"));
        // getCellPojo takes a set of members per dimension, so each member is wrapped in a
        // one-element set.
        Map<String, Set<String>> dims = cell("E0102", "A0102", "CurrentPeriod").entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> Set.of(e.getValue())));
        RuleDto r1 = rules().stream().filter(r -> r.getId() == 1L).findFirst().get();
        // 16 is the rule result for this cell, not the stored 99.
        assertEquals("16", num(ShowBizRuleUtils.getCellPojo(1L, 1L, r1, null, dims, null).get(0).getValueString()));
        dims.remove("Metric");
        // When a dimension is missing, the result is an empty list rather than an exception.
        assertTrue(ShowBizRuleUtils.getCellPojo(1L, 1L, r1, null, dims, null).isEmpty());
    }

    @Test
    void mockFormula() {
        String f = "MBR:[k0] = MBR:[k1] + MBR:[k2] * 2";
        // Only the left side and the named term are kept. An unknown key returns the formula
        // unchanged, a one-term formula also stays unchanged, and a null formula gives null.
        assertEquals("MBR:[k0] = MBR:[k2] * 2", ShowBizRuleUtils.getMockFormulaString(f, "k2"));
        assertEquals(f, ShowBizRuleUtils.getMockFormulaString(f, "k9"));
        assertEquals("MBR:[k0] = MBR:[k1]", ShowBizRuleUtils.getMockFormulaString("MBR:[k0] = MBR:[k1]", "k1"));
        assertNull(ShowBizRuleUtils.getMockFormulaString(null, "k1"));
    }

    @Test
    void cellAndScopeChecks() {
        Map<String, String> leaf = cell("E0102", "A0102", "CurrentPeriod"), sum = cell("E01", "A0102", "CurrentPeriod");
        assertTrue(ShowBizRuleUtils.leafBoolean(leaf, cache, 1L));
        assertFalse(ShowBizRuleUtils.leafBoolean(1L, sum));
        assertFalse(ShowBizRuleUtils.analyzeBoolean(1L, sum));
        assertFalse(ShowBizRuleUtils.containVirtualMemberBoolean(leaf, cache));
        Map<String, Set<String>> left = rules().stream().filter(r -> r.getId() == 1L).findFirst().get().getLeftMembers();
        assertTrue(ShowBizRuleUtils.hasRelationBoolean(leaf, left, true, LeafFeature.LEAF));
        assertFalse(ShowBizRuleUtils.hasRelationBoolean(sum, left, false, LeafFeature.LEAF));
        assertFalse(ShowBizRuleUtils.hasRelationBoolean(leaf, left, true, LeafFeature.NOTLEAF));
        assertFalse(ShowBizRuleUtils.hasRelationBoolean(cell("E0102", "A0101", "CurrentPeriod"), left, true, LeafFeature.ALL));
        // An empty cell map counts as related.
        assertTrue(ShowBizRuleUtils.hasRelationBoolean(Map.of(), left, false, LeafFeature.LEAF));
        Map<String, Set<String>> scope = leaf.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> Set.of(e.getValue())));
        // The list's toString shows each rule as its number, so exactly one rule matches this
        // scope.
        assertEquals("[R001]", ShowBizRuleUtils.filterRuleByScope(scope, rules()).toString());
        scope.remove("Metric");
        // Dropping Metric from the scope leaves no rule matching.
        assertTrue(ShowBizRuleUtils.filterRuleByScope(scope, rules()).isEmpty());
    }
}
