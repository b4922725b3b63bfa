package kd.epm.eb.olap.service;

/** 规则执行范围（eb_bizruleset.executerange）：全部、仅明细、仅非明细 */
public enum LeafFeature {
    ALL("0"), LEAF("1"), NOTLEAF("2");

    private final String value;

    LeafFeature(String value) {
        this.value = value;
    }

    public static LeafFeature of(String value) {
        for (LeafFeature f : values()) {
            if (f.value.equals(value) || f.name().equalsIgnoreCase(value)) {
                return f;
            }
        }
        return ALL;
    }
}
