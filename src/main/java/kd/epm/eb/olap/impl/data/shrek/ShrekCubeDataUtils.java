/*
 * Buffers cube cells by dataset and writes them to the Shrek OLAP store, using one IShrekSave per
 * dataset. beforeSave reads the mode flags from the properties and clears both buffers. addCell
 * resolves each cell's dataset, coerces metric values, records the member numbers used per
 * dimension, and stores the cell under its member-number key. afterSave drains the buffers one
 * dataset at a time and picks a path: increment mode writes every cell, compare mode reads the
 * stored values and writes only changed, new or cleared cells, and the remaining mode writes
 * everything. When the request's dimensions differ from the dataset's, cells are remapped to the
 * dataset's layout first; every opened save is closed at the end.
 */
package kd.epm.eb.olap.impl.data.shrek;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.AbstractCubeDataUtils;
import kd.epm.eb.olap.impl.data.CubeDataLog;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

import org.jetbrains.annotations.NotNull;

public class ShrekCubeDataUtils extends AbstractCubeDataUtils {
    private static final Log log = LogFactory.getLog(ShrekCubeDataUtils.class);

    // true 对比旧值,仅保存变化的数据
    private boolean isCompareValue = true;

    public void setCompareValue(boolean compareValue) {
        isCompareValue = compareValue;
    }

    public boolean isCompareValue() {
        return isCompareValue;
    }

    /**
     * Set from the properties in beforeSave together with the other mode flags.
     */
    private boolean isSafe = true;

    public void setSafe(boolean safe) {
        isSafe = safe;
    }

    public boolean isSafe() {
        return isSafe;
    }


    public static ShrekCubeDataUtils get(IKDCube cube, IOlapData olapData, IKDProperties properties) {
        return new ShrekCubeDataUtils(cube, olapData, properties);
    }

    public ShrekCubeDataUtils(IKDCube cube, IOlapData olapData, IKDProperties properties) {
        super(cube, olapData, properties);
    }

    @Override
    public CubeDataResult save() {
        return super.save();
    }

    /**
     * Maps dataset id to member-number key to cell. A later cell with the same coordinates
     * replaces the earlier one, so only its last value is written. The linked maps keep the order
     * in which cells arrived, and writes are issued in that order.
     */
    private Map<Long, Map<MembersKey, IKDCell>> cellsMap = Maps.newLinkedHashMap();

    protected Map<Long, Map<MembersKey, IKDCell>> getCellsMap() {
        return cellsMap;
    }

    /**
     * Maps dataset id to dimension number to the member numbers seen for it. In compare mode these
     * sets become the filters of the old-value query.
     */
    private Map<Long, Map<String, Set<String>>> shrekMemberMap = Maps.newLinkedHashMap();

    protected Map<Long, Map<String, Set<String>>> getShrekMemberMap() {
        return shrekMemberMap;
    }

    // true=增量  ,false=非增量
    private boolean isIncrement = false;

    protected void setIncrement(boolean increment) {
        isIncrement = increment;
    }

    protected boolean isIncrement() {
        return isIncrement;
    }

    @Override
    protected void beforeSave() {
        // The flags are refreshed and both buffers cleared on each save, so an instance that is
        // used again does not resend cells or reuse modes from an earlier save.
        setIncrement(PropertyUtils.hasDataByAddTo(this));
        setCompareValue(PropertyUtils.isCompareValue(this));
        setSafe(PropertyUtils.isSafe(this));

        getCellsMap().clear();
        getShrekMemberMap().clear();
    }


    @Override
    protected void addCell(IKDCell cell) {
        if (cell == null) {
            return;
        }

        IModelCacheHelper modelCacheHelper = getCube().getModelCache();
        String[] dataDims = getOlapData().getUseDimension();
        Long datasetId = getOlapData().getDatasetId();
        // When the request carries no dataset id, each cell is routed by its account member, so
        // one request can spread over several datasets.
        if( IDUtils.isNull( datasetId) ){
            datasetId = getDatasetId(modelCacheHelper, cell, dataDims);
        }
        Dimension metricDim = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());

        Set<String> refDims = Sets.newHashSetWithExpectedSize(dataDims.length);

