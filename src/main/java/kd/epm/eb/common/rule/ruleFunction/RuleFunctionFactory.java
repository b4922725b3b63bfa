/*
 * Rebuilds a RuleFunction from a stored row. It resolves the function name, parses the JSON
 * definition into a value map, and normalises a few entries before construction.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/** 由 eb_rulefunctionsentity 的一行还原规则函数 */
public class RuleFunctionFactory {

    /**
     * @param functionKey 公式中的键，如 F`RecognitionP`1
     * @param functionInfoStr 函数定义（JSON 对象）
     * @param functionType 函数名（RuleFunctionEnum 常量名），为空时取键中的名称
     */
    public static RuleFunction getFunction(String functionKey, String functionInfoStr, String functionType) {
        String name = functionType;
        // When functionType is not a known constant, the name is taken from between the first and
        // last backtick of the key; for example, F`RecognitionP`1 gives RecognitionP.
        if (RuleFunctionEnum.getFunctionEnumByNameNoError(name) == null && functionKey != null && functionKey.indexOf('`') >= 0) {
            name = functionKey.substring(functionKey.indexOf('`') + 1, functionKey.lastIndexOf('`'));
        }
        if (RuleFunctionEnum.getFunctionEnumByNameNoError(name) == null) {
            // Reached when neither the given type nor the name taken from the key is a known
            // function; the localized message names the key.
            throw new KDBizException(ResManager.loadResFormat("规则函数“%1”不存在。", "RuleFunctionFactory_0", "epm-eb-olap", functionKey));
        }
        Map<String, Object> values = new HashMap<>(16);
        // A null or blank definition leaves the map empty apart from the entries added below.
        if (functionInfoStr != null && !functionInfoStr.trim().isEmpty()) {
            values.putAll(JSON.parseObject(functionInfoStr));
        }
        // taxrate is converted to BigDecimal through its string form, so both numeric and string
        // rates end up as BigDecimal, and a non-numeric string throws NumberFormatException.
        values.computeIfPresent(FunctionItemEnum.TAXRATE.getKey(), (k, v) -> new BigDecimal(v.toString()));
        // 函数取数的科目成员对应规则右侧的条目
        values.putIfAbsent("refMemKey", values.get("accountmemberkey"));
        return new RuleFunction(functionKey, name, values);
    }
}
