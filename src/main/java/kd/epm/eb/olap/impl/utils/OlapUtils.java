/*
 * Drops from fetched data every cell whose value equals that of the same-keyed cell in an existing
 * view, and logs the count before and after.
 */
package kd.epm.eb.olap.impl.utils;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.query.IKDQueryView;

/** 数据比较 */
public class OlapUtils {

    /** 去掉与原视图中同一单元格值相同的单元格 */
    public static void compareValue(IOlapData olapData, IKDQueryView view, LogStats stats) {
        if (olapData == null || view == null || view.getCells() == null) {
            return;
        }
        // Index the view's cells by key; when two cells share a key, the later one wins.
        Map<String, IKDCell> olds = new HashMap<>();
        for (IKDCell cell : view.getCells()) {
            olds.put(cell.getKey(), cell);
        }
        int size = olapData.getCells().size();
        // Cells with a null value or with no matching key are kept. Example: 10 cells of which 3
        // compare equal log "10 -> 7".
        olapData.getCells().removeIf(cell -> cell.getValue() != null && olds.containsKey(cell.getKey()) && cell.compareValue(olds.get(cell.getKey())));
        stats.addInfo("compareValue: " + size + " -> " + olapData.getCells().size());
    }
}
