/*
 * Runs the read and write path once against the model that DemoModel.load() sets up. It reads the
 * version id from the model cache and prints the fact table key from OlapTableUtils. It then
 * builds cells with the cell helper and saves them through OlapServiceCaller. The member order
 * from cell() drives both the save and the later filters, because dims lists the dimensions in
 * that same order and slot i of a cell array matches dims[i]. Two reads follow: a plain select,
 * and a report query through OlapReportService with a scope map.
 */
package kd.epm.eb.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.QueryRequest;

/** 示例：装入演示体系，建数据事实表，保存几个单元格，再查回，最后带业务规则查询 */
public class Example {
    public static void main(String[] args) {
        // 宿主的部分：演示体系（体系 1、业务模型 1、数据集 1）与版本 BV01 的数据事实表
        long cubeId = DemoModel.load();
        // getMember returns null for an unknown number, so BV01 must exist in the loaded model or
        // getId() fails here.
        Long versionId = ModelCacheContext.getOrCreate(cubeId).getMember("Version", "BV01").getId();
        System.out.println("fact table key: " + OlapTableUtils.getOrCreateFactTableKey(cubeId, 1L, versionId));

        // 数据集维度顺序：组织、科目、期间、版本、数据类型、变动类型、审计线索、往来组织、度量
        List<IKDCell> cells = new ArrayList<>();
        // cell() fixes the other six members, so each of these cells differs only in entity,
        // account and metric.
        cells.add(KDCell.of(cell("E0101", "A0101", "Money"), new BigDecimal("1000")));
        cells.add(KDCell.of(cell("E0101", "A0102", "Money"), new BigDecimal("-400")));
        cells.add(KDCell.of(cell("E0102", "A0101", "Money"), new BigDecimal("250.5")));
        // The Remark metric takes a text value, so this cell carries a string instead of a
        // BigDecimal.
        cells.add(KDCell.of(cell("E0102", "A0101", "Remark"), "上海收入说明"));
        CubeDataResult result = new OlapServiceCaller().save(KDOlapRequestUtils.of(1L, cubeId, 1L, 1L, cells));

        // Prints the overall result and then every returned cell, with its member numbers in
        // dataset order.
        System.out.println("save result: " + result.getResult() + ", cells saved: " + result.getCells().size());
        for (IKDCell cell : result.getCells()) {
            System.out.println("  " + Arrays.toString(cell.getMeta().getNumber()) + " = " + cell.getValue());
        }

        // 查回：集团 E01 的值是下级组织之和，科目 A01 的值是下级科目之和
        SelectCommandInfo select = new SelectCommandInfo();
        // Only slots 2 to 8 of fixed are used below, because entity and account get their own
        // lists of three members.
        String[] fixed = cell("E01", "A01", "Money");
        String[] dims = {"Entity", "Account", "BudgetPeriod", "Version", "DataType", "ChangeType", "AuditTrail", "InternalCompany", "Metric"};
        for (int i = 0; i < dims.length; i++) {
            // Index 0 gets the three entities, index 1 the three accounts, and every other index
            // the single member at the same slot of fixed; for example i = 2 gives FY2024.M01.
            select.addFilter(dims[i], i == 0 ? new String[] {"E01", "E0101", "E0102"} : i == 1 ? new String[] {"A01", "A0101", "A0102"} : new String[] {fixed[i]});
        }
        IKDOlapRequest query = KDOlapRequestUtils.of(cubeId, 1L, select);
        System.out.println("query result:");
        for (IKDCell cell : new OlapServiceCaller().queryByRead(query)) {
            // Slots 0 and 1 of getNumber() are entity and account because of the dataset order.
            // stripTrailingZeros plus toPlainString prints 1000 rather than 1E+3.
            System.out.println("  " + cell.getMeta().getNumber()[0] + " / " + cell.getMeta().getNumber()[1] + " = " + cell.getValue().getDecimal().stripTrailingZeros().toPlainString());
        }

        // 带规则查询：演示规则 R001（A0102 = A0101 + A0101(期初) * 2，明细计算并写回，E01 为下级之和）
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        for (int i = 0; i < dims.length; i++) {
            // Unlike the select above, the account scope holds only A0102; every other dimension
            // keeps its single fixed member.
            scope.put(dims[i], i == 0 ? Set.of("E01", "E0101", "E0102") : Set.of(i == 1 ? "A0102" : fixed[i]));
        }
        System.out.println("report query with rule R001:");
        // The request list is passed as a mutable ArrayList and not as the immutable List.of.
        for (BGCell cell : OlapReportService.getInstance().reportQuery(Set.of(1L), new ArrayList<>(List.of(new QueryRequest(cubeId, 1L, scope))))) {
            // The cast assumes every returned value is a BigDecimal.
            System.out.println("  " + cell.getMemberMap().get("Entity") + " / " + cell.getMemberMap().get("Account") + " = " + ((BigDecimal) cell.getValue()).stripTrailingZeros().toPlainString());
        }
    }

    /**
     * Returns the nine members in dataset dimension order; only entity, account and metric vary,
     * the rest are fixed demo members.
     */
    private static String[] cell(String entity, String account, String metric) {
        return new String[] {entity, account, "FY2024.M01", "BV01", "Budget", "CurrentPeriod", "EntityInput", "ICNone", metric};
    }
}
