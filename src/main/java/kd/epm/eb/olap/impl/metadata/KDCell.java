/*
 * Represents one OLAP cell: the member numbers held by its meta (one per dimension, in dataset
 * order) plus a current and a previous value. Static factories build cells from plain member
 * arrays, BgData records, algorithm-engine cells, MembersKey tuples, and arrays whose first
 * element is the value and whose rest are member numbers. The detail flag, write permission,
 * string keys and dimension keys are worked out on first request and kept in fields, so later
 * calls return the stored answer whatever arguments they pass. transMetas is a standalone helper
 * that reorders a value-first member array from one dimension order to another.
 */
package kd.epm.eb.olap.impl.metadata;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCellMeta;
import kd.epm.eb.olap.api.metadata.IOlapBase;
import kd.epm.eb.olap.impl.base.KDValue;

import org.jetbrains.annotations.NotNull;

public final class KDCell implements IKDCell {
    private static final long serialVersionUID = -8015733594649375332L;

    /**
     * Stays null only for cells made by of(Long), so the key, detail, permission and dim-key
     * methods must not be called on those id-only cells.
     */
    private IKDCellMeta meta = null;

    @Override
    public IKDCellMeta getMeta() {
        return meta;
    }

    private KDCell() {
    }

    public KDCell(IKDCellMeta meta) {
        this();

        // Every factory that goes through this constructor relies on this check to reject a
        // missing or zero-length member array with KDBizException.
        if (meta == null || meta.getNumber() == null || meta.getNumber().length == 0) {
            throw new KDBizException("error cell parameter. meta is null.");
        }
        this.meta = meta;
    }

    /**
     * Uses the private constructor to skip meta validation; the cell carries only an id and keeps
     * NULL_VALUE as its value.
     */
    public static IKDCell of(Long id) {
        IKDCell cell = new KDCell();
        cell.setId(id);
        return cell;
    }

    private Long id = null;

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Starts as the shared NULL_VALUE sentinel rather than null, so getValue never returns null.
     */
    private IKDValue value = KDValue.NULL_VALUE;

    @Override
    public IKDValue getValue() {
        return this.value;
    }

    @Override
    public void setValue(IKDValue value) {
        this.value = value;
        // Normalises null and any value reporting isEmpty() to NULL_VALUE, which lets factories
        // pass a possibly null converted value straight in.
        if (this.value == null || this.value.isEmpty()) {
            this.value = KDValue.NULL_VALUE;
        }
    }

    private IKDValue oldValue = KDValue.NULL_VALUE;

    @Override
    public IKDValue getOldValue() {
        return oldValue;
    }

    @Override
    public void setOldValue(IKDValue oldValue) {
        this.oldValue = oldValue;
        if (this.oldValue == null || this.oldValue.isEmpty()) {
            this.oldValue = KDValue.NULL_VALUE;
        }
    }

    @Override
    public boolean isDetail(IModelCacheHelper cacheHelper, String[] dimensions, Map<String, Long> viewIds) {
        // Missing inputs return false without storing anything, so a later call with valid
        // arguments can still compute the flag.
        if (cacheHelper == null || dimensions == null || dimensions.length == 0) {
            return false;
        }

        // A stored flag, whether computed earlier or set through setDetail, wins over
        // recomputation, even if different dimensions are passed now.
        if (detail != null) {
            return detail;
        }


        boolean verify = true;

        // This length check runs after the stored-flag check, so a cached answer is returned even
        // for mismatched dimensions.
        if (dimensions.length != getMeta().getNumber().length) {
            throw new KDBizException(ResManager.loadKDString("维度与数据集的维度数量不一致。", "KDCell_1", "epm-eb-olap", new Object[0])); // 维度与数据集的维度数量不一致。
        }


        String dimNumber = null;
        String memNumber = null;
        Long viewId = null;
        Member member = null;
        int i = 0, in = getMeta().getNumber().length;
        // The loop stops at the first non-leaf member; for members [leaf, parent, leaf] only two
        // lookups run and false is stored. A cell is detail only when every coordinate member is a
        // leaf.
        for (; i < in && verify; i++) {
            dimNumber = dimensions[i];
            memNumber = getMeta().getNumber()[i];

            // With no view map, each dimension is looked up with a null view id.
            viewId = (viewIds != null) ? viewIds.get(dimNumber) : null;
            member = cacheHelper.getMember(dimNumber, viewId, memNumber);
            if (member == null) {
                throw new KDBizException(new ErrorCode("EB030001", "error member number(" + dimNumber + "-" + memNumber + ", " + Arrays.toString(getMeta().getNumber()) + ")! member is null."));
            }
            verify = member.isLeaf();
        }
        detail = verify;
        return detail;
    }

    /**
     * Three states: null means not yet known, and getDetail reports false for it.
     */
    private Boolean detail = null;

