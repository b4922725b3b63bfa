/*
 * Builds one batched SQL insert into a fact table, with one row per distinct
 * org-plus-dimension-combination key among cells that carry a value. The static get method also
 * attaches the per-dimension none-member ids. execute reads them only when the dataset's dimension
 * set differs from the dimensions in use. In that case each cell's member ids are collected by
 * dimension short number and written in the dataset's dimension order, and dimensions the cell
 * lacks get the none member. Columns are four fixed fields, then fvalue or fdata/fdatatype, then
 * one column per dimension, and every parameter row follows that order. All rows go through a
 * single executeBatch call.
 */
package kd.epm.eb.olap.impl.data.kd;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.OlapConstant;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.data.CubeDataResult;

/**
 * 数据新增。
 * 1.fmodifytime - fmodifierid，更新时间和更新操作人。
 * 2.数值数据写入fvalue字段；非数值数据写入fdata和fdatatype字段。
 * 3.fdimid，维度组合id。
 */
public class CubeDataAddnew extends AbstractCubeData {

    private static final Log log = LogFactory.getLog(CubeDataAddnew.class);
    /**
     * Keyed by dimension number. It stays null unless the static get sets it, and execute reads it
     * only on the dataset-mismatch path.
     */
    private Map<String, Long> noneMemberMap = null;

    protected Map<String, Long> getNoneMemberMap() {
        return noneMemberMap;
    }

    /**
     * 获取数据新增对象。
     *
     * @param cube cube对象。
     * @param olapData 组合数据。
     * @param datasetId 数据集id。
     * @param noneMemberMap 各维度的空成员id。
     * @param result 数据对象。
     * @param hasNumericData 是否为数值数据。
     * @return 数据新增对象。
     */
    public static ICubeData get(IKDCube cube, IOlapData olapData, Long datasetId, Map<String, Long> noneMemberMap,
                                CubeDataResult result, boolean hasNumericData) {
        CubeDataAddnew dataNew = new CubeDataAddnew(cube, olapData, datasetId, result, hasNumericData);
        dataNew.noneMemberMap = noneMemberMap;
        return dataNew;
    }

    /**
     * 数据新增对象。
     *
     * @param cube cube对象。
     * @param olapData 组合数据。
     * @param datasetId 数据集id。
     * @param result 操作结果。
     * @param hasNumericData 是否为数值数据。
     */
    public CubeDataAddnew(IKDCube cube, IOlapData olapData, Long datasetId, CubeDataResult result,
                          boolean hasNumericData) {
        super(cube, olapData, datasetId, result, hasNumericData);
    }

    /**
     * 执行数据新增。
     *
     * @param factTable 数据事实表。
     * @param cells 数据。
     * @return 操作结果。
     */
    @Override
    public int[] execute(String factTable, List<IKDCell> cells) {
        // Returns null, not an empty array, for null or empty input. In that case no checks run.
        if (cells == null || cells.isEmpty()) { return null; }

        this.checkCubeId();
        this.checkFactTable(factTable);
        this.checkOther(cells);

        List<Dimension> dimensions = this.getOlapData().getUseDimensions();

        /* 核心代码（元数据对象，数据对象） START */
        List<Dimension> useDimensions = dimensions;

        int orgIndex = this.getOlapData().getOrgDimIndex();

        boolean hasTransData = false;
        // Only a non-null, non-zero dataset id triggers the comparison.
        if (this.getDatasetId() != null && this.getDatasetId() != 0) {
            List<Dimension> datasetDims = this.getCube().getModelCache().getDimensionList(this.getDatasetId());
            Set<String> datasetDimNums = datasetDims.stream().map(Dimension::getNumber).collect(Collectors.toSet()),
                    useDimNums = dimensions.stream().map(Dimension::getNumber).collect(Collectors.toSet());
            // Two-way containsAll makes this a set-equality test on numbers, so a different order
            // alone does not count. For example, in use {A,B,C} against dataset {A,B} fails the
            // test and switches to the dataset dimensions.
            if (!useDimNums.containsAll(datasetDimNums) || !datasetDimNums.containsAll(useDimNums)) {
                dimensions = datasetDims; /* 维度信息 */

                hasTransData = true;
            }
        }

        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(factTable).append(" (fid, fmodifytime, fmodifierid, fdimid, ");/* 表名 */

        /* 数值字段。 */
        if (this.isHasNumericData()) { sql.append("fvalue, "); }
        else { sql.append("fdata, fdatatype, "); }

        for (Dimension dimension : dimensions) {
            // A user-defined dimension's column is 'f' plus its mapped field. Any other
            // dimension's column comes from the OlapConstant field map, looked up by dimension
            // number.
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) { sql.append('f').append(dimension.getFieldMapped()).append(", "); }
            else { sql.append(OlapConstant.getFieldMap().get(dimension.getNumber())).append(", "); }
        }
        // Drops the trailing ", " left by the last column.
        sql.setLength(sql.length() - 2);

        sql.append(") values (");

        /* 参数化。 */
        if (this.isHasNumericData()) { sql.append(SqlBatchUtils.getBatchParamsSql(dimensions.size() + 5)).append(')');/* 获取sql语句 */ }
        else { sql.append(SqlBatchUtils.getBatchParamsSql(dimensions.size() + 6)).append(')'); }

