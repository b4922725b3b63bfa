/*
 * Checks how RuleService turns the demo model's stored business rules into RuleDto objects: left
 * and right members, period offsets, custom functions, template links, status filtering and the
 * per-model local cache. DemoModel.load runs once before all tests, and every test reads rules of
 * model 1. The cache test changes the tables directly with SQL: it adds rule 9 and disables rule
 * 3. Its finally block undoes both changes and evicts the cache, so the other tests still see
 * three active rules whatever order they run in.
 */
package kd.epm.eb.olap.impl.bizrule;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.example.DemoModel;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

class RuleServiceTest {
    /**
     * One shared singleton, so all tests go through the same instance and the same cached rule
     * state.
     */
    static final RuleService RS = RuleService.getInstance();

    @BeforeAll
    static void load() {
        DemoModel.load();
    }

    /**
     * Runs raw SQL on the epm route, which puts the rule tables into states the service API is not
     * used to create here.
     */
    static void sql(String s) {
        DB.execute(BgBaseConstant.epm, s);
    }

    /**
     * Indexes right-side items by member key such as "k1"; Collectors.toMap throws
     * IllegalStateException if two items share a key, so duplicate keys fail here instead of being
     * merged.
     */
    static Map<String, RuleRightItemDto> right(RuleDto r) {
        return r.getRuleRightItemDto().stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, i -> i));
    }

    @Test
    void listRuleByBusinessModel() {
        // Model 1, status flag true, no id filter; the result is sorted in place, so the returned
        // list has to be mutable.
        List<RuleDto> rules = RS.listRule(1L, true, null);
        rules.sort(Comparator.comparing(RuleDto::getNumber));
        // The list prints as rule numbers, so the whole ordered result is checked in one string.
        assertEquals("[R001, R002, R003]", rules.toString());
        RuleDto r1 = rules.get(0), r2 = rules.get(1), r3 = rules.get(2);
        // 左侧：isleft 行的主维成员 + 适用范围按明细展开
        Map<String, Set<String>> left = r1.getLeftMembers();
        assertEquals(Set.of("A0102"), left.get("Account"));
        assertEquals(Set.of("E0101", "E0102"), left.get("Entity"));
        assertEquals(Set.of("FY2024.M01", "FY2024.M02"), left.get("BudgetPeriod"));
        assertEquals(LeafFeature.LEAF, r1.getLeafFeature());
        // The rule carries two leaf-feature values, one from the algo enum and one from the
        // service enum, and both are LEAF.
        assertEquals(kd.epm.eb.olap.service.LeafFeature.LEAF, r1.getNewLeafFeature());
        assertEquals(1L, r1.getDataSetId());
        Map<String, RuleRightItemDto> items = right(r1);
        // k2's reference map holds exactly the two dimensions it pins, with no entries for any
        // other dimension.
        assertEquals(Map.of("Account", Set.of("A0101"), "ChangeType", Set.of("Opening")), items.get("k2").getRefMemberMap());
        assertEquals(1L, items.get("k1").getDataSetId());
        // The same ChangeType member is also reachable through getRightMembers, keyed first by
        // item key and then by dimension.
        assertEquals(Set.of("Opening"), r1.getRightMembers().get("k2").get("ChangeType"));
        // 跨期：期间变量不进右侧成员，偏移取自 eb_periodvariable
        assertEquals(Map.of("k1", -1), r2.getOffsetMap());
        assertEquals(-1, right(r2).get("k1").getPeriodOffset());
        assertNull(right(r2).get("k1").getRefMemberMap().get("BudgetPeriod"));
        // 函数：functioninfostr 读出，引用的期间由左侧期间推算并跳过
        assertEquals(1, r3.getFunctions().size());
        // Function parameters keep their types: returnperiodnum reads back as the integer 2 and
        // taxrate as a BigDecimal, not as text.
        assertEquals(2, r3.getFunctions().get(0).getValue("returnperiodnum"));
        assertInstanceOf(BigDecimal.class, r3.getFunctions().get(0).getValue("taxrate"));
        RuleRightItemDto fk = right(r3).get("k1");
        assertEquals("F`RecognitionP`1", fk.getRefFunctionKey());
        assertEquals(List.of("BudgetPeriod"), fk.getSkipDimList());
        assertEquals(Set.of("FY2024.M01", "FY2024.M02"), fk.getRefMemberMap().get("BudgetPeriod"));
        assertTrue(r3.isSkipSelf());
    }

    @Test
    void listRuleByIdsAndTemplate() {
        assertEquals("[R002]", RS.listRule(null, null, List.of(2L)).toString());
        // Model 0 with an empty id list gives an empty list, not an exception.
        assertTrue(RS.listRule(0L, null, List.of()).isEmpty());
        // Template 1 is linked to rules 1 and 3, and a null template id gives an empty set.
        assertEquals(Set.of(1L, 3L), RS.getDirectRuleByTempId(1L));
        assertTrue(RS.getDirectRuleByTempId(null).isEmpty());
    }

    @Test
    void statusFilterCacheReloadAndFaultyRule() {
        RuleCacheService cache = RuleCacheService.getInstance();
        // Reading the cache first fills it with the three active rules before the SQL below
        // changes the tables.
        assertEquals(3, cache.listRuleFromLocalCache(1L).getRuleDtoList().size());
        // Rule 9 goes in with status false, so a status-filtered listing leaves it out.
        sql("insert into eb_bizruleset (id, model, number, ruletype, status, bizctrlrange, maindimension, ifhasnotparam) values (9, 1, 'R009', '0', false, 1, 11, false)");
        sql("insert into eb_bizrulesetacc values (91, 9, true, 'k0', 0, false, '[{\"dimNumber\":\"Entity\",\"number\":\"E0101\"}]', null)");
        sql("update eb_bizruleset set status = false where id = 3");
        try {
            // A direct listing sees the table change at once: rules 3 and 9 are disabled, which
            // leaves two rules.
            assertEquals(2, RS.listRule(1L, true, null).size());
            // The cache still returns the three rules it loaded earlier, because the table change
            // does not refresh it.
            assertEquals(3, cache.listRuleFromLocalCache(1L).getRuleDtoList().size());
            // Evicting model 1 makes the next cache read load from the tables again, which now
            // gives R001 and R002.
            RS.deleteRuleFromCacheByModel(1L);
            assertEquals("[R001, R002]", cache.listRuleFromLocalCache(1L).getRuleDtoList().stream()
                    .sorted(Comparator.comparing(RuleDto::getNumber)).collect(Collectors.toList()).toString());
            // With the status filter off, the disabled R009 is loaded and fails, raising a
            // KDBizException that names the rule.
            assertEquals("“R009”规则有错误，请检查。", assertThrows(KDBizException.class, () -> RS.listRule(1L, false, null)).getMessage());
            // With main dimension 12 the failure moves to a later check, which reports that the
            // left side has no members.
            sql("update eb_bizruleset set maindimension = 12 where id = 9");
            assertEquals("公式“R009”左式无成员，请检查该公式。", assertThrows(KDBizException.class, () -> RS.listRule(1L, false, null)).getMessage());
        } finally {
            sql("delete from eb_bizruleset where id = 9");
            sql("delete from eb_bizrulesetacc where id = 91");
            sql("update eb_bizruleset set status = true where id = 3");
            RS.deleteRuleFromCacheByModel(1L);
        }
    }
}
