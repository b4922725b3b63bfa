/*
 * Data to save: the shared base information plus the modifying user's id and the cells.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.List;

/** 待保存的数据 */
public interface IOlapData extends IOlapBase {
    Long getModifierId();

    List<IKDCell> getCells();
}
