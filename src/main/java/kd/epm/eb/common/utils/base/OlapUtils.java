/*
 * Goes from an account member to its dataset and that dataset's dimension views, through the
 * model's cache.
 */
package kd.epm.eb.common.utils.base;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class OlapUtils {
    /** 科目成员所属的数据集，科目不存在时为 null */
    public static Dataset getDatasetByAccountMember(Long modelId, String accountNumber) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        // The account is looked up by number alone, with no view.
        Member account = cache.getMember(SysDimensionEnum.Account.getNumber(), accountNumber);
        // The member's own dataset id selects the dataset.
        return account == null ? null : cache.getDataSet(account.getDatasetId());
    }

    /** 科目所属数据集的维度视图 */
    public static Map<String, Long> getViewMap(Long modelId, String accountNumber) {
        Dataset ds = getDatasetByAccountMember(modelId, accountNumber);
        // A missing account or dataset gives a new empty map.
        return ds == null ? new HashMap<>() : ModelCacheContext.getOrCreate(modelId).getViewsByDataSet(ds.getId());
    }
}
