/*
 * Loads a model's report variables of one process type from eb_reportvar into a map of dimension
 * number, then variable number, to member numbers, the shape AnalyzeRangeUtils expects.
 */
package kd.epm.eb.common.var;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 报表变量取值（eb_reportvar：体系、业务处理类型、维度、变量编码、成员编码逗号分隔） */
public class ReportVarUtil {

    /** 规则用的变量取值：维度 -> 变量编码 -> 成员编码 */
    public static Map<String, Map<String, Set<String>>> getVarValuesByRule(String processType, Long modelId) {
        Map<String, Map<String, Set<String>>> result = new HashMap<>(4);
        for (DynamicObject var : QueryServiceHelper.query("eb_reportvar", "dimension.number,number,membervalue",
                new QFilter("model", "=", modelId).and("processtype", "=", processType).toArray())) {
            String value = var.getString("membervalue");
            // A variable with no membervalue still gets an empty set, so it is present but
            // contributes no members.
            Set<String> members = result.computeIfAbsent(var.getString("dimension.number"), k -> new HashMap<>(4))
                    .computeIfAbsent(var.getString("number"), k -> new LinkedHashSet<>());
            if (value != null) {
                // "A, B,,A" gives {A, B}: parts are trimmed, blanks dropped and duplicates kept
                // once, in first-seen order.
                for (String m : value.split(",")) {
                    if (!m.trim().isEmpty()) {
                        members.add(m.trim());
                    }
                }
            }
        }
        return result;
    }
}
