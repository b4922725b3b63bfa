/*
 * A cube, identified by its id, together with its model cache.
 */
package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.common.cache.IModelCacheHelper;

/** 体系（立方体） */
public interface IKDCube {
    Long getId();

    IModelCacheHelper getModelCache();
}
