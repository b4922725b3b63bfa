/*
 * Runs a cube data query in two passes, first for leaf organization members and then for non-leaf
 * ones, and merges every result into one shared KDQueryView. The public doQuery loads any org
 * relation, initialises business rules and a ParamManager, then calls getQueries once per pass.
 * getQueries uses getRequests to split the request into copies by organization batch, wraps each
 * copy in a query task, and on the leaf pass adds one task for text, date and enum metrics. The
 * protected doQuery runs the tasks inline or in pooled batches of 12, keeps only successful
 * results, and on the leaf pass may save the collected cells.
 */
package kd.epm.eb.olap.impl.query.kd;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.OlapThreadPools;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.CubeDataAgent;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.execute.BizRuleManager;
import kd.epm.eb.olap.impl.query.AbstractKDData;
import kd.epm.eb.olap.impl.query.KDQueryView;
import kd.epm.eb.olap.impl.query.kd.param.ParamManager;
import kd.epm.eb.olap.impl.query.param.QueryParameter;
import kd.epm.eb.olap.impl.query.queryData.AbstractDataQueryBase;
import kd.epm.eb.olap.impl.query.queryData.AbstractQueryBase;
import kd.epm.eb.olap.impl.utils.OlapUtils;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

/**
 * Every step appends progress markers to the LogStats passed to the constructor, so one instance
 * traces one query from start to end.
 */
public class KDDataQuery extends AbstractKDData {

    private static final Log log = LogFactory.getLog(KDDataQuery.class);

    public static KDDataQuery get(LogStats stats) {
        return new KDDataQuery(stats);
    }

    public KDDataQuery(LogStats stats) {
        super(stats);
    }

    /**
     * Returns an empty view at once when the request has no queries. Otherwise the leaf pass
     * always runs before the non-leaf pass, and both fill the same view. Any exception here is
     * logged and rethrown as a KDBizException carrying its message, including one the inner
     * doQuery has already thrown.
     */
    @Override
    public IKDQueryView doQuery(IKDCube cube, IKDOlapRequest request) {
        this.getStats().addInfo("begin doQuery.");
        IKDQueryView view = new KDQueryView(cube);
        if (request.getOlapQuery() == null || request.getOlapQuery().getQueries().isEmpty()) {
            this.getStats().addInfo("end doQuery(olapQuery is null or queries is null).");
            return view;
        }
        // The RELATION_SCHEMA_ID value is parsed with Long.valueOf before the try block, so a
        // non-numeric value throws NumberFormatException without being wrapped.
        IKDValue relation = request.getProperties().getPropertyValue("RELATION_SCHEMA_ID");
        if (relation != null) {
            request.getOlapQuery().getRelation().loadRelation(Long.valueOf(relation.getString()), this.getStats());
        }
        BizRuleManager.getInstance().initBizRules(request, cube);
        this.getStats().add("end-BizRuleManager-initBizRules.");
        // Rules and parameters are set up before any task is built because every query task is
        // handed this ParamManager.
        ParamManager olapParams = ParamManager.get().initParams(cube, request);
        this.getStats().add("end-ParamManager-initParams.");
        try {
            List<Callable<CubeDataResult>> tasks = getQueries(cube, request, olapParams, true);
            doQuery(cube, request, tasks, view, true);
            this.getStats().add("end-doQuery-leaf. size = " + tasks.size());
            tasks = getQueries(cube, request, olapParams, false);
            doQuery(cube, request, tasks, view, false);
            this.getStats().add("end-doQuery-noleaf. size = " + tasks.size());
        } catch (Exception ex) {
            log.error("budget-olap-log : ",ex);
            throw new KDBizException(ResourceUtils.loadString("%1", "KDDataQuery_2", "epm-eb-olap", ex.getMessage()));
        }
        return view;
    }

