/*
 * Adds each cell's decimal value to the value already stored in the fact table, rather than
 * overwriting it. The two overridden hooks supply the UPDATE text and one parameter array per
 * cell, with array elements in placeholder order.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.data.CubeDataResult;

/**
 * <p>累加更新数据操作：在已有数据值上加上本次数值。</p>
 */
public class CubeDataUpdateAddTo extends CubeDataUpdate {

    /**
     * Static factory that takes the same arguments as the constructor and returns a new instance.
     */
    public static ICubeData get(IKDCube cube, IOlapData olapData, Long datasetId, CubeDataResult result, boolean hasNumericData) {
        return new CubeDataUpdateAddTo(cube, olapData, datasetId, result, hasNumericData);
    }

    public CubeDataUpdateAddTo(IKDCube cube, IOlapData olapData, Long datasetId, CubeDataResult result, boolean hasNumericData) {
        super(cube, olapData, datasetId, result, hasNumericData);
    }

    /**
     *  更新sql拼写
     * @param factTable 事实表名
     * @return String
     */
    @Override
    protected String getUpdateSql(String factTable) {
        StringBuilder sql = new StringBuilder();
        // The value is accumulated, not replaced: a stored 100 with an incoming 25 becomes 125.
        // Running the same batch twice therefore adds the value twice.
        sql.append("update ").append(factTable).append(" set fvalue = fvalue + ?, fmodifytime = ?, fmodifierid = ?")
                .append(" where fid = ?");
        return sql.toString();
    }

    /**
     *  更新sql参数
     * @param cells 需要更新的data
     * @return List
     */
    @Override
    protected List<Object[]> getSqlParams(List<IKDCell> cells) {
        List<Object[]> sqlParams = new LinkedList<>();
        // The timestamp is taken once before the loop, so every row in the batch gets the same
        // modify time.
        Timestamp modifierTime = new Timestamp(System.currentTimeMillis());
        for(IKDCell cell:cells){
            // The addition needs a decimal, so a missing value throws. One bad cell aborts the
            // whole list, and no partial parameter set is returned.
            if (cell.getValue() == null || cell.getValue().getDecimal() == null) {
                throw new KDBizException(ResManager.loadKDString("数据更新错误，数值不能为空。", "CubeDataUpdateAddTo_0", "epm-eb-olap"));
            }
            if (cell.getId() == null) {
                throw new KDBizException(ResManager.loadKDString("数据更新错误，数据id不能为空。", "CubeDataUpdateAddTo_1", "epm-eb-olap"));
            }
            // Element order must match the placeholders: the amount to add, the modify time, the
            // modifier id, then the row id used by the where clause.
            sqlParams.add(new Object[]{cell.getValue().getDecimal(), modifierTime, getOlapData().getModifierId(), cell.getId()});
        }
        return sqlParams;
    }
}
