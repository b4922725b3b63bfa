/*
 * Reads boolean switches from a request's properties: each public method reads one fixed key
 * through a shared helper with a per-key default, except the save-type check, which matches one
 * exact word.
 */
package kd.epm.eb.olap.impl.utils;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.base.IKDValue;

/** 请求属性的读取 */
public class PropertyUtils {

    private static boolean is(IKDProperties properties, String key, boolean def) {
        IKDValue value = properties == null ? null : properties.getPropertyValue(key);
        // A null property set, a missing key or an empty value yields def; any other text is true
        // only if it equals "true" ignoring case, so "yes" reads as false.
        return value == null || value.isEmpty() ? def : Boolean.parseBoolean(value.getString());
    }

    /** 查询不限定数据集 */
    public static boolean isIgnDataset(IKDProperties properties) {
        return is(properties, "IGNORE_DATASET", false);
    }

    /** 查询后回写叶子数据 */
    public static boolean isSaveData(IKDProperties properties) {
        // The key is inverted: with IGNORE_SAVE absent, saving is on.
        return !is(properties, "IGNORE_SAVE", false);
    }

    public static boolean isIgnWritePerm(IKDProperties properties) {
        return is(properties, "IGNORE_PERM_SAVE", false);
    }

    public static boolean isIgnDataLock(IKDProperties properties) {
        return is(properties, "IGNORE_DATA_LOCK", false);
    }

    /** 不保存文本数据 */
    public static boolean isIgnSaveText(IKDProperties properties) {
        return is(properties, "IGNORE_SAVE_TEXT", false);
    }

    /** 累加保存 */
    public static boolean hasDataByAddTo(IKDProperties properties) {
        IKDValue value = properties == null ? null : properties.getPropertyValue("DATA_SAVE_TYPE");
        return value != null && "ADDTO".equals(value.getString());
    }

    /** 对比旧值，只保存变化的数据 */
    public static boolean isCompareValue(IKDProperties properties) {
        // Defaults to true, so only an explicit value other than "true" turns comparison off.
        return is(properties, "COMPARE_VALUE", true);
    }

    public static boolean isSafe(IKDProperties properties) {
        return is(properties, "SAFE_SAVE", true);
    }
}
