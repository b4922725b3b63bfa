/*
 * Keeps one MemberPropCache per model id. computeIfAbsent creates it on first request and shares
 * it afterwards.
 */
package kd.epm.eb.common.cache.propertycache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/** 按体系取成员属性缓存 */
public class MemberPropCacheService {

    private static final Map<Long, MemberPropCache> CACHE = new ConcurrentHashMap<>();

    public static MemberPropCache getOrCreate(Long modelId) {
        return CACHE.computeIfAbsent(modelId, MemberPropCache::new);
    }
}
