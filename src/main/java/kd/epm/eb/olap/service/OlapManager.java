package kd.epm.eb.olap.service;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

public class OlapManager {
    private static final OlapManager instance = new OlapManager();

    public static OlapManager getInstance() {
        return instance;
    }

    /** 建（或重建）数据集的 Shrek 沙盘：复制数据集立方体的数据 */
    public void createSandbox(long modelId, long datasetId, String sandboxName) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(modelId);
        ShrekOlapServiceHelper.createSandbox(helper.getModelobj(), helper.getDataSet(datasetId), sandboxName);
    }

    public void dropSandbox(Long modelId, Long datasetId, String sandboxName) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(modelId);
        ShrekOlapServiceHelper.dropSandbox(helper.getModelobj(), helper.getDataSet(datasetId), sandboxName);
    }
}
