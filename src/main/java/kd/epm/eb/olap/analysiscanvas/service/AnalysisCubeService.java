/*
 * Links each canvas box and dataset pair to an OLAP sandbox and caches the resulting
 * AnalysisCanvasDataset records under a colon-joined key. getAnalysisDataset reads the cache, and
 * on a miss loadAnalysisDs parses the key back, looks up the stored record, and either creates one
 * through createAnalysisDataSet or recreates the sandbox the record names. createAnalysisDataSet
 * runs under a per-dataset distributed lock. It reuses the box's record when one exists, or else
 * takes the next sequence number after the dataset's highest. syncForSaveBox creates sandboxes for
 * a whole canvas, and delSandbox drops them per box, evicts the matching cache entries and deletes
 * the records.
 */
package kd.epm.eb.olap.analysiscanvas.service;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.service.OlapManager;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class AnalysisCubeService {
    private static final Log log = LogFactory.getLog(AnalysisCubeService.class);

    /**
     * Holder idiom: the JVM initialises this class only on the first getInstance call, which
     * yields a single lazily built instance without explicit locking.
     */
    private static class InnerClass {
        private static final AnalysisCubeService instance = new AnalysisCubeService();
    }


    public static AnalysisCubeService getInstance() {
        return InnerClass.instance;
    }


    /**
     * Used both to build and to split cache keys, so the two must stay in step; for example canvas
     * 10, box 20 and dataset 30 give "10:20:30".
     */
    private final String CACHE_SPLIT_CHAR=":";


    //<canvasId:boxId:datasetId,AnalysisCanvasDataset>
    private final LoadingCache<String, AnalysisCanvasDataset> analysisDsCache;


    /**
     * The cache keeps at most 500 entries, and each expires two hours after its last access; a
     * miss runs loadAnalysisDs.
     */
    private AnalysisCubeService(){
        int MAX_SIZE = 500;
        int OVER_TIME = 2;
        analysisDsCache= CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterAccess(OVER_TIME, TimeUnit.HOURS)
                .build(new CacheLoader<String, AnalysisCanvasDataset>() {
                           @Override
                           public AnalysisCanvasDataset load(@NotNull String key) {
                               return loadAnalysisDs(key);
                           }
                       }
                );
    }


    public AnalysisCanvasDataset getAnalysisDataset(long canvasId,long boxId,long datasetId){
    String key=getCacheKey(canvasId,boxId,datasetId);
    // Concurrent misses on one key wait for a single load. Exceptions thrown by the loader, such
    // as the KDBizException from loadModelId, reach the caller wrapped in Guava's
    // UncheckedExecutionException.
    return analysisDsCache.getUnchecked(key);
    }


    private String getCacheKey(long canvasId,long boxId,long datasetId){
    return canvasId+CACHE_SPLIT_CHAR+boxId+CACHE_SPLIT_CHAR+datasetId;
    }

    private AnalysisCanvasDataset loadAnalysisDs(String key){
        // Indexes follow getCacheKey's order: canvas, then box, then dataset.
        String [] arr=key.split(CACHE_SPLIT_CHAR);
        long canvasId=Long.parseLong(arr[0]);
        long boxId=Long.parseLong(arr[1]);
        long datasetId=Long.parseLong(arr[2]);

        AnalysisCanvasDataset analysisCanvasDataset=AnalysisCanvasDatasetService.getInstance().loadByBox(boxId,datasetId);
        // With no record, a new one is created; a cube number starting with "CUBE" also goes
        // through createAnalysisDataSet, which finds this record again and rewrites its cube
        // number to the sandbox name. Otherwise the sandbox is recreated under the stored sequence
        // and the record is returned unchanged.
        if (analysisCanvasDataset==null){
            //需要创建
            analysisCanvasDataset= createAnalysisDataSet(canvasId,boxId,datasetId);
        }else if(analysisCanvasDataset.getAnalysisCubeNum().startsWith("CUBE")){
            //缺省模型，也需要创建
            analysisCanvasDataset = createAnalysisDataSet(canvasId,boxId,datasetId);
        }else {
            // Throws if the dataset is gone, so no cache entry is stored for that key.
            long modelId = loadModelId(datasetId);
            String sandboxName=ShrekOlapUtils.getSandboxName(analysisCanvasDataset.getSeq());
            //沙盘已经存在，重新创建沙盘
            OlapManager.getInstance().createSandbox(modelId,datasetId,sandboxName);
        }
        return analysisCanvasDataset;
    }


    /** 数据集所属体系，数据集不存在时报错 */
    private static long loadModelId(long datasetId) {
        DynamicObject datasetObj = BusinessDataServiceHelper.loadSingleFromCache(
                datasetId,
                "eb_dataset");
        if (datasetObj == null) {
            throw new KDBizException(ResManager.loadResFormat("数据集“%1”不存在。", "AnalysisCubeService_2", "epm-eb-olap", datasetId));
        }
        return datasetObj.getLong("model.id");
    }

    /**
     * 创建匹配沙盘
     */
    private AnalysisCanvasDataset createAnalysisDataSet(long canvasId,long boxId,long datasetId) {
        //按数据集加排他锁
        DLock dLock=DLock.create("bgm/analysis/dataset/create/"+datasetId);
        // tryLock waits up to 5000 ms. On failure it throws before entering try, so unlock in
        // finally runs only after the lock was actually taken.
        dLock.fastMode();
        boolean lockFlag= dLock.tryLock(5000L);
        if (!lockFlag) {
            throw new KDBizException(ResManager.loadKDString("当前组件对应的数据测算cube创建中，请稍后再试。","AnalysisCubeService_1","epm-eb-olap"));
        }
        try {
            long modelId = loadModelId(datasetId);

            // Re-read inside the lock, because another caller may have created the record after
            // the unlocked read in loadAnalysisDs.
            AnalysisCanvasDataset  analysisCanvasDataset=AnalysisCanvasDatasetService.getInstance().loadByBox(boxId,datasetId);
            if (analysisCanvasDataset!=null){
                String sandboxName=ShrekOlapUtils.getSandboxName(analysisCanvasDataset.getSeq());
                //沙盘已经存在，重新创建沙盘
                OlapManager.getInstance().createSandbox(modelId,datasetId,sandboxName);
                analysisCanvasDataset.setAnalysisCubeNum(sandboxName);
                AnalysisCanvasDatasetService.getInstance().update(analysisCanvasDataset);
                return analysisCanvasDataset;
            }

            // Numbering: the new box takes the dataset's highest sequence plus one and shares that
            // record's analysisCubeId. For example, a highest sequence of 3 gives sandbox sequence
            // 4, while a dataset's first box gets a fresh id and sequence 1.
            int boxSeq = 0;

            Long analysisCubeId;
            AnalysisCanvasDataset analysisDs = AnalysisCanvasDatasetService.getInstance().loadMaxSeqByDataset(datasetId);
            if (analysisDs != null) {
                analysisCubeId = analysisDs.getAnalysisCubeId();
                // A null sequence on the latest record counts as 0, so the new box gets 1.
                boxSeq = analysisDs.getSeq()==null?0:analysisDs.getSeq();
            } else {
                analysisCubeId = ID.genLongId();
            }

            boxSeq += 1;
            String sandboxName=ShrekOlapUtils.getSandboxName(boxSeq);
            OlapManager.getInstance().createSandbox(modelId, datasetId, sandboxName);

            AnalysisCanvasDataset canvasDataset = new AnalysisCanvasDataset();
            canvasDataset.setDataset(datasetId);
            canvasDataset.setCanvasId(canvasId);
            canvasDataset.setAnalysisCubeId(analysisCubeId);
            canvasDataset.setAnalysisCubeNum(sandboxName);
            canvasDataset.setBoxId(boxId);
            canvasDataset.setSeq(boxSeq);
            // Saved only after createSandbox returns, so a failed sandbox creation stores no
            // record.
            AnalysisCanvasDatasetService.getInstance().add(Collections.singletonList(canvasDataset));
            return canvasDataset;
        }finally {
            dLock.unlock();
        }
    }


    /**
     * 新建容器需要同步创建沙盘
     */
    public void syncForSaveBox(long canvasId, long boxId) {
        // For every record on the canvas, a sandbox is created for the given box with that
        // record's dataset. Records whose dataset no longer exists are collected by record id and
        // deleted in one batch afterwards.
        List<AnalysisCanvasDataset> canvasDatasetList=AnalysisCanvasDatasetService.getInstance().loadByCanvas(canvasId);

        List<Long> notExistsDSIds=new ArrayList<>(16);
        canvasDatasetList.forEach( ds ->{
            long datasetId=ds.getDataset();
            DynamicObject datasetObj = BusinessDataServiceHelper.loadSingleFromCache(
                    datasetId,
                    "eb_dataset");
            if (datasetObj==null){
                //数据集已不存在，删除匹配关系
                notExistsDSIds.add(ds.getId());
                // Returning from the lambda skips only this element; the remaining records are
                // still processed.
                return;
            }
            createAnalysisDataSet(canvasId, boxId, datasetId);
        });
        if (CollectionUtils.isNotEmpty(notExistsDSIds)){
            AnalysisCanvasDatasetService.getInstance().deleteById(notExistsDSIds);
        }
    }

    public void delSandbox(List<Long> boxIdList) {
        //删除 匹配关系  删除沙盘
        boxIdList.forEach( boxId ->{
            // Records whose dataset is gone, whose sequence is null or whose model is missing get
            // no dropSandbox call, but they are still evicted and deleted below.
            List<AnalysisCanvasDataset> canvasDatasetList=AnalysisCanvasDatasetService.getInstance().loadByBox(boxId);
            canvasDatasetList.forEach(ds->{
                DynamicObject datasetObj = BusinessDataServiceHelper.loadSingleFromCache(
                        ds.getDataset(),"eb_dataset");
                if (datasetObj == null || ds.getSeq() == null) {
                    return;
                }
                DynamicObject modelObj = datasetObj.getDynamicObject("model");
                if (modelObj == null) {
                    return;
                }
                Dataset dataset = Dataset.of(datasetObj);
                Model model = Model.of(modelObj);
                String sandboxName=ShrekOlapUtils.getSandboxName(ds.getSeq());
                OlapManager.getInstance().dropSandbox(model.getId(), dataset.getId(), sandboxName);
            });

            // Evicting before the delete keeps getAnalysisDataset from serving a cached record
            // that no longer exists.
            if (CollectionUtils.isNotEmpty(canvasDatasetList)){
                canvasDatasetList.forEach(ds ->{
                   String key= getCacheKey(ds.getCanvasId(),ds.getBoxId(),ds.getDataset());
                   analysisDsCache.invalidate(key);
                });

                List<Long> dsIds=canvasDatasetList.stream().map(AnalysisCanvasDataset::getId).collect(Collectors.toList());
                AnalysisCanvasDatasetService.getInstance().deleteById(dsIds);
            }
        });

    }
}
