/*
 * Declares a single write operation that takes a fact table name and a list of cells and returns
 * an int array.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.util.List;

import kd.epm.eb.olap.api.metadata.IKDCell;

/** 对数据表执行一种写操作 */
public interface ICubeData {
    int[] execute(String factTable, List<IKDCell> cells);
}
