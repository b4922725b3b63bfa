/*
 * Dimension relation scheme filled by loadRelation for a schema id. It reports the row and column
 * dimension short codes and the valid organizations, each with a matching has-check.
 */
package kd.epm.eb.olap.api.metadata;

import java.io.Serializable;
import java.util.Set;

import kd.epm.eb.common.utils.LogStats;

/** 维度关系方案：行列维度（维度简码）与有效组织 */
public interface IRelation extends Serializable {
    void loadRelation(Long schemaId, LogStats stats);

    boolean hasRelation();

    Set<String> getRowDims();

    Set<String> getColDims();

    boolean hasOrgRelation();

    Set<String> getOrgRelation();
}
