/*
 * Runs the value query for one batch of organizations. doQuery reads the dataset-to-fact-table
 * map, resolves the batch's org members in the entity view, and handles each dataset in turn. Each
 * dataset is either read through Shrek, or an OlapEngine is built over fact-table inputs and one
 * MDX runs per query that has members. Cells from all datasets go into one CubeDataResult, which
 * ends with result set to 1. FactParamConfig supplies the engine inputs, one per fact table and
 * org.
 */
package kd.epm.eb.olap.impl.query.kd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.OlapEngine;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.query.kd.mdx.MdxStrategy;
import kd.epm.eb.olap.impl.query.kd.param.ParamConfig;
import kd.epm.eb.olap.impl.query.kd.param.ParamManager;
import kd.epm.eb.olap.impl.query.param.DatasetParameter;
import kd.epm.eb.olap.impl.query.param.QueryParameter;
import kd.epm.eb.olap.impl.query.queryData.AbstractDataQueryBase;

/** 一批组织的数值查询：按数据集构造 schema 与事实表输入，逐个查询条件执行 MDX */
public class KDDataQueryThread extends AbstractDataQueryBase {
    /**
     * Source of the JSON parameters DATA_FACT_TABLES and DATA_FACT_ACCOUNT, read by both the query
     * and FactParamConfig.
     */
    private final ParamManager manager;

    public KDDataQueryThread(QueryParameter parameter, IKDCube cube, IKDOlapRequest request, ParamManager manager) {
        super(parameter, cube, request);
        this.manager = manager;
    }

    @Override
    protected CubeDataResult doQuery() {
        CubeDataResult result = new CubeDataResult();
        QueryParameter param = getParameter();
        param.getStats().addInfo("begin olap query thread. orgs = " + param.getRefOrgUnits());
        JSONObject tables = JSON.parseObject(manager.getParamValue("DATA_FACT_TABLES"));
        Dimension orgDim = getCube().getModelCache().getDimension(SysDimensionEnum.Entity.getNumber());
        Long viewId = getRequest().getOlapQuery().getViews().get(SysDimensionEnum.Entity.getNumber());
        // A null org list becomes empty, which leaves FactParamConfig with no inputs.
        List<Member> orgs = param.getRefOrgUnits() == null ? Collections.emptyList()
                : param.getRefOrgUnits().stream().map(n -> orgDim.getMember(viewId, n)).collect(Collectors.toList());
        // 数据集id -> 事实表（JSON 的数值键读出为数值）
        for (Map.Entry<?, ?> ds : tables == null ? Collections.<Object, Object>emptyMap().entrySet() : ((Map<?, ?>) tables).entrySet()) {
            // The key goes through String.valueOf, so a numeric or a text key both yield the
            // dataset id.
            DatasetParameter dsParam = new DatasetParameter(getCube(), Long.valueOf(String.valueOf(ds.getKey()))).builder(getRequest());
            // With Shrek started, every dataset is read that way and no engine is built.
            if (ShrekOlapServiceHelper.isStartShrek()) {
                queryShrek(dsParam, result);
                continue;
            }
            // A new config and engine for each dataset, since schema and inputs depend on the
            // dataset's dimensions.
            ParamConfig config = new FactParamConfig(manager, getCube(), orgs);
            OlapEngine engine = new OlapEngine(config.getSchema(param, dsParam), config.getSchemaParam(param, dsParam, getRequest()),
                    config.getSchemaConfig(getRequest()));
            MdxStrategy strategy = new MdxStrategy(getCube(), config.getProperties(), config);
            for (IKDQuery query : getRequest().getOlapQuery().getQueries()) {
                // Skips a query when any dimension has no member left after dropping ignored ones.
                if (!hasMembers(query, false)) {
                    continue;
                }
                String mdx = strategy.transMdx(param, query, getRequest().getOlapQuery().getRelation());
                param.getStats().addInfo("mdx = " + mdx);
                for (Cell cell : engine.execute(mdx)) {
                    // Cells with a null value are left out before conversion.
                    IKDCell kdCell = cell.getValue() == null ? null : KDCell.of(cell, dsParam.getDimension(), null);
                    if (kdCell != null) {
                        result.getCells().add(kdCell);
                    }
                }
            }
        }
        result.setResult(1);
        param.getStats().addInfo("end olap query thread. cells = " + result.getCells().size());
        getLog().info(param.getStats().toString());
        return result;
    }

