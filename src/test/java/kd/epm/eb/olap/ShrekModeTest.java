/*
 * Runs the caller in Shrek mode, switched on by a system property set before the cache loads and
 * cleared after all tests. Cells are written through saveCell with version BV02 and audit trail
 * Adjust, then observed through existData, filterMemberId, query, the delete checks and
 * MdxMemberExpr.analyzeRange. Each test clears the cells it wrote by saving nulls, because
 * deleteChecks requires an empty store before its own write and the tests have no fixed order.
 */
package kd.epm.eb.olap;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.example.DemoModel;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.dataSource.KDServerManager;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;
import kd.epm.eb.olap.impl.utils.check.CheckCube;
import kd.epm.eb.olap.impl.utils.check.CheckDimension;

/** Shrek 模式：保存、查询、existData、删除检查与 filterMemberId、analyzeRange（仅用版本 BV02、审计线索 Adjust） */
class ShrekModeTest {
    /**
     * Shared by all tests and loaded once in init.
     */
    static IModelCacheHelper cache;
    final OlapServiceCaller caller = new OlapServiceCaller();

    @BeforeAll
    static void init() {
        // Set before the model loads; done clears it because system properties are JVM-wide and
        // would otherwise reach other test classes.
        System.setProperty("epm.shrek.start", "true");
        cache = ModelCacheContext.getOrCreate(DemoModel.load());
    }

    @AfterAll
    static void done() {
        System.clearProperty("epm.shrek.start");
    }

    static CubeDataResult saveCell(String method, String org, String acc, String period, String value) {
        // Money shortcut: a null string becomes a null decimal, which clears the cell.
        return saveCell(method, org, acc, period, "Money", value == null ? null : new BigDecimal(value));
    }

    static CubeDataResult saveCell(String method, String org, String acc, String period, String metric, Object value) {
        // Every cell here uses version BV02, audit trail Adjust and ICNone.
        String[] key = {org, acc, period, "BV02", "Budget", "CurrentPeriod", "Adjust", "ICNone", metric};
        // A String value becomes a text cell, and any other value is cast to BigDecimal.
        IKDOlapRequest r = KDOlapRequestUtils.of(1L, 1L, 1L, 1L, new ArrayList<>(List.of(value instanceof String ? KDCell.of(key, (String) value) : KDCell.of(key, (BigDecimal) value))));
        // "add" selects saveByAdd; any other method name overwrites.
        return "add".equals(method) ? new OlapServiceCaller().saveByAdd(r) : new OlapServiceCaller().save(r);
    }

    static Set<Long> ids(String dim, String... numbers) {
        // Resolves each number to its member id, keeping the argument order.
        Set<Long> ids = new LinkedHashSet<>();
        for (String n : numbers) { ids.add(cache.getMember(dim, n).getId()); }
        return ids;
    }

    /** 数据存在时拒绝删除体系/维度，清空后通过（各用例写的数据用后清空） */
    @Test
    void deleteChecks() {
        IKDCube cube = (IKDCube) KDServerManager.getInstance().getServer(null).getSession(1L);
        // Both delete checks must pass when the store holds no data.
        Runnable checks = () -> {
            new CheckCube().checkDeleteCube(1L);
            new CheckDimension().checkDelete(cube, 1L, 11L);
        };
        checks.run();
        // One saved cell is enough for both checks to refuse.
        saveCell("save", "E0101", "A0102", "FY2025.M01", "5");
        assertEquals("数据事实表中存在数据，不允许删除体系。", assertThrows(KDBizException.class, () -> new CheckCube().checkDeleteCube(1L)).getMessage());
        assertEquals("数据事实表中存在数据，不允许删除维度。", assertThrows(KDBizException.class, () -> new CheckDimension().checkDelete(cube, 1L, 11L)).getMessage());
        // With a null dataset id, the dimension check passes even while data exists.
        new CheckDimension().checkDelete(cube, null, 11L);
        // Clearing the cell empties the store again, so the checks pass.
        saveCell("save", "E0101", "A0102", "FY2025.M01", null);
        checks.run();
    }

