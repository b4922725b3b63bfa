/*
 * Adds to the shared base information the row, column and common dimensions and the list of data
 * rows. add appends one data row, and copy duplicates the whole query.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.List;

import kd.epm.eb.common.model.Dimension;

/** 钻取查询：行、列、公共维度与数据列 */
public interface IDrillQuery extends IOlapBase {
    List<Dimension> getRowDims();

    void setRowDims(List<Dimension> rowDims);

    List<Dimension> getColDims();

    void setColDims(List<Dimension> colDims);

    List<Dimension> getCommDims();

    void setCommDims(List<Dimension> dims);

    List<IDataRow> getDataRows();

    void setDataRows(List<IDataRow> dataRows);

    void add(IDataRow dataRow);

    IDrillQuery copy();
}
