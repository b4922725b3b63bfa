/*
 * Supplies the OLAP engine with what it needs for a query. This includes the schema stream and
 * schema parameters built from the query and dataset parameters, engine configuration for a
 * request, and single parameter values by key. It also reports which dimensions are optimized, and
 * exposes a check object and properties.
 */
package kd.epm.eb.olap.impl.query.kd.param;

import java.io.InputStream;
import java.util.Map;

import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.impl.query.param.DatasetParameter;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

/** OLAP 引擎的 schema、参数与配置 */
public interface IParamConfig {
    InputStream getSchema(QueryParameter parameter, DatasetParameter datasetParam);

    String getParamValue(String key);

    /** 维度是否已固定成员（不进 schema 与 MDX，在 SQL 中过滤） */
    boolean hasOptimizeDimension(String dimensionNumber);

    /**
     * Same test as hasOptimizeDimension, but keyed by the dimension's short number.
     */
    boolean hasOptimizeDimensionBySN(String dimensionShortNumber);

    boolean hasOptimizeEntity();

    Map getSchemaParam(QueryParameter parameter, DatasetParameter datasetParam, IKDOlapRequest request);

    Map getSchemaParams();

    OlapConfig getSchemaConfig(IKDOlapRequest request);

    IParamCheck getCheck();

    IKDProperties getProperties();
}
