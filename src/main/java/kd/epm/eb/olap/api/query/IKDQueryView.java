/*
 * Query result held as a list of cells, which addCells can extend.
 */
package kd.epm.eb.olap.api.query;

import java.util.List;

import kd.epm.eb.olap.api.metadata.IKDCell;

/** 查询结果 */
public interface IKDQueryView {
    List<IKDCell> getCells();

    void addCells(List<IKDCell> cells);
}
