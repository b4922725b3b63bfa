/*
 * Tells whether a dimension is user-defined from its number, for either dimension type or a map
 * carrying a "number" entry. All three overloads go to isUserDefined, which is false for a null
 * dimension or number and for any number that is a key of OlapConstant's field map.
 */
package kd.epm.eb.common.utils;

import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.OlapConstant;

/** 维度判断：系统维度之外的都是自定义维度（事实表字段为 f + fieldMapped） */
public class BgDimensionServiceHelper {
    public static boolean hasUserDefinedDimension(Dimension dimension) {
        return dimension != null && isUserDefined(dimension.getNumber());
    }

    public static boolean hasUserDefinedDimension(kd.epm.eb.common.model.Dimension dimension) {
        return dimension != null && isUserDefined(dimension.getNumber());
    }

    public static boolean hasUserDefinedDimension(Map<String, Object> dimension) {
        // A "number" value that is not a String throws ClassCastException.
        return dimension != null && isUserDefined((String) dimension.get("number"));
    }

    private static boolean isUserDefined(String number) {
        return number != null && !OlapConstant.getFieldMap().containsKey(number);
    }
}
