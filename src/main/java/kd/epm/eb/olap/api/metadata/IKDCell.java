/*
 * Contract for one OLAP cell. It covers an id, a current and an old value, and a detail flag, with
 * checks for write permission and lock state. It also gives string keys and numeric
 * dimension-combination keys, with or without the organization dimension, and optionally records
 * into LogStats.
 */
package kd.epm.eb.olap.api.metadata;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.base.IKDValue;

/** 单元格 */
public interface IKDCell extends Serializable {
    IKDCellMeta getMeta();

    void setId(Long id);

    Long getId();

    IKDValue getValue();

    void setValue(IKDValue value);

    IKDValue getOldValue();

    void setOldValue(IKDValue oldValue);

    /** 是否所有成员都是叶子 */
    boolean isDetail(IModelCacheHelper cacheHelper, String[] dimensions, Map<String, Long> viewIds);

    void setDetail(boolean detail);

    boolean getDetail();

    boolean hasWrite(IMemberPermCache perm, String[] dimensions);

    boolean isLock(IBgmdDataLockCache dataLockCache, int[] lockDimIndexes);

    boolean compareValue(IKDCell cell);

    String getKey();

    String getKey(IOlapBase olapBase);

    /** 维度组合id（不含组织） */
    Long getDimKey(IOlapBase olapBase);

    Long getDimKey(IOlapBase olapBase, LogStats stats);

    Long getDimKeyByAll(IOlapBase olapBase);

    Long getDimKeyByAll(IOlapBase olapBase, LogStats stats);
}
