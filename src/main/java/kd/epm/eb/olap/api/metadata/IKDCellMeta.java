/*
 * Member numbers of one cell, one entry per dimension, in dimension order.
 */
package kd.epm.eb.olap.api.metadata;

import java.io.Serializable;

/** 单元格的成员编码（按维度顺序） */
public interface IKDCellMeta extends Serializable {
    String[] getNumber();
}
