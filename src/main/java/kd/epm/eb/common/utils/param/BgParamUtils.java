/*
 * Reads two boolean budget parameters through ParamServiceHelper, each with its own default.
 */
package kd.epm.eb.common.utils.param;

import kd.epm.eb.common.params.ParamServiceHelper;

/** 预算参数（参数表 epm_paramsetting：编码 number，值 paramvalue） */
public class BgParamUtils {

    private static boolean getBoolean(String number, boolean def) {
        // The default goes in as text; parseBoolean gives true only for "true" in any case, so any
        // other stored value reads as false.
        return Boolean.parseBoolean(ParamServiceHelper.queryParam(number, String.valueOf(def)));
    }

    /** 清空的预算数据是删除（true）还是置 0 */
    public static boolean isRemoveBudgetData() {
        return getBoolean("removebudgetdata", true);
    }

    /** 是否写数据操作日志 */
    public static boolean isWriteDataOperationLog() {
        return getBoolean("writedataoperationlog", false);
    }
}
