/*
 * Collects the cells that a query returns into one list.
 */
package kd.epm.eb.olap.impl.query;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQueryView;

/** 体系上的查询结果 */
public class KDQueryView implements IKDQueryView {
    private final List<IKDCell> cells = new ArrayList<>();

    public KDQueryView(IKDCube cube) {
    }

    @Override
    public List<IKDCell> getCells() {
        return cells;
    }

    @Override
    public synchronized void addCells(List<IKDCell> cells) {
        if (cells != null) {
            this.cells.addAll(cells);
        }
    }
}
