/*
 * Saves non-numeric cell data for a dataset into a table named from the dataset id, creating the
 * table and its indexes when missing. call() runs saveData() and then counts down the superclass
 * counter. saveData() ensures the table exists, loads existing rows, and sorts each cell into new,
 * update or delete lists. Cells are matched to rows by a key made of the org member id and the
 * cell's dimension key. The three lists are then written inside their own transaction.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;

/**
 * <p>往其它数据表里批量保存数据的入口</p>
 */
public class CubeOtherDataFacade extends AbstractDataFacade {
    private static final Log log = LogFactory.getLog(CubeOtherDataFacade.class);

    /**
     * 其它数据表数据字段数据长度支持2000个字符
     */
    public static final int TEXT_DATA_LENGTH = 2000;

    public CubeOtherDataFacade(IKDCube cube, IOlapData olapData, String factTable, List<IKDCell> cells, RequestContext context, LogStats stats) {
        super(cube, olapData, factTable, cells, context, stats);
    }

    @Override
    public CubeDataResult call() throws Exception {
        try{
            return saveData();
        } finally {
            // The finally block releases the counter even when saveData() throws, so whatever
            // waits on it is not held.
            super.getCount().countDown();
        }
    }

    /**
     * 直接保存
     * @return 保存结果
     */
    @Override
    protected CubeDataResult saveData() {
        CubeDataResult result = new CubeDataResult();
        // With no cells, or a null or zero dataset id, an empty result is returned without
        // touching the database.
        if (getCells() == null || getCells().isEmpty()
                || getOlapData().getDatasetId() == null || getOlapData().getDatasetId() == 0L) {
            return result;
        }
        // Any fact table given to the constructor is replaced by the name derived from the dataset
        // id.
        setFactTable(OlapTableUtils.getOtherTableName(getOlapData().getDatasetId()));
        getStats().add("begin save cubeData. factTable = " + getFactTable() + "; cubeData size = " + getCells().size());
        List<IKDCell> ups = new LinkedList<>(), news = new LinkedList<>(), dels = new LinkedList<>();
        try {
            // This returns false only for a null table name; a missing table is created instead.
            if (!checkTable(getFactTable())) {
                return result;
            }
            // Existing rows are looked up below by the same "orgMemberId!dimKey" string built in
            // the loop.
            Map<String, IKDCell> queries = query();
            if (queries.isEmpty()) {
                // 增量保存，无老数据直接新增
                news.addAll(getCells());
            } else {
                IKDCell oldCell = null;
                String cellKey = null;
                Member member = null;
                // The entity dimension is resolved once; orgIndex locates the entity number inside
                // each cell's number array.
                Dimension orgDim = getCube().getModelCache().getDimension(SysDimensionEnum.Entity.getNumber());
                int orgIndex = getOlapData().getOrgDimIndex();
                for(IKDCell cell : getCells()) {
                    member = orgDim.getMember(cell.getMeta().getNumber()[orgIndex]);
                    // An unknown org number throws before any write, so the whole save is
                    // abandoned.
                    if (member == null) {
                        throw new KDBizException(ResManager.loadResFormat("维度“%1”下指定编码“%2”的维度成员不存在。", "CubeOtherDataFacade_2", "epm-eb-olap",
                                new Object[] {orgDim.getName(), cell.getMeta().getNumber()[orgIndex]}));
                    }
                    // For example, member id 1001 with dimension key "A|B" gives the key
                    // "1001!A|B".
                    cellKey = member.getId() + "!" + cell.getDimKey(getOlapData());
                    if (cell.getValue() != null && cell.getValue().isString()) {
                        // 每个字段去除空格
                        String text = cell.getValue().getString();
                        if (text != null) {
                            // Leading and trailing blanks are trimmed, then every full-width space
                            // is removed anywhere in the text.
                            text = text.trim().replace("　", "");
                        }
                        // The cleaned text is written back so that the later comparison and the
                        // write both use it.
                        cell.setValue(KDValue.valueOf(text));
                        // Blank text with no stored row needs neither an insert nor a delete, so
                        // the cell is skipped.
                        if (StringUtils.isEmpty(text) && !queries.containsKey(cellKey)) {
                            // 本次为空，且没有老数据
                            continue;
                        }
                    }

                    oldCell = queries.get(cellKey);
                    if (oldCell != null) {
                        // Copying the stored id and value lets the update or delete address the
                        // existing row.
                        cell.setId(oldCell.getId());
                        cell.setOldValue(oldCell.getValue());
                        // A null, empty or blank-string value over an existing row means the
                        // stored data is removed.
                        if (cell.getValue() == null || cell.getValue().isEmpty()
                                || (cell.getValue().isString() && StringUtils.isEmpty(cell.getValue().getString()))) {
                            // 本次无值，且老数据有值，删除
                            dels.add(cell);
                            continue;
                        }
                        // An unchanged value produces no write.
                        if (!cell.compareValue(oldCell)) {
                            // 老的数据和本次数据不相等
                            ups.add(cell);
                        }
                    } else {
                        // 老数据没有相应的数据
                        if (cell.getValue() != null && !cell.getValue().isEmpty()) {
                            // A cell with no stored row is inserted only when it carries a
                            // non-empty value.
                            news.add(cell);
                        }
                    }
                }
            }
            // When nothing changed, no transaction is opened.
            if (news.isEmpty() && ups.isEmpty() && dels.isEmpty()) {
                return result;
            }
            /** 数据有修改时，开启一个新的事务进行保存 **/
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    executeAddNew(news, result);
                    executeUpdate(ups, result);
                    executeDelete(dels, result);
                } catch (Exception ex) {
                    log.error("budget-data-log : ", ex);
                    // On failure, code 9 and the message are recorded and the transaction is
                    // marked for rollback. The error is then rethrown, so the result object is not
                    // returned to the caller.
                    result.setResult(9);
                    result.setMessage(ex.getMessage());
                    tx.markRollback();
                    throw new KDBizException(ResManager.loadResFormat("CubeOtherDataFacade_1:%1", "CubeOtherDataFacade_1", "epm-eb-olap",
                            new Object[] {ex.getMessage() != null ? ex.getMessage(): ""}));
                }
            }
        } finally {
            // The end statistic is logged on every exit path, including the early returns and
            // exceptions.
            getStats().add("end save cubeData. factTable = " + getFactTable());
        }
        return result;
    }

    @Override
    protected boolean hasNumericData() {
        // This facade always reports that it carries no numeric data.
        return false;
    }

    /**
     * 校验指定的其它数据表是否存在，不存在时创建
     * @param tableName 数据表名
     * @return true为表存在或已创建，false为表名为空
     */
    protected boolean checkTable(String tableName) {
        if (tableName == null) {
            return false;
        }
        // A missing table is built here; any build error is logged and rethrown as a business
        // exception.
        if (!SqlBatchUtils.hasTable(tableName)) {
            try {
                buildTable(tableName);
            } catch (Exception ex) {
                log.error("budget-data-log : ", ex);
                throw new KDBizException(ResManager.loadResFormat("数据事实表生成错误，请检查。", "CubeOtherDataFacade_3", "epm-eb-olap",
                        new Object[]{ex.getMessage() != null ? ex.getMessage(): ""}));
            }
        }
        return true;
    }

    /**
     * 创建其它数据的数据表
     * @param tableName 数据表名
     */
    protected void buildTable(String tableName) {
        if (tableName == null) {
            return;
        }
        // The primary key name is derived from the dataset id, like the table name.
        String pkName = OlapTableUtils.getOtherPKName(getOlapData().getDatasetId());
        StringBuilder sql = new StringBuilder();
        // Fixed columns are listed first; the text column fdata holds at most TEXT_DATA_LENGTH
        // characters.
        sql.append("create table ").append(tableName).append(" (")
                .append("fid bigint default 0 not null, ")
                .append("fmodifytime datetime, ")
                .append("fmodifierid bigint default 0 not null, ")
                .append("forgunitid bigint default 0 not null, ")
                .append("fdimid bigint default 0 not null, ")
                .append("fdata nvarchar(").append(TEXT_DATA_LENGTH).append("), ")
                .append("fdatatype int default 0 not null, ")
                .append("faccountid bigint default 0 not null, ")
                .append("fbgperiodid bigint default 0 not null, ")
                .append("fcurrencyid bigint default 0 not null, ")
                .append("fversionid bigint default 0 not null, ")
                .append("fatid bigint default 0 not null, ")
                .append("fctid bigint default 0 not null, ")
                .append("fdtid bigint default 0 not null, ")
                .append("fmetricid bigint default 0 not null, ");
        String column = null;
        // Each user-defined dimension adds a column of 'f' plus its mapped field, lowercased. For
        // example, a mapped field "Dim1" becomes fdim1. The internal company dimension adds ficid,
        // and other dimensions add nothing.
        for (Dimension dimension : getOlapData().getUseDimensions()) {
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                // 用户自定义维度使用其映射字段
                column = 'f' + dimension.getFieldMapped();
                column = column.toLowerCase();
            } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                column = "ficid";
            } else {
                column = null;
            }
            if (column != null) {
                sql.append(column).append(" bigint default 0 not null, ");
            }
        }
        // The primary key constraint on fid closes the column list.
        sql.append("constraint ").append(pkName).append(" primary key (fid)").append(")");

        // 执行创建表语句
        DB.execute(BgBaseConstant.epm, sql.toString());

        // 创建唯一索引及查询索引
        String uniqueIndex = OlapTableUtils.getOtherUXName(getOlapData().getDatasetId());
        // The unique index allows one row per org unit and dimension id pair.
        DB.execute(BgBaseConstant.epm, "create unique index " + uniqueIndex + " on " + tableName
                + " (forgunitid, fdimid)");
        // An extra query index over the used dimensions is built by OlapTableUtils and executed as
        // given.
        String index = OlapTableUtils.getOtherFactIndex(tableName, getOlapData().getUseDimensions());
        DB.execute(BgBaseConstant.epm, index);
    }
}
