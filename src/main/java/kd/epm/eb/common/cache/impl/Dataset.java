/*
 * Dataset of a model, with its business model and ordered dimension list filled in by
 * ModelCacheHelper.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** 数据集 */
public class Dataset extends BaseCache {
    /**
     * Left null by of(); ModelCacheHelper assigns it from the businessmodel column.
     */
    Long busModelId;
    /**
     * Appended by ModelCacheHelper in dseq order, so the list order is the dataset's dimension
     * order.
     */
    final List<Dimension> dimensions = new ArrayList<>();

    public Dataset(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public static Dataset of(DynamicObject obj) {
        Dataset ds = new Dataset(obj.getLong("id"), obj.getString("number"));
        ds.name = obj.getString("name");
        return ds;
    }

    /** 数据集对应的立方体编码 */
    public String getCubeNumber() {
        // The cube number is simply the dataset number.
        return number;
    }
}
