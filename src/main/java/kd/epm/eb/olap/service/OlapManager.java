/*
 * Single shared entry point for multidimensional data: checking scopes, reading stored cells, rule
 * calculation, writing cells and Shrek sandboxes. Reading and saving go through OlapServiceCaller
 * with a request built from the model cache. Rule calculation instead builds an in-process
 * OlapEngine from the same schema and fact input, runs one MDX select over the whole scope, and
 * overlays each rule's results on it in rule order. An analysis context on OlapContext switches
 * calculation input and saving to the sandbox cube named from that context's sequence.
 */
package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.OlapEngine;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.query.kd.KDDataQueryThread;
import kd.epm.eb.olap.impl.query.kd.param.ParamConfig;
import kd.epm.eb.olap.impl.query.kd.param.ParamManager;
import kd.epm.eb.olap.impl.query.param.DatasetParameter;
import kd.epm.eb.olap.impl.query.param.QueryParameter;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.impl.utils.OlapCommandInfo;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * 多维数据服务：范围校验、查询、规则计算（OLAP 引擎按单元格求规则右式）、写入、分析沙盘
 */
public class OlapManager {

    private static final String ENTITY = SysDimensionEnum.Entity.getNumber();

    private static final OlapManager INSTANCE = new OlapManager();

    public static OlapManager getInstance() {
        return INSTANCE;
    }

