/*
 * OLAP constants. They give the dimensions a query needs when there is no dataset, plus a switch
 * for grouped queries on non-leaf entities. They also give the fixed mapping from system dimension
 * numbers to fact table columns.
 */
package kd.epm.eb.common.constant;

import java.util.HashMap;
import java.util.Map;

/** OLAP 常量 */
public class OlapConstant {
    /** 无数据集时查询必须带的维度 */
    public static final String[] DEFAULT_EPM_FIX_DIMENSION = {"Entity", "Account", "BudgetPeriod", "Version",
            "DataType", "ChangeType", "AuditTrail", "Metric"};
    public static final String OPTIMIZE_VALUE_TRUE = "true";
    /** 查询非叶子组织时启用 sum/group by 优化 */
    public static boolean hasGroupBy = true;

    private static final Map<String, String> FIELD_MAP = new HashMap<>();

    static {
        // Entries alternate between dimension number and column name, so Entity maps to forgunitid
        // and InternalCompany to ficid.
        String[] pairs = {"Entity", "forgunitid", "Account", "faccountid", "BudgetPeriod", "fbgperiodid",
                "Currency", "fcurrencyid", "Version", "fversionid", "AuditTrail", "fatid", "ChangeType", "fctid",
                "DataType", "fdtid", "Metric", "fmetricid", "InternalCompany", "ficid"};
        for (int i = 0; i < pairs.length; i += 2) {
            FIELD_MAP.put(pairs[i], pairs[i + 1]);
        }
    }

    /** 系统维度编码 -> 事实表字段（自定义维度为 f + fieldMapped） */
    public static Map<String, String> getFieldMap() {
        // Returns the backing HashMap itself, so a change made by any caller is seen by all.
        return FIELD_MAP;
    }
}