    @Override
    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    @Override
    public boolean getDetail() {
        return this.detail != null ? this.detail : false;
    }

    private Boolean write = null;

    @Override
    public boolean hasWrite(IMemberPermCache perm, String[] dimensions) {
        // Unlike isDetail, a dimension-count mismatch returns false instead of throwing, and it is
        // tested before the stored result.
        if (perm == null || dimensions == null || dimensions.length == 0
                || getMeta().getNumber().length != dimensions.length) {
            return false;
        }

        if (write != null) {
            return write;
        }
        boolean canWrite = true;
        String dimNumber = null;
        String memberNumber = null;
        int i = 0, in = getMeta().getNumber().length;
        // Stops at the first dimension where the member lacks write permission, and that false is
        // stored for all later calls.
        for (; i < in && canWrite; i++) {
            dimNumber = dimensions[i];
            memberNumber = getMeta().getNumber()[i];

            canWrite = perm.hasWritePerm(dimNumber, memberNumber);
        }

        this.write = canWrite;
        return this.write;
    }

    @Override
    public boolean isLock(IBgmdDataLockCache dataLockCache, int[] lockDimIndexes) {
        return false;
    }

    /**
     * 比较单元格值
     */
    @Override
    public boolean compareValue(IKDCell cell) {
        if (cell == null) {
            return false;
        }

        if (this == cell) {
            return true;
        }

        // The outcome is whatever the boolean compareTo of this cell's value reports against the
        // other cell's value.
        return getValue().compareTo(cell.getValue());
    }

    private String cellKey = null;

    @Override
    public String getKey() {
        // Each member number is followed by '!', so members ["A","B"] give "A!B!"; the string is
        // built once and reused.
        if (cellKey == null) {
            StringBuilder str = new StringBuilder();
            int i = 0, in = getMeta().getNumber().length;
            for (; i < in; i++) {
                str.append(getMeta().getNumber()[i]).append('!');
            }
            cellKey = str.toString();
        }
        return cellKey;
    }

    private String cellDimKey = null;

    @Override
    public String getKey(IOlapBase olapBase) {
        // Returns null without storing when the base's dimension list is absent, empty or a
        // different length from the member array, so a later call with a matching base can still
        // build the key.
        if (cellDimKey == null) {
            if (olapBase == null || olapBase.getUseDimensions() == null || olapBase.getUseDimensions().isEmpty()
                    || olapBase.getUseDimensions().size() != getMeta().getNumber().length) {
                return null;
            }

            List<Dimension> dimensions = olapBase.getUseDimensions();
            StringBuilder str = new StringBuilder();
            final int in = dimensions.size();
            // Pairs each dimension's short number with the member at the same index, e.g. short
            // numbers E and P with members A and B give "E@A!P@B!".
            for (int i = 0; i < in; i++) {
                final Dimension dimension = dimensions.get(i);
                str.append(dimension.getShortNumber())
                        .append('@')
                        .append(getMeta().getNumber()[i])
                        .append('!');
            }
            cellDimKey = str.toString();
        }
        return cellDimKey;
    }

    @Override
    public Long getDimKey(IOlapBase olapBase) {
        return getDimKey(olapBase.getUseDimension(), olapBase.getDimensionMap(), olapBase.getOrgDimIndex(), true, null);
    }

    @Override
    public Long getDimKey(IOlapBase olapBase, LogStats stats) {
        return getDimKey(olapBase.getUseDimension(), olapBase.getDimensionMap(), olapBase.getOrgDimIndex(), true, stats);
    }

    @Override
    public Long getDimKeyByAll(IOlapBase olapBase) {
        return getDimKey(olapBase.getUseDimension(), olapBase.getDimensionMap(), olapBase.getOrgDimIndex(), false, null);
    }

    @Override
    public Long getDimKeyByAll(IOlapBase olapBase, LogStats stats) {
        return getDimKey(olapBase.getUseDimension(), olapBase.getDimensionMap(), olapBase.getOrgDimIndex(), false, stats);
    }

    // 0: 不含组织维度, 1: 全部维度
    private final Long[] dimKey = new Long[2];

    /**
     * ignOrgDim true selects slot 0 and false slot 1; a slot holding 0 is treated as empty, so a
     * computed key of 0 is recalculated on every call.
     */
    private Long getDimKey(String[] useDimension, Map<String, Dimension> dimensionMap, int orgIndex, boolean ignOrgDim, LogStats stats) {
        int i = ignOrgDim ? 0 : 1;
        if (dimKey[i] == null || dimKey[i] == 0L) {
            dimKey[i] = BgDataUtils.calcKey(useDimension, getMeta().getNumber(), dimensionMap, ignOrgDim, stats);
        }
        return dimKey[i];
    }

    public static IKDCell of(String[] metaData) {
        if (metaData == null) {
            return null;
        }

        return new KDCell(KDCellMeta.of(metaData));
    }

