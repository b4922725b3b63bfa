/*
 * Checks whether a dimension may be deleted. With a dataset id, it reads that dataset's dimension
 * data from Shrek and refuses if any row has a non-null first column. Without one, it looks in
 * epm_userdefinedmembertree for members of that model and dimension from the listed sources, and
 * refuses if one exists.
 */
package kd.epm.eb.olap.impl.utils.check;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.olap.api.metadata.IKDCube;

/**
 * 修改和删除维度 检查
 * 删除维度：指定数据集时查询数据集中是否还有数据，如果有的话，禁止删除；
 * 否则查询维度下是否还有未删除的成员，如果有的话，禁止删除
 */
public class CheckDimension extends AbstractCheck{

    public void check(IKDCube cube,Long[] dimensionIds) {


    }

    public void check(IKDCube cube,Long dimensionId,Long viewId) {

    }

    public void check(IKDCube cube,Long datasetId,Long dimensionId, Long viewId) {

    }

    public void checkDelete(IKDCube cube,Long datasetId,Long dimensionId) {
        // Both guards run first, so a null cube, a null cube id, or a null or zero dimension id
        // fails before any query.
        this.checkParam(cube);
        this.checkParamByDimension(dimensionId);
        Long cubeId = cube.getId();
        // A null or zero dataset id takes the member lookup branch instead of the data scan.
        if (datasetId != null && datasetId != 0) {
            IModelCacheHelper helper = cube.getModelCache();
            SelectCommandInfo multiDimensionInfo = new SelectCommandInfo();
            // Every dimension number of the dataset is selected and no measure is added, so any
            // fact row of the dataset counts.
            multiDimensionInfo.addDims(helper.getDimensionNums(datasetId));

            // Loads the single dataset record and wraps it for the Shrek reader.
            Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));

            try(ShrekOlapReader shrekOlapReader = ShrekOlapServiceHelper.queryReader(helper.getModelobj(), dataset, multiDimensionInfo, null)) {
                while (shrekOlapReader.hasNext()){
                    Object[] next = shrekOlapReader.next();
                    if(next!=null&&next[0]!=null){
                        throw new KDBizException(ResManager.loadKDString("数据事实表中存在数据，不允许删除维度。",
                                "CheckDimension_1", "epm-eb-olap", new Object[0]));
                    }
                }
            }
        } else {
             // Only members whose source is manual add, system import or file import block
             // deletion; members from other sources are ignored.
             Set<String> sourceSet = new HashSet<>();
            sourceSet.add(MemberSourceEnum.ADD.getIndex());
            sourceSet.add(MemberSourceEnum.SYSTEM_IMPORT.getIndex());
            sourceSet.add(MemberSourceEnum.FILE_IMPORT.getIndex());
            QFBuilder qf = new QFBuilder();
            qf.add(new QFilter("model", "=", cubeId));
            qf.add(new QFilter("dimension", "=", dimensionId));
            qf.add(new QFilter("membersource", "in", sourceSet));
            // The row limit of 1 fetches at most one id, since only existence matters.
            try(DataSet ds = QueryServiceHelper.queryDataSet("queryMemberCount", "epm_userdefinedmembertree",
                    "id", qf.toArrays(), null, 1)) {
                // A null result set is treated as having no members, so deletion is allowed.
                if(ds!=null&&ds.hasNext()){
                    throw new KDBizException(ResManager.loadKDString("当前维度下有未删除的成员，不能删除维度。",
                            "CheckDimension_0", "epm-eb-olap", new Object[0]));
                }
            }
        }

    }

    public void delete(IKDCube cube,Long datasetId,Long dimensionId) {}

}
