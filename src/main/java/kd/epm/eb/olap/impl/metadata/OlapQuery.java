/*
 * Holds a list of query conditions on top of the shared base fields, together with the model cache
 * and the dimension relation. copy duplicates the condition list and the views but shares the
 * condition objects, the relation, the cache and the dimension array and map. The model cache is
 * transient, so after deserialization getModelId returns null until a cache is set again.
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.metadata.IRelation;
import kd.epm.eb.olap.api.query.IKDQuery;

/** 查询：一组查询条件 */
public class OlapQuery extends OlapBase implements IOlapQuery {
    private static final long serialVersionUID = 1L;

    private final List<IKDQuery> queries = new ArrayList<>();
    private transient IModelCacheHelper modelCacheHelper;
    /**
     * Starts as an empty Relation, so hasRelation is false until loadRelation is called on it.
     */
    private IRelation relation = new Relation();

    public OlapQuery(Long busModelId, Long datasetId, String[] useDimension, Map<String, Dimension> dimensionMap) {
        setBusModelId(busModelId);
        setDatasetId(datasetId);
        setUseDimension(useDimension);
        setDimensionMap(dimensionMap);
    }

    @Override
    public List<IKDQuery> getQueries() {
        return queries;
    }

    @Override
    public void addQuery(IKDQuery query) {
        queries.add(query);
    }

    @Override
    public void clearQuery() {
        queries.clear();
    }

    @Override
    public void removeQuery(List<IKDQuery> removes) {
        // Removes every element equal to one in removes, using the conditions' equals.
        queries.removeAll(removes);
    }

    @Override
    public void addViews(Map<String, Long> views) {
        // Null is ignored; existing keys are overwritten by the incoming values.
        if (views != null) {
            getViews().putAll(views);
        }
    }

    @Override
    public Long getModelId() {
        // The model id comes from the cache's model object and is null when no cache is set.
        return modelCacheHelper == null ? null : modelCacheHelper.getModelobj().getId();
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    @Override
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    @Override
    public IRelation getRelation() {
        return relation;
    }

    @Override
    public IOlapQuery copy() {
        OlapQuery copy = new OlapQuery(getBusModelId(), getDatasetId(), getUseDimension(), getDimensionMap());
        copy.modelCacheHelper = modelCacheHelper;
        // The relation is shared, not copied, so loading into it through either query affects
        // both.
        copy.relation = relation;
        // A new list holding the same condition objects, so adding to one query's list does not
        // change the other's.
        copy.queries.addAll(queries);
        copy.addViews(getViews());
        return copy;
    }
}