        Map<String, Set<String>> memberMap = getShrekMemberMap().computeIfAbsent(datasetId, f -> Maps.newLinkedHashMap());
        final int dimCount = dataDims.length;
        for (int i = 0; i < dimCount; i++) {
            refDims.add(dataDims[i]);

            // The cell's member numbers line up with dataDims by index, so position i is the
            // member of dimension dataDims[i].
            Set<String> members = memberMap.computeIfAbsent(dataDims[i], f -> Sets.newLinkedHashSet());
            members.add(cell.getMeta().getNumber()[i]);

            //度量校验
            if (SysDimensionEnum.Metric.getNumber().equals(dataDims[i])) {
                // An unknown metric member aborts the whole add with a business exception before
                // the cell is buffered.
                Member member = metricDim.getMember(cell.getMeta().getNumber()[i]);
                if (member == null) {
                    throw new KDBizException(
                        ResManager.loadResFormat(
                            "维度“%1”下指定编码“%2”的维度成员不存在。",
                            "CubeData_9", "epm-eb-olap",
                            metricDim.getName(), cell.getMeta().getNumber()[i])
                    );
                }
                // Empty values are left untouched. Otherwise the value is coerced to the metric's
                // data type: for example, the string "12" on a numeric metric becomes decimal 12,
                // and a decimal on a text metric becomes its string form.
                if (!cell.getValue().isEmpty()) {
                    if (MetricUtils.isNumeric(member.getDatatype())) {
                        if (!cell.getValue().isDecimal()) {
                            cell.setValue(KDValue.valueOf(ConvertUtils.toDecimal(cell.getValue().getValue())));
                        }
                    } else {
                        if (!cell.getValue().isString()) {
                            cell.setValue(KDValue.valueOf(cell.getValue().toString()));
                        }
                    }
                }
            }
        }


        // addDims
        List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
        // Dataset dimensions that the request does not mention get their none member. This makes
        // the compare query filter cover every dimension of the dataset.
        for (Dimension dimension : dimensions) {
            if (!refDims.contains(dimension.getNumber())) {
                Set<String> members = memberMap.computeIfAbsent(dimension.getNumber(), f -> Sets.newLinkedHashSet());
                members.add(dimension.getNoneNumber());
            }
        }

