/*
 * Exposes one immutable Map.of from the four lock control dimensions to positions 0 to 3; callers
 * cannot modify it.
 */
package kd.epm.eb.common.bgmddatalock;

import java.util.Map;

/** 数据锁定工具 */
public class BgmdDataLockUtils {
    private static final Map<String, Integer> CONTROL_DIMS = Map.of("Entity", 0, "BudgetPeriod", 1, "Version", 2, "DataType", 3);

    /** 锁定的控制维度：维度编码 -> 位置 */
    public static Map<String, Integer> getControlDimNumberMap() {
        return CONTROL_DIMS;
    }
}
