/*
 * Wraps a cell's array of member numbers; the array passed to of is stored and returned as is, so
 * changes to it are visible through getNumber.
 */
package kd.epm.eb.olap.impl.metadata;

import kd.epm.eb.olap.api.metadata.IKDCellMeta;

/** 单元格的成员编码 */
public class KDCellMeta implements IKDCellMeta {
    private static final long serialVersionUID = 1L;

    private final String[] number;

    private KDCellMeta(String[] number) {
        this.number = number;
    }

    public static IKDCellMeta of(String[] number) {
        return new KDCellMeta(number);
    }

    @Override
    public String[] getNumber() {
        return number;
    }
}
