/*
 * Exposes a rule function's name and its definition values as a map.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

/** 自定义规则函数：名称与定义取值 */
public interface IRuleFunction {

    Map<String, Object> getAllValues();

    String getFunctionName();
}
