/*
 * Column types of a drill data row, each with a fixed integer index from 1 to 4.
 */
package kd.epm.eb.olap.enums;

/** 数据列类型：数值、差异、比率、自定义 */
public enum DataRowEnum {
    DATA(1), DIFF(2), RATIO(3), CUSTOM(4);

    private final int index;

    DataRowEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
