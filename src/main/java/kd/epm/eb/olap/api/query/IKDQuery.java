/*
 * One query condition: the dimensions with their members, plus optional floating rows (each an
 * array of dimensions) and floating columns. getMemberNums reads the member numbers chosen for one
 * dimension.
 */
package kd.epm.eb.olap.api.query;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.model.Dimension;

/** 一个查询条件：各维度的成员，或浮动行列 */
public interface IKDQuery extends Serializable {
    String getId();

    void setId(String id);

    List<Dimension> getDimension();

    void addDimension(Dimension dimension);

    Set<String> getMemberNums(String dimNumber);

    List<Dimension[]> getFloatRows();

    List<Dimension> getFloatCols();

    void addFloatRow(Dimension[] row);

    void addFloatCols(List<Dimension> cols);
}