    /**
     * Returns an empty list if any argument is null. getRequests fills two lists in step, so
     * request i is paired with org set i, and each pair gives one task.
     */
    protected List<Callable<CubeDataResult>> getQueries(IKDCube cube, IKDOlapRequest request, ParamManager paramManager, boolean isLeaf) {
        List<Callable<CubeDataResult>> queries = new LinkedList<>();
        if (cube == null || request == null || paramManager == null) {
            return queries;
        }
        List[] result = getRequests(cube, request, isLeaf);
        List<IKDOlapRequest> requests = result[0];
        List<Set<String>> refOrgUnits = result[1];
        // 是否含有其他分析项维值
        boolean hasOtherMetric = hasOtherData(cube, request);
        AbstractQueryBase callable;
        int in = requests.size();
        for (int i = 0; i < in; i++) {
            QueryParameter param = createQueryParam();
            param.setLeaf(isLeaf);
            param.setRefOrgUnits(refOrgUnits.get(i));
            callable = getQueryTask(param, cube, requests.get(i), paramManager);
            queries.add(callable);
        }
        // At most one extra task is added. It is built from the whole request rather than an org
        // batch.
        if (isLeaf && hasOtherMetric) {
            callable = getQueryOtherTask(createQueryParam(), cube, request);
            queries.add(callable);
        }
        return queries;
    }

    /**
     * Overridable hook that lets a subclass supply its own per-batch task type.
     */
    protected AbstractDataQueryBase getQueryTask(QueryParameter param, IKDCube cube, IKDOlapRequest request, ParamManager paramManager) {
        return new KDDataQueryThread(param, cube, request, paramManager);
    }

    protected AbstractQueryBase getQueryOtherTask(QueryParameter param, IKDCube cube, IKDOlapRequest request) {
        return new KDOtherDataQueryThread(param, cube, request);
    }

    /**
     * Returns a two-element array: element 0 holds request copies and element 1 holds the matching
     * org-number sets. If no entity member matches isLeaf, both lists stay empty and no tasks are
     * built.
     */
    protected List[] getRequests(IKDCube cube, IKDOlapRequest request, boolean isLeaf) {
        List[] result = new List[2];
        List<IKDOlapRequest> requests = Lists.newLinkedList();
        List<Set<String>> refOrgUnits = Lists.newLinkedList();
        result[0] = requests;
        result[1] = refOrgUnits;
        int orgSize = 20;
        // The LinkedHashSet drops organizations repeated across queries and keeps first-seen
        // order, so the batches are stable between runs.
        Set<String> numbers = Sets.newLinkedHashSet();
        Dimension orgDim = cube.getModelCache().getDimension(SysDimensionEnum.Entity.getNumber());
        View orgView = orgDim.getView(request.getOlapQuery().getViews().get(SysDimensionEnum.Entity.getNumber()));
        Set<String> orgRel = null;
        if (request.getOlapQuery().getRelation().hasOrgRelation()) {
            orgRel = request.getOlapQuery().getRelation().getOrgRelation();
        }
        int in = request.getOlapQuery().getQueries().size();
        for (int i = 0; i < in; i++) {
            IKDQuery query = request.getOlapQuery().getQueries().get(i);
            Set<String> orgNumbers = query.getMemberNums(SysDimensionEnum.Entity.getNumber());
            if (orgNumbers == null || orgNumbers.isEmpty()) {
                continue;
            }
            for (String orgNumber : orgNumbers) {
                // When the request carries an org relation, only organizations inside it are
                // queried.
                if (orgRel != null && !orgRel.contains(orgNumber)) {
                    continue;
                }
                // Members are looked up in the requested entity view when one resolves, otherwise
                // in the whole dimension. Unknown numbers are skipped.
                Member member = orgView != null ? orgView.getMember(orgNumber) : orgDim.getMember(orgNumber);
                if (member != null && member.isLeaf() == isLeaf) {
                    numbers.add(orgNumber);
                }
            }
        }
        if (!numbers.isEmpty()) {
            // 叶子组织、单个主题且笛卡尔积较小时，整体一次请求；否则按组织分批请求
            if (numbers.size() > orgSize && isLeaf && request.getOlapQuery().getQueries().size() == 1 && calcDescartes(request.getOlapQuery().getQueries().get(0)) < 100_000) {
                requests.add(request.copy(numbers));
                refOrgUnits.add(numbers);
            } else {
                List<List<String>> partition = Lists.partition(Lists.newArrayList(numbers), orgSize);
                for (List<String> orgBatch : partition) {
                    requests.add(request.copy(new HashSet<>(orgBatch)));
                    refOrgUnits.add(new HashSet<>(orgBatch));
                }
            }
        }
        return result;
    }

