/*
 * Immutable, serializable request for a drill-down query. It holds the model and dataset ids, an
 * optional view map, the dimensions placed on rows, on columns and in common, and the data rows.
 * Everything is set once in the constructor and only read back through getters. The lists and map
 * are kept as the caller passed them.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.olap.api.metadata.IDataRow;

/** 钻取（差异分析）查询请求：行、列、公共维度与数据列；viewMap 为空时取数据集的视图 */
public class DrillQueryRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long modelId;
    private final Long datasetId;
    private final Map<String, Long> viewMap;
    /**
     * These are kd.epm.eb.common.model.Dimension objects, not the cache Dimension used by the
     * filter and save code.
     */
    private final List<Dimension> rowDims;
    private final List<Dimension> colDims;
    private final List<Dimension> commDims;
    /**
     * Java serialization of this request also serializes each list element, so the rows must be
     * serializable.
     */
    private final List<IDataRow> dataRows;

    public DrillQueryRequest(Long modelId, Long datasetId, Map<String, Long> viewMap, List<Dimension> rowDims,
                             List<Dimension> colDims, List<Dimension> commDims, List<IDataRow> dataRows) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.viewMap = viewMap;
        this.rowDims = rowDims;
        this.colDims = colDims;
        this.commDims = commDims;
        this.dataRows = dataRows;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public List<Dimension> getRowDims() {
        return rowDims;
    }

    public List<Dimension> getColDims() {
        return colDims;
    }

    public List<Dimension> getCommDims() {
        return commDims;
    }

    public List<IDataRow> getDataRows() {
        return dataRows;
    }
}
