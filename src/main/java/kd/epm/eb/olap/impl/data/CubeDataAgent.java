/*
 * Single entry point for saving cube data: it picks the storage backend on each call and hands the
 * whole save to an AbstractCubeDataUtils.
 */
package kd.epm.eb.olap.impl.data;

import java.util.Map;

import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.data.kd.KDCubeDataUtils;
import kd.epm.eb.olap.impl.data.shrek.ShrekCubeDataUtils;

/** 数据保存入口：启用Shrek时保存到Shrek，否则保存到数据事实表 */
public class CubeDataAgent {
    private static final CubeDataAgent INSTANCE = new CubeDataAgent();

    public static CubeDataAgent get() {
        return INSTANCE;
    }

    /**
     * @param viewIds 维度编码 -> 视图id，为空时取业务模型的编辑视图
     */
    public CubeDataResult save(IKDCube cube, IOlapData olapData, IKDProperties properties, Map<String, Long> viewIds) {
        // Null or empty input returns a fresh result without touching storage; that result counts
        // as success (code 1) and has no cells.
        if (olapData == null || olapData.getCells() == null || olapData.getCells().isEmpty()) {
            return new CubeDataResult();
        }
        // The backend is chosen anew on every call from isStartShrek.
        AbstractCubeDataUtils utils = ShrekOlapServiceHelper.isStartShrek()
                ? ShrekCubeDataUtils.get(cube, olapData, properties) : new KDCubeDataUtils(cube, olapData, properties);
        // With null, the utils keep their own view choice. A non-null map, even an empty one, is
        // passed on.
        if (viewIds != null) {
            utils.setViewIds(viewIds);
        }
        return utils.save();
    }
}
