/*
 * Reads one parameter group of a model from epm_paramsetting into a map of parameter number to
 * value.
 */
package kd.epm.eb.common.utils.controlParamsSetting;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 体系控制参数（epm_paramsetting：体系 model、分组 code、编码 number、值 paramvalue） */
public class ControlParamsSettingUtil {
    /** 分组下的参数：true/false 读为 Boolean，其余为文本 */
    public static Map getParamMap(Long modelId, String code) {
        Map<String, Object> map = new HashMap<>();
        // Only rows matching both this model and this group are read.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("code", "=", code));
        for (DynamicObject row : QueryServiceHelper.query("epm_paramsetting", "number, paramvalue", new QFilter[] {filter})) {
            String value = row.getString("paramvalue");
            // "TRUE" becomes Boolean.TRUE, while "1" stays the text "1"; a repeated number keeps
            // the last row read.
            map.put(row.getString("number"), "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : value);
        }
        return map;
    }
}