        Map<MembersKey, IKDCell> cellMaps = getCellsMap().computeIfAbsent(datasetId, f -> Maps.newLinkedHashMap());
        // The key is built from the member numbers alone, so the old-value rows read back later
        // can be matched against it.
        cellMaps.put(MembersKey.of(cell.getMeta().getNumber()), cell);
    }


    @Override
    protected void afterSave() {
        Map<Long, IShrekSave> shrekOlapSaves = Maps.newLinkedHashMap();
        IModelCacheHelper modelCacheHelper = getCube().getModelCache();
        Model model = modelCacheHelper.getModelobj();
        String[] dataDims = getOlapData().getUseDimension();

        // The optional traceId property holds JSON that is parsed into the trace map passed to
        // each save. When the property is absent or empty, an empty map is used.
        IKDValue traceValue = getPropertyValue("traceId");
        Map<String, String> traceInfo;
        if (traceValue != null && !traceValue.isEmpty()) {
            traceInfo = JSON.parseObject(traceValue.toString(), Map.class);
        } else {
            traceInfo = new HashMap<>();
        }
        LogStats stats = new LogStats("budget-data-log : ");
        try {
            for (Map.Entry<Long, Map<String, Set<String>>> entry : getShrekMemberMap().entrySet()) {
                Long datasetId = entry.getKey();

                Map<String, Set<String>> memberMap = entry.getValue();

                Map<MembersKey, IKDCell> cellMaps = getCellsMap().get(datasetId);
                // A dataset with no buffered cells is skipped before any dataset is loaded or save
                // opened.
                if (cellMaps == null || cellMaps.isEmpty()) {
                    continue;
                }

                DynamicObject datasetObj = DatasetServiceHelper.loadDatasets(datasetId);
                Dataset dataset = Dataset.of(datasetObj);

                String[] datasetDims = modelCacheHelper.getDimensionNums(datasetId);

                // The save is opened lazily, once per dataset. Increment mode opens it through
                // saveDataByIncrement, and the other modes through saveData.
                IShrekSave save = shrekOlapSaves.computeIfAbsent(datasetId, f -> {
                    if (isIncrement()) {
                        return ShrekOlapServiceHelper.saveDataByIncrement(model, dataset, datasetDims, traceInfo);
                    } else {
                        return ShrekOlapServiceHelper.saveData(model, dataset, datasetDims, traceInfo);
                    }
                });

                // Arrays.equals compares position by position, so the same dimensions in a
                // different order still take the remapping path.
                if (Arrays.equals(dataDims, datasetDims)) {
                    saveByEqualsDim(model, dataset, save, dataDims, memberMap, cellMaps, stats);
                } else {
                    List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
                    saveByNotEqualsDim(save, dataDims, datasetDims, dimensions, cellMaps, stats);
                }
            }
        } catch (Exception ex) {
            // The failure is logged and rethrown unchanged. Saves opened so far are still closed
            // in the finally block.
            log.error("shrek-save-error:", ex);
            throw ex;
        } finally {
            for (IShrekSave save : shrekOlapSaves.values()) {
                try {
                    // A close failure is only logged, so one bad save neither stops the others
                    // from closing nor hides an exception from the loop.
                    save.close();
                } catch (Throwable ex) {
                    log.warn("shrek save close error", ex);
                }
            }
        }
    }

    private boolean safety(Collection<IKDCell> cells) {
        return true;
    }
    private void saveByEqualsDim(@NotNull Model model, @NotNull Dataset dataset, @NotNull IShrekSave save
            , @NotNull String[] dataDims, @NotNull Map<String, Set<String>> memberMap
            , @NotNull Map<MembersKey, IKDCell> cellMaps, @NotNull LogStats stats
    ) {
        if (isIncrement()) {
            // Increment mode writes every buffered cell, empty ones included, without reading the
            // stored values.
            for (IKDCell _cell : cellMaps.values()) {
                save.add(_cell.getMeta().getNumber(), _cell.getValue().getValue());
                getResult().getCells().add(_cell);
            }
        } else if (isCompareValue()) {
            saveCompareByEqualsDim(model, dataset, save, dataDims, memberMap, cellMaps, stats);
        } else {
            saveByEqualsDim(save, cellMaps);
        }
    }

    private void saveCompareByEqualsDim(@NotNull Model model, @NotNull Dataset dataset
            , @NotNull IShrekSave save, @NotNull String[] dataDims, @NotNull Map<String, Set<String>> memberMap
            , @NotNull Map<MembersKey, IKDCell> cellMaps, @NotNull LogStats stats
    ) {
        if (!safety(cellMaps.values())) {
            log.warn("error-command:is all clear data(null).");
            return;
        }

        // Reads the money measure for the request's dimensions. The query is filtered to the
        // members collected per dimension, so it only returns rows that can match buffered cells.
        SelectCommandInfo command = new SelectCommandInfo();
        command.addDims(dataDims);
        command.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        for (Map.Entry<String, Set<String>> dim : memberMap.entrySet()) {
            command.addFilter(dim.getKey(), dim.getValue().toArray(new String[0]));
        }

        List<IKDCell> removes = Lists.newLinkedList();

        try(ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(model, dataset, command, stats)) {
            while (reader.hasNext()) {
                Object[] values = reader.next();
                if (values != null && values[0] != null) {
                    // A matched cell is removed from cellMaps. Whatever is left after the loop
                    // therefore has no stored value. Rows whose first value is null are ignored,
                    // so their cells are treated as new.
                    IKDCell cell = cellMaps.remove(new MembersKey(values));
                    if (cell != null) {
                        // Cells whose value equals the stored one are dropped: they are neither
                        // written nor added to the result. Changed cells get the stored value as
                        // their old value and then split into removals (empty new value) and
                        // updates.
                        if (!ConvertUtils.equalValue(cell.getValue().getValue(), values[0])) {
                            cell.setOldValue(KDValue.valueOf(values[0]));
                            if (cell.getValue().isEmpty()) {
                                //移除
                                removes.add(cell);
                            } else {
                                //修改
                                save.add(cell.getMeta().getNumber(), cell.getValue().getValue());
                                getResult().getCells().add(cell);
                            }
                        }
                    }
                }
            }
        }

        // 新增
        for (IKDCell _cell : cellMaps.values()) {
            // Cells that are unmatched and empty are skipped, because there is no stored value to
            // clear.
            if (!_cell.getValue().isEmpty()) {
                save.add(_cell.getMeta().getNumber(), _cell.getValue().getValue());
                getResult().getCells().add(_cell);
            }
        }

        //删除
        if (!removes.isEmpty()) {
            stats.addInfo("begin-remove");
            stats.addInfo("removes_size:"+removes.size());
            for (IKDCell _cell : removes) {
                save.add(_cell.getMeta().getNumber(), _cell.getValue().getValue());
                getResult().getCells().add(_cell);
            }
            stats.add("end-remove");

            if (BgParamUtils.isWriteDataOperationLog()) {
                CubeDataLog.get().log(model.getId(), getOlapData(), removes);
            }
        }
    }

    /**
     * Writes every buffered cell as given, with no read of the stored values.
     */
    private void saveByEqualsDim(@NotNull IShrekSave save, @NotNull Map<MembersKey, IKDCell> cellMaps) {
        if (!safety(cellMaps.values())) {
            log.warn("error-command:is all clear data(null).");
            return;
        }
        for (IKDCell _cell : cellMaps.values()) {
            save.add(_cell.getMeta().getNumber(), _cell.getValue().getValue());
            getResult().getCells().add(_cell);
        }
    }

    private void saveByNotEqualsDim(@NotNull IShrekSave save, @NotNull String[] dataDims
            , @NotNull String[] datasetDims, @NotNull List<Dimension> dimensions
            , @NotNull Map<MembersKey, IKDCell> cellMaps, @NotNull LogStats stats
    ) {
        stats.addInfo("begin-saveByNotEqualsDim");

        for (IKDCell _cell : cellMaps.values()) {
            // Each cell's coordinates are reordered to the dataset's dimension order, with none
            // members filled in, before the write; see getMetas.
            save.add(getMetas(_cell, dataDims, datasetDims, dimensions), _cell.getValue().getValue());
            getResult().getCells().add(_cell);
        }

        stats.add("end-saveByNotEqualsDim");
    }

    /**
     * accIndex is the position of the Account dimension. It is found once per instance from the
     * first dataDims seen and reused for every later cell. accountMap caches the dataset id for
     * each account member number.
     */
    private int accIndex = -1;
    private Dimension accountDim = null;
    private Map<String, Long> accountMap = Maps.newLinkedHashMap();

    /**
     * Returns the dataset of the cell's account member. For example, if cells with account numbers
     * A1, A1 and A2 arrive, the model cache is consulted twice, once for A1 and once for A2, and
     * the second A1 cell reads the cached id. An account number missing from the Account dimension
     * throws a business exception, and nothing is cached for it.
     */
    protected Long getDatasetId(IModelCacheHelper modelCacheHelper, IKDCell cell, String[] dataDims) {
        if (accIndex == -1) {
            final int dimCount = dataDims.length;
            for (int i = 0; i < dimCount; i++) {
                if (SysDimensionEnum.Account.getNumber().equals(dataDims[i])) {
                    accIndex = i;
                    break;
                }
            }
        }
        return accountMap.computeIfAbsent(cell.getMeta().getNumber()[accIndex], f -> {
            // get datasetID
            if (accountDim == null) {
                // The Account dimension is fetched only on the first cache miss and kept for the
                // rest of this instance's life.
                accountDim = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
            }
            Member account = accountDim.getMember(cell.getMeta().getNumber()[accIndex]);
            if (account == null) {
                throw new KDBizException(
                    ResManager.loadResFormat(
                        "维度“%1”下指定编码“%2”的维度成员不存在。",
                        "CubeData_9", "epm-eb-olap",
                        accountDim.getName(), cell.getMeta().getNumber()[accIndex])
                );
            }
            return account.getDatasetId();
        });
    }

    /**
     * Returns null if any argument is null. It maps each request dimension to the cell's member,
     * then fills in the none member for every dataset dimension the request lacks. Finally it
     * reads the values out in datasetDims order. For example, with dataDims [Account, Entity] and
     * datasetDims [Entity, Account, Currency], it returns [entity member, account member,
     * Currency's none member].
     */
    protected String[] getMetas(IKDCell cell, String[] dataDims, String[] datasetDims, List<Dimension> dimensions) {
        if (cell == null || dataDims == null || datasetDims == null || dimensions == null) {
            return null;
        }

        Map<String, String> metaMap = Maps.newHashMapWithExpectedSize(datasetDims.length);
        final int dimCount = dataDims.length;
        for (int i = 0; i < dimCount; i++) {
            metaMap.put(dataDims[i], cell.getMeta().getNumber()[i]);
        }

        for (Dimension dimension : dimensions) {
            if (!metaMap.containsKey(dimension.getNumber())) {
                metaMap.put(dimension.getNumber(), dimension.getNoneNumber());
            }
        }
        String[] metas = new String[datasetDims.length];

        final int datasetDimCount = datasetDims.length;
        for (int i = 0; i < datasetDimCount; i++) {
            // A dataset dimension that appears in neither dataDims nor dimensions leaves a null at
            // its position.
            metas[i] = metaMap.get(datasetDims[i]);
        }
        return metas;
    }
}
