/*
 * Finds the business rule that computes a given cell and builds a display object holding the
 * rule's left cell and each right-hand operand, each with its queried or calculated values.
 * getReportShowBizRuleBo resolves the cell's dataset and business model and scans the cached
 * rules. The first rule whose left-side members and leaf feature match the cell goes to
 * createReportShowBizRuleBo. That method picks a view map, and appendInMemberBo fills the left
 * side by query or rule calculation. Each right item's member scope is resolved and then queried,
 * or evaluated through a reduced one-operand formula. Every query made under an analysis context
 * puts a derived context into the thread-bound OlapContext and clears it in a finally block.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.RealDataType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OlapUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Stateless static helpers; each method rebuilds what it needs from ModelCacheContext, the rule
 * cache and the OLAP services.
 */
public class ShowBizRuleUtils {

    /**
     * Entry point for a fully specified cell keyed by dimension number. The Account entry picks
     * the dataset, so the map must contain an Account member that the model cache can resolve.
     */
    public static ReportShowBizRuleBo getReportShowBizRuleBo(Map<String, String> dimensionAndMemberNumberMap, Long modelIdLong, AnalysisContext analysisContext) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(accountMember.getDatasetId());
        // A partial cell is rejected: if the dataset has 8 dimensions and the map holds 7 entries,
        // the sizes differ and no rule is shown.
        if (dimensionList.size() != dimensionAndMemberNumberMap.size()) {
            return null;
        }
        return getReportShowBizRuleBo(dimensionAndMemberNumberMap, accountMember.getDatasetId(), modelIdLong, analysisContext);
    }

    /**
     * Variant that already knows the dataset. Rules are tested in the order the local rule cache
     * lists them, and the first match wins, so a cell covered by several rules shows only the
     * earliest one.
     */
    public static ReportShowBizRuleBo getReportShowBizRuleBo(Map<String, String> dimensionAndMemberNumberMap, Long dataSetIdLong, Long modelIdLong, AnalysisContext analysisContext) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        String budgetPeriodMemberNumberString = dimensionAndMemberNumberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        // A budget period member number equal to "_" means no rule is looked up for this cell.
        if (StringUtils.isNotBlank(budgetPeriodMemberNumberString) && budgetPeriodMemberNumberString.equals("_")) {
            return null;
        }
        Long busModelIdLong = modelCacheHelper.getBusModelByDataSet(dataSetIdLong);
        List<RuleDto> ruleDtoList = RuleCacheService.getInstance().listRuleFromLocalCache(busModelIdLong).getRuleDtoList();
        // The cell's leaf status is computed once against the business model's views and reused
        // for every rule, because it does not depend on the rule.
        boolean leafBoolean = leafBoolean(dimensionAndMemberNumberMap, modelCacheHelper, busModelIdLong);
        for (RuleDto ruleDto : ruleDtoList) {
            LeafFeature leafFeature = ruleDto.getLeafFeature();
            Map<String, Set<String>> leftDimensionAndMemberNumberMap = ruleDto.getLeftMembers();
            // Matches when every cell member lies in the rule's left-side set for that dimension,
            // and the cell's leaf status agrees with the rule's leaf feature.
            if ( hasRelationBoolean(dimensionAndMemberNumberMap, leftDimensionAndMemberNumberMap, leafBoolean, leafFeature) ) {
                // A rule restricted to leaf cells is passed over when any cell member is one of
                // its dimension's view members. The scan then goes on to later rules instead of
                // returning.
                if (ruleDto.getLeafFeature() == LeafFeature.LEAF && containVirtualMemberBoolean(dimensionAndMemberNumberMap, modelCacheHelper)) {
                    continue;
                }
                // No template id is available from this path, so the left value is computed
                // without template rules.
                return createReportShowBizRuleBo(modelIdLong, null, dimensionAndMemberNumberMap, ruleDto, analysisContext);
            }
        }
        return null;
    }

    /**
     * 判断维度成员组合中是否包含虚拟成员
     *
     * @param dimensionAndMemberNumberMap
     * @param modelCacheHelper
     * @return
     */
    public static boolean containVirtualMemberBoolean(Map<String, String> dimensionAndMemberNumberMap, IModelCacheHelper modelCacheHelper) {
        for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
            // For each dimension key, the set of view-member numbers is rebuilt from the cache and
            // compared by number with the cell's member. The first hit returns true, and an empty
            // map returns false. Every key must be a dimension number known to the cache.
            Set<String> virtualMemberNumberStringSet = modelCacheHelper.getDimension(entry.getKey()).getViewMember().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            if (virtualMemberNumberStringSet.contains(entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order matters: the rule's header fields are copied first, because appendInMemberBo reads
     * the main dimension number back from the bo. If any member in leftMemberMap is an analyze
     * member, per-dimension analyze views are used. Otherwise the left dataset's own views are
     * used.
     */
    public static ReportShowBizRuleBo createReportShowBizRuleBo(Long modelId, Long templateId, Map<String, String> leftMemberMap, RuleDto ruleDto, AnalysisContext analysisContext) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        ReportShowBizRuleBo reportShowBizRuleBo = new ReportShowBizRuleBo();
        reportShowBizRuleBo.setId(ruleDto.getId());
        reportShowBizRuleBo.setName(ruleDto.getName());
        reportShowBizRuleBo.setFormulaString(ruleDto.getFormulaString());
        reportShowBizRuleBo.setNumber(ruleDto.getNumber());
        reportShowBizRuleBo.setMainDimensionNum(modelCacheHelper.getDimension(ruleDto.getMainDimensionId()).getNumber());
        reportShowBizRuleBo.setFunction(ruleDto.getFunctions());
        // This runs a database query on each call rather than reading the rule cache.
        String leftMemberKey = getLeftMemberKey(ruleDto);
        // Throws KDBizException when the Account member cannot be resolved, so a bad cell stops
        // the build here.
        Long leftDataSetId = getCurrentDataSetId(modelCacheHelper, leftMemberMap);
        Map<String, Long> viewMap;
        if (analyzeBoolean(modelId, leftMemberMap)) {
            viewMap = getAnalyzeViewMap(modelCacheHelper, leftMemberMap);
        } else {
            viewMap = modelCacheHelper.getViewsByDataSet(leftDataSetId);
        }
        appendInMemberBo(ruleDto, reportShowBizRuleBo, templateId, modelCacheHelper, leftMemberKey, leftDataSetId, viewMap, leftMemberMap, analysisContext);
        return reportShowBizRuleBo;
    }

    /**
     * Fills the left member bo first and then one bo per right item, in the rule's item order.
     * Values are appended to each bo, so a bo can carry several values when a query returns
     * several cells.
     */
    private static void appendInMemberBo(
            RuleDto ruleDto, ReportShowBizRuleBo reportShowBizRuleBo, Long templateId,
            IModelCacheHelper modelCache, String leftMemberKey,
            Long leftDataSetId, Map<String, Long> viewMap,
            Map<String, String> leftMemberMap, AnalysisContext analysisContext) {

        // Each single left member is wrapped in a one-element set, because the query and
        // convertToBo APIs work on member sets.
        Map<String, Set<String>> leftMemberCollect = leftMemberMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                v -> Sets.newHashSet(v.getValue())));
        // A null item dto marks this bo as the left side, with SUM aggregation and BigDecimal data
        // type.
        ReportShowBizRuleMemberBo leftMemberBo = convertToBo(leftDataSetId, reportShowBizRuleBo.getMainDimensionNum(), modelCache, leftMemberKey, leftMemberCollect, null);

        Long modelId = modelCache.getModelobj().getId();
        // A left cell that is not all leaf members, or that holds an analyze member, has no stored
        // value of its own. It is computed by running the template's rules plus this rule. A pure
        // leaf combination is read by a plain query on its own dataset.
        if (!leafBoolean(modelId, leftMemberBo.getDimNumberToMemberNumber())) {
            List<CellPojo> cellPojo = getCellPojo(modelId, templateId, ruleDto, viewMap
                    , leftMemberBo.getDimToMemMap(), analysisContext);
            if (!cellPojo.isEmpty()) {
                // Only the first returned cell's value is shown for the left side.
                leftMemberBo.addValue(cellPojo.get(0).getValueString());
            }
        } else {
            List<CellPojo> cellPojo = getCellPojo(leftMemberBo.getDimToMemMap(), modelId, leftMemberBo.getDataSetId(), analysisContext);
            if (!cellPojo.isEmpty()) {
                leftMemberBo.addValue(cellPojo.get(0).getValueString());
            }
        }
        reportShowBizRuleBo.setLeftMember(leftMemberBo);

        // The right-member list is replaced, not appended to, so a bo is never filled twice.
        reportShowBizRuleBo.setRightMembers(new ArrayList<>(16));
        List<RuleRightItemDto> ruleRightItemDtoList = ruleDto.getRuleRightItemDto();
        Map<String, Integer> offsetMap = ruleDto.getOffsetMap();
        // Function keys must be unique within one rule, since Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        Map<String, RuleFunction> functionMap = ruleDto.getFunctions().stream().collect(Collectors.toMap(RuleFunction::getFunctionKey, v -> v));
        for (RuleRightItemDto itemDto : ruleRightItemDtoList) {
            // The filtered reference members take priority. Only a null filtered map falls back to
            // the raw reference members; an empty filtered map is used as is.
            Map<String, Set<String>> dimToMemberPair = itemDto.getFilterRefMemberMap();
            if (dimToMemberPair == null) {
                dimToMemberPair = itemDto.getRefMemberMap();
            }
            // The right item may point to an account in another dataset; when it names no account,
            // the left dataset is kept.
            Long currDataSetId = getCurrentDataSetId(modelCache, dimToMemberPair, leftDataSetId);
            Map<String, Set<String>> currMemberMap = analyzeRealMemberMap(modelCache, itemDto, offsetMap, functionMap, currDataSetId, leftMemberMap, dimToMemberPair,
                    leftDataSetId, viewMap);
            ReportShowBizRuleMemberBo rightMemberBo = convertToBo(currDataSetId, reportShowBizRuleBo.getMainDimensionNum(), modelCache, itemDto.getMemberKey(), currMemberMap, itemDto);

            // Aggregated operands cannot be read from one cell. Instead the rule is rewritten so
            // that its right side is only the expression directly enclosing this item. That
            // reduced rule is evaluated at the left cell's coordinates on the left dataset.
            if (AggType.needAlgoCalc(rightMemberBo.getAggType())) {
                try {
                    AlgoCalcRequest request = new AlgoCalcRequest();
                    request.setModelId(modelId);
                    request.setDatasetId(leftDataSetId);

                    // If the item key is not found, or it is the whole right side, the formula
                    // comes back unchanged and the full rule is evaluated.
                    String mockFormulaStr = getMockFormulaString(ruleDto.getFormulaString(), itemDto.getMemberKey());
                    RuleDto mockRuleDto = (RuleDto) new FormulaStrProxyHandler(ruleDto, mockFormulaStr).bind();
                    request.setRules(Lists.newArrayList(mockRuleDto));

                    request.setMemberInfo(leftMemberCollect);
                    request.setViewMap(viewMap);
                    // With an analysis canvas, analysis data is used and algorithmic aggregation
                    // is turned off. The analysis context derived for the left dataset is set on
                    // the thread, and it may be null when the canvas has no dataset for it.
                    if (analysisContext != null) {
                        Options options = new Options();
                        options.setUseAnalysis(true);
                        options.setUseAlgoAgg(false);
                        request.setOptions(options);
                        AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, leftDataSetId);
                        OlapContext.setAnalysisContext(newAnalysisContext);
                    }

                    List<BGCell> bgCells = OlapManager.getInstance().algoCalc(request);
                    List<CellPojo> cellPojo = trans(bgCells);
                    if (!cellPojo.isEmpty()) {
                        rightMemberBo.addValue(cellPojo.get(0).getValueString());
                    }
                } finally {
                    OlapContext.clearAnalysisContext();
                }
            } else {
                // Non-aggregated operands are queried directly on their own dataset, and every
                // returned cell adds one value. Metric members of date type are shown as date
                // strings instead of raw values.
                List<CellPojo> cellPojo = getCellPojo(rightMemberBo.getDimToMemMap(), modelId, rightMemberBo.getDataSetId(), analysisContext);
                if (!cellPojo.isEmpty()) {
                    for (CellPojo pojo : cellPojo) {
                        // The first Metric member in the item's scope decides the formatting for
                        // all returned cells. This lookup is repeated per cell but gives the same
                        // member each time.
                        Optional<String> first = rightMemberBo.getDimToMemMap().get(SysDimensionEnum.Metric.getNumber()).stream().findFirst();
                        if (first.isPresent()) {
                            Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), first.get());
                            if (MetricDataTypeEnum.isDate(member.getDatatype())) {
                                rightMemberBo.addValue(ConvertUtils.toDateString(ConvertUtils.from(pojo.getValueString())));
                            } else {
                                rightMemberBo.addValue(pojo.getValueString());
                            }
                        } else {
                            rightMemberBo.addValue(pojo.getValueString());
                        }
                    }
                }
            }
            reportShowBizRuleBo.getRightMembers().add(rightMemberBo);
        }
    }

    /**
     * 在右侧表达式中查找funKey对应的表达式，取其直接父表达式与左侧表达式组成新公式
     *
     * @param formulaString
     * @param funKey
     * @return
     */
    public static String getMockFormulaString(String formulaString, String funKey) {
        // Null formula or key returns the input unchanged, which leaves the caller's rule formula
        // as is.
        if (formulaString == null || funKey == null) {
            return formulaString;
        }

        // The parsed root is cast to BinaryExpr, so the formula must parse to "left = right" form.
        // Its left side is the target, and its right side is searched.
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        parse2RPN.parse();
        IExpress expr = parse2RPN.getExpr();
        // 在右侧表达式中递归查找funKey对应的表达式
        IExpress right = ((BinaryExpr)expr).getRight();
        // Depth-first, left to right; the first node whose function key or member name equals
        // funKey is used, even if the key occurs again later.
        IExpress currExpress = dfs(right, funKey);
        if (currExpress == null) {
            return formulaString;
        }

        // getParent adds at most one node, the direct parent of the match. For "A = B + C * fn(x)"
        // with key fn, parent holds C * fn(x), and the result is the left side followed by " = "
        // and that parent's text.
        List<IExpress> parent = new ArrayList<>();
        getParent(right, currExpress, parent);
        // An empty list means the match is the right side itself, and the original formula already
        // is the one-operand form.
        if (parent.isEmpty()) {
            return formulaString;
        }

        FormulaVisit formulaVisit = new FormulaVisit();
        FormulaVisitResult leftResult = formulaVisit.visit(((BinaryExpr)expr).getLeft(), new FormulaVisitContext());
        FormulaVisitResult rightResult = formulaVisit.visit(parent.get(0), new FormulaVisitContext());

        return leftResult.getFormulaStr() + " = " + rightResult.getFormulaStr();
    }

    /**
     * Returns true only when express is the target node, compared by reference. The node that
     * receives true from a child adds itself and then returns false. Ancestors higher up therefore
     * never add themselves, and the list ends up holding only the direct parent. Nodes of other
     * expression types are leaves and end the search.
     */
    private static boolean getParent(IExpress express, IExpress needFindExpr, List<IExpress> parent) {
        if (needFindExpr == express) {
            return true;
        }

        if (express instanceof BinaryExpr) {
            if (getParent(((BinaryExpr)express).getLeft(), needFindExpr, parent)
                || getParent(((BinaryExpr)express).getRight(), needFindExpr, parent)) {
                parent.add(express);
            }
        } else if (express instanceof IfExpr) {
            // For conditional expressions the condition is searched before the two branches. The
            // || short-circuits, so a later branch is skipped once the target is found.
            if (getParent(((IfExpr)express).getCondition(), needFindExpr, parent)
                || getParent(((IfExpr)express).getLeft(), needFindExpr, parent)
                || getParent(((IfExpr)express).getRight(), needFindExpr, parent)
            ) {
                parent.add(express);
            }
        } else if (express instanceof AbstractFun && ((AbstractFun)express).getChildren() != null) {
            // The break stops after the first child that is the target, so a function is added at
            // most once.
            for (IExpress child : ((AbstractFun)express).getChildren()) {
                if (getParent(child, needFindExpr, parent)) {
                    parent.add(express);
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first node, in depth-first and left-to-right order, whose function key or member
     * name equals funKey, or null if none matches. funKey must be non-null, since equals is called
     * on it.
     */
    private static IExpress dfs(IExpress express, String funKey) {

        if (express instanceof BinaryExpr) {
            // orElseGet defers the right-hand search, so it only runs when the left subtree has no
            // match.
            return Optional.ofNullable(
                        dfs(((BinaryExpr)express).getLeft(), funKey)).orElseGet(() ->
                        dfs(((BinaryExpr)express).getRight(), funKey)
                    );
        }

        if (express instanceof IfExpr) {
            return Optional.ofNullable(
                    Optional.ofNullable(
                            dfs(((IfExpr)express).getCondition(), funKey)
                    ).orElseGet(() -> dfs(((IfExpr)express).getLeft(), funKey))
            ).orElseGet(() -> dfs(((IfExpr)express).getRight(), funKey));
        }

        if (express instanceof AbstractFun) {
            // A function that matches its own key is returned before its arguments are searched,
            // so the outer of two nested functions with the same key wins.
            if (funKey.equals(((AbstractFun)express).getFunKey())) {
                return express;
            }

            if (((AbstractFun)express).getChildren() != null) {
                for (IExpress child : ((AbstractFun)express).getChildren()) {
                    IExpress ex = dfs(child, funKey);

                    if (ex != null) {
                        return ex;
                    }
                }
            }
        } else if (express instanceof MdxMemberExpr) {
            // A member reference matches by its name, so a right item can also be a bare member
            // reference rather than a function.
            if (funKey.equals(((MdxMemberExpr)express).getName())) {
                return express;
            }
        }

        return null;
    }

    /**
     * Builds the member scope of one right item across every dimension of the item's dataset.
     * Budget period is shifted by the rule's offset for this item. Other dimensions take the
     * item's configured members, or else the left cell's member or the dimension's none member.
     * Dimensions in the skip list are then resolved through the item's referenced rule function.
     */
    private static Map<String, Set<String>> analyzeRealMemberMap(
            IModelCacheHelper modelCache, RuleRightItemDto itemDto, Map<String, Integer> offsetMap, Map<String, RuleFunction> functionMap, Long currDataSetId,
            Map<String, String> leftMemberMap, Map<String, Set<String>> dimToMemberPair,
            Long leftDataSetId, Map<String, Long> viewMap) {
        String memberKey = itemDto.getMemberKey();
        // Offsets are keyed by the item's member key; a missing or zero offset means the left
        // cell's period is kept.
        Integer offsetSize = offsetMap.get(memberKey);
        List<Dimension> currentDimensionList = modelCache.getDimensionList(currDataSetId);
        Map<String, Set<String>> currMemberMap = new HashMap<>(16);

        // A null skip list is treated as empty, so no dimension is sent to function analysis.
        List<String> needAnalyzeDim = LambdaUtils.get(() -> {
            if (itemDto.getSkipDimList() == null) {
                return Collections.<String>emptyList();
            }
            return itemDto.getSkipDimList();
        });

        for (Dimension dimension : currentDimensionList) {
            // With a nonzero offset, the period is the member getMemberOffset returns for the left
            // cell's period and that offset. If no such member exists, the dimension is left out
            // of the scope entirely.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) && offsetSize != null && offsetSize != 0) {
                String memberNumber = leftMemberMap.get(dimension.getNumber());
                Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), memberNumber, offsetSize);
                if (memberOffset != null) {
                    currMemberMap.put(dimension.getNumber(), Sets.newHashSet(memberOffset.getNumber()));
                }
            } else {
                Set<String> memberNumber = dimToMemberPair.get(dimension.getNumber());
                // 过滤规则中未配置的维度，默认填充左侧所在成员
                if (! needAnalyzeDim.contains(dimension.getNumber()) && memberNumber != null) {
                    currMemberMap.put(dimension.getNumber(), new HashSet<>(memberNumber));
                } else {
                    String leftMember = leftMemberMap.get(dimension.getNumber());
                    if (StringUtils.isBlank(leftMember)) {
                        leftMember = dimension.getNoneNumber();
                    }
                    currMemberMap.put(dimension.getNumber(), Sets.newHashSet(leftMember));
                }
            }

            // 分析真实成员组合
            if (needAnalyzeDim.contains(dimension.getNumber())) {
                String refFunctionKey = itemDto.getRefFunctionKey();
                RuleFunction ruleFunction = functionMap.get(refFunctionKey);
                if (ruleFunction != null) {
                    Map<String, Long> currViewMap;
                    // The left view map may hold analyze views, so it is reused only when the item
                    // lives in the same dataset. Otherwise the item dataset's own views are used.
                    if (currDataSetId.equals(leftDataSetId)) {
                        currViewMap = viewMap;
                    } else {
                        currViewMap = modelCache.getViewsByDataSet(currDataSetId);
                    }
                    Set<String> analyzeRealMember = ruleFunction.analyzeRealMember(modelCache, currViewMap, dimension.getNumber(), currMemberMap.get(dimension.getNumber()));
                    // An empty analysis result removes the dimension. convertToBo then sees no
                    // members for it and marks the operand as not traceable back.
                    if (analyzeRealMember.isEmpty()) {
                        currMemberMap.remove(dimension.getNumber());
                    } else {
                        currMemberMap.put(dimension.getNumber(), analyzeRealMember);
                    }
                }
            }
        }
        return currMemberMap;
    }

    /**
     * 转换成带有aggType的bo
     *
     * @param dataSetId
     * @param mainDimensionNum
     * @param modelCache
     * @param memberKey
     * @param memberMap
     * @param ruleRightItemDto
     * @return
     */
    private static ReportShowBizRuleMemberBo convertToBo(Long dataSetId, String mainDimensionNum,
                                                         IModelCacheHelper modelCache, String memberKey,
                                                         Map<String, Set<String>> memberMap, RuleRightItemDto ruleRightItemDto) {
        // The bo's dimension list comes from the dataset, not from memberMap, so dimensions in
        // memberMap outside the dataset are ignored here. They are still kept in dimToMemMap
        // below.
        ReportShowBizRuleMemberBo reportShowBizRuleMemberBo = new ReportShowBizRuleMemberBo();
        reportShowBizRuleMemberBo.setDataSetId(dataSetId);
        reportShowBizRuleMemberBo.setDimensionNums(modelCache.getDimensionNums(dataSetId));
        HashMap<String, String> dimNumberToMemberNumber = new HashMap<>(16);
        // For each dataset dimension: the main dimension's member sets the display name, and the
        // Account member sets the account name only when Account is not the main dimension. Both
        // take an arbitrary element when the set holds several members.
        for (String dimensionNum : reportShowBizRuleMemberBo.getDimensionNums()) {
            Set<String> currentMemberNumberSet = memberMap.get(dimensionNum);
            if (currentMemberNumberSet != null && mainDimensionNum.equals(dimensionNum)) {
                String memberName = modelCache.getMember(dimensionNum, currentMemberNumberSet.iterator().next()).getName();
                reportShowBizRuleMemberBo.setName(memberName);
            } else if (currentMemberNumberSet != null && SysDimensionEnum.Account.getNumber().equals(dimensionNum)) {
                String memberName = modelCache.getMember(dimensionNum, currentMemberNumberSet.iterator().next()).getName();
                reportShowBizRuleMemberBo.setAccountName(memberName);
            }
            // Only single-member dimensions enter the number map. A missing or multi-member
            // dimension, for example Entity with {E1, E2}, makes the whole operand not traceable
            // back.
            if (currentMemberNumberSet != null && currentMemberNumberSet.size() == 1) {
                dimNumberToMemberNumber.put(dimensionNum, currentMemberNumberSet.iterator().next());
            } else {
                reportShowBizRuleMemberBo.setCanTraceBack(false);
            }
        }
        reportShowBizRuleMemberBo.setDimNumberToMemberNumber(dimNumberToMemberNumber);
        reportShowBizRuleMemberBo.setDimToMemMap(memberMap);
        reportShowBizRuleMemberBo.setMemberKey(memberKey);

        // Right items carry the aggregation and data type configured on the rule item. The left
        // side is always SUM and BigDecimal.
        if (ruleRightItemDto != null) {
            reportShowBizRuleMemberBo.setAggType(AggType.getByIndex(ruleRightItemDto.getAggType()));
            reportShowBizRuleMemberBo.setDataType(ruleRightItemDto.getDataType());
        } else {
            reportShowBizRuleMemberBo.setLeft(true);
            reportShowBizRuleMemberBo.setAggType(AggType.SUM);
            reportShowBizRuleMemberBo.setDataType(RealDataType.BigDecimal);
        }
        return reportShowBizRuleMemberBo;
    }

    /**
     * Maps each dimension of the cell to the view to read it from. The base view comes from the
     * dataset of the cell's Account member. An analyze member switches its dimension to the
     * member's analyze view when one exists. Only dimensions present in the cell get an entry, in
     * the cell's iteration order.
     */
    private static Map<String, Long> getAnalyzeViewMap(IModelCacheHelper modelCacheHelper, final  Map<String, String> dimNumberToMemberNumber) {
        Dataset dataset = OlapUtils.getDatasetByAccountMember(modelCacheHelper.getModelobj().getId(), dimNumberToMemberNumber.get(SysDimensionEnum.Account.getNumber()));
        Map<String, Long> baseViewMap = modelCacheHelper.getViewsByDataSetIncludeBase(dataset.getId());
        Map<String, Long> maps = Maps.newLinkedHashMap();
        for (Map.Entry<String, String> entry : dimNumberToMemberNumber.entrySet()) {
            String dimNumber = entry.getKey();
            String memNumber = entry.getValue();
            Long baseViewId = baseViewMap.get(dimNumber);
            // The member is looked up in its base view first, then without a view, so members
            // absent from the base view can still be classed.
            Member member = modelCacheHelper.getMember(entry.getKey(), baseViewId, memNumber);
            if (member == null) {
                member = modelCacheHelper.getMember(dimNumber, memNumber);
            }

            if (member != null && member.isAnalyzeMember()) {
                Long viewId = modelCacheHelper.getAnalyzeMemberViewId(baseViewId, member);
                if (viewId != null) {
                    maps.put(dimNumber, viewId);
                } else {
                    maps.put(dimNumber, baseViewId);
                }
            } else {
                maps.put(dimNumber, baseViewId);
            }
        }

        return maps;
    }

    /**
     * 获取科目成员实际对应的数据集id
     *
     * @param modelCache                  模型缓存辅助类
     * @param dimensionAndMemberNumberMap 维度编码与维度成员编码的map
     * @return
     */
    private static Long getCurrentDataSetId(IModelCacheHelper modelCache, Map<String, String> dimensionAndMemberNumberMap) {
        // Throws KDBizException, with a message that includes the account number, when the cell's
        // Account member is not in the model cache.
        Member accountMemb = modelCache.getMember(SysDimensionEnum.Account.getNumber(), dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
        if (accountMemb == null) {
            throw new KDBizException(ResManager.loadResFormat("获取科目成员%1失败。", "BizRuleOptimizePlugin_2", "epm-eb-formplugin",dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber())));
        }
        return accountMemb.getDatasetId();
    }

    /**
     * Only the first Account member in iteration order decides the dataset. An empty or absent
     * Account set keeps the left dataset.
     */
    private static Long getCurrentDataSetId(IModelCacheHelper modelCache, Map<String, Set<String>> cellScope, Long leftDataSetId) {
        Long currentDataSetId = leftDataSetId;
        Set<String> accountMembers = cellScope.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isNotEmpty(accountMembers)) {
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), accountMembers.iterator().next());
            currentDataSetId = accountMember.getDatasetId();
        }
        return currentDataSetId;
    }

    private static String getLeftMemberKey(RuleDto ruleDto) {
        // Reads the left-side member key from the rule's account rows, using the row flagged
        // isleft for this rule id. getString is called on the result directly, so the rule is
        // expected to have such a row.
        DynamicObject leftObj = QueryServiceHelper.queryOne("eb_bizrulesetacc", "memberkey", new QFilter[]{
                new QFilter("isleft", "=", true),
                new QFilter("ruleid", "=", ruleDto.getId())
        });

        return leftObj.getString("memberkey");
    }

    /**
     * 是不是所有的维度记录都是末级成员
     *
     * @param allDimensionAndMemberNumberMap 维度及对应成员
     * @param modelCacheHelper
     * @param busModelIdLong
     * @return
     */
    public static boolean leafBoolean(Map<String, String> allDimensionAndMemberNumberMap, IModelCacheHelper modelCacheHelper, Long busModelIdLong) {
        for (Map.Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            // Each member is looked up in the business model's view for its dimension. A member
            // that is missing, not a leaf, or an analyze member makes the result false, and an
            // empty map gives true.
            Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(busModelIdLong, entry.getKey());
            Member member = modelCacheHelper.getMember(entry.getKey(), viewIdLong, entry.getValue());
            if (member == null || !member.isLeaf() || member.isAnalyzeMember()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是不是所有的维度记录都是末级成员
     *
     * @param modelIdLong
     * @param allDimensionAndMemberNumberMap
     * @return
     */
    public static boolean leafBoolean(Long modelIdLong, Map<String, String> allDimensionAndMemberNumberMap) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // The business model is derived from the dataset of the Account member, so the map must
        // contain a resolvable Account entry. The check itself is the same as the other overload.
        Dataset dataset = OlapUtils.getDatasetByAccountMember(modelIdLong, allDimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
        Long busModelIdLong = modelCacheHelper.getBusModelByDataSet(dataset.getId());
        for (Map.Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(busModelIdLong, entry.getKey());
            Member member = modelCacheHelper.getMember(entry.getKey(), viewIdLong, entry.getValue());
            if (member == null || !member.isLeaf() || member.isAnalyzeMember()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 维度记录中是否存在分析成员
     *
     * @param modelIdLong
     * @param allDimensionAndMemberNumberMap
     * @return
     */
    public static boolean analyzeBoolean(Long modelIdLong, Map<String, String> allDimensionAndMemberNumberMap) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Dataset dataset = OlapUtils.getDatasetByAccountMember(modelIdLong, allDimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
        Long busModelIdLong = modelCacheHelper.getBusModelByDataSet(dataset.getId());
        for (Map.Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            String dimNumber = entry.getKey();
            String memNumber = entry.getValue();
            // The member is tried in the business model's view first and then without a view. The
            // first analyze member found returns true, and an empty map gives false.
            Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(busModelIdLong, dimNumber);
            Member member = modelCacheHelper.getMember(dimNumber, viewIdLong, memNumber);
            if (member == null) {
                member = modelCacheHelper.getMember(dimNumber, memNumber);
            }
            if (member != null && member.isAnalyzeMember()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断传入的维度维度成员Map所有维度成员形成的组合是否在规则中。
     *
     * @param allDimensionAndMemberNumberMap      所有维度及对应维度成员
     * @param leftDimensionAndMemberNumberMap     规则中左侧所有成员
     * @param leafBoolean
     * @param leafFeature
     * @return
     */
    public static boolean hasRelationBoolean(Map<String, String> allDimensionAndMemberNumberMap,
                                             Map<String, Set<String>> leftDimensionAndMemberNumberMap, Boolean leafBoolean, LeafFeature leafFeature) {
        // The leaf checks sit inside the loop, so an empty cell map returns true whatever the leaf
        // feature is. A LEAF rule rejects a non-leaf cell, and a NOTLEAF rule rejects a leaf cell.
        for (Map.Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            if (!leafBoolean && leafFeature == LeafFeature.LEAF) {
                return false;
            }
            if (leafBoolean && leafFeature == LeafFeature.NOTLEAF) {
                return false;
            }
            // A dimension with no left-side set in the rule matches any member. With left
            // {Account: {A1, A2}}, a cell with Account A3 fails and one with A1 passes.
            Set<String> formulaMemberStringSet = leftDimensionAndMemberNumberMap.get(entry.getKey());
            if (CollectionUtils.isNotEmpty(formulaMemberStringSet) && !formulaMemberStringSet.contains(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 查询维度成员组合对应的单元格数据
     *
     * @param dimensionAndMemberStringSetMap
     * @param modelIdLong
     * @param dataSetId
     * @return
     */
    private static List<CellPojo> getCellPojo(Map<String, Set<String>> dimensionAndMemberStringSetMap, Long modelIdLong,
                                              Long dataSetId, AnalysisContext analysisContext) {

        // Without an analysis context this is a plain stored-value query. With one, the same scope
        // goes through queryByRule with no rules and an empty view map, so only analysis data is
        // read.
        QueryRequest request = new QueryRequest();
        request.setModelId(modelIdLong);
        request.setDatasetId(dataSetId);
        request.setMemberInfo(dimensionAndMemberStringSetMap);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        // When checkDimensionNoError returns true, the query is skipped and an empty list is
        // returned.
        if (OlapManager.getInstance().checkDimensionNoError(dimensionList, dimensionAndMemberStringSetMap)) {
            return Collections.emptyList();
        }

        List<BGCell> bgCellList;
        if (analysisContext == null) {
            bgCellList = OlapCommService.getInstance().queryList(request);
        }
        else {
            try {
                AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, dataSetId);
                OlapContext.setAnalysisContext(newAnalysisContext);
                AlgoCalcRequest algoCalcRequest = buildAnalysisRequest(newAnalysisContext, modelIdLong, dataSetId, Collections.emptyMap(),
                        dimensionAndMemberStringSetMap, Collections.emptyList());

                bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            } finally {
                OlapContext.clearAnalysisContext();
            }
        }

        return trans(bgCellList);
    }

    /**
     * Resolves the canvas dataset for this canvas, box and dataset. It returns a context carrying
     * that dataset's analysis cube id and sequence, or null when the canvas has none for the
     * dataset.
     */
    private static AnalysisContext getAnalysisContext(AnalysisContext analysisContext, long datasetId) {
        Long canvasId = analysisContext.getAnalysisCanvasId();
        Long boxId = analysisContext.getAnalysisBoxId();
        AnalysisCanvasDataset canvasDataset = AnalysisCubeService.getInstance().getAnalysisDataset(canvasId, boxId, datasetId);
        if (canvasDataset != null) {
            return new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasId, boxId, canvasDataset.getSeq());
        }
        return null;
    }

    /**
     * Options that turn on analysis and turn off algorithmic aggregation are set only when a
     * context was found. A null context leaves the request with default options.
     */
    private static AlgoCalcRequest buildAnalysisRequest(AnalysisContext analysisContext, long modelId, long datasetId, Map<String, Long> viewMap,
                                                      Map<String, Set<String>> queryDim, List<RuleDto> requestRules) {
        AlgoCalcRequest request = new AlgoCalcRequest();
        request.setModelId(modelId);
        request.setDatasetId(datasetId);
        request.setRules(requestRules);
        request.setMemberInfo(queryDim);
        request.setViewMap(viewMap);
        if (analysisContext != null) {
            Options options = new Options();
            options.setUseAnalysis(true);
            options.setUseAlgoAgg(false);
            request.setOptions(options);
        }
        return request;
    }

    public static List<CellPojo> getCellPojo(Long modelIdLong, Long templateIdLong, RuleDto ruleDto, Map<String, Long> viewMap,
                                             Map<String, Set<String>> dimensionAndMemberStringSetMap, AnalysisContext analysisContext) {
        // The Account set must be non-empty, and its first member decides the dataset; an empty
        // set returns an empty list.
        Set<String> accountNums = dimensionAndMemberStringSetMap.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isEmpty(accountNums)) {
            return Collections.emptyList();
        }
        Dataset dataset = OlapUtils.getDatasetByAccountMember(modelIdLong, accountNums.iterator().next());
        Long datasetId = dataset.getId();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        if (OlapManager.getInstance().checkDimensionNoError(dimensionList, dimensionAndMemberStringSetMap)) {
            return Collections.emptyList();
        }

        // The rules run are the template's direct rules that pass the scope filter, plus the
        // target rule when it is not one of them. A template rule whose scope misses the cell is
        // dropped even if it is the target rule.
        Set<Long> templateRuleIdLongSet = RuleService.getInstance().getDirectRuleByTempId(templateIdLong);
        // 按规则筛选范围来进行过滤规则
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(null, true, templateRuleIdLongSet);
        ruleDtoList = filterRuleByScope(dimensionAndMemberStringSetMap, ruleDtoList);
        if (!templateRuleIdLongSet.contains(ruleDto.getId())) {
            ruleDtoList.add(ruleDto);
        }

        List<BGCell> bgCellList;
        if (analysisContext == null) {
            AlgoCalcRequest algoCalcRequest;
            // An empty or null view map uses the constructor without views.
            if (MapUtils.isNotEmpty(viewMap)) {
                algoCalcRequest = new AlgoCalcRequest(modelIdLong, datasetId, viewMap, dimensionAndMemberStringSetMap, ruleDtoList);
            } else {
                algoCalcRequest = new AlgoCalcRequest(modelIdLong, datasetId, dimensionAndMemberStringSetMap, ruleDtoList);
            }

            bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
        }
        else {
            try {
                AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, datasetId);
                OlapContext.setAnalysisContext(newAnalysisContext);
                AlgoCalcRequest algoCalcRequest = buildAnalysisRequest(newAnalysisContext, modelIdLong, datasetId, viewMap,
                        dimensionAndMemberStringSetMap, ruleDtoList);

                bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            } finally {
                OlapContext.clearAnalysisContext();
            }
        }
        return trans(bgCellList);
    }

    public static List<CellPojo> getCellPojoList(OlapPojo olapPojo, AnalysisContext analysisContext) {
        Long modelIdLong = olapPojo.getModelIdLong();
        Map<String, Set<String>> dimensionAndMemberNumberSetMap = olapPojo.getDimensionAndMemberNumberSetMap();
        // When only the single-member map is set, it is converted into one-element sets. The
        // result is written back into olapPojo, so later calls on the same pojo reuse it.
        if (dimensionAndMemberNumberSetMap == null) {
            dimensionAndMemberNumberSetMap = new LinkedHashMap<>(16);
            olapPojo.setDimensionAndMemberNumberSetMap(dimensionAndMemberNumberSetMap);
            Map<String, String> dimensionAndMemberNumberMap = olapPojo.getDimensionAndMemberNumberMap();
            for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
                Set<String> memberNumberStringSet = new LinkedHashSet<>(1);
                memberNumberStringSet.add(entry.getValue());
                dimensionAndMemberNumberSetMap.put(entry.getKey(), memberNumberStringSet);
            }
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // The first Account member picks the dataset, so the set map must contain a non-empty
        // Account entry.
        String oneAccountMember = dimensionAndMemberNumberSetMap.get(SysDimensionEnum.Account.getNumber()).iterator().next();
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), oneAccountMember);
        if (accountMember == null) {
            return Collections.emptyList();
        }
        Long dataSetId = accountMember.getDatasetId();

        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);

        // Every dimension of the dataset needs at least one member, or nothing is queried.
        for (Dimension dimension : dimensionList) {
            Set<String> strings = dimensionAndMemberNumberSetMap.get(dimension.getNumber());
            if (CollectionUtils.isEmpty(strings)) {
                return Collections.emptyList();
            }
        }

        Map<String, Long> viewMap = OlapUtils.getViewMap(modelIdLong, oneAccountMember);

        Map<String, Set<String>> memberInfo = new HashMap<>(dimensionList.size());
        Map<String, Long> baseViewMap = modelCacheHelper.getViewsByDataSetIncludeBase(accountMember.getDatasetId());
        dimensionAndMemberNumberSetMap.forEach((dimensionNumberString, memberNumberStringSet) -> {
            // In leaf mode each member is replaced by the leaf members among getAllMembers, with
            // an analyze member first re-read from its analyze view. Members that cannot be found
            // are skipped, and the kept members keep their insertion order.
            if (Boolean.TRUE.equals(olapPojo.getLeafMemberBoolean())) {
                Set<String> finalMemberNumberStringSet = new LinkedHashSet<>(16);
                for (String memberNumberString : memberNumberStringSet) {
                    Member member = modelCacheHelper.getMember(dimensionNumberString, viewMap.get(dimensionNumberString), memberNumberString);
                    if (member == null) {
                        member = modelCacheHelper.getMember(dimensionNumberString, memberNumberString);
                    }

                    if (member == null) {
                        continue;
                    }

                    if (member.isAnalyzeMember()) {
                        Long viewId = modelCacheHelper.getAnalyzeMemberViewId(baseViewMap.get(dimensionNumberString), member);
                        member = modelCacheHelper.getMember(dimensionNumberString, viewId, member.getNumber());
                    }

                    List<Member> memberList = member.getAllMembers();
                    if (CollectionUtils.isEmpty(memberList)) {
                        continue;
                    }

                    for (Member itemMember : memberList) {
                        if (itemMember.isLeaf()) {
                            finalMemberNumberStringSet.add(itemMember.getNumber());
                        }
                    }
                }
                // A dimension that ends up with no leaves is left out, which fails the size check
                // below.
                if (CollectionUtils.isNotEmpty(finalMemberNumberStringSet)) {
                    memberInfo.put(dimensionNumberString, finalMemberNumberStringSet);
                }

            } else {
                if (CollectionUtils.isNotEmpty(memberNumberStringSet)) {
                    memberInfo.put(dimensionNumberString, memberNumberStringSet);
                }
            }
        });

        // If any dimension was dropped, the result is empty rather than a query over fewer
        // dimensions.
        if (memberInfo.size() != dimensionAndMemberNumberSetMap.size()) {
            return Collections.emptyList();
        }

        QueryRequest request = new QueryRequest();
        request.setModelId(modelIdLong);
        request.setDatasetId(dataSetId);
        request.setMemberInfo(memberInfo);

        // When checkDimensionNoError returns true, the query is skipped and an empty list is
        // returned.
        if (OlapManager.getInstance().checkDimensionNoError(dimensionList, memberInfo)) {
            return Collections.emptyList();
        }

        List<BGCell> bgCellList;

        if (analysisContext == null) {
            bgCellList = OlapCommService.getInstance().queryList(request);
        }
        else {
            try {
                AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, dataSetId);
                OlapContext.setAnalysisContext(newAnalysisContext);
                AlgoCalcRequest algoCalcRequest = buildAnalysisRequest(newAnalysisContext, modelIdLong, dataSetId, Collections.emptyMap(),
                        memberInfo, Collections.emptyList());
                bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            } finally {
                OlapContext.clearAnalysisContext();
            }
        }

        return trans(bgCellList);
    }

    /**
     * Converts each cell, in order, into a CellPojo with its member map and its value turned into
     * a string by ObjUtils. An empty input gives an empty, non-null list.
     */
    @NotNull
    private static List<CellPojo> trans(List<BGCell> bgCellList) {
        List<CellPojo> cellPojoList = new ArrayList<>(16);
        for (BGCell bgCell : bgCellList) {
            CellPojo cellPojo = new CellPojo();
            cellPojo.setDimensionAndMemberStringMap(bgCell.getMemberMap());
            cellPojo.setValueString(ObjUtils.getString(bgCell.getValue()));
            cellPojoList.add(cellPojo);
        }
        return cellPojoList;
    }

    /**
     * 根据规则筛选范围来进行过滤规则
     *
     * @param queryInfoScope
     * @param rules
     * @return
     */
    public static List<RuleDto> filterRuleByScope(Map<String, Set<String>> queryInfoScope, List<RuleDto> rules) {
        // Keeps a rule only when, for every dimension in its left members, the query scope shares
        // at least one member. For example, left {Account: {A1}} with query {Account: {A1, A2}}
        // passes, while a query with no Account entry fails. A rule with no left members always
        // passes, and the input order is kept.
        List<RuleDto> newRules = Lists.newArrayListWithExpectedSize(rules.size());
        for (RuleDto rule : rules) {
            boolean checked = true;
            Map<String, Set<String>> leftRefMembers = rule.getLeftMembers();
            for (Map.Entry<String, Set<String>> entry : leftRefMembers.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> leftMembers = entry.getValue();
                Set<String> queryMembers = queryInfoScope.get(dimNumber);
                Set<String> intersection = Sets.newHashSet();
                if (queryMembers != null) {
                    // Sets.intersection returns a live view, and only its emptiness is tested
                    // here.
                    intersection = Sets.intersection(leftMembers, queryMembers);
                }
                if (intersection.isEmpty()) {
                    checked = false;
                    break;
                }
            }
            if (checked) {
                newRules.add(rule);
            }
        }

        return newRules;
    }
}
