/*
 * Reads the model's custom attribute relation type from epm_paramsetting.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;

/** 体系级的杂项取值 */
public class KdUtils {

    /** 体系参数 customattributerelationtype（epm_paramsetting），未设置为交集 */
    public static CustomAttributeRelationTypeEnum getCustomAttributeRelationTypeEnum(Long modelId) {
        // Fetches the single row matching the model and the parameter number.
        DynamicObject param = QueryServiceHelper.queryOne("epm_paramsetting", "paramvalue",
                new QFilter("model", "=", modelId).and("number", "=", "customattributerelationtype").toArray());
        // With no row, null goes to CustomAttributeRelationTypeEnum.of, which picks the default.
        return CustomAttributeRelationTypeEnum.of(param == null ? null : param.getString("paramvalue"));
    }
}
