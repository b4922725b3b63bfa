/*
 * Works on dimension members through a model's cache: finds each dimension's "none" member id,
 * builds MDX member paths from long numbers and raises the member-not-found error.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/** 维度成员服务 */
public class MemberServiceHelper {
    /** 每个维度的“无”成员id：维度编码 -> 成员id */
    public static Map<String, Long> queryNoneMemberIds(Long modelId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> map = new HashMap<>();
        // Visits every dimension key returned by getDimIndexMap(false).
        for (String dim : cache.getDimIndexMap(false).keySet()) {
            Dimension d = cache.getDimension(dim);
            // A dimension that has no member under its none-number is left out of the map.
            Member none = d.getMember(d.getNoneNumber());
            if (none != null) {
                map.put(d.getNumber(), none.getId());
            }
        }
        return map;
    }

    /** 长编码转 MDX 成员路径：`a`.`b` */
    public static String getMdx(String longNumber) {
        StringBuilder sb = new StringBuilder();
        // Long numbers split on "!": "a!b!c" becomes `a`.`b`.`c`.
        for (String n : longNumber.split("!")) {
            sb.append(sb.length() > 0 ? "." : "").append('`').append(n).append('`');
        }
        return sb.toString();
    }

    /**
     * Always throws KDBizException; a null view id shows as empty text in the message.
     */
    public static void memberNotExist(String dimNumber, String memberNumber, Long viewId) {
        throw new KDBizException(ResManager.loadResFormat("维度“%1”的成员“%2”不存在（视图：%3）。", "MemberServiceHelper_0",
                "epm-eb-olap", dimNumber, memberNumber, viewId == null ? "" : viewId));
    }
}
