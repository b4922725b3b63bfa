/*
 * Loads existing fact rows for the given org ids and dimension-combination ids and returns them as
 * cells keyed by org id + "!" + fdimid. The facade uses those keys to match incoming cells.
 * Depending on the flag, it reads either fvalue or fdata with fdatatype.
 */
package kd.epm.eb.olap.impl.data.kd;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;

/**
 * 数据查询。
 */
public class CubeDataQuery {

    private static final Log log = LogFactory.getLog(CubeDataQuery.class);

    /**
     * 数据查询对象。
     *
     * @return 数据查询对象。
     */
    public static CubeDataQuery get() {
        return new CubeDataQuery();
    }

    /**
     * 数据查询。
     *
     * @param factTable 数据事实表。
     * @param memberIdsMap 成员id。
     * @param cellKeys 维度组合id。
     * @param hasNumericData 是否为数值数据。
     * @return 查询结果。
     */
    public Map<String, IKDCell> query(String factTable, Map<String, Set<Long>> memberIdsMap, Set<Long> cellKeys,
                                      boolean hasNumericData) {
        // A linked map keeps cells in the order the rows are read.
        final Map<String, IKDCell> cellsMap = Maps.newLinkedHashMapWithExpectedSize(200);
        // No combination ids means an empty result, with no query run.
        if (cellKeys == null || cellKeys.isEmpty()) { return cellsMap; }

        // 获取组织维度id集合。
        final Set<Long> orgUnitIds = memberIdsMap.get(SysDimensionEnum.Entity.getNumber());
        if (orgUnitIds == null || orgUnitIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("数据保存错误，没有组织存在数据。", "CubeDataQuery_0", "epm-eb-olap"));
        }

        // 数据查询语句。
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, forgunitid, fdimid, ");
        if (hasNumericData) { sql.append("fvalue"); }
        else { sql.append("fdata, fdatatype"); }
        sql.append(" from ").append(factTable).append(" where ");
        // Builds parameterized IN clauses, and a row must match both the org list and the
        // combination list.
        sql.appendIn("forgunitid", orgUnitIds.toArray(new Long[0]));
        sql.append(" and ");
        sql.appendIn("fdimid", cellKeys.toArray(new Long[0]));

        // 数据查询。
        try (DataSet ds = DB.queryDataSet("queryDataSet - " + factTable, BgBaseConstant.epm, sql)) {
            if (ds == null) { return cellsMap; }

            IKDCell cell = null;
            IKDValue value = null;
            int dataType = 0;
            for (Row row : ds) {
                if (hasNumericData) { value = KDValue.valueOf(row.getBigDecimal("fvalue")); }
                else {
                    dataType = row.getInteger("fdatatype");
                    // Type 3 is read as a string and type 4 as a date. Type 6 yields no value, and
                    // any other type falls back to a string.
                    if (dataType == 3) { value = KDValue.valueOf(row.getString("fdata")); }
                    else if (dataType == 4) { value = KDValue.valueOf(row.getDate("fdata")); }
                    else if (dataType == 6) { value = null; }
                    else { value = KDValue.valueOf(row.getString("fdata")); }
                }
                // Rows without a value, such as type 6, are left out. The facade therefore treats
                // such cells as not existing.
                if (value != null) {
                    // 创建IKDCell对象。
                    cell = KDCell.of(row.getLong("fid"));
                    cell.setValue(value);

                    // 设置返回结果。
                    cellsMap.put(row.getLong("forgunitid") + "!" + row.getLong("fdimid"), cell);/* 组织id + 维度组合id */
                }
            }
        }
        catch (Throwable ex) {
            // Logs the failure and rethrows the same throwable.
            log.error("budget-data-log : ", ex);
            throw ex;
        }

        return cellsMap;
    }
}
