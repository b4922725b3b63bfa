/*
 * Serves report-grid reads and writes against the OLAP store and runs business rules as part of
 * each read. The read entry points (getFloatMember, the reportQuery overloads and export) take the
 * model cache of the first request and the enabled rules tied to a template or a set of ids. They
 * filter requests by read permission and split each request's metrics into numeric and non-numeric
 * parts. Numeric parts go through leaf-rule, trace and non-leaf calculation, and the changed cells
 * go to the remote rule-chain service. Non-numeric parts are queried directly. reportSave saves
 * cells and sends the changed ones to the same service.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.RuleTraceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.utils.PageUtil;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Has no instance fields, so the single instance only groups the operations. Per-call state
 * travels in the requests, their Options objects and the thread's OlapContext, and several steps
 * mutate these in place for later steps to read.
 */
public class OlapReportService {

    private static final Log log = LogFactory.getLog(OlapReportService.class);


    /**
     * Holder class: the instance is created when getInstance first touches this class, which the
     * JVM's class initialisation does exactly once.
     */
    private static class InnerClass {
        private static OlapReportService instance = new OlapReportService();
    }

    public static OlapReportService getInstance() {
        return InnerClass.instance;
    }



    /**
     * 获取浮动成员
     * @param reportId    模板ID
     * @param requests    查询请求
     * @param floatCalculate    为"1"时对浮动行执行规则计算
     * @return            浮动行数据
     */
    public List<FloatRows> getFloatMember(long reportId, List<FloatQueryRequest> requests,String floatCalculate) {
        // An empty or null request list returns null rather than an empty list, so callers must
        // handle null.
        if (requests == null || requests.isEmpty()) {
            log.info(StrUtils.format("getFloatMember requests is empty."));
            return null;
        }
        log.info(StrUtils.format("getFloatMember,reportId: {},requests: {}", reportId, requests.toString()));

        Stats stats = new Stats("getFloatMember");
        stats.appendMessage(StrUtils.format("reportId: {},request size: {}", reportId, requests.size()));

        List<FloatRows> floatRowsList = Lists.newArrayListWithExpectedSize(requests.size());

        // Rules come from the template's direct bindings, resolved once against the first
        // request's model and dataset, and the same list is reused for every request in the batch.
        Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(requests.get(0).getModelId());
        List<RuleDto> rules = queryRuleList(modelCache,templateRuleIds,requests.get(0).getDatasetId());

        // One Options object is shared by the whole loop. Once a request with a non-empty dataset
        // view map sets analysis view to true, that flag stays set for every later request.
        Options options = new Options();
        for (FloatQueryRequest request : requests) {

            FloatRows.FloatRow floatRow;

            Stats.StatItem statItem = stats.createStatItem(StrUtils.format("do Float: float number{}", request.getNumber()));
            Long datasetId = request.getDatasetId();

            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);

            //检查维度，抛错描述
            try{
                // A request whose member info fails the dimension check is logged and dropped, so
                // it gets no entry in the result list; the result can be shorter than the input.
                OlapManager.getInstance().checkDimension(request.getMemberInfo(),dimensionList);
            }catch (KDBizException e){
                log.error(e);
                //过滤
                continue;

            }
            // Requests without float dimensions are also dropped with no entry, which keeps
            // floatDims non-empty for the key building below.
            if(CollectionUtils.isEmpty(request.getFloatDims()))
                continue;
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(request.getDatasetId());

            FloatRows floatRows = new FloatRows(request.getNumber(), request.getSeq(), request.getFloatDims());
            floatRows.setRangeType(request.getRangeType());
            FloatQueryRequest.FixedDim fixedDim = request.getFixedDim();
            // Each allowed fixed-dimension member combination becomes one key joined by '!'. For
            // example, members [E1, M01] become "E1!M01". Cells are later matched against these
            // keys in the order given by fixedDim.getDimNumbers().
            Set<String> sections = Sets.newHashSetWithExpectedSize(fixedDim.getMemberNumbers().size());

            //拼成一个唯一键的地方，例：1!2!3
            for (List<String> memberNumbers : fixedDim.getMemberNumbers()) {
                sections.add(StringUtils.join(memberNumbers, "!"));
            }

            // Builds a fresh insertion-ordered map with new sets from the request's members, so
            // that trimming below works on this copy.
            Map<String, Set<String>> query = Maps.newLinkedHashMap();
            request.getMemberInfo().forEach((dim, mem) -> {
                query.computeIfAbsent(dim, v -> Sets.newLinkedHashSet()).addAll(mem);
            });

            QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), query);

            //--------------------------------------安全过滤-----------------------------------
            Stats.StatItem filterPermStat = stats.createStatItem(StrUtils.format("filterPermRead"));
            req = AlgoCalcUtils.filterPermRead(req, modelCache);
            filterPermStat.close();

            // Rows are built only when permission filtering left a request and
            // checkDimensionNoError returns false. Otherwise the else path at the end adds this
            // block with an empty row list.
            if(req!=null && !OlapManager.getInstance().checkDimensionNoError(dimensionList,req.getMemberInfo())) {

                // Range type 1 with top-item filtering, for users without root permission on the
                // model, narrows each float dimension to its topmost members before querying.
                if(request.getRangeType() == 1 && request.isFilterTopItems() && !ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(),request.getModelId())){
                    filterTopItems(modelCache,request.getFloatDims(),req.getMemberInfo());
                }

                List<BGCell> cells = OlapCommService.getInstance().queryList(req);

                if(!MapUtils.isEmpty(viewMap)){
                    options.setAnalysisView(true);
                }
                // Non-leaf rules are picked by the request's original member scope, not the
                // permission-filtered one.
                List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), rules, LeafFeature.NOTLEAF);
                //==================================计算规则========================================
                if ("1".equals(floatCalculate) && !ruleDtos.isEmpty() && request.getRangeType()==1) {
                    AlgoCalcRequest calcRequest = new AlgoCalcRequest(req.getModelId(), req.getDatasetId(), req.getViewMap(), req.getMemberInfo(), ruleDtos, options);
                    // 规则计算结果添加到单元格数据中
                    List<BGCell> ruleCells = OlapManager.getInstance().algoCalc(calcRequest);
                    if (ruleCells != null && !ruleCells.isEmpty()) {
                        cells.addAll(ruleCells);
                    }
                }
                statItem.append("cell Size:" + cells.size());

                List<FloatRows.FloatRow> rows = Lists.newArrayListWithExpectedSize(cells.size());

                StringBuilder fixedDimSb = new StringBuilder();
                StringBuilder floatDimSb = new StringBuilder();
                Set<String> contains = new HashSet<>(16);

                List<String> floatDims = request.getFloatDims();
                // Cells are filtered a second time, per cell, because rule results can add cells
                // outside what the request-level filter checked.
                List<BGCell> permCells = AlgoCalcUtils.filterPermRead(cells, request.getDatasetId(), modelCache);

                for (BGCell cell : permCells) {
                    Object value = cell.getValue();

                    // Cells with no value, a blank string or a numeric zero produce no float row.
                    // For example, a cell holding 0.00 is skipped.
                    if (value == null || value instanceof String && StringUtils.isBlank((String) value)
                            || (value instanceof Number && ConvertUtils.equalValue(BigDecimal.ZERO, value))) {
                        continue;
                    }

                    Map<String, String> memberMap = cell.getMemberMap();

                    // The StringBuilders are reused across cells. setLength(0) resets them, and
                    // the trailing setLength drops the final '!'. Members missing from the cell's
                    // map append the text "null".
                    fixedDimSb.setLength(0);

                    for (String dimNumber : fixedDim.getDimNumbers()) {
                        fixedDimSb.append(memberMap.get(dimNumber)).append('!');
                    }
                    fixedDimSb.setLength(fixedDimSb.length() - 1);

                    // Keeps only cells whose fixed-dimension combination was requested. For
                    // example, with fixed dims [Entity, Period], a cell at E1/M01 yields "E1!M01"
                    // and passes only if that key is in sections.
                    if (!sections.contains(fixedDimSb.toString())) {
                        continue;
                    }


                    floatDimSb.setLength(0);

                    for (String dimNumber : floatDims) {
                        floatDimSb.append(memberMap.get(dimNumber)).append('!');
                    }

                    floatDimSb.setLength(floatDimSb.length() - 1);
                    String uniqueKey = floatDimSb.toString();

                    // Deduplicates by float-dimension combination. Many cells such as different
                    // periods of account A100 produce a single row "A100", and the first cell seen
                    // wins.
                    if (!contains.add(uniqueKey)) {
                        continue;
                    }

                    // A row carries only the float members, in floatDims order; cell values are
                    // not copied into it.
                    floatRow = new FloatRows.FloatRow();
                    List<String> items = Lists.newArrayListWithExpectedSize(floatDims.size());
                    for (String floatDim : floatDims) {
                        items.add(memberMap.get(floatDim));
                    }
                    floatRow.setColItems(items);
                    rows.add(floatRow);
                }
                floatRows.setFloatRows(rows);
                floatRowsList.add(floatRows);
                statItem.close();
                continue;
            }
            statItem.close();
            floatRows.setFloatRows(Collections.emptyList());
            floatRowsList.add(floatRows);
        }
        stats.close();
        log.info(stats.toString("budget-olap-query:"));
        return floatRowsList;
    }

    /**
     * 只保留上级成员，上级已在其中的下级成员去掉
     */
    private void filterTopItems(IModelCacheHelper modelCacheHelper,List<String> floatDims,Map<String,Set<String>> memberInfo){
        if(modelCacheHelper == null || floatDims == null || memberInfo == null){
            return;
        }
        Set<String> memNumbers = null;
        Set<String> memLongNumbers = null;
        List<Member> members = null;
        for(String dimNumber : floatDims){
            //只需要处理有多个成员时的场景
            memNumbers = memberInfo.get(dimNumber);
            if(memNumbers == null || memNumbers.size() <= 1)
                continue;
            Set<String> topMemNumbers = new HashSet<>(16);
            //先排序
            members = new ArrayList<>(modelCacheHelper.getMembers(dimNumber,memNumbers));
            // Sorting puts each parent directly before its descendants, because '!' sorts below
            // letters and digits. Comparing with only the last kept member therefore finds every
            // descendant.
            members.sort(Comparator.comparing(Member::getLongNumber));
            //再比较，长编码以上级长编码开头的下级成员不放进去
            String prevLongNum = "";
            for(Member member : members){
                if(member.getLongNumber().startsWith(prevLongNum+"!")){
                    continue;
                }
                topMemNumbers.add(member.getNumber());
                prevLongNum = member.getLongNumber();
            }
            // Replaces the entry in the caller's map in place, so the trimmed set is what the
            // following query uses.
            memberInfo.put(dimNumber,topMemNumbers);
        }
    }

    private boolean checkItems(IModelCacheHelper modelCache, List<String> floatDims, Map<String, Long> viewMap, List<String> items) {
        Boolean isAllEquals = null;
        for (int i = 0; i < floatDims.size(); i++) {
            String dimNumber = floatDims.get(i);
            Long viewId = viewMap.get(dimNumber);
            Member member = modelCache.getMember(dimNumber, viewId, items.get(i));
            if (isAllEquals == null) {
                isAllEquals = member.isLeaf();
            } else {
                if (!isAllEquals.equals(member.isLeaf())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 查询底表.
     *
     * @param bizruleIds 业务规则ID
     * @param requests   查询请求
     * @return 底表数据
     */
    public List<BGCell> reportQuery(Set<Long> bizruleIds, List<QueryRequest> requests) {
        log.info(StrUtils.format("reportQuery,bizruleIds: {},requests: {}", bizruleIds, requests.toString()));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(requests.get(0).getModelId());

        List<RuleDto> rules = queryRuleList(modelCache, bizruleIds, requests.get(0).getDatasetId());

        return reportQuery(null,rules,requests);
    }

    /**
     * Returns the enabled rules (getStatus true) of the dataset's business model whose ids are in
     * ruleIds, in the local cache's order. A null or empty id set gives an empty list without
     * touching the cache.
     */
    private List<RuleDto> queryRuleList(IModelCacheHelper modelCache,Set<Long> ruleIds,Long datasetId){
        if(CollectionUtils.isEmpty(ruleIds)){
            return Collections.emptyList();
        }
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        List<RuleDto> allRuleList = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
        return allRuleList.stream().filter(RuleDto::getStatus).filter(rule -> ruleIds.contains(rule.getId())).collect(Collectors.toList());
    }


    /**
     * 查询底表.
     *
     * @param reportId 模板ID
     * @param requests 查询请求
     * @return 底表数据
     */
    public List<BGCell> reportQuery(long reportId, List<QueryRequest> requests) {

        log.info(StrUtils.format("reportQuery,reportId: {},requests: {}", reportId, requests.toString()));

        Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);

        Long modelId = requests.get(0).getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<RuleDto> rules = queryRuleList(modelCache,templateRuleIds,requests.get(0).getDatasetId());

        RuleTemplateInfo ruleTemplateInfo = new RuleTemplateInfo(modelId, reportId);
        return reportQuery(ruleTemplateInfo, rules, requests);
    }
    /**
     * 报表导出查询底表.
     *
     * @param reportId 模板ID
     * @param requests 查询请求
     * @return 底表数据
     */
    public List<BGCell> export(long reportId, List<QueryRequest> requests) {

        log.info(StrUtils.format("export,reportId: {},requests: {}", reportId, requests.toString()));

        Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);

        Long modelId = requests.get(0).getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long datasetId = requests.get(0).getDatasetId();
        List<RuleDto> rules = queryRuleList(modelCache,templateRuleIds,datasetId);
        //============================按叶子特性过滤规则===============================
        rules = AlgoCalcUtils.filterRuleByLeafFeature(rules,LeafFeature.NOTLEAF);
        //==========================================================================
        requests.forEach(request -> {
            Options options = request.getOptions();
            if (options == null) {
                options = new Options();
                request.setOptions(options);
            }
            options.setReportExport(true);
        });

        // The rule parameter reportexportbatchexec turns on paging. reportexportpage gives the
        // page size, which defaults to 1000000 and falls back to that value with a warning when
        // the text is not an integer.
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelId, ParamTreeTypeEnum.BGMD_RULE.getCode());
        boolean reportExportBatchExec = false;
        if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("reportexportbatchexec"))) {
            reportExportBatchExec = (Boolean) paramMap.get("reportexportbatchexec");
        }
        List<QueryRequest> pageList = Lists.newArrayList();
        if (reportExportBatchExec) {
            int reportExportPage = 1000000;
            if (Objects.nonNull(paramMap.get("reportexportpage"))) {
                String reportExportPageStr = MapUtils.getString(paramMap, "reportexportpage", "1000000");
                try{
                    reportExportPage = Integer.parseInt(reportExportPageStr);
                }catch (NumberFormatException ignore){
                    log.warn("报表导出数据分页参数取值失败");
                }
            }
            for (QueryRequest request : requests) {

                Map<String, Set<String>> memberInfo = request.getMemberInfo();
                // Each request's member map is cut into sub-maps of at most reportExportPage
                // combinations, with the budget period handled by PageUtil's exclusion.
                List<Map<String, Set<String>>> pages = PageUtil.getPageMapExcludeBp(memberInfo, 0, reportExportPage);
                for (Map<String, Set<String>> sub : pages) {
                    QueryRequest newReq = new QueryRequest();
                    try {
                        // Each page request takes the original request's properties, including the
                        // Options just flagged for export, and then gets its own member map. A
                        // copy failure aborts the whole export.
                        BeanUtils.copyProperties(newReq, request);
                        newReq.setMemberInfo(sub);
                        pageList.add(newReq);
                    } catch (Exception e) {
                        throw new KDBizException(ResManager.loadKDString("报表导出分批执行复制请求参数出错", "AbstractOlapServiceCaller_16", "epm-eb-olap"));
                    }
                }
            }

        } else {
            pageList.addAll(requests);
        }
        RuleTemplateInfo ruleTemplateInfo = new RuleTemplateInfo(modelId, reportId);
        return reportQuery(ruleTemplateInfo, rules, pageList);
    }

    /**
     * 查询底表.
     *
     * @param ruleTemplateInfo 业务规则模板
     * @param rules            规则列表
     * @param requests         查询请求
     * @return 底表数据
     */
    public List<BGCell> reportQuery(RuleTemplateInfo ruleTemplateInfo, List<RuleDto> rules, List<QueryRequest> requests) {
        Long modelId = requests.get(0).getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Stats stats = new Stats("reportQuery");
        List<Long> ruleIds = rules.stream().map(RuleDto::getId).collect(Collectors.toList());
        stats.appendMessage(StrUtils.format("bizruleIds: {},request size: {}", ruleIds, requests.size()));
        // 处理安全问题
        Stats.StatItem statItem = stats.createStatItem(StrUtils.format("filterPermRead,request size: {}", requests.size()));
        // Requests left with no readable scope are removed. If none remain, the call returns an
        // empty list before any rule runs.
        requests = AlgoCalcUtils.filterPermRead(requests, modelCache);
        statItem.close();
        if (requests.isEmpty()) {
            stats.appendMessage("all request is empty");
            log.info(stats.toString("budget-olap-log:"));
            return Collections.emptyList();
        }
        // Turns off rule filtering inside the later calculations, because the rules passed in are
        // already filtered here. It also normalises each request's view map.
        requests.forEach(request -> {
            Options options = request.getOptions();
            if (options == null) {
                options = new Options();
                request.setOptions(options);
            }
            options.setNeedFilterRule(false);
            dealSpecialViewMap(request, modelCache, options);
        });
        for (QueryRequest request : requests) {
            Long datasetId = request.getDatasetId();
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
            // Unlike getFloatMember, a request that fails the dimension check throws here and
            // aborts the whole query.
            OlapManager.getInstance().checkDimension(request.getMemberInfo(),dimensionList);
        }
        List<BGCell> calcCells = Lists.newLinkedList();
        // Sets Report as the audit event on the thread's save context only when none is set, so a
        // caller's event is kept.
        if (OlapContext.getSaveDataContext() == null ||
                OlapContext.getSaveDataContext().getEventEnum() == null) {
            //查询暂时都设置为 report
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Report));
        }
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelId, ParamTreeTypeEnum.BGMD_RULE.getCode());
        for (QueryRequest request : requests) {
            // 找到金额和非金额
            QueryRequest queryRequestMoney = copyMoneyRequest(modelCache, request, true);
            if (queryRequestMoney != null) {
                Stats.StatItem calcLeaf = stats.createStatItem("calc Leaf");
                calcLeafRule(ruleTemplateInfo, rules, modelCache, paramMap, request, queryRequestMoney, calcLeaf);
                calcLeaf.close();

                boolean editnoleafcell = CommonUtils.editNoLeafCell(modelId);
                //审批端不受编辑汇总数参数影响
                boolean approveeditnoleafcell = CommonUtils.approveEditNoLeafCell(modelId);
                // Trace calculation runs when either the edit-summary or the approve-edit-summary
                // parameter is on. It fills non-leaf cells from their rules before the non-leaf
                // pass reads them.
                if (editnoleafcell || approveeditnoleafcell) {
                    Stats.StatItem calcTraceRule = stats.createStatItem("editnoleafcell");
                    calcTraceRule(request, modelCache);
                    calcTraceRule.close();
                }

                Stats.StatItem calcNotLeaf = stats.createStatItem("calc NoLeaf");
                //=======================取非明细规则执行=======================
                List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(queryRequestMoney.getMemberInfo(), rules, LeafFeature.NOTLEAF);
                //================================================================
                calcNotLeaf.append("rule size:"+ruleDtos.size());
                List<BGCell> cells = calcNotLeafRule(ruleTemplateInfo, request, queryRequestMoney, ruleDtos, modelCache);
                calcNotLeaf.close();
                stats.appendMessage(StrUtils.format("result size:{},results sampling:{}", cells.size(), cells.isEmpty() ? "null" : cells.get(0).toString()));
                calcCells.addAll(cells);
            }

            QueryRequest queryRequestNoMoney = copyMoneyRequest(modelCache, request, false);
            if (queryRequestNoMoney != null) {
                List<BGCell> bgCells = OlapManager.getInstance().queryList(queryRequestNoMoney);
                calcCells.addAll(bgCells);
            }
        }

        // With the retryerrorcalc parameter on, previously failed calculations for the model are
        // retried after all requests are processed and before permissions are applied to the
        // results.
        boolean retryerrorcalc = false;
        if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("retryerrorcalc"))) {
            retryerrorcalc = (boolean) paramMap.get("retryerrorcalc");
        }
        if (retryerrorcalc) {
            RuleRetryService.getInstance().retryErrorCalc(modelId, modelCache);
        }

        // 按读权限过滤
        Stats.StatItem statItemPerm = stats.createStatItem(StrUtils.format("filterPermReadRel"));
        // Applies the final per-cell read permission with the first request's dataset to numeric
        // and non-numeric results alike.
        calcCells = AlgoCalcUtils.filterPermRead(calcCells, requests.get(0).getDatasetId(), modelCache);
        statItemPerm.close();
        log.info(stats.toString("budget-olap-log:"));

        return calcCells;
    }

    /**
     * Returns plain query results when every requested member is a leaf. Otherwise it runs the
     * non-leaf rules and saves the changed leaf results with un-aggregated data allowed. It then
     * starts the rule chain on those changes and returns all rule results, including non-leaf
     * cells.
     */
    private List<BGCell> calcNotLeafRule(RuleTemplateInfo ruleTemplateInfo, QueryRequest request, QueryRequest queryRequestMoney, List<RuleDto> ruleDtos, IModelCacheHelper modelCache) {
        log.info("计算非明细规则");
        Long modelId = queryRequestMoney.getModelId();
        Map<String, Long> viewMap = queryRequestMoney.getViewMap();
        Long datasetId = queryRequestMoney.getDatasetId();
        Map<String, Set<String>> memberInfo = queryRequestMoney.getMemberInfo();


        //------------------------根据查询范围判断是否全部为叶子---------------------------
        boolean isLeaf = true;
        // Stops at the first dimension that has any non-leaf member. Members the cache cannot
        // resolve are simply not counted.
        for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> memberNumSet = entry.getValue();
            List<Member> members = modelCache.getMembers(dimNumber, viewMap.get(dimNumber), memberNumSet);

            boolean hasNotLeaf = members.stream().anyMatch(e -> !e.isLeaf());
            if (hasNotLeaf) {
                isLeaf = false;
                break;
            }
        }

        if (isLeaf) {
            log.info("calcNotLeafRule all member is leaf");
            return OlapManager.getInstance().queryList(queryRequestMoney);
        }

        //------------------------------执行规则计算取得结果---------------------------------
        AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelId, datasetId, viewMap, memberInfo, ruleDtos, request.getOptions());
        List<BGCell> bgCells = OlapManager.getInstance().algoCalc(calcRequest);

        // On export the computed cells are returned without writing anything or starting the rule
        // chain.
        if (request.getOptions().getReportExport()) {
            return bgCells;
        }
        //-----------------------------------去掉所有非叶子节点---------------------------------------
        List<BGCell> leafBgCells = bgCells.stream().filter(e -> {
            Map<String, String> memberMap = e.getMemberMap();
            for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                String dimensionNumber = entry.getKey();
                Member member = modelCache.getMember(dimensionNumber, viewMap.get(dimensionNumber), entry.getValue());
                if (member != null && !member.isLeaf()) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());

        // Reads the stored values for the same scope so that only leaf cells whose value differs
        // from storage are saved and chained.
        QueryRequest oldReq = new QueryRequest(modelId, datasetId, memberInfo);
        List<BGCell> oldCells = OlapManager.getInstance().queryList(oldReq);

        //只取发生变化的单元格
        List<BGCell> changeCells = AlgoCalcUtils.getOnlyNewChangeCell(oldCells, leafBgCells, modelCache.getDimensionList(request.getDatasetId()));

        //----------------------------------写入数据------------------------------
        SaveRequest saveRequest = new SaveRequest(modelId, datasetId, changeCells);
        OlapWriteOption writeOption = new OlapWriteOption();
        //非明细数据也需要写入
        writeOption.setSaveUnAggData(true);
        OlapManager.getInstance().saveList(saveRequest, writeOption);

        //-------------------------------------对变化的单元格执行规则链计算----------------------------
        if (!changeCells.isEmpty()) {
            calcChain(ruleTemplateInfo, modelCache, request, changeCells, request.getOptions());
            changeCells.clear();
            String opName = ResManager.loadKDString("规则计算", "AbstractOlapServiceCaller_11", "epm-eb-olap");
            String opDescription = ResManager.loadKDString("报表刷新都适用规则明细单元格变动依赖计算", "AbstractOlapServiceCaller_15", "epm-eb-olap");
            OperationLogUtil.log("bgmd", "eb_bizruleset", opName, opDescription);
        }
        return bgCells;
    }

    /**
     * Runs leaf-feature rules over the leaf part of the numeric scope in dependency order and
     * starts the rule chain on every changed cell. It does nothing when execrulewhenopen is false
     * (default true) or the request is an export.
     */
    private void calcLeafRule(RuleTemplateInfo ruleTemplateInfo, List<RuleDto> rules, IModelCacheHelper modelCache, Map paramMap, QueryRequest request, QueryRequest queryRequestMoney, Stats.StatItem calcLeaf) {
        boolean execRuleWhenOpen = true;
        if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("execrulewhenopen"))) {
            execRuleWhenOpen = (boolean) paramMap.get("execrulewhenopen");
        }

        boolean isNotNeedLeafCalc = request.getOptions().getReportExport();
        if (execRuleWhenOpen && !isNotNeedLeafCalc) {
            // 获得查询区域明细成员
            Map<String, Set<String>> leafMap = getLeafMap(queryRequestMoney, modelCache);
            List<BGCell> changedCells = Lists.newArrayList();
            if (MapUtils.isNotEmpty(leafMap)) {
                //================================提取出叶子种类规则===========================
                //==1 按成员过滤
                List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(leafMap, rules, LeafFeature.LEAF);
                //==end
                calcLeaf.append("rule size:" + ruleDtos.size());

                if (!ruleDtos.isEmpty()) {
                    final Map<String, Long> viewMap = modelCache.getViewsByDataSet(request.getDatasetId());

                    // Kahn-style layering: each pass runs the rules nobody points to, then removes
                    // them. Successors become runnable once all their predecessors are gone.
                    MutableGraph<Long> graph = buildDagGraph(ruleDtos);
                    while (!graph.nodes().isEmpty()) {
                        Set<Long> zeroNodes = graph.nodes().stream().filter(node -> graph.inDegree(node) == 0).collect(Collectors.toSet());
                        // When nodes remain but none has in-degree zero, the remaining rules form
                        // a cycle. They are run together in one calculation and the loop ends.
                        if (zeroNodes.isEmpty()) {
                            List<RuleDto> ruleDtoList = ruleDtos.stream().filter(ruleDto -> graph.nodes().contains(ruleDto.getId())).collect(Collectors.toList());
                            changedCells.addAll(calcRule(ruleDtoList, leafMap, viewMap, queryRequestMoney, request.getOptions(), modelCache));
                            break;
                        }
                        if (CollectionUtils.isNotEmpty(zeroNodes)) {
                            //只执行入度为0的规则
                            request.getOptions().setOnlyCalc(true);
                            List<RuleDto> ruleDtoList = ruleDtos.stream().filter(ruleDto -> zeroNodes.contains(ruleDto.getId())).collect(Collectors.toList());
                            for (RuleDto ruleDto : ruleDtoList) {
                                changedCells.addAll(calcRule(Lists.newArrayList(ruleDto), leafMap, viewMap, queryRequestMoney, request.getOptions(), modelCache));
                                // Removing the node drops its outgoing edges, which is what lowers
                                // the in-degree of its successors for the next pass.
                                graph.removeNode(ruleDto.getId());
                            }
                            request.getOptions().setOnlyCalc(false);


                        }
                    }
                }
                // All changes from every layer go to one rule-chain call, which is followed by an
                // operation log entry.
                if (!changedCells.isEmpty()) {
                    calcChain(ruleTemplateInfo, modelCache, request, changedCells, request.getOptions());
                    changedCells.clear();
                    String opName = ResManager.loadKDString("规则计算", "AbstractOlapServiceCaller_11", "epm-eb-olap");
                    String opDescription = ResManager.loadKDString("报表刷新计算", "AbstractOlapServiceCaller_13", "epm-eb-olap");
                    OperationLogUtil.log("bgmd", "eb_bizruleset", opName, opDescription);
                }
            }

        } else {
            calcLeaf.append("param execrulewhenopen is false,don't need to execute leaf");
        }
    }

    private List<Map<String, Set<String>>> optimizeByEntity(IModelCacheHelper modelCache, Long dataSetId, Map<String, Set<String>> queryMemberMap, RuleDto ruleDto) {
        if (MapUtils.isEmpty(ruleDto.getRightPageMembers())) {
            return Collections.emptyList();
        }
        String formulaString = ruleDto.getFormulaString();
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        parse2RPN.parse();
        BinaryExpr expr = (BinaryExpr) parse2RPN.getExpr();
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);
        String[] dimensionNums = modelCache.getDimensionNums(dataSetId);
        String partDimension = "Entity";
        Set<String> entitySet = queryMemberMap.get(partDimension);
        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);

        int maxSize = 0;
        if (entitySet.size() > 200 || (dimension != null && dimension.getNumber().equals(partDimension))) {
            log.info(ResManager.loadKDString("组织超过200个，换一个维度作为基准", "ExecuteRuleServiceImpl_35", "epm-eb-formplugin"));
            for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
                String dimNumber = entry.getKey();
                int size = entry.getValue().size();
                if (size > 200 || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) || (dimension != null && dimension.getNumber().equals(dimNumber))) {
                    continue;
                }
                if (size > maxSize) {
                    maxSize = size;
                    partDimension = dimNumber;
                    entitySet = entry.getValue();

                }
            }
        }
        Evaluator evaluator = new Evaluator(partDimension, ruleDto, modelCache, dimensionNums, dataSet);
        List<Map<String, Set<String>>> returnCollection = Lists.newArrayListWithExpectedSize(entitySet.size());
        for (String entity : entitySet) {
            evaluator.clearCollect();
            Map<String, Set<String>> partEntityMap = Maps.newHashMap(queryMemberMap);
            partEntityMap.put(partDimension, Sets.newHashSet(entity));


            Map<String, Set<String>> hasTrimMap = expr.analyzeRange(partEntityMap, evaluator);
            if (hasTrimMap == null) {
                returnCollection.add(partEntityMap);
            } else if (hasTrimMap.isEmpty() || (hasTrimMap.size() == 1 && "ignore".equals(hasTrimMap.entrySet().iterator().next().getKey()))) {
                // 范围为空或被忽略时跳过
            } else {
                returnCollection.add(hasTrimMap);
            }
        }
        return returnCollection;
    }

    /**
     * Picks non-leaf rules whose first left-side Metric member has no aggregation and builds their
     * dependency graph over the request scope. It then runs the graph layer by layer on the rule
     * thread pool, each layer finishing before the next starts. Each rule's left members need a
     * non-empty Metric set.
     */
    private void calcTraceRule(QueryRequest request, IModelCacheHelper modelCache) {
        Long bizModelId = modelCache.getBusModelByDataSet(request.getDatasetId());
        List<RuleDto> beMatchRules = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList().stream().filter(e1 -> {
            if (e1.getLeafFeature() == kd.epm.eb.algo.olap.LeafFeature.LEAF) {
                return false;
            }
            Set<String> metSet = e1.getLeftMembers().get(SysDimensionEnum.Metric.getNumber());
            //有汇总的指标，不走底层追溯计算
            if (modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metSet.iterator().next()).hasAgg()) {
                return false;
            }
            return true;
        }).collect(Collectors.toList());
        RuleTraceHelper.RuleTraceContext bizCtx = new RuleTraceHelper.RuleTraceContext(request.getMemberInfo(), beMatchRules, modelCache);
        bizCtx.setViewMap(request.getViewMap());
        bizCtx.setSkipAgg(true);

        RuleTraceHelper.findRuleToGraph(bizCtx);

        MutableGraph<RuleNodeBo> graph = bizCtx.getGraph();

        // 后继指向前驱（前驱是计算依赖）
        MutableGraph<RuleNodeBo> transpose = Graphs.copyOf(Graphs.transpose(graph));


        while (!transpose.nodes().isEmpty()) {
            Set<RuleNodeBo> zeroNodeSet = transpose.nodes().stream().filter(node -> transpose.inDegree(node) == 0).collect(Collectors.toSet());
            final CountDownLatch latch = new CountDownLatch(zeroNodeSet.size());

            // The caller's analysis context is captured once and installed in each pool thread,
            // then cleared in finally so pooled threads do not keep it.
            final AnalysisContext analysisContext = OlapContext.getAnalysisContext();
            for (RuleNodeBo zNode : zeroNodeSet) {

                EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {

                    try {
                        OlapContext.setAnalysisContext(analysisContext);
                        CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
                        calcBizTemplate.setCalcOneRule(true);
                        OlapWriteOption writeOption = new OlapWriteOption();
                        writeOption.setSaveUnAggData(true);
                        calcBizTemplate.setWriteOption(writeOption);
                        calcBizTemplate.doService(zNode.getCalcRequest());
                    } finally {
                        latch.countDown();
                        OlapContext.clearAnalysisContext();
                    }

                });
            }

            try {
                // Blocks until every task of the layer has counted down, whether it succeeded or
                // threw. An interrupt becomes a business exception.
                latch.await();
            } catch (InterruptedException ex) {
                log.error(ex);
                throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。", "RuleGraphService_41","epm-eb-business"));
            }

            // Layer nodes are removed only after the whole layer finished, which exposes the next
            // layer.
            zeroNodeSet.forEach(transpose::removeNode);
        }
    }

    /**
     * Hands changed cells to the remote RuleExecutionService.executeRuleChain under the
     * application id from BCS_SERVICE_APPID. The request's member info must contain at least one
     * Entity member, and the first one becomes the template's current entity.
     */
    private void calcChain(RuleTemplateInfo ruleTemplateInfo, IModelCacheHelper modelCache, QueryRequest request, List<BGCell> changedCells, Options options) {
        Set<String> entityNumberSet = request.getMemberInfo().get(SysDimensionEnum.Entity.getNumber());
        Long currentEntityId = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entityNumberSet.iterator().next()).getId();
        Map<String, Set<String>> templateScope = Maps.newHashMap();
        // The template scope is a separate map filled from the request's members, so the template
        // does not hold the request's own map.
        kd.epm.eb.common.utils.MapUtils.mergeMap(request.getMemberInfo(), templateScope);

        if (ruleTemplateInfo != null) {
            ruleTemplateInfo.setCurrentEntityId(currentEntityId);
            ruleTemplateInfo.setTemplateScope(templateScope);
        }

        RuleExecuteTypeEnum ruleExecuteType = RuleExecuteTypeEnum.REFRESH;
        // Analysis-mode options switch the execution type from REFRESH to ANALYSIS.
        if (options != null && options.getUseAnalysis()) {
            ruleExecuteType = RuleExecuteTypeEnum.ANALYSIS;
        }

        String appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID",  "eb");
        DispatchServiceHelper.invokeBizService("epm", appId, "RuleExecutionService", "executeRuleChain", new Object[]{ruleTemplateInfo, request.getDatasetId(), modelCache.getModelobj().getId(), changedCells, ruleExecuteType.getType(), options});
    }

    /**
     * Runs rules through CalcBizTemplate with change reporting on and returns only the changed
     * cells. For a single rule the scope is narrowed to the rule's left side; for several rules
     * the full leaf map is used.
     */
    private List<BGCell> calcRule(List<RuleDto> ruleDtoList, Map<String, Set<String>> leafMap, Map<String, Long> viewMap, QueryRequest queryRequestMoney, Options options, IModelCacheHelper modelCache) {
        CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
        calcBizTemplate.setReturnChangeData(true);
        Map<String, Set<String>> calcMap = leafMap;

        // Per-dimension intersection. For example, leaf Entity {A,B,C} with rule Entity {B,D}
        // gives {B}. Dimensions the rule does not restrict keep all leaf members, and an empty
        // intersection is kept as an empty set.
        if (ruleDtoList.size() == 1) {
            calcMap = new HashMap<>(leafMap.size());
            //只取规则范围和leafMap的交集
            Map<String, Set<String>> leftMembers = ruleDtoList.get(0).getLeftMembers();
            for (Map.Entry<String, Set<String>> entry : leafMap.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> ruleScope = leftMembers.get(dimNumber);
                if (CollectionUtils.isEmpty(ruleScope)) {
                    calcMap.put(dimNumber, entry.getValue());
                } else {
                    Sets.SetView<String> intersection = Sets.intersection(ruleScope, entry.getValue());
                    calcMap.put(dimNumber, new HashSet<>(intersection));
                }
            }
        }
        AlgoCalcRequest calcRequest = new AlgoCalcRequest(queryRequestMoney.getModelId(), queryRequestMoney.getDatasetId(), viewMap, calcMap, ruleDtoList, options);

        return calcBizTemplate.doService(calcRequest);
    }

    /**
     * Builds a directed graph with one node per rule id and an edge from each rule to every
     * comma-separated successor id. Duplicate ids yield one node.
     */
    public MutableGraph<Long> buildDagGraph(List<RuleDto> ruleDtoList) {
        MutableGraph<Long> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        for (RuleDto ruleDto : ruleDtoList) {
            if (!graph.nodes().contains(ruleDto.getId())) {
                graph.addNode(ruleDto.getId());
            }
        }
        for (RuleDto ruleDto : ruleDtoList) {
            String successors = ruleDto.getSuccessors();
            if (StringUtils.isNotBlank(successors)) {
                for (String su : StringUtils.split(successors, ",")) {
                    long nodeId = Long.parseLong(su);
                    // Only successors present in the list get edges, and self-references are
                    // dropped. For example, rule 5 with "7,5,9" where 9 is absent gives only 5→7.
                    // A non-numeric entry throws NumberFormatException.
                    if (graph.nodes().contains(nodeId) && !ruleDto.getId().equals(nodeId)) {
                        graph.putEdge(ruleDto.getId(), nodeId);
                    }
                }
            }
        }
        return graph;
    }

    /**
     * With no view map, the dataset's views are used and analysis view stays untouched. A supplied
     * map is rebuilt with keys cut at their first underscore, and analysis view is switched on.
     */
    private void dealSpecialViewMap(QueryRequest request, IModelCacheHelper modelCache, Options options) {
        Map<String, Long> viewMap = request.getViewMap();
        if (MapUtils.isEmpty(viewMap)) {
            request.setViewMap(modelCache.getViewsByDataSet(request.getDatasetId()));
        } else {
            Map<String, Long> newViewMap = new HashMap<>(16);
            for (Map.Entry<String, Long> entry : viewMap.entrySet()) {
                String key = entry.getKey();
                // For example, "Entity_2" becomes "Entity". If two keys cut to the same dimension,
                // the one iterated last wins.
                if (key.contains("_")) {
                    String[] s = key.split("_");
                    newViewMap.put(s[0], entry.getValue());
                } else {
                    newViewMap.put(key, entry.getValue());
                }
            }
            request.setViewMap(newViewMap);
            options.setAnalysisView(true);
        }
    }

    /**
     * Returns a copy of the request whose Metric set holds only numeric metrics (isMoney true) or
     * only non-numeric ones. It returns null when no metric of that kind is requested. The request
     * must contain a Metric entry.
     */
    private QueryRequest copyMoneyRequest(IModelCacheHelper modelCache, QueryRequest request, boolean isMoney) {
        Map<String, Set<String>> queryInfo = request.getMemberInfo();
        Set<String> metricNumbers = queryInfo.get(SysDimensionEnum.Metric.getNumber());
        Dimension metricDimension = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
        Set<String> filterSet;
        if (isMoney) {
            filterSet = metricNumbers.stream().filter(metricNumber -> MetricDataTypeEnum.isNumber((metricDimension.getMember(metricNumber).getDatatype()))).collect(Collectors.toSet());
        } else {
            filterSet = metricNumbers.stream().filter(metricNumber -> !MetricDataTypeEnum.isNumber((metricDimension.getMember(metricNumber).getDatatype()))).collect(Collectors.toSet());
        }
        if (CollectionUtils.isEmpty(filterSet)) {
            return null;
        }
        QueryRequest queryRequest = new QueryRequest();
        try {
            BeanUtils.copyProperties(queryRequest, request);
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("copy error.","",""));
        }

        // The member map is rebuilt so that replacing Metric does not change the original request.
        // The other dimensions' sets are shared, not copied.
        Map<String, Set<String>> newMemberInfo = Maps.newHashMapWithExpectedSize(request.getMemberInfo().size());
        request.getMemberInfo().forEach(newMemberInfo::put);
        newMemberInfo.put(SysDimensionEnum.Metric.getNumber(), filterSet);
        queryRequest.setMemberInfo(newMemberInfo);
        return queryRequest;
    }


    /**
     * 保存数据
     *
     * @param ruleTemplateInfo 规则模板
     * @param request          保存请求
     * @return 底表数据
     */
    public List<BGCell> reportSave(RuleTemplateInfo ruleTemplateInfo, SaveRequest request) {

        log.info(StrUtils.format("reportSave,reportId: {},requests: {}",
                ruleTemplateInfo == null ? null : ruleTemplateInfo.getTemplateId(), request.toString()));

        Stats stats = new Stats("reportSave");

        Stats.StatItem doSave = stats.createStatItem("do Save");

        SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
        OlapWriteOption writeOption = new OlapWriteOption();
        writeOption.setValidPerm(request.isValidPerm());

        Long modelId = request.getModelId();
        boolean editnoleafcell = CommonUtils.editNoLeafCell(modelId);
        //审批端不受编辑汇总数参数影响
        boolean approveeditnoleafcell = CommonUtils.approveEditNoLeafCell(modelId);
        if (editnoleafcell || approveeditnoleafcell) {
            writeOption.setSaveUnAggData(true);
        }
        saveBizTemplate.setOlapWriteOption(writeOption);
        List<BGCell> changedCells = saveBizTemplate.doService(request);

        doSave.close();

        Stats.StatItem executeRuleChain = stats.createStatItem("do executeRuleChain");


        // An unchanged save returns an empty list and starts no rule chain.
        if (!changedCells.isEmpty()) {

            String appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID",  "eb");
            DispatchServiceHelper.invokeBizService("epm", appId, "RuleExecutionService", "executeRuleChain", new Object[]{ruleTemplateInfo, request.getDatasetId(), modelId, changedCells, RuleExecuteTypeEnum.DEPEN.getType()});
        }

        executeRuleChain.close();

        log.info(stats.toString("budget-olap-query:"));

        return changedCells;
    }


    /**
     * Builds dimension → leaf members of the requested set, keeping request order. It returns null
     * as soon as any dimension has no leaf, so a scope of only parents in one dimension yields
     * null.
     */
    private Map<String, Set<String>> getLeafMap(QueryRequest request, IModelCacheHelper modelCache) {
        Map<String, Set<String>> leafMap = Maps.newHashMapWithExpectedSize(16);

        Map<String, Long> viewMap = request.getViewMap();
        Map<String, Set<String>> queryInfo = request.getMemberInfo();
        for (Map.Entry<String, Set<String>> entry : queryInfo.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> leafMemberNumbers = new LinkedHashSet<>();
            for (String memberNumber : entry.getValue()) {
                Member mem = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber);
                // Unresolvable members are reported through MemberServiceHelper.memberNotExist; if
                // that returns, the member is left out.
                if (mem == null) {
                    MemberServiceHelper.memberNotExist(dimNumber, memberNumber, viewMap.get(dimNumber));
                }
                if (mem != null && mem.isLeaf()) {
                    leafMemberNumbers.add(memberNumber);
                }
            }
            if (leafMemberNumbers.isEmpty()) {
                return null;
            }
            leafMap.put(dimNumber, leafMemberNumbers);
        }

        return leafMap;
    }



}
