/*
 * Plugs a CubeData writer into the save steps of AbstractCubeDataUtils. beforeSave builds a
 * CubeData and passes it the add-to and ignore-text flags from PropertyUtils. addCell forwards
 * each cell to that writer, and afterSave stores what update returns as the result.
 */
package kd.epm.eb.olap.impl.data.kd;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.data.AbstractCubeDataUtils;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

/** 保存到数据事实表：叶子且有权限的单元格交给 CubeData */
public class KDCubeDataUtils extends AbstractCubeDataUtils {
    private static final long serialVersionUID = 1L;

    /**
     * Transient and created anew in beforeSave, so it is not serialized with this object; addCell
     * and afterSave depend on beforeSave having run first, or this field is still null.
     */
    private transient CubeData cubeData;

    public KDCubeDataUtils(IKDCube cube, IOlapData olapData, IKDProperties properties) {
        super(cube, olapData, properties);
    }

    @Override
    protected void beforeSave() {
        cubeData = new CubeData(getCube(), getOlapData());
        // Both flags are read once per save, before any cell is added, so any later change to the
        // properties does not affect a save already under way.
        cubeData.setAddTo(PropertyUtils.hasDataByAddTo(this));
        cubeData.setIgnText(PropertyUtils.isIgnSaveText(this));
    }

    @Override
    protected void addCell(IKDCell cell) {
        cubeData.addCell(cell);
    }

    @Override
    protected void afterSave() {
        setResult(cubeData.update());
    }
}
