/*
 * Maps the stored execute-range code of a rule set to one of three cases, matching by code or by
 * name and falling back to ALL.
 */
package kd.epm.eb.algo.olap;

/**
 * 规则执行范围（eb_bizruleset.executerange）：全部、仅明细、仅非明细
 */
public enum LeafFeature {
    ALL("0"), LEAF("1"), NOTLEAF("2");

    private final String code;

    LeafFeature(String code) {
        this.code = code;
    }

    /** 按编码（0/1/2）或名称取值，未知时为 ALL。 */
    public static LeafFeature of(String code) {
        for (LeafFeature f : values()) {
            if (f.code.equals(code) || f.name().equalsIgnoreCase(code)) { return f; }
        }
        return ALL;
    }
}
