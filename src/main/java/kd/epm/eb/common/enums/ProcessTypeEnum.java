/*
 * Pairs the rule processing type with the integer index that callers compare against.
 */
package kd.epm.eb.common.enums;

/** 变量取值的业务处理类型 */
public enum ProcessTypeEnum {
    RULE(3);

    private final int index;

    ProcessTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
