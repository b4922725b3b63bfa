/*
 * Gives each rule execution trigger a string type code: report refresh, analysis canvas, or
 * dependency calculation.
 */
package kd.epm.eb.common.rule.execute;

/** 规则执行类型：报表刷新、分析画布、数据变动后的依赖计算 */
public enum RuleExecuteTypeEnum {
    REFRESH("1"), ANALYSIS("2"), DEPEN("3");

    private final String type;

    RuleExecuteTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
