/*
 * Exercises the SQL-mode query paths of OlapServiceCaller against four cells saved once in init:
 * leaf values, parent sums rolled up from them, a text metric, splitting of queries by view, and
 * the messages for malformed requests. Cell keys and query filters are both built from the shared
 * FIXED pairs, so they agree on every dimension that does not vary. The fact table key for version
 * BV02 is created before the save in init.
 */
package kd.epm.eb.olap;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.example.DemoModel;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.impl.utils.OlapCommandInfo;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;

/** 查询（SQL 模式）：保存的单元格经 OLAP 引擎替身查回 */
class OlapServiceCallerQueryTest {
    /**
     * Cube and dataset ids used by every request in this class.
     */
    static final Long CUBE = 1L, DS = 1L;
    /**
     * Alternating dimension number and member number: the odd indices fill cell key positions 2 to
     * 7, and the even indices are the dimension names passed to addFilter.
     */
    static final String[] FIXED = {"BudgetPeriod", "FY2024.M01", "Version", "BV02", "DataType", "Budget", "ChangeType", "CurrentPeriod",
            "AuditTrail", "EntityInput", "InternalCompany", "ICNone"};
    final OlapServiceCaller caller = new OlapServiceCaller();

    @BeforeAll
    static void init() {
        DemoModel.load();
        OlapTableUtils.getOrCreateFactTableKey(CUBE, DS, ModelCacheContext.getOrCreate(CUBE).getMember("Version", "BV02").getId());
        List<IKDCell> cells = new ArrayList<>(List.of(cell("E0101", "A0101", "Money", new BigDecimal(100)),
                cell("E0101", "A0102", "Money", new BigDecimal(30)), cell("E0102", "A0101", "Money", new BigDecimal(50)), cell("E0102", "A0101", "Remark", "说明")));
        // Saves the three Money values and the one Remark text that every test reads.
        new OlapServiceCaller().save(KDOlapRequestUtils.of(1L, CUBE, 1L, DS, cells));
    }

    static IKDCell cell(String org, String acc, String metric, Object value) {
        // Key order follows the dataset dimensions: entity, account, the six fixed members, then
        // the metric last at index 8.
        String[] key = {org, acc, FIXED[1], FIXED[3], FIXED[5], FIXED[7], FIXED[9], FIXED[11], metric};
        // A String value becomes a text cell, and any other value is cast to BigDecimal.
        return value instanceof String ? KDCell.of(key, (String) value) : KDCell.of(key, (BigDecimal) value);
    }

    /** 组织、科目、度量取给定成员，其余维度取 FIXED 中前 fixed 个 */
    static SelectCommandInfo cmd(int fixed, String[] orgs, String[] accs, String... metrics) {
        SelectCommandInfo c = new SelectCommandInfo();
        c.addDims("Entity", "Account", "Metric");
        c.addFilter("Entity", orgs);
        c.addFilter("Account", accs);
        c.addFilter("Metric", metrics);
        // With fixed = 6 all six pairs are added, fixed = 5 leaves out InternalCompany, and fixed
        // = 1 keeps only BudgetPeriod, which the missing-Version test relies on.
        for (int i = 0; i < fixed; i++) {
            c.addFilter(FIXED[2 * i], FIXED[2 * i + 1]);
        }
        return c;
    }

    static OlapCommandInfo q(String id, String org, String acc) {
        // A single-cell Money query with all six fixed filters, tagged with the given query id.
        return OlapCommandInfo.of(id, cmd(6, new String[] {org}, new String[] {acc}, "Money"));
    }

    static IKDOlapRequest req(Map<String, Long> views, OlapCommandInfo... commands) {
        return KDOlapRequestUtils.of(null, CUBE, 1L, DS, null, commands, views, false);
    }

    static IKDOlapRequest req(SelectCommandInfo c) {
        return req(null, OlapCommandInfo.of(null, c));
    }

