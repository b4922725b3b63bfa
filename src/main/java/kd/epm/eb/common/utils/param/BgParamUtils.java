package kd.epm.eb.common.utils.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 预算参数（参数表 epm_paramsetting：编码 number，值 paramvalue） */
public class BgParamUtils {

    private static boolean getBoolean(String number, boolean def) {
        DynamicObject param = QueryServiceHelper.queryOne("epm_paramsetting", "paramvalue", new QFilter[] {new QFilter("number", "=", number)});
        String value = param == null ? null : param.getString("paramvalue");
        return value == null || value.isEmpty() ? def : Boolean.parseBoolean(value);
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
