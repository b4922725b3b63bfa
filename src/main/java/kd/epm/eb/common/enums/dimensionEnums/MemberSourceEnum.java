/*
 * Records how a dimension member came to exist, as a string index: added by hand, imported from
 * the system or imported from a file.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/** 成员来源 */
public enum MemberSourceEnum {
    ADD("1"), SYSTEM_IMPORT("2"), FILE_IMPORT("3");

    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
