/*
 * Tests how DiffAnalyzeUtils plans queries for a variance report and computes its columns. A
 * DrillQueryRequest holds row dimensions Entity and Account, common dimensions with one member
 * each, and data rows. DATA rows pin a DataType and may carry a view map or a period lead, while
 * DIFF, RATIO and CUSTOM rows are derived from other rows. getQueryRequest merges DATA rows into
 * as few QueryRequests as their views allow. calcNew takes those leads and target periods plus the
 * fetched cells and returns one value array per Entity/Account key.
 */
package kd.epm.eb.olap.service;

import static kd.epm.eb.olap.enums.DataRowEnum.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.example.DemoModel;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.impl.metadata.DataRow;
import kd.epm.eb.olap.service.request.DrillQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DiffAnalyzeUtilsTest {
    @BeforeAll
    static void load() {
        DemoModel.load();
    }

    /**
     * Builds a standalone dimension whose members are added in the order given.
     */
    private static Dimension dim(String number, String... members) {
        Dimension d = new Dimension(null, number, number);
        for (String m : members) {
            Member mb = new Member(d);
            mb.setNumber(m);
            d.add(mb);
        }
        return d;
    }

    /** 行：组织、科目；公共维度各一个成员；数据列 A 预算数、B 实际数 */
    private static DrillQueryRequest request(String period, IDataRow... rows) {
        List<Dimension> comm = List.of(dim("BudgetPeriod", period), dim("Version", "BV01"), dim("DataType", "Budget"),
                dim("ChangeType", "CurrentPeriod"), dim("AuditTrail", "EntityInput"), dim("InternalCompany", "ICNone"), dim("Metric", "Money"));
        return new DrillQueryRequest(1L, 1L, null, List.of(dim("Entity", "E0101"), dim("Account", "A0101", "A0102")),
                List.of(), comm, List.of(rows));
    }

    /**
     * A DATA row identified by its index letter that pins one DataType member.
     */
    private static DataRow data(String index, String dataType) {
        return new DataRow(index, DATA, null).setMeta("DataType", dataType);
    }

    @Test
    void getQueryRequestMergesRowsViewsAndLeads() {
        DataRow a = data("A", "Budget"), b = data("B", "Actual").setDimensionViews(Map.of("DataType", 7L));
        // C is a DIFF row and needs no query, so only A and B drive the requests.
        List<QueryRequest> qs = DiffAnalyzeUtils.getQueryRequest(request("FY2024.M02", a, b, new DataRow("C", DIFF, null))).getRequests();
        // B's view 7 on DataType differs from A's, so the rows cannot share a query and two
        // requests result.
        assertEquals(2, qs.size());
        // The merged request takes every Account member from the row dimension.
        assertEquals(Set.of("A0101", "A0102"), qs.get(0).getMemberInfo().get("Account"));
        // B 的视图与合并查询不同：单独查询
        assertEquals(Set.of("Budget"), qs.get(0).getMemberInfo().get("DataType"));
        assertEquals(Set.of("Actual"), qs.get(1).getMemberInfo().get("DataType"));
        assertEquals(7L, qs.get(1).getViewMap().get("DataType"));
        assertEquals(Set.of("FY2024.M02"), qs.get(1).getMemberInfo().get("BudgetPeriod"));

        // 期间偏移：A 本期，B 前 12 期（跨年）；不存在的期间（FY2024.M12 等）被去掉
        a.setLead("0");
        // Clearing B's views lets A and B merge into one request.
        b.setLead("-12").setDimensionViews(null);
        DiffAnalyzeParam p = DiffAnalyzeUtils.getQueryRequest(request("FY2025.M01", a, b));
        assertEquals(1, p.getRequests().size());
        // B's lead of -12 from FY2025.M01 gives FY2024.M01, and A's own period adds FY2025.M01.
        assertEquals(Set.of("FY2024.M01", "FY2025.M01"), p.getRequests().get(0).getMemberInfo().get("BudgetPeriod"));
        // A 不偏移时仍取本期
        a.setLead(null);
        assertEquals(Set.of("FY2024.M01", "FY2025.M01"), DiffAnalyzeUtils.getQueryRequest(request("FY2025.M01", a, b)).getRequests().get(0).getMemberInfo().get("BudgetPeriod"));

        // A lead must be numeric text, so this value is rejected.
        b.setLead("上期");
        KDBizException e = assertThrows(KDBizException.class, () -> DiffAnalyzeUtils.getQueryRequest(request("FY2025.M01", a, b)));
        assertEquals("“期间偏移”表达式错误。", e.getMessage());
    }

    /**
     * A FY2024.M01 cell with all nine dimensions set and the given account, data type and amount.
     */
    private static BGCell cell(String account, String dataType, String value) {
        Map<String, String> m = new HashMap<>(Map.of("Entity", "E0101", "Account", account, "BudgetPeriod", "FY2024.M01",
                "Version", "BV01", "DataType", dataType, "ChangeType", "CurrentPeriod", "AuditTrail", "EntityInput"));
        m.put("InternalCompany", "ICNone");
        m.put("Metric", "Money");
        return new BGCell(m, new BigDecimal(value));
    }

    @Test
    void calcNewGivesDiffRatioAndCustomColumns() {
        // E's formula refers to DataType members in brackets, while F refers to other rows by
        // their index letter.
        DrillQueryRequest req = request("FY2024.M01", data("A", "Budget"), data("B", "Actual"),
                new DataRow("C", DIFF, null), new DataRow("D", RATIO, null),
                new DataRow("E", CUSTOM, "=[DataType.Budget]+[DataType.Actual]*2"), new DataRow("F", CUSTOM, "=A*2-(B)"));
        List<BGCell> cells = new ArrayList<>(List.of(cell("A0101", "Budget", "120"), cell("A0101", "Actual", "100"),
                cell("A0102", "Budget", "50"), cell("A0102", "Actual", "0")));
        DiffAnalyzeParam p = DiffAnalyzeUtils.getQueryRequest(req);
        Map<MembersKey, Object[]> res = DiffAnalyzeUtils.calcNew(req, cells, p.getLeads(), p.getTargetPeriods());
        // One result array per account, keyed by entity and account numbers in row-dimension
        // order.
        assertEquals(2, res.size());
        // For A0101: DIFF 120 - 100 = 20, RATIO 20 / 100 = 0.2, E 120 + 100 * 2 = 320, F 120 * 2 -
        // 100 = 140.
        assertEquals("[120, 100, 20, 0.2, 320, 140]", text(res.get(MembersKey.of(new String[]{"E0101", "A0101"}))));
        // 实际数为 0：比率为空
        assertEquals("[50, 0, 50, null, 50, 100]", text(res.get(MembersKey.of(new String[]{"E0101", "A0102"}))));
    }

    /**
     * Strips trailing zeros so amounts compare as plain numbers such as 0.2 and 20; null stays
     * "null".
     */
    private static String text(Object[] values) {
        return Arrays.stream(values).map(v -> v == null ? "null" : ((BigDecimal) v).stripTrailingZeros().toPlainString())
                .collect(Collectors.toList()).toString();
    }
}
