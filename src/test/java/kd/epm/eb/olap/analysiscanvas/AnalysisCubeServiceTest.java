/*
 * Tests the analysis-canvas sandbox service: getAnalysisDataset creates a sandbox cube for a
 * canvas box, named SANDBOX_ plus the next sequence for dataset 1, with the same cells as DS01; it
 * stores a record and afterwards returns the same cached object. Records are also written directly
 * through AnalysisCanvasDatasetService to set up stale-dataset and CUBE-named cases. One cell is
 * saved into dataset 1 before all tests and overwritten with null after them, so a sandbox has a
 * non-empty source to copy.
 */
package kd.epm.eb.olap.analysiscanvas;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.*;

import com.google.common.util.concurrent.UncheckedExecutionException;

import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.example.DemoModel;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCanvasDatasetService;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

/** 分析画布沙盘 */
class AnalysisCubeServiceTest {
    static IModelCacheHelper cache;
    /**
     * Dimension numbers of dataset 1, used by put as both the dimension list and the cell key.
     */
    static String[] dims;
    final AnalysisCubeService acs = AnalysisCubeService.getInstance();
    final AnalysisCanvasDatasetService store = AnalysisCanvasDatasetService.getInstance();

    @BeforeAll
    static void init() {
        cache = ModelCacheContext.getOrCreate(DemoModel.load());
        dims = cache.getDimensionNums(1L);
        put(BigDecimal.TEN);
    }

    @AfterAll
    static void done() {
        put(null);
    }

    static void put(BigDecimal v) {
        // Opens a Shrek save on dataset 1, adds one cell keyed by dims with value v, and closes
        // the save.
        IShrekSave save = ShrekOlapServiceHelper.saveData(cache.getModelobj(), cache.getDataSet(1L), dims, new HashMap<>());
        save.add(dims, v);
        save.close();
    }

    static List<Object> cells(String cube) {
        List<Object> values = new ArrayList<>();
        // An empty filter map collects every value in the named cube.
        ShrekOlapServiceHelper.scan(cache.getModelobj(), new Dataset(1L, cube), Map.of(), (m, v) -> values.add(v));
        return values;
    }

    @Test
    void getAnalysisDatasetCreatesSandboxOnce() {
        AnalysisCanvasDataset max = store.loadMaxSeqByDataset(1L);
        // The expected sequence is one past the current maximum for dataset 1, or 1 when no record
        // exists.
        int seq = max == null || max.getSeq() == null ? 1 : max.getSeq() + 1;
        long canvas = ID.genLongId(), box = ID.genLongId();
        AnalysisCanvasDataset rec = acs.getAnalysisDataset(canvas, box, 1L);
        assertEquals(seq, rec.getSeq());
        assertEquals("SANDBOX_" + seq, store.loadByBox(box, 1L).getAnalysisCubeNum());
        // The sandbox holds at least the cell written in init, and exactly the same values as
        // DS01.
        assertFalse(cells("SANDBOX_" + seq).isEmpty());
        assertEquals(cells("DS01"), cells("SANDBOX_" + seq));
        // A second call with the same canvas and box returns the identical cached object.
        assertSame(rec, acs.getAnalysisDataset(canvas, box, 1L));
    }

    /** 缺省模型的记录（CUBE 开头）重建沙盘，缓存取更新后的记录 */
    @Test
    void cubeRecordIsRecreated() {
        AnalysisCanvasDataset rec = record(ID.genLongId(), 1L);
        // The stored record now names a cube starting with CUBE; getAnalysisDataset is expected to
        // rebuild the sandbox and report SANDBOX_77.
        rec.setAnalysisCubeNum("CUBE01");
        store.update(rec);
        assertEquals("SANDBOX_77", acs.getAnalysisDataset(rec.getCanvasId(), rec.getBoxId(), 1L).getAnalysisCubeNum());
    }

    @Test
    void syncForSaveBoxDeletesRecordsOfGoneDatasets() {
        long canvas = ID.genLongId(), box = ID.genLongId();
        // Dataset 987654 is not in the demo model, so its record is deleted; the dataset 1 record
        // stays and one more is created for the new box.
        record(canvas, 987654L);
        record(canvas, 1L);
        acs.syncForSaveBox(canvas, box);
        assertEquals(List.of(1L, 1L), store.loadByCanvas(canvas).stream().map(AnalysisCanvasDataset::getDataset).toList());
        assertNotNull(store.loadByBox(box, 1L));
    }

    @Test
    void delSandboxDropsSandboxesAndRecords() {
        long box = ID.genLongId();
        AnalysisCanvasDataset rec = acs.getAnalysisDataset(ID.genLongId(), box, 1L);
        String name = rec.getAnalysisCubeNum();
        assertTrue(ShrekOlapServiceHelper.existCube(cache.getModelobj(), new Dataset(1L, name)));
        // Drops the sandbox cube and every record of the box.
        acs.delSandbox(List.of(box));
        assertFalse(ShrekOlapServiceHelper.existCube(cache.getModelobj(), new Dataset(1L, name)));
        assertTrue(store.loadByBox(box).isEmpty());
    }

    @Test
    void busyLockThrowsItsMessage() {
        // The lock name ends with the dataset id passed below, so holding it makes the call fail;
        // the message arrives as the cause of an UncheckedExecutionException.
        DLock lock = DLock.create("bgm/analysis/dataset/create/424242");
        assertTrue(lock.tryLock(0));
        try {
            Exception e = assertThrows(UncheckedExecutionException.class, () -> acs.getAnalysisDataset(1L, 1L, 424242L));
            assertEquals("当前组件对应的数据测算cube创建中，请稍后再试。", e.getCause().getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stores a record with a fresh box id, cube id 1, number SANDBOX_77 and sequence 77, and
     * returns it.
     */
    static AnalysisCanvasDataset record(long canvas, long ds) {
        AnalysisCanvasDataset rec = new AnalysisCanvasDataset();
        rec.setCanvasId(canvas);
        rec.setBoxId(ID.genLongId());
        rec.setDataset(ds);
        rec.setAnalysisCubeId(1L);
        rec.setAnalysisCubeNum("SANDBOX_77");
        rec.setSeq(77);
        AnalysisCanvasDatasetService.getInstance().add(List.of(rec));
        return rec;
    }
}
