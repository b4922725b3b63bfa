/*
 * Looks up a business model's dimension views through the model cache that owns it.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/** 业务模型（eb_businessmodel） */
public class BusinessModelServiceHelper {
    /** 业务模型的维度视图：维度编码 -> 视图id */
    public static Map<String, Long> getViewIds(Long busModelId) {
        // Only the model id is read from the row, and it selects which model cache answers the
        // view lookup.
        DynamicObject row = QueryServiceHelper.queryOne("eb_businessmodel", "id,model", new QFilter[]{new QFilter("id", "=", busModelId)});
        // An unknown business model gives a new empty map, not null.
        return row == null ? new HashMap<>() : ModelCacheContext.getOrCreate(row.getLong("model")).getViewsByBusModel(busModelId);
    }

    /** 编辑（保存数据）用的视图 */
    public static Map<String, Long> getEditViewIds(Long busModelId) {
        // Edit views are the same map getViewIds returns.
        return getViewIds(busModelId);
    }
}
