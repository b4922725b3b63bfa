/*
 * Enumerates the custom rule functions, each tagged with the kind of value it returns. The
 * constant name is the function name, so lookups compare against name().
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/** 自定义规则函数；名称即常量名（公式中 @名称( 或 MBR:[F`名称`n]） */
public enum RuleFunctionEnum {
    RecognitionP(RuleFunctionTypeEnum.Number), RecognitionSP(RuleFunctionTypeEnum.Number), RecognitionPC(RuleFunctionTypeEnum.Number),
    Count(RuleFunctionTypeEnum.Number), IsChild(RuleFunctionTypeEnum.Bool);

    private final RuleFunctionTypeEnum functionType;

    RuleFunctionEnum(RuleFunctionTypeEnum functionType) {
        this.functionType = functionType;
    }

    public String getName() {
        return name();
    }

    public RuleFunctionTypeEnum getFunctionType() {
        return functionType;
    }

    /**
     * Returns null when no constant matches, whereas valueOf would throw. Matching is
     * case-sensitive, so "count" finds nothing while "Count" does.
     */
    public static RuleFunctionEnum getFunctionEnumByNameNoError(String name) {
        for (RuleFunctionEnum e : values()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
