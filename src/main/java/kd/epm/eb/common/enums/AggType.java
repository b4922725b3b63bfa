/*
 * Ways of aggregating a rule's source values, each with a stored index.
 */
package kd.epm.eb.common.enums;

/** 规则右项的取数汇总方式 */
public enum AggType {
    SUM(0), AVG(1), MAX(2), MIN(3);

    private final int index;

    AggType(int index) {
        this.index = index;
    }

    /**
     * An index that matches no constant falls back to SUM; for example 7 gives SUM.
     */
    public static AggType getByIndex(int index) {
        for (AggType t : values()) {
            if (t.index == index) {
                return t;
            }
        }
        return SUM;
    }

    /** 非求和的汇总方式需要算法计算，不能直接取汇总值 */
    public static boolean needAlgoCalc(AggType type) {
        // Null counts as plain summing and gives false.
        return type != null && type != SUM;
    }
}