    /** Shrek：按数据集维度读 FMONEY，非叶子成员由引擎按叶子汇总；文本、日期、枚举也存在 Shrek 中，叶子查询时一并读取 */
    private void queryShrek(DatasetParameter dsParam, CubeDataResult result) {
        IModelCacheHelper helper = getCube().getModelCache();
        // For leaf queries, ignored members are kept in both the member check and the filters.
        boolean withIgnored = getParameter().isLeaf();
        for (IKDQuery query : getRequest().getOlapQuery().getQueries()) {
            if (!hasMembers(query, withIgnored)) {
                continue;
            }
            SelectCommandInfo command = new SelectCommandInfo();
            // Selects every dimension of the dataset but only one measure, the money field.
            command.addDims(dsParam.getDimension().stream().map(Dimension::getNumber).toArray(String[]::new));
            command.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            for (kd.epm.eb.common.model.Dimension dim : query.getDimension()) {
                // Filters come from the query's members; ignored ones are dropped unless
                // withIgnored is set.
                command.addFilter(dim.getNumber(), dim.getMembers().stream().filter(m -> withIgnored || !m.isIgnore()).map(m -> m.getNumber()).toArray(String[]::new));
            }
            // try-with-resources closes the reader even if conversion throws.
            try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(helper.getModelobj(), helper.getDataSet(dsParam.getDatasetId()), command, getParameter().getStats())) {
                while (reader.hasNext()) {
                    // Null results from the conversion are skipped.
                    IKDCell cell = KDCell.of(reader.next(), true);
                    if (cell != null) {
                        result.getCells().add(cell);
                    }
                }
            }
        }
    }

    /** 每个维度都有要读的成员：withIgnored 为 false 时只算不忽略（非文本类）的成员 */
    private static boolean hasMembers(IKDQuery query, boolean withIgnored) {
        // Every dimension needs at least one qualifying member; a query with no dimensions passes
        // because allMatch is then true.
        return query.getDimension().stream().allMatch(d -> d.getMembers().stream().anyMatch(m -> withIgnored || !m.isIgnore()));
    }

    /** 事实表输入：数据集的每个事实表 × 每个组织一段 SQL（查询与规则计算 OlapManager 共用） */
    public static class FactParamConfig extends ParamConfig {
        protected final IKDCube cube;
        protected final Collection<Member> orgs;

        public FactParamConfig(ParamManager manager, IKDCube cube, Collection<Member> orgs) {
            super(manager);
            this.cube = cube;
            this.orgs = orgs;
        }

        @Override
        protected List<Input> getCubeInputs(QueryParameter parameter, DatasetParameter datasetParam, IKDOlapRequest request) {
            List<Input> inputs = new ArrayList<>();
            // Both maps are read again from the parameter manager on each call.
            Map<?, ?> tables = JSON.parseObject(getParamValue("DATA_FACT_TABLES"));
            JSONObject accounts = JSON.parseObject(getParamValue("DATA_FACT_ACCOUNT"));
            RowMeta meta = getCubeMeta(datasetParam.getDimension());
            for (Map.Entry<?, ?> e : tables == null ? Collections.<Object, Object>emptyMap().entrySet() : tables.entrySet()) {
                // Keys are compared as text, so only the entry for this dataset is used.
                if (!String.valueOf(e.getKey()).equals(String.valueOf(datasetParam.getDatasetId()))) {
                    continue;
                }
                for (String table : ((JSONArray) e.getValue()).toJavaList(String.class)) {
                    // Account ids are keyed by table name.
                    JSONArray accountIds = accounts == null ? null : accounts.getJSONArray(table);
                    // A table with no account ids gets no inputs, so the toJavaList below runs
                    // only on a non-empty array; otherwise each org gets one input.
                    for (Member org : accountIds == null || accountIds.isEmpty() ? Collections.<Member>emptyList() : orgs) {
                        DataFactInfo info = buildDataFactSql(request, datasetParam, table, datasetParam.getDatasetId(), org, accountIds.toJavaList(Long.class));
                        // A null fact info means no input for that table and org.
                        if (info != null) {
                            inputs.add(buildFactInput(table, info, org, meta, cube, parameter.getStats()));
                        }
                    }
                }
            }
            return inputs;
        }
    }
}
