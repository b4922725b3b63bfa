/*
 * Prepares and evaluates drill-down difference analysis over an OLAP dataset in two stages.
 * getQueryRequest turns a DrillQueryRequest into one or more QueryRequests: a combined query, plus
 * one for each DATA row that carries its own dimension views. It widens their budget-period sets
 * for period offsets and returns them, with the parsed offsets and a period map, in a
 * DiffAnalyzeParam. calcNew takes queried cells together with offsets and a period map of that
 * kind and builds a table keyed by row- and column-dimension members, holding one value per data
 * row. DATA and CUSTOM rows are read from the cells, while DIFF, RATIO and CUSTOM rows with an
 * expression are evaluated by the formula engine over those values; getExpression supplies default
 * difference and ratio formulas.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.service.request.DrillQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

public class DiffAnalyzeUtils {
    private static final Log log = LogFactory.getLog(DiffAnalyzeUtils.class);
    /**
     * Format templates for the default formulas; the placeholders receive data-row indices, which
     * the formula engine resolves from the row values that calcNew keys by those same indices.
     */
    private static final String DEF_DIFF_EXPR = "=%s-%s";
    private static final String DEF_RATIO_EXPR = "=(%s-%s)/%s";


    /**
     * Builds the queries for a drill request. The combined query's member sets merge the row,
     * column and context dimensions with the members pinned by data rows. One extra query is made
     * for each DATA row that has dimension views, and every query's budget-period set is then
     * widened for period offsets. The combined query is dropped when it does not cover every
     * dataset dimension. The rows of the request are changed in place by adding calc metas.
     */
    public static DiffAnalyzeParam getQueryRequest(DrillQueryRequest drillQueryRequest) {
        Long modelId = drillQueryRequest.getModelId();
        IModelCacheHelper modelHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelHelper.getDimensionList(drillQueryRequest.getDatasetId());
        Map<String, Dimension> allDimAsMap = modelHelper.getDimensionMap(drillQueryRequest.getDatasetId());
        // Uses the request's own view map when it is given, otherwise the dataset's views; the row
        // views below are compared against this map.
        Map<String, Long> srcViewMap = drillQueryRequest.getViewMap() == null ? modelHelper.getViewsByDataSet(drillQueryRequest.getDatasetId()) : drillQueryRequest.getViewMap();

        Map<String, Set<String>> linkMemberInfo = getMemberInfo(
                drillQueryRequest.getRowDims(),
                drillQueryRequest.getColDims(),
                drillQueryRequest.getCommDims());

        Map<String, Set<String>> mergeMemberInfo = Maps.newHashMapWithExpectedSize(allDims.size());
        List<kd.epm.eb.common.model.Dimension> colDims = drillQueryRequest.getColDims();
        List<kd.epm.eb.common.model.Dimension> commDims = drillQueryRequest.getCommDims();
        Set<String> commDimNums = commDims.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());

        Map<String, String> commDimMaps = Maps.newHashMapWithExpectedSize(commDims.size());

        List<IDataRow> dataRows = drillQueryRequest.getDataRows();
        // Dimensions pinned by at least one DATA row; a context dimension in this set is left out
        // of the merged members here and can only come back through the row metas below.
        Set<String> leadRows = dataRows.stream().filter(data -> DataRowEnum.DATA == data.getDataRowType()).map(dr -> dr.getMetas().keySet()).flatMap(Set::stream).collect(Collectors.toSet());

        for (Dimension currDim : allDims) {
            Set<String> memberNumbers = linkMemberInfo.get(currDim.getNumber());
            String number = currDim.getNumber();
            if (commDimNums.contains(number)) {
                if (!leadRows.contains(number)) {
                    mergeMemberInfo.put(number, memberNumbers);
                    // Records the first context member, or null when the context dimension has no
                    // members, as the default handed to getExtMetas.
                    commDimMaps.put(number, memberNumbers.isEmpty() ? null : memberNumbers.iterator().next());
                }
            } else {
                // memberNumbers is null for a dimension that is absent from the row, column and
                // context lists; computeIfAbsent below treats a null value as absent and replaces
                // it with a new set.
                mergeMemberInfo.put(number, memberNumbers);
            }
        }

        // Index lookup used for reference rows; Collectors.toMap throws IllegalStateException if
        // two rows share an index.
        Map<String, IDataRow> dataRowMap = dataRows.stream().collect(Collectors.toMap(IDataRow::getIndex, v -> v));

        // Deals the column members out round-robin as calc metas: with 3 data rows and 5 members,
        // members 0 and 3 go to row 0, members 1 and 4 to row 1, and member 2 to row 2.
        for (kd.epm.eb.common.model.Dimension dimension : colDims) {
            int size = dimension.getMembers().size();
            for (int i = 0; i < size; i++) {
                int rn = i % dataRows.size();
                IDataRow drr = dataRows.get(rn);
                drr.addCalcMetas(dimension.getNumber(), dimension.getMembers().get(i).getNumber());
            }
        }

        // A CUSTOM row that references another row by index inherits that row's metas as calc
        // metas, except for dimensions it already has a calc meta for.
        for (IDataRow row : dataRows) {
            if (DataRowEnum.CUSTOM != row.getDataRowType() || row.getRefIndex() == null) {
                continue;
            }
            IDataRow dataRow = dataRowMap.get(row.getRefIndex().trim());
            if (dataRow != null) {
                Set<Map.Entry<String, String>> meta = dataRow.getMetas().entrySet();
                for (Map.Entry<String, String> entry : meta) {
                    if (!row.getCalcMetas().containsKey(entry.getKey())) {
                        row.addCalcMetas(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        for (int i = 0, s = dataRows.size(); i < s; i++) {
            IDataRow row = dataRows.get(i);
            for (Map.Entry<String, String> meta : row.getMetas().entrySet()) {
                // A pinned member joins the merged set only when the dimension belongs to the
                // dataset and the row either uses the same view as the source or names no view (id
                // 0); members under a different view are queried by the row's own request below.
                Long srcId = srcViewMap != null ? IDUtils.toLong(srcViewMap.get(meta.getKey())) : 0L;
                Long desId = row.getDimensionViews() != null ? IDUtils.toLong(row.getDimensionViews().get(meta.getKey())) : 0L;
                if ((IDUtils.equals(srcId, desId) || desId == 0L) && allDimAsMap.containsKey(meta.getKey())) {
                    mergeMemberInfo.computeIfAbsent(meta.getKey(), v -> new HashSet<>(16)).add(meta.getValue());
                }
            }

            // Extra member sets derived from the model, the other rows and the context defaults;
            // they pass through the same view and dimension check.
            Map<String, Set<String>> extMetas = row.getExtMetas(modelHelper, dataRowMap, commDimMaps);
            if (extMetas == null || extMetas.isEmpty()) {
                continue;
            }

            for (Map.Entry<String, Set<String>> meta : extMetas.entrySet()) {
                Long srcId = srcViewMap != null ? IDUtils.toLong(srcViewMap.get(meta.getKey())) : 0L;
                Long desId = row.getDimensionViews() != null ? IDUtils.toLong(row.getDimensionViews().get(meta.getKey())) : 0L;
                if ((IDUtils.equals(srcId, desId) || desId == 0L) && allDimAsMap.containsKey(meta.getKey())) {
                    mergeMemberInfo.computeIfAbsent(meta.getKey(), v -> new HashSet<>(16)).addAll(meta.getValue());
                }
            }
        }

        List<QueryRequest> result = new ArrayList<>(16);
        QueryRequest currentQuery = new QueryRequest(
                modelId,
                drillQueryRequest.getDatasetId(),
                mergeMemberInfo);
        // Sets the request's view map exactly as given, which may be null, rather than the
        // resolved srcViewMap.
        currentQuery.setViewMap(drillQueryRequest.getViewMap());

        result.add(currentQuery);

        // A DATA row with its own views and pinned members gets a separate query: a copy of the
        // merged members narrowed to the row's pinned member for each dimension it pins, with the
        // source views overridden by the row's non-zero views.
        for (IDataRow row : dataRows) {
            if (row.getDataRowType() == DataRowEnum.DATA) {
                if (row.getDimensionViews() != null
                        && !row.getDimensionViews().isEmpty()
                        && !row.getMetas().isEmpty()) {
                    Map<String, Set<String>> extMemberInfo = Maps.newHashMapWithExpectedSize(mergeMemberInfo.size());
                    // Copies every set, so narrowing this query or changing its periods leaves the
                    // merged query untouched.
                    mergeMemberInfo.forEach((k, v) -> extMemberInfo.put(k, Sets.newHashSet(v)));
                    Map<String, Long> cvm = Maps.newHashMapWithExpectedSize(srcViewMap.size());
                    srcViewMap.forEach(cvm::put);

                    //赋值左拉
                    for (Map.Entry<String, Long> entry : row.getDimensionViews().entrySet()) {
                        if (entry.getValue() != null && entry.getValue() != 0L) {
                            cvm.put(entry.getKey(), entry.getValue());
                        }
                    }
                    for (Dimension dim : allDims) {
                        String tmp = row.getMetas().get(dim.getNumber());
                        if (StringUtils.isNotEmpty(tmp)) {
                            extMemberInfo.put(dim.getNumber(), Sets.newHashSet(tmp));
                        }
                    }
                    QueryRequest leftRequest = new QueryRequest(
                            modelId,
                            drillQueryRequest.getDatasetId(),
                            extMemberInfo);
                    leftRequest.setViewMap(cvm);
                    result.add(leftRequest);
                }
            }
        }

        // Each non-empty lead is parsed and stored under its text; a lead that cannot be parsed
        // aborts the whole request with a business exception.
        PeriodLeadUtils.PeriodLead lead = null;
        Map<String, PeriodLeadUtils.PeriodLead> leads = Maps.newHashMapWithExpectedSize(32);//偏移用
        boolean hasNoLeadRow = false;//有不偏移的数据列时，仍取本期间
        for (IDataRow row : dataRows) {
            if (StringUtils.isNotEmpty(row.getLead())) {
                lead = PeriodLeadUtils.parse(row.getLead());
                if (lead == null) {
                    throw new KDBizException(ResManager.loadKDString("“期间偏移”表达式错误。", "DrillUtils_0", "epm-eb-olap"));
                } else {
                    leads.put(row.getLead(), lead);
                }
            } else if (row.getDataRowType() == DataRowEnum.DATA) {
                hasNoLeadRow = true;
            }
        }

        //期间偏移后的期间。
        Map<String, String> targetPeriodMap = new LinkedHashMap<>();
        // Each query's periods are shifted by every lead, and the shifted numbers that exist as
        // period members of this model are added to the query's period set. The original periods
        // are dropped only when every DATA row has a lead. Example: periods {P1} with leads
        // mapping P1 to P0 and P2, both existing, end as P1, P0 and P2 if some DATA row has no
        // lead, else as P0 and P2.
        if (!leads.isEmpty()) {
            for (QueryRequest request : result) {
                Set<String> periodSet = request.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
                Set<String> targetPeriodSet = new LinkedHashSet<>();
                for (PeriodLeadUtils.PeriodLead pl : leads.values()) {
                    for (String period : periodSet) {
                        // targetPeriodMap goes into get and is also returned in the result; a null
                        // shifted period is skipped.
                        String np = PeriodLeadUtils.get(period, pl, targetPeriodMap);
                        if (np != null) {
                            targetPeriodSet.add(np);
                        }
                    }
                }

                QFBuilder builder = new QFBuilder();
                builder.add(new QFilter("model", "=", modelId));
                builder.add(new QFilter("number", "in", targetPeriodSet));
                Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id, number", builder.toArray());
                // The query's period set is changed in place; if the lookup returns an empty map
                // and no unshifted DATA row exists, the query is left with no periods.
                if (dyMap != null) {
                    if (!hasNoLeadRow) {
                        periodSet.clear();
                    }
                    for (DynamicObject pot : dyMap.values()) {
                        periodSet.add(pot.getString("number"));
                    }
                }
            }
        }

        // The merged map has fewer entries than the dataset has dimensions when a context
        // dimension pinned by a DATA row was never re-added, for example because that row uses a
        // different view for it; the incomplete combined query is then removed, leaving only the
        // per-row queries.
        if (currentQuery.getMemberInfo().size() < allDims.size()) {
            result.remove(0);
        }

        return new DiffAnalyzeParam(leads, targetPeriodMap, result);
    }

    /**
     * Maps each dimension number to its member numbers, reading the context, row and column lists
     * in that order, so a dimension found in more than one list takes the members of the last one.
     */
    private static Map<String, Set<String>> getMemberInfo(List<kd.epm.eb.common.model.Dimension> rowDims, List<kd.epm.eb.common.model.Dimension> colDims, List<kd.epm.eb.common.model.Dimension> contextDims) {
        Map<String, Set<String>> result = new HashMap<>(16);
        for (kd.epm.eb.common.model.Dimension d : contextDims) {
            Set<String> memberNums = d.getMembers().stream().map(Member::getNumber).collect(Collectors.toSet());
            result.put(d.getNumber(), memberNums);
        }
        for (kd.epm.eb.common.model.Dimension d : rowDims) {
            Set<String> memberNums = d.getMembers().stream().map(Member::getNumber).collect(Collectors.toSet());
            result.put(d.getNumber(), memberNums);
        }
        for (kd.epm.eb.common.model.Dimension d : colDims) {
            Set<String> memberNums = d.getMembers().stream().map(Member::getNumber).collect(Collectors.toSet());
            result.put(d.getNumber(), memberNums);
        }
        return result;
    }

    /**
     * Evaluates the drill table from queried cells. It returns an insertion-ordered map from a key
     * of row- and column-dimension members, with slot 0 left null, to an array holding one value
     * per data row in the order of request.getDataRows(). It returns an empty map for a null
     * request or when there are no cells. The caller's leads map may gain entries for negated
     * offsets.
     */
    public static Map<MembersKey, Object[]> calcNew(DrillQueryRequest request,
                                                    List<BGCell> cells,
                                                    Map<String, PeriodLeadUtils.PeriodLead> leads,
                                                    Map<String, String> targetPeriods) {
        if (request == null || cells == null || cells.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<MembersKey, Object[]> resultTable = Maps.newLinkedHashMapWithExpectedSize(cells.size());

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(request.getModelId());
        List<Dimension> allDimensions = modelCacheHelper.getDimensionList(request.getDatasetId());
        Map<String, Integer> dimIndexMap = modelCacheHelper.getDimIndexMap(request.getDatasetId(), false);
        List<kd.epm.eb.common.model.Dimension> rowCols = new LinkedList<>();
        rowCols.addAll(request.getRowDims());
        rowCols.addAll(request.getColDims());
        // Cells indexed by their full member key, so rows can fetch any coordinate, including
        // offset periods, in one lookup.
        Map<MembersKey, IKDCell> olapCellCache = Maps.newHashMapWithExpectedSize(cells.size());
        for (BGCell c : cells) {
            olapCellCache.put(new MembersKey(c.getMemberKey(allDimensions)), AlgoCalcUtils.toKDCell(c));
        }

        // Only the context budget period becomes a filter default, using its first member; if any
        // data row pins the period, the entry is removed below and cells of every period pass.
        Map<String, String> commDimDefaultMap = Maps.newHashMapWithExpectedSize(request.getCommDims().size());
        for (kd.epm.eb.common.model.Dimension cd : request.getCommDims()) {
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(cd.getNumber())) {
                commDimDefaultMap.put(cd.getNumber(), cd.getMembers().get(0).getNumber());
            }
        }

        //剔除有效的非上下文默认维度
        for (IDataRow dataRow : request.getDataRows()) {
            dataRow.getMetas().entrySet().forEach(m -> {
                commDimDefaultMap.remove(m.getKey());
            });
        }

        Map<String, String> targetExpr = getExpression(request);
        Map<String, Expr> tmAccessor = Maps.newLinkedHashMap();

        Map<String, Object> rowColValues = Maps.newHashMapWithExpectedSize(request.getDataRows().size());
        // Member keys carry an extra slot 0, so dimension i sits at index i + 1 and the period is
        // at periodIndex + 1.
        int dimLen = allDimensions.size() + 1;
        int periodIndex = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());

        // Collects each non-zero integer lead negated, so lead "2" gives "-2"; a lead that is not
        // an integer is logged and ignored here.
        Set<String> lps = Sets.newLinkedHashSet();
        for (IDataRow dr : request.getDataRows()) {
            if (StringUtils.isNotEmpty(dr.getLead()) && !"0".equals(dr.getLead())) {
                try {
                    lps.add(String.valueOf(Integer.parseInt(dr.getLead()) * -1));
                } catch (Exception ex) {
                    log.error("parse-lead-error:" + dr.getLead());
                }
            }
        }

        // Adds valueless cells at each cell's period shifted by each negated lead, when no real
        // cell exists there. While such a cell is processed, a lead row shifts the period by its
        // own lead and looks up the cache, so an output line can exist for a period that has no
        // data of its own.
        List<BGCell> bgcs = new LinkedList<>(cells);
        if (!lps.isEmpty()) {
            for (BGCell cc : cells) {
                for (String p : lps) {
                    // Parsed negated leads are stored in the caller's leads map; computeIfAbsent
                    // stores nothing when parse returns null.
                    PeriodLeadUtils.PeriodLead lp = leads.computeIfAbsent(p, v -> PeriodLeadUtils.parse(p));
                    if (lp != null) {
                        String targetPeriodNumber = PeriodLeadUtils.get(cc.getMemberMap().get(SysDimensionEnum.BudgetPeriod.getNumber()), lp, targetPeriods);
                        BGCell newCell = new BGCell();
                        newCell.setMemberMap(new HashMap<>());
                        newCell.getMemberMap().putAll(cc.getMemberMap());
                        newCell.getMemberMap().put(SysDimensionEnum.BudgetPeriod.getNumber(), targetPeriodNumber);
                        if (!olapCellCache.containsKey(new MembersKey(newCell.getMemberKey(allDimensions)))) {
                            bgcs.add(newCell);
                        }
                    }
                }
            }
        }

        for (BGCell cell : bgcs) {
            // Holds the current cell's values keyed by row index; the same map serves as the
            // variable bindings of the formulas.
            rowColValues.clear();
            // Cells that fail the context-period filter produce nothing.
            if (CollectionUtils.includeByIgn(cell.getMemberMap(), commDimDefaultMap)) {
                for (IDataRow row : request.getDataRows()) {
                    if (DataRowEnum.DATA.getIndex() == row.getDataRowType().getIndex()) {
                        // A DATA row with no lead, or lead "0", takes the cell's own value when
                        // its pinned members match the cell; numeric values are converted to
                        // decimals.
                        boolean periValid = StringUtils.isEmpty(row.getLead()) || "0".equals(row.getLead());
                        if (MapUtils.contains(row.getMetas(), cell.getMemberMap()) && periValid) {
                            if (cell.getValue() instanceof Number) {
                                rowColValues.put(row.getIndex(), ConvertUtils.toDecimal(cell.getValue()));
                            } else {
                                rowColValues.put(row.getIndex(), cell.getValue());
                            }
                        } else {
                            // Otherwise the row reads another cell: the cell's key with the row's
                            // pinned members laid over it and, for a lead row, the period shifted
                            // by that lead. Only decimal values are taken, so text or missing
                            // cells leave the row empty.
                            Object[] mk = getMemberKey(cell, row, allDimensions, dimLen);
                            if (!periValid) {
                                PeriodLeadUtils.PeriodLead lb = leads.get(row.getLead());
                                if (lb != null) {
                                    String targetPeriod = PeriodLeadUtils.get((String) mk[periodIndex + 1], lb, targetPeriods);
                                    if (targetPeriod != null) {
                                        mk[periodIndex + 1] = targetPeriod;
                                    }
                                }
                            }

                            IKDCell kc = olapCellCache.get(new MembersKey(mk));
                            if (kc != null && kc.getValue().isDecimal()) {
                                rowColValues.put(row.getIndex(), kc.getValue().getDecimal());
                            }
                        }
                    } else if (DataRowEnum.CUSTOM.getIndex() == row.getDataRowType().getIndex()) {
                        // A CUSTOM row gets its analyse expression for the overlaid key and
                        // evaluates it against the whole cell cache; a null expression or a null
                        // result leaves the row without a value.
                        Object[] mk = getMemberKey(cell, row, allDimensions, dimLen);
                        MembersKey mksObj = new MembersKey(mk);
                        IAnalyseExpr analyseExpr = row.getExpr(mksObj, dimIndexMap);
                        if (analyseExpr != null) {
                            Object result = analyseExpr.calc(mksObj, olapCellCache, dimIndexMap);
                            if (result != null) {
                                rowColValues.put(row.getIndex(), result);
                            }
                        }
                    }
                }

                //执行计算
                if (rowColValues.isEmpty()) {
                    continue;
                }
                // The output key holds only row and column members, so cells that differ in other
                // dimensions, such as periods or the members pinned by data rows, land on the same
                // output line and are merged below.
                Object[] rkd = new Object[1 + rowCols.size()];
                for (int i = 0, s = rowCols.size(); i < s; i++) {
                    rkd[i + 1] = cell.getMemberMap().get(rowCols.get(i).getNumber());
                }
                Object[] calcValues = new Object[request.getDataRows().size()];
                for (int i = 0, s = request.getDataRows().size(); i < s; i++) {
                    IDataRow dr = request.getDataRows().get(i);
                    // A formula row starts from any value already bound, such as a CUSTOM row's
                    // own result, and only a non-null formula result overwrites it. Formula
                    // results are not put back into rowColValues, so an expression can only
                    // reference DATA and CUSTOM row indices.
                    calcValues[i] = rowColValues.get(dr.getIndex());
                    if (DataRowEnum.DIFF.getIndex() == dr.getDataRowType().getIndex()
                            || DataRowEnum.RATIO.getIndex() == dr.getDataRowType().getIndex()
                            || DataRowEnum.CUSTOM.getIndex() == dr.getDataRowType().getIndex()) {
                        String exp = targetExpr.get(dr.getIndex());
                        if (StringUtils.isNotEmpty(exp)) {
                            // Each distinct expression text is parsed once per call; a null parse
                            // is not cached, and the row keeps its prior value.
                            Expr expr = tmAccessor.computeIfAbsent(exp, k -> FormulaEngine.parseFormula(k));
                            if (expr != null) {
                                Object result = null;
                                try {
                                    result = FormulaEngine.execExcelFormula(expr, rowColValues);
                                } catch (Throwable throwable) {
                                    log.error("drill-calc-error:", throwable);
                                    log.error("drill-calc-exp:" + dr.getExpression());
                                    // Division by zero and formula errors yield no value; any
                                    // other failure aborts the whole calculation as a business
                                    // exception carrying its message.
                                    if (throwable instanceof ArithmeticException) {
                                        result = null;
                                    } else if (throwable instanceof FormulaException) {
                                        result = null;
                                    } else {
                                        throw new KDBizException(throwable.getMessage());
                                    }
                                }
                                if (result != null) {
                                    calcValues[i] = result;
                                }
                            }
                        }
                    }
                }

                // The first array stored for an output key is kept, and later arrays only fill its
                // empty slots: [100, null, null] followed by [null, 80, 20] gives [100, 80, 20].
                Object[] target = resultTable.computeIfAbsent(new MembersKey(rkd), v -> calcValues);
                if (target != calcValues) {
                    for (int i = 0, s = target.length; i < s; i++) {
                        if (target[i] == null && calcValues[i] != null) {
                            target[i] = calcValues[i];
                        }
                    }
                }
            }
        }
        return resultTable;
    }

    /**
     * Builds a new key of dimLen slots from the cell's key, with slot 0 left null, then puts the
     * row's member in each dimension the row pins. Because it is a copy, callers can shift the
     * period without altering the cell. The cell's key needs at least dimLen entries for the copy.
     */
    private static Object[] getMemberKey(BGCell cell, IDataRow row, List<Dimension> allDimensions, int dimLen) {
        Object[] mk = new Object[dimLen];
        System.arraycopy(cell.getMemberKey(allDimensions), 1, mk, 1, mk.length - 1);

        for (int i = 0, s = allDimensions.size(); i < s; i++) {
            String v = row.getMetas().get(allDimensions.get(i).getNumber());
            if (v != null) {
                mk[i + 1] = v;
            }
        }
        return mk;
    }


    /**
     * Maps row index to expression text for the non-DATA rows that are evaluated by formula. When
     * there are exactly two DATA rows, a DIFF or RATIO row with an empty expression gets a default
     * formula built from their indices, written back onto the row: indices A and B give =A-B and
     * =(A-B)/B.
     */
    private static Map<String, String> getExpression(DrillQueryRequest request) {
        int count = 0;
        IDataRow one = null, two = null;
        Map<String, String> result = Maps.newHashMapWithExpectedSize(request.getDataRows().size());
        for (IDataRow row : request.getDataRows()) {
            if (DataRowEnum.DATA.getIndex() == row.getDataRowType().getIndex()) {
                count++;
                if (one == null) {
                    one = row;
                } else if (two == null) {
                    two = row;
                }
            }
        }

        for (IDataRow row : request.getDataRows()) {
            if (DataRowEnum.DATA.getIndex() == row.getDataRowType().getIndex()) {
                continue;
            }
            if (StringUtils.isEmpty(row.getExpression()) && count == 2) {
                if (one != null && two != null) {
                    if (DataRowEnum.DIFF.getIndex() == row.getDataRowType().getIndex()) {
                        row.setExpression(String.format(DEF_DIFF_EXPR, one.getIndex(), two.getIndex()));
                    } else if (DataRowEnum.RATIO.getIndex() == row.getDataRowType().getIndex()) {
                        row.setExpression(String.format(DEF_RATIO_EXPR, one.getIndex(), two.getIndex(), two.getIndex()));
                    }
                }
            }

            // Rows that have a non-empty expression list are left out, so calcNew evaluates no
            // formula for them.
            if (StringUtils.isNotEmpty(row.getExpression()) && row.getExpressions().isEmpty()) {
                result.put(row.getIndex(), row.getExpression());
            }
        }
        return result;
    }
}
