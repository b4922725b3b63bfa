/*
 * Base class for the check classes, giving argument guards that throw a KDBizException with a
 * localized message when an id is missing. For Long ids, null and zero both count as missing; a
 * cube counts as missing when it or its id is null.
 */
package kd.epm.eb.olap.impl.utils.check;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.olap.api.metadata.IKDCube;

public abstract class AbstractCheck {

    /**
     * CheckCube declares its own private log field, which hides this one inside that class.
     */
    public static final Log log = LogFactory.getLog(AbstractCheck.class);


    public void checkParam(IKDCube cube){
        // Only null is rejected here, so a cube whose id is zero passes, unlike the Long overload
        // below.
        if(cube == null || cube.getId() == null){
            throw new KDBizException(ResManager.loadKDString("维度体系检查错误，体系id不能为空。","AbstractCheck_0","epm-eb-olap"));
        }
    }

    public void checkParam(Long cubeId){
        if(cubeId == null || cubeId == 0){
            throw new KDBizException(ResManager.loadKDString("维度体系检查错误，体系id不能为空。","AbstractCheck_0","epm-eb-olap"));
        }
    }

    public void checkParamByDataset(Long datasetId){
        if(datasetId == null || datasetId == 0){
            throw new KDBizException(ResManager.loadKDString("数据集id不能为空。","AbstractCheck_1","epm-eb-olap"));
        }
    }

    public void checkParamByDimension(Long dimensionId){
        if(dimensionId == null || dimensionId == 0){
            throw new KDBizException(ResManager.loadKDString("维度id不能为空或者为0。","AbstractCheck_2","epm-eb-olap"));
        }
    }

    public void checkParamByView(Long viewId){
        if(viewId == null || viewId == 0){
            throw new KDBizException(ResManager.loadKDString("视图id不能为空或者为0。","AbstractCheck_3","epm-eb-olap"));
        }
    }

    public void checkParamByBusModel(Long busModelId){
        if(busModelId == null || busModelId == 0){
            throw new KDBizException(ResManager.loadKDString("业务模型id不能为空或为0。","AbstractCheck_4","epm-eb-olap"));
        }
    }

    /**
     * Only a null or empty array is rejected; the elements are not inspected, so null or zero
     * entries pass.
     */
    public void checkParamByMember(Long[] memberIds){
        if(memberIds == null || memberIds.length == 0){
            throw new KDBizException(ResManager.loadKDString("维度成员id不能为空或者为0。","AbstractCheck_5","epm-eb-olap"));
        }
    }

    /**
     * The cube id is checked first, so when both ids are missing only the model error is raised.
     */
    public void checkParam(Long cubeId,Long datasetId){
        if(cubeId == null || cubeId == 0){
            throw new KDBizException(ResManager.loadKDString("维度体系检查错误，体系id不能为空。","AbstractCheck_0","epm-eb-olap"));
        }
        if(datasetId == null || datasetId == 0){
            throw new KDBizException(ResManager.loadKDString("维度体系检查错误，数据集id不能为空。","AbstractCheck_6","epm-eb-olap"));
        }
    }

}
