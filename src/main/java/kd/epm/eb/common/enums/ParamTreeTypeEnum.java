/*
 * Holds the code string of a control-parameter group, which callers read back through getCode.
 */
package kd.epm.eb.common.enums;

/** 控制参数分组 */
public enum ParamTreeTypeEnum {
    BGMD_RULE("bgmd_rule");

    private final String code;

    ParamTreeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
