/*
 * Gives the two result kinds a rule function can return: number or boolean.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/** 自定义函数返回类型 */
public enum RuleFunctionTypeEnum {
    Number, Bool
}
