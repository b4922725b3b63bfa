/*
 * Applies a batched update to existing fact rows by fid. For numeric data it sets fvalue, time and
 * modifier only where fvalue still equals the old value captured at query time. A row changed
 * since then updates zero rows, and result code 3 is set. For non-numeric data it sets fdata and
 * fdatatype with no old-value condition. getUpdateSql and getSqlParams are overridable, and their
 * placeholder order and parameter order must stay aligned.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.data.CubeDataResult;

/**
 * 数据更新。
 * 1.fmodifytime - fmodifierid，更新时间和更新操作人。
 * 2.数值数据更新fvalue字段；非数值数据更新fdata和fdatatype字段。
 */
public class CubeDataUpdate extends AbstractCubeData {

    private static final Log log = LogFactory.getLog(CubeDataUpdate.class);

    /**
     * 获取数据更新对象。
     *
     * @param cube cube对象。
     * @param olapData 组合数据。
     * @param datasetId 数据集id。
     * @param result 操作结果。
     * @param hasNumericData 是否为数值数据。
     * @return 数据更新对象。
     */
    public static ICubeData get(IKDCube cube, IOlapData olapData, Long datasetId, CubeDataResult result,
                                boolean hasNumericData) {
        return new CubeDataUpdate(cube, olapData, datasetId, result, hasNumericData);
    }

    /**
     * 数据更新对象。
     *
     * @param cube cube对象。
     * @param olapData 组合数据。
     * @param datasetId 数据集id。
     * @param result 操作结果。
     * @param hasNumericData 是否为数值数据。
     */
    public CubeDataUpdate(IKDCube cube, IOlapData olapData, Long datasetId, CubeDataResult result,
                          boolean hasNumericData) {
        super(cube, olapData, datasetId, result, hasNumericData);
    }

    /**
     * 执行数据更新。
     *
     * @param factTable 数据事实表。
     * @param cells 数据。
     * @return 操作结果。
     */
    @Override
    public int[] execute(String factTable, List<IKDCell> cells) {
        // Returns null for null or empty input, and no checks run in that case.
        if (cells == null || cells.isEmpty()) { return null; }

        this.checkCubeId();
        this.checkFactTable(factTable);
        this.checkOther(cells);

        String sql = this.getUpdateSql(factTable);
        List<Object[]> sqlParams = this.getSqlParams(cells);

        int[] re = new int[0];
        try {
            if (!sqlParams.isEmpty()) {
                // Each element of the returned array is the number of rows affected by one
                // parameter row.
                re = DB.executeBatch(BgBaseConstant.epm, sql, sqlParams);
                if (re != null) {
                    for (int i = 0, in = re.length; i < in; i++) {
                        // The first zero count sets result code 3 and stops scanning. No exception
                        // is raised, and the other updates in the batch still stand.
                        if (re[i] == 0) {/* update返回值为0代表，更新了0行 */
                            this.getResult().setResult(3);
                            break;
                        }
                    }
                }
            }
        }
        catch (Throwable ex) {
            log.error("budget-data-log : ", ex);
            throw ex;
        }
        return re;
    }

    /**
     * 更新sql语句。
     *
     * @param factTable 数据事实表。
     * @return sql语句。
     */
    protected String getUpdateSql(String factTable) {
        StringBuilder sql = new StringBuilder();/* sql语句 */
        if (this.isHasNumericData()) {/* 数值数据 */
            // Placeholder order is new value, time, modifier, fid, then old value, matching the
            // numeric parameter array below.
            sql.append("update ").append(factTable).append(" set fvalue = ?, fmodifytime = ?, fmodifierid = ? where fid = ? and fvalue = ?");/* fvalue */
        }
        else {/* 非数值数据 */
            sql.append("update ").append(factTable)
                    .append(" set fdata = ?, fdatatype = ?, fmodifytime = ?, fmodifierid = ? where fid = ?");/* fdata,fdatatype */
        }

        return sql.toString();
    }

    /**
     * 获取sql参数。
     *
     * @param cells 数据。
     * @return sql参数。
     */
    protected List<Object[]> getSqlParams(List<IKDCell> cells) {
        List<Object[]> sqlParams = new LinkedList<>();

        // One timestamp is shared by every row in the batch.
        Timestamp modifierTime = new Timestamp(System.currentTimeMillis());/* 修改时间 */
        for (IKDCell cell : cells) {
            // An empty value or a missing id throws before any SQL runs, so no cell of this batch
            // is updated.
            if (cell.getValue() == null || cell.getValue().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("数据更新错误，空数据不能保存。", "CubeDataUpdate_0", "epm-eb-olap"));
            }
            else if (cell.getId() == null) {
                throw new KDBizException(ResManager.loadKDString("数据更新错误，数据id不能为空。", "CubeDataUpdate_1", "epm-eb-olap"));
            }

            /* 数值。 */
            if (this.isHasNumericData()) {
                // Cells failing checkCell are skipped silently. The old value must already be set
                // on the cell, as the facade does when it matches a row.
                if (this.checkCell(cell)) {
                    sqlParams.add(new Object[] {
                            cell.getValue().getDecimal(),
                            modifierTime,
                            this.getOlapData().getModifierId(),
                            cell.getId(),
                            cell.getOldValue().getDecimal()/* 原值作为更新条件 */
                    });
                }
            }
            else {
                // Non-numeric values are validated before being written.
                this.checkCellValue(cell);
                // Order is value text, type code, time, modifier, then fid.
                sqlParams.add(new Object[] {
                        cell.getValue().toString(),
                        this.getDataType(cell.getValue()),
                        modifierTime,
                        this.getOlapData().getModifierId(),
                        cell.getId()
                });
            }
        }

        return sqlParams;
    }
}