    @Test
    void saveAddClearAndExist() {
        // E0102 starts without data, which relies on every test clearing its cells.
        assertFalse(caller.existData(1L, "Entity", ids("Entity", "E0102")));
        saveCell("save", "E0102", "A0101", "FY2024.M01", "100");
        saveCell("save", "E0102", "A0101", "FY2024.M01", "150");
        // 150 overwrites 100, then the add gives 150 + 10 = 160.
        saveCell("add", "E0102", "A0101", "FY2024.M01", "10");
        assertTrue(caller.existData(1L, "Entity", ids("Entity", "E0101", "E0102")));
        assertTrue(caller.existData(1L, "Account", ids("Account", "A0101")));
        // Of E0101, E0102 and EntityNone, only E0102 has data for BV02, so it alone remains.
        assertEquals(ids("Entity", "E0102"), OlapTableUtils.filterMemberId(1L, 1L, cache.getDimension("Entity"),
                ids("Entity", "E0101", "E0102", "EntityNone"), ids("Version", "BV02")));
        // 排除科目 A0101、只取科目 A0102：都没有组织有数
        assertEquals(Set.of(), OlapTableUtils.filterMemberId(1L, 1L, cache.getDimension("Entity"),
                ids("Entity", "E0101", "E0102"), ids("Version", "BV02"), cache.getDimension("Account"), ids("Account", "A0101")));
        // Restricting Account to A0102 leaves no entity, since the only data is on A0101.
        assertEquals(Set.of(), OlapTableUtils.getFilterMemberId(1L, 1L, cache.getDimension("Entity"), ids("Version", "BV02"), null, null,
                Map.of(cache.getDimension("Account"), ids("Account", "A0102")), false));
        // 清空：旧值 160 = 150 + 10，单元格被删除
        assertEquals(new BigDecimal("160"), saveCell("save", "E0102", "A0101", "FY2024.M01", null).getCells().get(0).getOldValue().getValue());
        assertFalse(caller.existData(1L, "Entity", ids("Entity", "E0102")));
        // 不对比旧值时也返回保存的单元格
        IKDOlapRequest noCompare = KDOlapRequestUtils.of(1L, 1L, 1L, 1L, new ArrayList<>(List.of(KDCell.of(
                new String[] {"E0102", "A0101", "FY2024.M01", "BV02", "Budget", "CurrentPeriod", "Adjust", "ICNone", "Money"}, (BigDecimal) null))));
        // With COMPARE_VALUE false, the old value is not compared, yet save still returns the one
        // cell.
        noCompare.getProperties().setPropertyValue("COMPARE_VALUE", KDValue.valueOf("false"));
        assertEquals(1, caller.save(noCompare).getCells().size());
    }

    @Test
    void saveThenQuerySumsParents() {
        saveCell("save", "E0101", "A0101", "FY2025.M01", "100");
        saveCell("save", "E0101", "A0101", "FY2025.M01", "Remark", "说明");
        // Money is 100 on E0101 and 50 on E0102, plus a Remark text on E0101.
        saveCell("save", "E0102", "A0101", "FY2025.M01", "50");
        SelectCommandInfo c = new SelectCommandInfo();
        c.addDims("Entity", "Account", "Metric");
        String[][] filter = {{"Entity", "E01", "E0101", "E0102"}, {"Account", "A0101"}, {"Metric", "Money", "Remark"}, {"BudgetPeriod", "FY2025.M01"},
                {"Version", "BV02"}, {"DataType", "Budget"}, {"ChangeType", "CurrentPeriod"}, {"AuditTrail", "Adjust"}, {"InternalCompany", "ICNone"}};
        // Each row holds a dimension name followed by its filter members.
        for (String[] f : filter) { c.addFilter(f[0], Arrays.copyOfRange(f, 1, f.length)); }
        Map<String, Object> values = new TreeMap<>();
        for (IKDCell cell : caller.query(KDOlapRequestUtils.of(1L, 1L, c))) {
            Object v = cell.getValue().getValue();
            // Keys join entity and metric (indices 0 and 8), since account is A0101 in every cell;
            // assertNull rejects duplicate keys.
            assertNull(values.put(cell.getMeta().getNumber()[0] + cell.getMeta().getNumber()[8], v instanceof BigDecimal ? ((BigDecimal) v).intValue() : v));
        }
        // 文本只在保存它的叶子上返回
        assertEquals(Map.of("E01Money", 150, "E0101Money", 100, "E0102Money", 50, "E0101Remark", "说明"), values);
        // The map overload keys by entity, account and metric joined, here E01A0101Money.
        assertEquals(0, new BigDecimal(150).compareTo((BigDecimal) caller.query(1L, 1L, 1L, c).get("E01A0101Money")));
        // get returns the same four cells as query.
        assertEquals(4, caller.get(KDOlapRequestUtils.of(1L, 1L, c)).size());
        // 没有查询对象
        IKDOlapRequest noQuery = KDOlapRequestUtils.of(1L, 1L, c);
        noQuery.setOlapQuery(null);
        assertEquals("查询请求参数不能为空。", assertThrows(KDBizException.class,
                () -> KDServerManager.getInstance().getServer(null).getSession(1L).query(new IKDOlapRequest[] {noQuery})).getMessage());
        assertEquals("数据查询错误，请求不能为空。", assertThrows(KDBizException.class, () -> caller.query(noQuery)).getMessage());
        // 浮动数据：返回空表
        assertTrue(caller.floatData(KDOlapRequestUtils.of(1L, 1L, c)).isEmpty());
        // Clears all three cells so the other tests see an empty store.
        saveCell("save", "E0101", "A0101", "FY2025.M01", null);
        saveCell("save", "E0101", "A0101", "FY2025.M01", "Remark", null);
        saveCell("save", "E0102", "A0101", "FY2025.M01", null);
    }

