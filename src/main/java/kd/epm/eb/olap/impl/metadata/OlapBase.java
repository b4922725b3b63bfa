/*
 * Holds the fields shared by data to save and by queries. These are the model and dataset ids, the
 * ordered numbers of the dimensions in use, a number-to-dimension map, and a mutable map of views.
 * getUseDimensions and getOrgDimIndex both derive their results from the ordered numbers, so the
 * number order defines dimension positions.
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.api.metadata.IOlapBase;

/** 数据与查询的公共信息 */
public abstract class OlapBase implements IOlapBase {
    private static final long serialVersionUID = 1L;

    private Long busModelId;
    private Long datasetId;
    private String[] useDimension;
    private Map<String, Dimension> dimensionMap;
    /**
     * Final and mutable in place; callers add views through the returned map rather than replacing
     * it.
     */
    private final Map<String, Long> views = new LinkedHashMap<>();

    @Override
    public Long getBusModelId() {
        return busModelId;
    }

    @Override
    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    @Override
    public Long getDatasetId() {
        return datasetId;
    }

    @Override
    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    @Override
    public String[] getUseDimension() {
        return useDimension;
    }

    @Override
    public void setUseDimension(String[] useDimension) {
        this.useDimension = useDimension;
    }

    @Override
    public List<Dimension> getUseDimensions() {
        if (useDimension == null || dimensionMap == null) {
            // Returns null rather than an empty list when either the numbers or the map is
            // missing.
            return null;
        }
        List<Dimension> list = new ArrayList<>(useDimension.length);
        for (String number : useDimension) {
            // A number absent from the map contributes a null element, keeping list positions
            // aligned with useDimension.
            list.add(dimensionMap.get(number));
        }
        return list;
    }

    @Override
    public Map<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }

    @Override
    public void setDimensionMap(Map<String, Dimension> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }

    @Override
    public int getOrgDimIndex() {
        // Returns the position of the Entity dimension's number, or -1 when it is not used or no
        // dimensions are set.
        for (int i = 0; useDimension != null && i < useDimension.length; i++) {
            if (SysDimensionEnum.Entity.getNumber().equals(useDimension[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Map<String, Long> getViews() {
        return views;
    }

    /** 维度不能为空 */
    @Override
    public boolean check() {
        // Fails on null or zero-length dimension arrays.
        return useDimension != null && useDimension.length > 0;
    }
}