    /** 范围须含数据集的每个维度，且成员不为空 */
    public void checkDimension(Map<String, Set<String>> memberInfo, List<Dimension> dimensions) {
        // Dimensions are checked in dataset order and the first missing or empty one throws; extra
        // dimensions in memberInfo are ignored, and an empty dimension list always passes.
        for (Dimension dim : dimensions) {
            Set<String> members = memberInfo == null ? null : memberInfo.get(dim.getNumber());
            if (members == null || members.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("数据查询错误，查询范围缺少维度“%1”的成员。", "OlapManager_0", "epm-eb-olap", dim.getNumber()));
            }
        }
    }

    /** 范围不可用时为 true */
    public boolean checkDimensionNoError(List<Dimension> dimensions, Map<String, Set<String>> memberInfo) {
        // Only KDBizException is turned into true; any other exception still propagates.
        try {
            checkDimension(memberInfo, dimensions);
            return false;
        } catch (KDBizException e) {
            return true;
        }
    }

    /** 范围内有值的单元格（非明细成员为汇总值），可修改的列表 */
    public List<BGCell> queryList(QueryRequest request) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(request.getModelId());
        Long ds = request.getDatasetId();
        List<Dimension> dims = cache.getDimensionList(ds);
        checkDimension(request.getMemberInfo(), dims);
        List<BGCell> cells = new ArrayList<>();
        for (IKDCell c : new OlapServiceCaller().queryByRead(olapRequest(cache, request.getModelId(), ds, dims, request.getMemberInfo(), request.getViewMap()))) {
            Map<String, String> memberMap = new LinkedHashMap<>();
            // Member numbers are mapped to dimensions by position in dataset dimension order.
            String[] numbers = c.getMeta().getNumber();
            for (int i = 0; i < dims.size(); i++) {
                memberMap.put(dims.get(i).getNumber(), numbers[i]);
            }
            cells.add(new BGCell(memberMap, c.getValue() == null ? null : c.getValue().getValue()));
        }
        return cells;
    }

    /**
     * 规则计算：范围内单元格的值（OLAP 引擎读存储的数据，非明细为汇总值），其中落在规则左侧范围、符合叶子特性的单元格
     * 取规则右式按该单元格求出的值。右式为空而原单元格有值时返回空值单元格。
     */
    public List<BGCell> algoCalc(AlgoCalcRequest request) {
        Long ds = request.getDatasetId();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(request.getModelId());
        List<Dimension> dims = cache.getDimensionList(ds);
        checkDimension(request.getMemberInfo(), dims);
        // An absent or empty view map falls back to the dataset's own views.
        Map<String, Long> views = request.getViewMap() == null || request.getViewMap().isEmpty() ? cache.getViewsByDataSet(ds) : request.getViewMap();
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        for (Dimension dim : dims) {
            // Scope is copied per dataset dimension, so later edits do not touch the request and
            // dimensions outside the dataset are dropped.
            scope.put(dim.getNumber(), new LinkedHashSet<>(request.getMemberInfo().get(dim.getNumber())));
        }
        String metric = SysDimensionEnum.Metric.getNumber();
        if (scope.containsKey(metric)) {
            // Only numeric metric members can be calculated: with one numeric and one text metric
            // only the numeric one stays, and with none left nothing is calculated.
            scope.get(metric).removeIf(m -> cache.getMember(metric, m) == null || !MetricDataTypeEnum.isNumber(cache.getMember(metric, m).getDatatype()));
            if (scope.get(metric).isEmpty()) {
                return new ArrayList<>();
            }
        }
        List<RuleDto> rules = request.getRules() == null ? Collections.emptyList() : request.getRules();
        // 引擎的输入：范围加上右式引用的成员
        Map<String, Set<String>> refs = new HashMap<>();
        // Copies, so adding referenced members does not widen the output scope.
        scope.forEach((d, s) -> refs.put(d, new LinkedHashSet<>(s)));
        for (RuleDto rule : rules) {
            if (rule.getRightMembers() != null) {
                rule.getRightMembers().values().forEach(item -> item.forEach((d, s) -> {
                    // Only dataset dimensions are extended; right-side references to other
                    // dimensions and null member sets are skipped.
                    if (refs.containsKey(d) && s != null) {
                        refs.get(d).addAll(s);
                    }
                }));
            }
        }
        // The engine is loaded with refs rather than scope, so right-hand formulas can read cells
        // outside the output scope.
        OlapEngine engine = engine(cache, request.getModelId(), ds, dims, views, refs);
        // Engine cells are mapped back through short numbers; Collectors.toMap throws
        // IllegalStateException if two dataset dimensions share a short number.
        Map<String, String> dimByShort = dims.stream().collect(Collectors.toMap(Dimension::getShortNumber, Dimension::getNumber));
        // Keys are whole member maps, and map equality ignores entry order; a later put for the
        // same cell replaces the value but keeps its first position.
        Map<Map<String, String>, BGCell> out = new LinkedHashMap<>();
        StringBuilder mdx = new StringBuilder("SELECT NON EMPTY ");
        for (Dimension dim : dims) {
            // "SELECT NON EMPTY " is 17 characters, so the first dimension opens with "{" and
            // later ones with "*{", forming a cross join, e.g. {[E].[A],[E].[B]}*{[AC].[X]} for
            // dimensions with short numbers E and AC.
            mdx.append(mdx.length() > 17 ? "*{" : "{").append(scope.get(dim.getNumber()).stream()
                    .map(m -> "[" + dim.getShortNumber() + "].[" + m + "]").collect(Collectors.joining(","))).append('}');
        }
        // The base pass puts every non-empty cell of the scope into out before any rule runs.
        for (Cell c : engine.execute(mdx.append(" ON COLUMNS FROM BudgetCube").toString())) {
            BGCell cell = toCell(c, dimByShort);
            out.put(cell.getMemberMap(), cell);
        }
        // Rules run in list order, and a later rule's result for a cell overwrites an earlier one
        // in out.
        for (RuleDto rule : rules) {
            Map<String, Set<String>> calcScope = new LinkedHashMap<>();
            for (Dimension dim : dims) {
                Set<String> s = new LinkedHashSet<>(scope.get(dim.getNumber()));
                Set<String> left = rule.getLeftMembers() == null ? null : rule.getLeftMembers().get(dim.getNumber());
                // A dimension the left side does not name keeps the whole scope; otherwise only
                // members in both are calculated, and the set is keyed by short number for the
                // engine.
                if (left != null) {
                    s.retainAll(left);
                }
                calcScope.put(dim.getShortNumber(), s);
            }
            // An empty intersection in any dimension means the rule targets nothing in scope.
            if (calcScope.values().stream().anyMatch(Set::isEmpty)) {
                continue;
            }
            Parse2RPN parser = new Parse2RPN(rule.getFormulaString());
            parser.parse();
            // The formula must parse to a binary expression with a member expression on its left;
            // anything else fails these casts with ClassCastException.
            BinaryExpr expr = (BinaryExpr) parser.getExpr();
            Environment env = new Environment(cache, rule, ds);
            env.setAnalyzeViewMap(views);
            String left = ((MdxMemberExpr) expr.getLeft()).toLeftMdx(env);
            // The ${account} placeholder becomes the account dimension's current member, so the
            // right side is evaluated per account of the target cell.
            String right = expr.getRight().toMdx(env).replace("${account}", "`" + SysDimensionEnum.Account.getShortNumber() + "`.CurrentMember");
            LeafFeature feature = rule.getNewLeafFeature() == null ? LeafFeature.ALL : rule.getNewLeafFeature();
            for (Cell c : engine.calc(calcScope, left, right)) {
                BGCell cell = toCell(c, dimByShort);
                boolean leaf = isLeaf(cache, views, cell.getMemberMap());
                // Skips results on the wrong leaf side for the rule's feature, and null results
                // for cells absent from out, i.e. with neither a base value nor an earlier rule's
                // result.
                if (feature == LeafFeature.LEAF && !leaf || feature == LeafFeature.NOTLEAF && leaf || cell.getValue() == null && !out.containsKey(cell.getMemberMap())) {
                    continue;
                }
                out.put(cell.getMemberMap(), cell);
            }
        }
        return new ArrayList<>(out.values());
    }

    /**
     * A cell is a leaf only if no member found in the cache is a non-leaf; members not found are
     * ignored and an empty map counts as a leaf, so a parent organization with a leaf account is
     * not a leaf.
     */
    static boolean isLeaf(IModelCacheHelper cache, Map<String, Long> views, Map<String, String> memberMap) {
        for (Map.Entry<String, String> e : memberMap.entrySet()) {
            Member m = cache.getMember(e.getKey(), views == null ? null : views.get(e.getKey()), e.getValue());
            if (m != null && !m.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    private static BGCell toCell(Cell c, Map<String, String> dimByShort) {
        Map<String, String> memberMap = new LinkedHashMap<>();
        for (kd.epm.eb.algo.olap.Member m : c.getMemberContext()) {
            memberMap.put(dimByShort.getOrDefault(m.getDimension().getName(), m.getDimension().getName()), m.getName());
        }
        return new BGCell(memberMap, c.getValue());
    }

    /**
     * members must hold a set for every dataset dimension, otherwise building the filter throws
     * NullPointerException.
     */
    private static IKDOlapRequest olapRequest(IModelCacheHelper cache, Long modelId, Long ds, List<Dimension> dims, Map<String, Set<String>> members, Map<String, Long> views) {
        SelectCommandInfo command = new SelectCommandInfo();
        for (Dimension dim : dims) {
            command.addDims(dim.getNumber());
            command.addFilter(dim.getNumber(), members.get(dim.getNumber()).toArray(new String[0]));
        }
        return KDOlapRequestUtils.of(cache, modelId, cache.getBusModelByDataSet(ds), ds, null,
                new OlapCommandInfo[] {OlapCommandInfo.of(null, command)}, views, false);
    }

    /** 与查询相同地构造引擎输入（schema、维度表、事实表）；事实取范围内的组织及其下级，分析画布或 Shrek 启用时取 Shrek 立方体 */
    private OlapEngine engine(IModelCacheHelper cache, Long modelId, Long ds, List<Dimension> dims, Map<String, Long> views, Map<String, Set<String>> members) {
        // Minimal cube that gives the parameter manager and config the model id and cache.
        IKDCube cube = new IKDCube() {
            @Override
            public Long getId() {
                return modelId;
            }

            @Override
            public IModelCacheHelper getModelCache() {
                return cache;
            }
        };
        IKDOlapRequest request = olapRequest(cache, modelId, ds, dims, members, views);
        ParamManager manager = ParamManager.get().initParams(cube, request);
        Set<Member> orgs = new LinkedHashSet<>();
        // Collects each scoped organization together with what getAllMembers returns for it;
        // numbers unknown in the entity view are skipped.
        for (String number : members.get(ENTITY)) {
            Member org = cache.getMember(ENTITY, views.get(ENTITY), number);
            if (org != null) {
                orgs.addAll(org.getAllMembers());// 引擎中组织不汇总：非明细组织的事实由事实表按闭包汇总读入
            }
        }
        AnalysisContext ctx = OlapContext.getAnalysisContext();
        // An analysis context takes precedence and reads its sandbox; otherwise a started Shrek
        // reads the dataset's cube, and null selects the fact-table path.
        Dataset shrek = ctx != null ? new Dataset(ds, ShrekOlapUtils.getSandboxName(ctx.getSeq()))
                : ShrekOlapServiceHelper.isStartShrek() ? cache.getDataSet(ds) : null;
        ParamConfig config = new CalcParamConfig(manager, cube, orgs, shrek);
        QueryParameter param = new QueryParameter();
        DatasetParameter dsParam = new DatasetParameter(cube, ds).builder(request);
        return new OlapEngine(config.getSchema(param, dsParam), config.getSchemaParam(param, dsParam, request), config.getSchemaConfig(request));
    }

    /** 规则计算的事实输入：分析画布或 Shrek 启用时扫描 Shrek 立方体，否则与查询相同地读事实表 */
    private static class CalcParamConfig extends KDDataQueryThread.FactParamConfig {
        /**
         * Cube to scan; null keeps the superclass fact-table input.
         */
        private final Dataset shrek;

        CalcParamConfig(ParamManager manager, IKDCube cube, Collection<Member> orgs, Dataset shrek) {
            super(manager, cube, orgs);
            this.shrek = shrek;
        }

        @Override
        protected List<Input> getCubeInputs(QueryParameter parameter, DatasetParameter datasetParam, IKDOlapRequest request) {
            if (shrek == null) {
                return super.getCubeInputs(parameter, datasetParam, request);
            }
            RowMeta meta = getCubeMeta(datasetParam.getDimension());
            List<Input> inputs = new ArrayList<>();
            List<Dimension> dims = datasetParam.getDimension();
            List<Object[]> rows = new ArrayList<>();
            ShrekOlapServiceHelper.scan(cube.getModelCache().getModelobj(), shrek, Collections.emptyMap(), (opts, value) -> {
                // Each scanned value becomes a row of one member id per dataset dimension in
                // dataset order, with the value last; a dimension missing from the scan options or
                // an unknown member gives a null id, and only the first listed member is used.
                Object[] row = new Object[dims.size() + 1];
                for (int i = 0; i < dims.size(); i++) {
                    List<String> o = opts.get(dims.get(i).getNumber());
                    Member m = o == null ? null : cube.getModelCache().getMember(dims.get(i).getNumber(), o.get(0));
                    row[i] = m == null ? null : m.getId();
                }
                row[dims.size()] = value;
                // Index of the entity dimension in the row, or negative when the dataset has none.
                int org = dims.indexOf(cube.getModelCache().getDimension(ENTITY));
                // Without an entity dimension, decimal values are added once as scanned and other
                // values are dropped.
                if (org < 0 && value instanceof BigDecimal) {
                    rows.add(row);
                }
                Member m = org < 0 || row[org] == null ? null : cube.getModelCache().getMember(ENTITY, (Long) row[org]);
                // Walks from the row's organization up its parents: the row's own organization
                // always gets a copy and each ancestor only if it is in orgs, so 5 at C under B
                // under A gives (C,5) plus (B,5) and (A,5) for those in orgs. Non-decimal values
                // and rows with no known organization add nothing.
                for (; value instanceof BigDecimal && m != null; m = m.getParent()) {// 引擎中组织不汇总：上级组织各得一行
                    if (row[org].equals(m.getId()) || orgs.contains(m)) {
                        Object[] r = row.clone();
                        r[org] = m.getId();
                        rows.add(r);
                    }
                }
            });
            // Rows are gathered eagerly during the scan, and every open returns a new DataSet over
            // the same list.
            inputs.add(new Input() {
                @Override
                public RowMeta getRowMeta() {
                    return meta;
                }

                @Override
                public DataSet open() {
                    return new DataSet(meta, rows);
                }
            });
            return inputs;
        }
    }

    /** 写入单元格（值为空即清除）；按选项跳过非明细单元格与无写权限的单元格；分析画布中写入其沙盘。返回写入的单元格 */
    public List<BGCell> saveList(SaveRequest request, OlapWriteOption option) {
        List<BGCell> saved = new ArrayList<>();
        // Null or empty input writes nothing and returns an empty list.
        if (request.getCells() == null || request.getCells().isEmpty()) {
            return saved;
        }
        Long modelId = request.getModelId(), ds = request.getDatasetId();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Long busModelId = cache.getBusModelByDataSet(ds);
        String[] dimNums = cache.getDimensionNums(ds);
        // Write permission is checked only when an option asks for it; a null option skips the
        // check.
        IMemberPermCache perm = option != null && option.isValidPerm() ? MemberPermCacheServiceHelper.build(UserUtils.getUserId(), modelId, busModelId, dimNums) : null;
        Map<String, Long> views = cache.getViewsByDataSet(ds);
        List<IKDCell> cells = new ArrayList<>();
        List<Object[]> boxCells = new ArrayList<>();
        for (BGCell c : request.getCells()) {
            String[] key = new String[dimNums.length];
            // Non-leaf cells are accepted only when the option allows saving aggregated data; a
            // null option requires a leaf.
            boolean ok = option != null && option.isSaveUnAggData() || isLeaf(cache, views, c.getMemberMap());
            for (int i = 0; i < key.length && ok; i++) {
                key[i] = c.getMemberMap().get(dimNums[i]);
                // The key is built in dataset dimension order; each member must exist in the
                // dataset's view and, when checked, be writable, and the first failure ends the
                // loop and drops the cell.
                ok = cache.getMember(dimNums[i], views.get(dimNums[i]), key[i]) != null && (perm == null || perm.hasWritePerm(dimNums[i], key[i]));
            }
            Object v = c.getValue();
            if (ok) {
                saved.add(c);
                // The sandbox list keeps the raw value, while the OLAP cell converts null and
                // numbers to decimal and other values to text.
                boxCells.add(new Object[] {key, v});
                cells.add(v == null || v instanceof Number ? KDCell.of(key, ConvertUtils.toDecimal(v)) : KDCell.of(key, v.toString()));
            }
        }
        AnalysisContext ctx = OlapContext.getAnalysisContext();
        if (ctx != null) {
            // In an analysis context the cells go only to the sandbox, and try-with-resources
            // closes the saver even when no cell was accepted.
            try (IShrekSave save = ShrekOlapServiceHelper.saveData(cache.getModelobj(), new Dataset(ds, ShrekOlapUtils.getSandboxName(ctx.getSeq())), dimNums, null)) {
                boxCells.forEach(c -> save.add((String[]) c[0], c[1]));
            }
        } else if (!cells.isEmpty()) {
            // Outside a sandbox the service is called only when at least one cell was accepted.
            new OlapServiceCaller().save(KDOlapRequestUtils.of(UserUtils.getUserId(), modelId, busModelId, ds, cells));
        }
        // Returns the accepted input cells themselves, in input order.
        return saved;
    }

    /** 建沙盘：Shrek 中以沙盘名建立立方体，存数据集立方体的数据 */
    public void createSandbox(long modelId, long datasetId, String sandboxName) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        ShrekOlapServiceHelper.createSandbox(cache.getModelobj(), cache.getDataSet(datasetId), sandboxName);
    }

    public void dropSandbox(Long modelId, Long datasetId, String sandboxName) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        ShrekOlapServiceHelper.dropSandbox(cache.getModelobj(), cache.getDataSet(datasetId), sandboxName);
    }
}
