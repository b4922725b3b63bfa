/*
 * Reads two boolean switches from the model's "bg" control parameters.
 */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

/** 体系参数的常用判断 */
public class CommonUtils {
    /** 报表可编辑汇总数（参数 editnoleafcell） */
    public static boolean editNoLeafCell(Long modelId) {
        // Only a stored "true" (any case), which ControlParamsSettingUtil turns into Boolean.TRUE,
        // gives true; a missing parameter gives false.
        return Boolean.TRUE.equals(ControlParamsSettingUtil.getParamMap(modelId, "bg").get("editnoleafcell"));
    }

    /** 审批端可编辑汇总数（参数 approveeditnoleafcell） */
    public static boolean approveEditNoLeafCell(Long modelId) {
        return Boolean.TRUE.equals(ControlParamsSettingUtil.getParamMap(modelId, "bg").get("approveeditnoleafcell"));
    }
}
