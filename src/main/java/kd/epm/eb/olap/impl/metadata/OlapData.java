/*
 * Adds the modifier and the cells to save to the shared base fields. The factory fills every field
 * at once, and check extends the base check.
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;

/** 待保存的数据：修改人与单元格 */
public class OlapData extends OlapBase implements IOlapData {
    private static final long serialVersionUID = 1L;

    private Long modifierId;
    private final List<IKDCell> cells = new ArrayList<>();

    public static IOlapData of(Long modifierId, Long busModelId, Long datasetId, String[] dimensions,
            Map<String, Dimension> dimensionMap, List<IKDCell> cells) {
        OlapData data = new OlapData();
        data.modifierId = modifierId;
        data.setBusModelId(busModelId);
        data.setDatasetId(datasetId);
        data.setUseDimension(dimensions);
        data.setDimensionMap(dimensionMap);
        if (cells != null) {
            // Copies the given cells into the object's own list; a null list leaves it empty.
            data.cells.addAll(cells);
        }
        return data;
    }

    @Override
    public Long getModifierId() {
        return modifierId;
    }

    @Override
    public List<IKDCell> getCells() {
        return cells;
    }

    /** 维度与修改人不能为空 */
    @Override
    public boolean check() {
        // Also requires a modifier id that IDUtils.isNull does not reject.
        return super.check() && !IDUtils.isNull(modifierId);
    }
}