        List<Object[]> sqlParams = new LinkedList<>();
        // One list is reused for every cell. Each row is copied out with toArray before it is
        // queued, so clearing the list for the next cell leaves queued rows unchanged.
        List<Object> sqlParam = Lists.newArrayListWithExpectedSize(dimensions.size() + 5);
        String memberNum = null;

        // One timestamp is shared by every row in the batch.
        Timestamp modifyTime = new Timestamp(System.currentTimeMillis());
        String key = null;
        Set<String> keySet = Sets.newHashSetWithExpectedSize(cells.size());
        Map<String, Long> memberMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        Map<String, Long> viewIds = this.getOlapData().getViews();
        /* 遍历。 */
        Long orgMemberId;
        for (IKDCell cell : cells) {
            // Cells with an empty value, and cells failing checkCell, are skipped without error.
            if (cell.getValue().isEmpty()) { continue; }

            if (!this.checkCell(cell)) { continue; }

            sqlParam.clear();

            sqlParam.add(DBServiceHelper.genGlobalLongId());//id
            sqlParam.add(modifyTime);//modifytime
            sqlParam.add(this.getOlapData().getModifierId());//modifyid

            sqlParam.add(cell.getDimKey(this.getOlapData()));//维度组合

            /* 数值。 */
            if (this.isHasNumericData()) { sqlParam.add(cell.getValue().getDecimal()); }
            else {
                // Non-numeric values are validated here before being stored as text plus a data
                // type code.
                this.checkCellValue(cell);
                sqlParam.add(cell.getValue().toString());
                sqlParam.add(this.getDataType(cell.getValue()));
            }

            if (hasTransData) {
                // Cleared per cell so member ids never carry over from the previous cell.
                memberMap.clear();

                int useDimCount = useDimensions.size();
                for (int i = 0; i < useDimCount; i++) {
                    Dimension dimension = useDimensions.get(i);
                    Long viewId = viewIds.get(dimension.getNumber());

                    // The i-th member number belongs to the i-th in-use dimension. A missing
                    // member throws before the batch runs, so no row of this call is inserted.
                    memberNum = cell.getMeta().getNumber()[i];
                    Member member = dimension.getMember(viewId, memberNum);
                    if (member == null || member.getId() == 0L) {
                        throw new KDBizException(ResManager.loadResFormat("数据新增失败，维度“%1”下指定编码“%2”的维度成员不存在。", "CubeDataAddnew_0",
                            "epm-eb-olap", dimension.getName(), memberNum));
                    }

                    // Keyed by short number to match the lookup against dataset dimensions below.
                    memberMap.put(dimension.getShortNumber(), member.getId());
                }

                // 按数据集的维度顺序填入成员，缺少的维度使用空成员。
                int datasetDimCount = dimensions.size();
                Long memberId;
                for (int i = 0; i < datasetDimCount; i++) {
                    Dimension dimension = dimensions.get(i);
                    memberId = memberMap.get(dimension.getShortNumber());
                    // A dataset dimension the cell does not cover, or one whose id is 0, takes
                    // that dimension's none-member id.
                    if (memberId == null || memberId == 0) { memberId = this.getNoneMemberMap().get(dimension.getNumber()); }
                    sqlParam.add(memberId);/* 维度 */
                }
            }
            else {//按照前端的顺序去找出对应的member
                // Here dimensions is still the in-use list, so positions line up directly with the
                // cell's member numbers.
                int dimCount= dimensions.size();
                for (int i = 0; i < dimCount; i++) {
                    Dimension dimension = dimensions.get(i);

                    Long viewId = viewIds.get(dimension.getNumber());
                    memberNum = cell.getMeta().getNumber()[i];
                    Member member = dimension.getMember(viewId, memberNum);
                    if (member == null || member.getId() == 0L) {
                        throw new KDBizException(ResManager.loadResFormat("数据新增失败，维度“%1”下指定编码“%2”的维度成员不存在。", "CubeDataAddnew_0",
                            "epm-eb-olap", dimension.getName(), memberNum));
                    }
                    sqlParam.add(member.getId());//维度
                }
            }
            /* 核心代码（元数据对象，数据对象） END */

            //剔除重复数据
            //组织和维度做唯一，所以组成key
            if (this.isHasNumericData()) { orgMemberId = (Long) sqlParam.get(orgIndex + 5); }
            else { orgMemberId = (Long) sqlParam.get(orgIndex + 6);}
            // The org member id sits after the fixed columns, at orgIndex + 5 for numeric data or
            // orgIndex + 6 otherwise. For example, with numeric data and orgIndex 2 it is element
            // 7. The key joins that id and the dimension key with "_".
            key = orgMemberId + "_" + cell.getDimKey(this.getOlapData());

            // The first cell with a given key is queued. Later duplicates are dropped silently.
            if (keySet.add(key)) { sqlParams.add(sqlParam.toArray(new Object[sqlParam.size()])); }
        }

        // An empty array means nothing qualified for insert, which is distinct from the null
        // returned for empty input.
        int[] re = new int[0];
        try {
            if (!sqlParams.isEmpty()) {
                re = DB.executeBatch(BgBaseConstant.epm, sql.toString(), sqlParams);
            }
        }
        catch (Throwable ex) {
        	// Logs the failure and rethrows the same throwable unchanged.
        	log.error("budget-data-log : ", ex);
            throw ex;
        }
        return re;
    }
}
