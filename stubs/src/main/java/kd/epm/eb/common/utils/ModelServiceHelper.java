/*
 * Stand-in for the product's model permission service (kd.epm.eb.common.utils): with no permission records here,
 * a user has root permission on every model that exists.
 */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.ModelCacheContext;

/** 体系 */
public class ModelServiceHelper {
    /** 用户是否有体系的全部权限：本项目没有权限记录，体系存在即全部可见（同 MemberPermCacheServiceHelper） */
    public static boolean isUserHasRootPermByModel(Long userId, Long modelId) {
        return userId != null && modelId != null && ModelCacheContext.getOrCreate(modelId).getModelobj() != null;
    }
}
