/*
 * Lists the keys read from a custom function's JSON definition; RuleFunctionFactory and
 * FunctionRefMember look up values by getKey.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/** 自定义函数定义（functioninfostr）中的取值键 */
public enum FunctionItemEnum {
    ACCOUNT("account"), TAXRATE("taxrate"), RETURNPERIODNUM("returnperiodnum"), CONFIRMPERIOD("confirmperiod"),
    /**
     * Lookups always go by the key string, which for DIMEMBERRANGE and DIMEMBER is spelled
     * differently from the constant name.
     */
    RETURNENTITY("returnentity"), RETURNPERIOD("returnperiod"), DIMENSIONLIST("dimensionlist"), DIMEMBERRANGE("dimmemberrange"),
    DIMEMBER("dimmember"), RETURNCYCLE("returncycle"), RETURNSCALE("returnscale");

    private final String key;

    FunctionItemEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
