/*
 * Maps a fact-table field role to its column name; the single constant carries the money column.
 */
package kd.epm.eb.common.enums;

/** 事实表字段 */
public enum FacTabFieldDefEnum {
    FIELD_MONEY("FMONEY");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
