/*
 * Reads eb_dataset rows by id or by model and turns dataset ids into cached Dataset objects
 * through the cache of the row's model. Static methods do the queries. The two instance methods
 * are reached through getInstance, which returns one stateless shared object. Every call queries
 * the database again, and only the Dataset objects come from the model cache.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;

/** 数据集（eb_dataset） */
public class DatasetServiceHelper {
    private static final String ENTITY = "eb_dataset";
    private static final String FIELDS = "id,number,name,model,businessmodel";
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when no row has this id.
     */
    public static DynamicObject loadDatasets(Long datasetId) {
        return QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "=", datasetId)});
    }

    public static DynamicObjectCollection loadDatasets(Long[] datasetIds) {
        // The ids become an "in" filter; a null array throws NullPointerException from
        // Arrays.asList.
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "in", Arrays.asList(datasetIds))});
    }

    public static Long[] queryDatasetIds(Long modelId) {
        List<Long> ids = new ArrayList<>();
        // Only the id column is read; the query sets no order.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("model", "=", modelId)})) {
            ids.add(row.getLong("id"));
        }
        return ids.toArray(new Long[0]);
    }

    public static List<Dataset> getAllDatasets(Long modelId) {
        List<Dataset> list = new ArrayList<>();
        for (Long id : queryDatasetIds(modelId)) {
            // Each id is resolved in the model cache of the given model, in query order.
            list.add(ModelCacheContext.getOrCreate(modelId).getDataSet(id));
        }
        return list;
    }

    /** 缓存中的数据集（含维度），不存在时为 null */
    public Dataset getDataSet(Long datasetId) {
        DynamicObject row = loadDatasets(datasetId);
        // The row's own model picks the cache, so callers need only the dataset id.
        return row == null ? null : ModelCacheContext.getOrCreate(row.getLong("model")).getDataSet(datasetId);
    }

    public Long getBizModelIdByDataSetId(Long datasetId) {
        DynamicObject row = loadDatasets(datasetId);
        // Gives the business model id from the dataset row, or null for an unknown dataset.
        return row == null ? null : row.getLong("businessmodel");
    }
}
