/*
 * Guards deletion of a model (cube). checkDeleteCube refuses when any of the model's datasets
 * holds stored data in Shrek OLAP storage. It gathers the datasets, builds one account-and-money
 * query and scans each dataset's reader until a non-null value appears. The single-argument
 * overloads delegate with a null dataset id, and deleteCube only validates the id.
 */
package kd.epm.eb.olap.impl.utils.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.api.metadata.IKDCube;

/**
 * 删除、修改维度体系 检查
 * 删除体系 检查数据事实表中是否存在数据
 *
 */
public class CheckCube  extends AbstractCheck{

    /**
     * This field hides the inherited public log within this class.
     */
    private static final Log log = LogFactory.getLog(CheckCube.class);

    /**
     * 修改体系检查
     * @param cube
     * @param versionIds
     */
    public synchronized void checkCube(IKDCube cube,Long datasetId, Long[] versionIds) {
    }


    /**
     * 删除体系
     * @param cubeId
     */
    public  void deleteCube(Long cubeId) {
        // A null dataset id makes the two-argument overload treat the call as covering all
        // datasets.
        deleteCube(cubeId,null);
    }
    /**
     * 删除体系
     * @param cubeId
     */
    public synchronized void deleteCube(Long cubeId,Long datasetId) {
        this.checkParam(cubeId);
    }

    public  void checkDeleteCube(Long cubeId){
        checkDeleteCube(cubeId,null);
    }

    public  void checkDeleteCube(Long cubeId,Long datasetId) {
        this.checkParam(cubeId);
        // Without a running Shrek service no data check is made, so only the id validation
        // applies.
        if (!ShrekOlapServiceHelper.isStartShrek()) {
            return;
        }
        Model model = ModelCacheContext.getOrCreate(cubeId).getModelobj();
        List<Dataset> datasets = new ArrayList<>(16);
        // A model built by EB is checked as one dataset made from the model's id and number.
        // Otherwise the given dataset is used, or every dataset of the cube when the id is null or
        // zero.
        if (model.isModelByEB()) {
            Dataset dataset = new Dataset(model.getId(), model.getNumber());
            datasets.add(dataset);
        } else {
            Long[] datasetIds = (datasetId == null || datasetId == 0) ? DatasetServiceHelper.queryDatasetIds(cubeId) : new Long[]{datasetId};
            DynamicObjectCollection collection = DatasetServiceHelper.loadDatasets(datasetIds);
            // A null collection leaves the list empty; the loop below then finds nothing and
            // deletion is allowed.
            if (collection != null) {
                for (DynamicObject dataobj : collection) {
                    datasets.add(Dataset.of(dataobj));
                }
            }
        }

        // The query reads the account dimension with the money measure and excludes nulls and
        // dynamic calculation results, so only stored values can block deletion.
        SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
        selectCommandInfo.addDims(SysDimensionEnum.Account.getNumber());
        selectCommandInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        selectCommandInfo.setExcludeNull(true);
        selectCommandInfo.setExcludeDynamicCalcResult(true);
        for (Dataset dataset : datasets) {
            // Datasets with no cube in Shrek are skipped.
            if (ShrekOlapServiceHelper.existCube(model, dataset)) {
                // Try-with-resources closes the reader even when the exception below is thrown
                // mid-scan.
                try (ShrekOlapReader shrekOlapReader = ShrekOlapServiceHelper.queryReaderByExcludeDynamicCalc(model, dataset, selectCommandInfo, null)) {
                    while (shrekOlapReader.hasNext()) {
                        Object[] next = shrekOlapReader.next();
                        // The first row with a non-null first column is enough to refuse; the
                        // remaining rows and datasets are not read.
                        if (next != null && next[0] != null) {
                            throw new KDBizException(ResManager.loadKDString("数据事实表中存在数据，不允许删除体系。",
                                    "CheckCube_1", "epm-eb-olap", new Object[0]));
                        }
                    }
                }
            }
        }
    }

}
