/*
 * Keeps one IModelCacheHelper per model id. computeIfAbsent runs the loading constructor on the
 * first request for that id and shares the result after that.
 */
package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/** 体系缓存入口：每个体系加载一次 */
public class ModelCacheContext {
    private static final Map<Long, IModelCacheHelper> CACHE = new ConcurrentHashMap<>();

    public static IModelCacheHelper getOrCreate(Long modelId) {
        return CACHE.computeIfAbsent(modelId, ModelCacheHelper::new);
    }
}
