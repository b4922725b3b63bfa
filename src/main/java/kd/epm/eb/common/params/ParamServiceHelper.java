/*
 * Reads a system parameter value by its number from epm_paramsetting and falls back to a
 * caller-given default.
 */
package kd.epm.eb.common.params;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 系统参数（参数表 epm_paramsetting，不分体系） */
public class ParamServiceHelper {
    public static String queryParam(String key, String def) {
        DynamicObject param = QueryServiceHelper.queryOne("epm_paramsetting", "paramvalue", new QFilter[] {new QFilter("number", "=", key)});
        String value = param == null ? null : param.getString("paramvalue");
        // A missing row, a null value and an empty string all yield def; a value made only of
        // spaces is returned as it is.
        return value == null || value.isEmpty() ? def : value;
    }
}