    /**
     * Numeric counterpart of the text factory; the decimal goes through setValue, so any value
     * that KDValue reports as empty ends up as NULL_VALUE.
     */
    public static IKDCell of(String[] metaData, BigDecimal value) {
        if (metaData == null) {
            return null;
        }

        IKDCell kdCell = new KDCell(KDCellMeta.of(metaData));
        kdCell.setValue(KDValue.valueOf(value));

        return kdCell;
    }

    public static IKDCell of(String[] metaData, String text) {
        // Empty text yields no cell at all, unlike the numeric overload, which still builds a
        // cell.
        if (metaData == null || StringUtils.isEmpty(text)) {
            return null;
        }

        IKDCell kdCell = new KDCell(KDCellMeta.of(metaData));
        kdCell.setValue(KDValue.valueOf(text));

        return kdCell;
    }

    public static IKDCell of(BgData bgdata, Object value, List<Dimension> dimensions) {
        if (bgdata == null || dimensions == null) {
            return null;
        }

        // Member numbers follow the order of the dimension list, each taken from the record by the
        // dimension's full number.
        String[] metaData = new String[dimensions.size()];
        final int in = dimensions.size();
        for (int i = 0; i < in; i++) {
            metaData[i] = bgdata.getMemberNumber(dimensions.get(i).getNumber());
        }

        IKDCell kdCell = new KDCell(KDCellMeta.of(metaData));
        // When getValue returns null for an unconvertible value, setValue stores NULL_VALUE
        // instead.
        kdCell.setValue(getValue(value));

        return kdCell;
    }

    public static IKDCell of(BgData bgdata, Object value, String[] dimensions) {
        if (bgdata == null || dimensions == null) {
            return null;
        }

        String[] metaData = new String[dimensions.length];
        final int in = dimensions.length;
        for (int i = 0; i < in; i++) {
            metaData[i] = bgdata.getMemberNumber(dimensions[i]);
        }

        IKDCell kdCell = new KDCell(KDCellMeta.of(metaData));
        kdCell.setValue(getValue(value));

        return kdCell;
    }

    /**
     * Strings become text values and Dates date values; everything else is tried as a decimal, and
     * null comes back when ConvertUtils gives no number.
     */
    private static IKDValue getValue(Object value) {
        IKDValue kdValue = null;
        if (value instanceof String) {
            kdValue = KDValue.valueOf((String) value);
        } else if (value instanceof Date) {
            kdValue = KDValue.valueOf((Date) value);
        } else {
            BigDecimal numeric = ConvertUtils.toDecimal(value);
            if (numeric != null) {
                kdValue = KDValue.valueOf(numeric);
            }
        }
        return kdValue;
    }

    public static IKDCell of(Cell cell, List<Dimension> dimensions, Map<String, String> defaultMemberMap) {
        if (cell == null || cell.getMemberContext() == null || dimensions == null) {
            return null;
        }


        // Entries are keyed by the algorithm dimension's name but later read by each Dimension's
        // short number, so the two must match for a coordinate to be found.
        Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        final kd.epm.eb.algo.olap.Member[] members = cell.getMemberContext();
        for (kd.epm.eb.algo.olap.Member member : members) {
            memberMap.put(member.getDimension().getName(), member.getName());
        }

        // Defaults are applied after the cell's own members, so a default replaces the context
        // member for the same dimension.
        if (defaultMemberMap != null && !defaultMemberMap.isEmpty()) {
            Map.Entry<String, String> entry = null;
            Iterator<Map.Entry<String, String>> iter = defaultMemberMap.entrySet().iterator();
            while (iter.hasNext()) {
                entry = iter.next();
                memberMap.put(entry.getKey(), entry.getValue());
            }
        }

        String[] metas = new String[dimensions.size()];
        final int in = dimensions.size();
        // A dimension found in neither the context nor the defaults gets a null member number.
        for (int i = 0; i < in; i++) {
            metas[i] = memberMap.get(dimensions.get(i).getShortNumber());
        }

        IKDCell kdCell = new KDCell(KDCellMeta.of(metas));
        BigDecimal value = ConvertUtils.toDecimal(cell.getValue());
        // A non-numeric cell value leaves the cell at NULL_VALUE.
        if (value != null) {
            kdCell.setValue(KDValue.valueOf(value));
        }

        return kdCell;
    }