    /** 左侧范围收窄到右侧（k1 = 收入 A0101）有数据的组织 */
    @Test
    void analyzeRangeNarrowsLeft() {
        // The right-hand data: 8 on E0101/A0101/FY2024.M02.
        saveCell("save", "E0101", "A0101", "FY2024.M02", "8");
        RuleDto rule = new RuleDto();
        rule.setNumber("RS");
        // Rule item k1 reads account A0101.
        rule.setRuleRightItemDto(List.of(new RuleRightItemDto("k1", 0, false, List.of(new FormulaMemberDto("Account", "A", "A0101", null)),
                new HashMap<>(Map.of("Account", Set.of("A0101"))))));
        // The offset map starts empty, so k1 is first read without a period offset.
        rule.setOffsetMap(new HashMap<>());
        String[] key = {"E0101", "A0102", "FY2024.M02", "BV02", "Budget", "CurrentPeriod", "Adjust", "ICNone", "Money"};
        Map<String, Set<String>> left = new HashMap<>();
        // The left range takes one member per dimension from key, in dataset dimension order;
        // Entity is then widened to E0101 and E0102.
        for (int i = 0; i < key.length; i++) { left.put(cache.getDimensionNums(1L)[i], Set.of(key[i])); }
        left.put("Entity", Set.of("E0101", "E0102"));
        // Entity narrows to E0101, the only organisation with A0101 data, while Account keeps the
        // left member A0102.
        Map<String, Set<String>> r = new MdxMemberExpr("k1").analyzeRange(left, new Evaluator("Entity", rule, cache, cache.getDimensionNums(1L), cache.getDataSet(1L)));
        assertEquals(Set.of("E0101"), r.get("Entity"));
        assertEquals(Set.of("A0102"), r.get("Account"));
        left.put("Entity", Set.of("E0102"));
        // E0102 alone has no data on the right, so an empty map comes back.
        assertEquals(Map.of(), new MdxMemberExpr("k1").analyzeRange(left, new Evaluator("Entity", rule, cache, cache.getDimensionNums(1L), cache.getDataSet(1L))));
        // 期间偏移 -1：FY2025.M01 读上期 FY2024.M02（有数，返回左侧期间），FY2024.M02 读 FY2024.M01（无数）
        rule.getOffsetMap().put("k1", -1);
        left.put("Entity", Set.of("E0101", "E0102"));
        left.put("BudgetPeriod", Set.of("FY2025.M01"));
        r = new MdxMemberExpr("k1").analyzeRange(left, new Evaluator("Entity", rule, cache, cache.getDimensionNums(1L), cache.getDataSet(1L)));
        // FY2025.M01 minus one reads FY2024.M02, where E0101 has data, and the result keeps the
        // left period FY2025.M01.
        assertEquals(List.of(Set.of("E0101"), Set.of("FY2025.M01")), List.of(r.get("Entity"), r.get("BudgetPeriod")));
        left.put("BudgetPeriod", Set.of("FY2024.M02"));
        // From FY2024.M02 the offset reads FY2024.M01, which has no data, so the result is empty.
        assertEquals(Map.of(), new MdxMemberExpr("k1").analyzeRange(left, new Evaluator("Entity", rule, cache, cache.getDimensionNums(1L), cache.getDataSet(1L))));
        saveCell("save", "E0101", "A0101", "FY2024.M02", null);
    }
}
