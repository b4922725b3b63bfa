/*
 * Information shared by data and queries: the business model, the dataset and the dimensions in
 * use. The dimensions come as ordered numbers, as a list in the same order and as a map by number.
 * The interface also gives the organization dimension's position and per-dimension view ids, and
 * check validates the whole.
 */
package kd.epm.eb.olap.api.metadata;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;

/** 数据与查询的公共信息：业务模型、数据集、维度、视图 */
public interface IOlapBase extends Serializable {
    Long getBusModelId();

    void setBusModelId(Long busModelId);

    Long getDatasetId();

    void setDatasetId(Long datasetId);

    String[] getUseDimension();

    void setUseDimension(String[] useDimension);

    /** 按 getUseDimension 顺序的维度 */
    List<Dimension> getUseDimensions();

    Map<String, Dimension> getDimensionMap();

    void setDimensionMap(Map<String, Dimension> dimensionMap);

    /** 组织维度的位置，无组织维度为 -1 */
    int getOrgDimIndex();

    /** 维度编码 -> 视图id，不为 null */
    Map<String, Long> getViews();

    boolean check();
}