    public static IKDCell of(MembersKey key, BigDecimal value, List<Dimension> keyDims, List<Dimension> dimensions, Map<String, String> defaultMemberMap) {
        if (key == null || keyDims == null || dimensions == null) {
            return null;
        }

        Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        int i = 0, in = keyDims.size();
        for (; i < in; i++) {
            // The key's first element is skipped; element i+1 belongs to key dimension i, so for
            // keyDims [E,P] keys[1] is E's member and keys[2] P's. Each element is cast to String.
            memberMap.put(keyDims.get(i).getShortNumber(), (String) key.getKeys()[i + 1]);
        }

        if (defaultMemberMap != null && !defaultMemberMap.isEmpty()) {
            Map.Entry<String, String> entry = null;
            Iterator<Map.Entry<String, String>> iter = defaultMemberMap.entrySet().iterator();
            while (iter.hasNext()) {
                entry = iter.next();
                memberMap.put(entry.getKey(), entry.getValue());
            }
        }

        String[] metas = new String[dimensions.size()];
        i = 0;
        in = dimensions.size();
        for (; i < in; i++) {
            metas[i] = memberMap.get(dimensions.get(i).getShortNumber());
        }

        IKDCell kdCell = new KDCell(KDCellMeta.of(metas));
        // Copying the key's detail flag means isDetail returns it later without any leaf lookup.
        kdCell.setDetail(key.isDetail());
        if (value != null) {
            kdCell.setValue(KDValue.valueOf(value));
        }
        return kdCell;
    }


    public static IKDCell of(Object[] shrekData) {
        if (shrekData == null || shrekData.length == 0) {
            return null;
        }

        // ShrekData 第一个元素为数值
        String[] metas = new String[shrekData.length - 1];
        // Drops the value slot, e.g. {5, "A", "B"} gives members ["A","B"] and value 5.
        System.arraycopy(shrekData, 1, metas, 0, shrekData.length - 1);

        Object value = shrekData[0];
        // Numbers go to the decimal factory and Strings to the text factory, which returns null
        // for empty text; any other value, including null, yields no cell.
        if (value instanceof Number) {
            return of(metas, ConvertUtils.toDecimal(value));
        } else if (value instanceof String) {
            return of(metas, (String) value);
        } else {
            return null;
        }
    }

    public static IKDCell of(Object[] shrekData, boolean canNull) {
        if (shrekData == null || shrekData.length == 0) {
            return null;
        }

        // ShrekData 第一个元素为数值
        String[] metas = new String[shrekData.length - 1];
        System.arraycopy(shrekData, 1, metas, 0, shrekData.length - 1);

        IKDCell kdCell = new KDCell(KDCellMeta.of(metas));
        // Unlike the one-argument form, any type of first element is handed to
        // KDValue.valueOf(Object) and a cell is always built.
        kdCell.setValue(KDValue.valueOf(shrekData[0]));
        return kdCell;
    }

    @Override
    public String toString() {
        // cellKey is filled only by getKey(), so the key part prints as null until that method has
        // run.
        return cellKey + ":" + value;
    }

    public String toShowStr() {
        // Formats the member array directly, so it does not depend on any stored key.
        return "{key:" + Arrays.toString(getMeta().getNumber()) + ",val:" + value + "}";
    }

    /**
     * 将按照维度原顺序排列的成员数据转换为指定顺序的数据
     *
     * @param metas        成员数据 第一个元素为金额
     * @param destDims     目的维度
     * @param srcDims      源维度
     * @param dimensionMap 维度映射，用于取缺省成员
     * @param memberCache  成员缓存
     */
    public static Object[] transMetas(@NotNull Object[] metas, @NotNull String[] destDims, @NotNull String[] srcDims,
                                      @NotNull Map<String, Dimension> dimensionMap, @NotNull Map<String, String> memberCache) {
        if (metas.length == 0)
            return null;
        // The input must hold the value plus one member per source dimension; any other length
        // throws KDBizException listing both arrays.
        if (metas.length != srcDims.length + 1) {
            throw new KDBizException(ResManager.loadResFormat("成员数据“%1”与源维度“%2”的数量不一致。", "KDCell_2", "epm-eb-olap", StringUtils.join(metas, ','), StringUtils.join(srcDims, ',')));
        }

        // The caller's map is used as scratch space: its previous contents are discarded and
        // replaced by source dimension to member entries.
        memberCache .clear();
        int i = 0,in = srcDims.length;
        for (; i < in; i++) {
            memberCache.put(srcDims[i], (String) metas[i + 1]);
        }

        Object[] destMetas = new Object[destDims.length + 1];
        if (metas[0] != null)
            destMetas[0] = metas[0];// 0下标为数值
        i = 0; in = destDims.length;
        String memberNum;
        // For srcDims [E,P], metas [9,"A","B"] and destDims [P,Y], the result is [9,"B", Y's none
        // member]. Every destination dimension without a non-empty source member must be present
        // in dimensionMap.
        for (; i < in; i++) {
            memberNum = memberCache.get(destDims[i]);
            if (StringUtils.isEmpty(memberNum))
                memberNum = dimensionMap.get(destDims[i]).getNoneNumber();
            destMetas[i + 1] = memberNum;
        }
        return destMetas;
    }
}
