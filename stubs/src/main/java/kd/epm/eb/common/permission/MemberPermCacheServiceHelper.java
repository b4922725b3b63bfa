/*
 * Stand-in for the product's member-permission service (kd.epm.eb.common.permission): with no permission records here,
 * every member that exists in the model is readable and writable.
 */
package kd.epm.eb.common.permission;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/** 成员权限（本项目没有权限记录：体系中存在的成员都可读可写） */
public class MemberPermCacheServiceHelper {
    public static IMemberPermCache build(Long userId, Long modelId, Long busModelId, String[] dimensions) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        return new IMemberPermCache() {
            @Override
            public boolean hasWritePerm(String dim, String number) {
                return cache.getMember(dim, number) != null;
            }

            @Override
            public boolean hasReadPerm(String dim, String number) {
                return hasWritePerm(dim, number);
            }
        };
    }
}