    /**
     * Multiplies the member counts of the query's dimensions, so an empty dimension list gives 1.
     * A product that wraps to a negative number is reported as Long.MAX_VALUE, which keeps the
     * single-request branch from being taken.
     */
    private Long calcDescartes(IKDQuery ikdQuery) {
        List<kd.epm.eb.common.model.Dimension> dimension = ikdQuery.getDimension();
        long descartes = 1;
        for (kd.epm.eb.common.model.Dimension dimension1 : dimension) {
            descartes *= dimension1.getMembers().size();
        }
        // 踩到long的边界值
        return descartes < 0 ? Long.MAX_VALUE : descartes;
    }

    /*
     * 获取分析项是否存在本地数据 是：true
     * 否：false
     */
    protected boolean hasOtherData(IKDCube cube, IKDOlapRequest request) {
        // Returns false for a null cube or request, or for a model without a Metric dimension.
        if (cube == null || request == null) {
            return false;
        }
        Dimension metric = cube.getModelCache().getDimension(SysDimensionEnum.Metric.getNumber());
        if (metric == null)
            return false;
        Member member = null;
        boolean re = false;
        // Scans every Metric member of every query rather than stopping at the first match, so
        // that each text, date or enum member gets flagged. Ids the model does not know are
        // skipped.
        for (IKDQuery query : request.getOlapQuery().getQueries()) {
            for (kd.epm.eb.common.model.Dimension dimension : query.getDimension()) {
                if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                    for (kd.epm.eb.common.model.Member _member : dimension.getMembers()) {
                        member = metric.getMember(_member.getId());
                        // 文本、日期和枚举类型，需要从本地数据中取
                        if (member != null &&
                                (MetricDataTypeEnum.TEXT.getIndex().equals(member.getDatatype())
                                        || MetricDataTypeEnum.DATE.getIndex().equals(member.getDatatype())
                                        || MetricDataTypeEnum.ENUM.getIndex().equals(member.getDatatype()))) {
                            re = true;
                            _member.setIgnore(true);
                        }
                    }
                }
            }
        }
        return re;
    }

    protected QueryParameter createQueryParam() {
        return new QueryParameter();
    }

    /**
     * Does nothing for null or empty tasks or a null view. The check flag starts true and turns
     * false when any task reports a result code other than 1, and that task's cells are dropped.
     */
    protected void doQuery(IKDCube cube, IKDOlapRequest request, List<Callable<CubeDataResult>> tasks, IKDQueryView view, boolean isDetail) {
        if (tasks == null || tasks.isEmpty() || view == null) {
            return;
        }
        // 是否是串行
        boolean serial = false;
        // 属性是“CONTROL_SERIAL”是一个条件项，可以控制是否是串行。“true”串行，“false”非串行。如果为空，就是非串行。
        IKDValue value = request.getProperties().getPropertyValue("CONTROL_SERIAL");
        if (value != null) {
            serial = Boolean.parseBoolean(value.getString());
        }
        boolean hasCompareViewValue = false;
        // 每个task是否执行成功
        boolean check = true;
        try {
            this.getStats().addInfo("begin-calc-tasks.");
            // This path runs in the calling thread, and a single task also runs here. No latch is
            // set on the tasks in this path.
            if (serial || tasks.size() == 1) { // 是串行的
                CubeDataResult result;
                int in = tasks.size();
                for (int i = 0; i < in; i++) {
                    result = tasks.get(i).call();
                    if (result.getResult() == 1) {
                        view.addCells(result.getCells());
                    }else {
                        check = false;
                    }
                }
            } else {
                if (tasks.size() > 1) {

                    List<Future<CubeDataResult>> futures = new LinkedList<>();

                    // Tasks are grouped into batches of 12, so 30 tasks run as 12, 12 and 6. Each
                    // batch must finish before the next is submitted, which keeps at most 12 tasks
                    // from this call on the pool at once.
                    int batchSize = 12;
                    List<List<Callable<CubeDataResult>>> groupTasks = Lists.newLinkedList();
                    List<Callable<CubeDataResult>> batchTasks = Lists.newArrayListWithCapacity(batchSize);
                    for (Callable task : tasks) {
                        batchTasks.add(task);
                        if (batchTasks.size() >= batchSize) {
                            groupTasks.add(batchTasks);
                            batchTasks = Lists.newArrayListWithCapacity(batchSize);
                        }
                    }
                    if (!batchTasks.isEmpty()) {
                        groupTasks.add(batchTasks);
                    }

                    for (List<Callable<CubeDataResult>> batch : groupTasks) {
                        futures.clear();
                        // The latch count equals the batch size, and await blocks until the tasks
                        // that received it count it down to zero.
                        CountDownLatch cdl = new CountDownLatch(batch.size());
                        for (Callable task : batch) {
                            ((AbstractQueryBase) task).setCdl(cdl);
                            Future<CubeDataResult> future = OlapThreadPools.getFixOlapQueryPool().submit(task);
                            if (future != null) {
                                futures.add(future);
                            }
                        }
                        cdl.await();
                        CubeDataResult result;
                        Future<CubeDataResult> future;
                        int in = futures.size();
                        for (int i = 0; i < in; i++) {
                            future = futures.get(i);
                            if (future != null) {
                                // future.get rethrows a task's failure as an ExecutionException,
                                // which the generic catch below wraps.
                                result = future.get();
                                if (result.getResult() == 1) {
                                    view.addCells(result.getCells());
                                }else {
                                    check = false;
                                }
                            }
                        }
                    }

                }
            }
            this.getStats().add("end-calc-tasks.");
            hasCompareViewValue = check;
            boolean hasSave = PropertyUtils.isSaveData(request.getProperties());
            // Saving happens only on the detail (leaf) pass and only when the request's properties
            // ask for it. The flags set next are written onto the request's own properties object,
            // so they stay set for the later non-leaf pass.
            if (isDetail && hasSave) {
                this.getStats().addInfo("begin-save-cells.");
                IKDProperties properties = request.getProperties();
                properties.setPropertyValue("IGNORE_SAVE_CALC", KDValue.valueOf(Boolean.FALSE.toString()));
                properties.setPropertyValue("IGNORE_SAVE_TEXT", KDValue.valueOf(Boolean.TRUE.toString()));
                properties.setPropertyValue("IGNORE_PERM_SAVE", KDValue.valueOf(Boolean.TRUE.toString()));
                properties.setPropertyValue("IGNORE_DATA_LOCK", KDValue.valueOf(Boolean.TRUE.toString()));
                properties.setPropertyValue("traceId", KDValue.valueOf(JSON.toJSONString(ShrekIdCodeUtils.getDefaultIdCodes(request.getId(), this.getStats()))));
                // Builds the save payload from every cell the view holds so far, not only the
                // cells from this pass's tasks.
                IOlapData olapData = request.from(request.getOlapQuery(), view.getCells());
                // The comparison with the request's view runs only when every task in this pass
                // reported success.
                if (hasCompareViewValue) {
                    OlapUtils.compareValue(olapData, request.getView(), this.getStats());
                }
                CubeDataAgent.get().save(cube, olapData , properties, getViewIds(request));
                this.getStats().add("end-save-cells.");
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error("budget-olap-log : ",ex);
            throw new KDBizException(ResManager.loadResFormat("数据聚集失败“%1”，请联系管理员。", "KDDataQuery_1", "epm-eb-olap", ex.getMessage()));
        }
    }

}