    /** 组织|科目|度量 -> 值 */
    static Map<String, String> values(List<IKDCell> cells) {
        // The TreeMap sorts the keys, so comparing with the expected maps does not depend on cell
        // order.
        Map<String, String> map = new TreeMap<>();
        for (IKDCell c : cells) {
            String[] n = c.getMeta().getNumber();
            Object v = c.getValue().getValue();
            // Keys join entity, account and metric (indices 0, 1 and 8); decimals are normalised
            // so that 100.00 compares as "100"; assertNull fails if two cells produce the same
            // key.
            assertNull(map.put(n[0] + "|" + n[1] + "|" + n[8], v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v)));
        }
        return map;
    }

    static final String[] ORGS = {"E01", "E0101", "E0102"}, ACCS = {"A01", "A0101", "A0102"};

    @Test
    void queryReturnsLeavesAndParentSums() {
        IKDOlapRequest request = req(cmd(6, ORGS, ACCS, "Money"));
        // Parent sums from the saved leaves: E01|A0101 = 100 + 50 = 150, E0101|A01 = 100 + 30 =
        // 130, and E01|A01 = 130 + 50 = 180.
        Map<String, String> expected = Map.of("E0101|A0101|Money", "100", "E0101|A0102|Money", "30", "E0101|A01|Money", "130",
                "E0102|A0101|Money", "50", "E0102|A01|Money", "50", "E01|A0101|Money", "150", "E01|A0102|Money", "30", "E01|A01|Money", "180");
        assertEquals(new TreeMap<>(expected), values(caller.query(request)));
        // The test takes the presence of traceId after query as proof that the leaf results were
        // written back.
        assertNotNull(request.getProperties().getPropertyValue("traceId"));// 叶子结果已回写
        // 只读查询不回写；往来组织缺省时补“无”成员
        IKDOlapRequest read = req(cmd(5, ORGS, ACCS, "Money"));
        assertEquals(new TreeMap<>(expected), values(caller.queryByRead(read)));
        assertNull(read.getProperties().getPropertyValue("traceId"));
        // get is expected to return exactly the same map as query.
        assertEquals(new TreeMap<>(expected), values(caller.get(req(cmd(6, ORGS, ACCS, "Money")))));
    }

    @Test
    void queryByCommandKeysByMemberNumbers() {
        // This overload returns a map keyed by the entity, account and metric numbers joined
        // together; E01 is summed over its leaves, so A0101 gives 100 + 50 = 150.
        Map<String, Object> map = caller.query(CUBE, 1L, DS, cmd(6, new String[] {"E01"}, new String[] {"A0101", "A0102"}, "Money"));
        assertEquals(2, map.size());
        assertEquals(0, new BigDecimal(150).compareTo((BigDecimal) map.get("E01A0101Money")));
        assertEquals(0, new BigDecimal(30).compareTo((BigDecimal) map.get("E01A0102Money")));
    }

    @Test
    void textMetricComesFromOtherTable() {
        // Money and Remark are expected back from one query, even though the text value is stored
        // separately.
        assertEquals(Map.of("E0102|A0101|Money", "50", "E0102|A0101|Remark", "说明"),
                values(caller.queryByRead(req(cmd(6, new String[] {"E0102"}, new String[] {"A0101"}, "Money", "Remark")))));
    }

    @Test
    void viewsByQueryIdSplitTheRequest() {
        // Only q1 has a view entry (Account_q1), so it is split into its own request while q2
        // stays in the original, yet both values come back.
        IKDOlapRequest request = req(Map.of("Account_q1", 99L), q("q1", "E0101", "A0101"), q("q2", "E0102", "A0101"));
        assertEquals(Map.of("E0101|A0101|Money", "100", "E0102|A0101|Money", "50"), values(caller.queryByRead(request)));
        assertEquals("q2", request.getOlapQuery().getQueries().get(0).getId());// q1 拆到按视图的请求
        assertEquals(1, request.getOlapQuery().getQueries().size());
    }

    @Test
    void badQueriesThrowTheirMessages() {
        IKDOlapRequest noBusModel = req(cmd(6, ORGS, ACCS, "Money"));
        noBusModel.getOlapQuery().setBusModelId(null);
        assertEquals("数据查询错误，业务模型id不能为空或0，请检查业务模型是否设置控制维度。", assertThrows(KDBizException.class, () -> caller.query(noBusModel)).getMessage());
        // Business model 2 has no dataset here, so Account is reported as a dimension absent from
        // the model.
        noBusModel.getOlapQuery().setBusModelId(2L);// 没有数据集的业务模型
        assertEquals("查询请求中有业务模型中不存在的维度“Account”。", assertThrows(KDBizException.class, () -> caller.query(noBusModel)).getMessage());
        // fixed = 1 keeps only the BudgetPeriod filter, so the request lacks Version.
        assertEquals("数据查询错误，参数缺少 版本 维度(Version)。", assertThrows(KDBizException.class, () -> caller.query(req(cmd(1, ORGS, ACCS, "Money")))).getMessage());
        IKDOlapRequest noMember = req(cmd(6, ORGS, ACCS, "Money"));
        // Emptying the member list of the first dimension in the first query triggers the
        // empty-members error.
        noMember.getOlapQuery().getQueries().get(0).getDimension().get(0).getMembers().clear();
        assertEquals("数据查询错误，数据查询的维度成员数据不能为空。", assertThrows(KDBizException.class, () -> caller.query(noMember)).getMessage());
    }
}
