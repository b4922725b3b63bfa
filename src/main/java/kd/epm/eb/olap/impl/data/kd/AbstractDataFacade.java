/*
 * Base for a task that saves a set of cells into one fact table; it implements Callable and
 * returns a CubeDataResult. The constructor fixes the cube, data, cells, request context and
 * stats. The dataset id, none-member map, member id map and an optional latch come through setters
 * before call. call runs the subclass's saveData inside the captured context. Subclasses use query
 * to load existing rows and use executeAddNew, executeUpdate and executeDelete to write them.
 */
package kd.epm.eb.olap.impl.data.kd;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.data.CubeDataResult;

/** 一张数据表的保存任务 */
public abstract class AbstractDataFacade implements Callable<CubeDataResult> {
    private final IKDCube cube;
    private final IOlapData olapData;
    /**
     * Not final, because setFactTable can redirect the task; every query and write reads the
     * current name when it runs.
     */
    private String factTable;
    private final List<IKDCell> cells;
    private final RequestContext context;
    private final LogStats stats;
    private Long datasetId;
    private Map<String, Long> noneMemberMap;
    private Map<String, Set<Long>> memberIdsMap;
    /**
     * Optional. When set, it is counted down once per call, so a caller waiting on it learns that
     * this task has finished.
     */
    private CountDownLatch count;

    public AbstractDataFacade(IKDCube cube, IOlapData olapData, String factTable, List<IKDCell> cells,
            RequestContext context, LogStats stats) {
        this.cube = cube;
        this.olapData = olapData;
        this.factTable = factTable;
        this.cells = cells;
        this.context = context;
        this.stats = stats;
    }

    protected IKDCube getCube() {
        return cube;
    }

    protected IOlapData getOlapData() {
        return olapData;
    }

    protected String getFactTable() {
        return factTable;
    }

    protected void setFactTable(String factTable) {
        this.factTable = factTable;
    }

    protected List<IKDCell> getCells() {
        return cells;
    }

    protected LogStats getStats() {
        return stats;
    }

    protected Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setNoneMemberMap(Map<String, Long> noneMemberMap) {
        this.noneMemberMap = noneMemberMap;
    }

    public void setMemberIdsMap(Map<String, Set<Long>> memberIdsMap) {
        this.memberIdsMap = memberIdsMap;
    }

    public void setCount(CountDownLatch count) {
        this.count = count;
    }

    protected CountDownLatch getCount() {
        return count;
    }

    /** 在请求上下文中保存，结束时计数减一 */
    @Override
    public CubeDataResult call() throws Exception {
        // Captures the thread's current context so it can be restored afterwards. With no captured
        // context, the task runs in whatever context the thread already has.
        RequestContext old = RequestContext.getOrCreate();
        if (context != null) {
            RequestContext.set(context);
        }
        try {
            return saveData();
        } finally {
            RequestContext.set(old);
            // Runs in finally, so the latch also counts down when saveData throws and a waiting
            // caller is not left blocked.
            if (count != null) {
                count.countDown();
            }
        }
    }

    protected abstract CubeDataResult saveData();

    protected abstract boolean hasNumericData();

    /** 已有数据：组织id!维度组合id -> 单元格 */
    protected Map<String, IKDCell> query() {
        // An ordered set, so cells that share a dimension key are queried once, in first-seen
        // order.
        Set<Long> dimKeys = new LinkedHashSet<>();
        for (IKDCell cell : cells) {
            dimKeys.add(cell.getDimKey(olapData));
        }
        return CubeDataQuery.get().query(factTable, memberIdsMap, dimKeys, hasNumericData());
    }

    /**
     * Unlike the update, the insert also receives the none-member map.
     */
    protected int[] executeAddNew(List<IKDCell> cells, CubeDataResult result) {
        return CubeDataAddnew.get(cube, olapData, datasetId, noneMemberMap, result, hasNumericData()).execute(factTable, cells);
    }

    protected int[] executeUpdate(List<IKDCell> cells, CubeDataResult result) {
        return CubeDataUpdate.get(cube, olapData, datasetId, result, hasNumericData()).execute(factTable, cells);
    }

    protected int[] executeDelete(List<IKDCell> cells, CubeDataResult result) {
        // Returns null, not an empty array, when there is nothing to delete, so callers have to
        // allow for a null result.
        if (cells == null || cells.isEmpty()) {
            return null;
        }
        List<Object[]> params = new java.util.ArrayList<>(cells.size());
        for (IKDCell cell : cells) {
            params.add(new Object[] {cell.getId()});
        }
        // Deletes by fid, with one batch entry per cell id.
        return DB.executeBatch(BgBaseConstant.epm, "delete from " + factTable + " where fid = ?", params);
    }
}
