/*
 * Immutable, serializable save request holding the model id, the dataset id and the cells to
 * write. validPerm is a constant true, so isValidPerm always returns true.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;

/** 保存请求：体系、数据集与要写入的单元格（值为空即清除） */
public class SaveRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long modelId;
    private final Long datasetId;
    /**
     * Stored as given; when it is null or empty, SaveBizTemplate returns an empty list without
     * writing.
     */
    private final List<BGCell> cells;
    private final boolean validPerm = true;

    public SaveRequest(Long modelId, Long datasetId, List<BGCell> cells) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.cells = cells;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public List<BGCell> getCells() {
        return cells;
    }

    public boolean isValidPerm() {
        return validPerm;
    }

    @Override
    public String toString() {
        // Each cell is printed through its own toString.
        return "SaveRequest{modelId=" + modelId + ", datasetId=" + datasetId + ", cells=" + cells + '}';
    }
}
