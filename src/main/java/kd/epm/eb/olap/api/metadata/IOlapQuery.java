/*
 * A query made of a list of query conditions, which can be added, removed or cleared. It also
 * carries extra views, the model cache helper and the dimension relation scheme, and copy
 * duplicates it.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.query.IKDQuery;

/** 查询：一组查询条件 */
public interface IOlapQuery extends IOlapBase {
    List<IKDQuery> getQueries();

    void addQuery(IKDQuery query);

    void clearQuery();

    void removeQuery(List<IKDQuery> queries);

    void addViews(Map<String, Long> views);

    /** 体系id */
    Long getModelId();

    IModelCacheHelper getModelCacheHelper();

    void setModelCacheHelper(IModelCacheHelper modelCacheHelper);

    /** 维度关系方案 */
    IRelation getRelation();

    IOlapQuery copy();
}
