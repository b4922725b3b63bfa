/*
 * Keeps a process-wide queue of failed rule calculations, each paired with the template that ran
 * it, and reruns one model's entries on demand.
 */
package kd.epm.eb.olap.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/** 执行失败的规则计算：连同其计算设置记下，在下次报表查询时重算（参数 retryerrorcalc） */
public class RuleRetryService {
    private static final Log log = LogFactory.getLog(RuleRetryService.class);
    private static final RuleRetryService INSTANCE = new RuleRetryService();

    /**
     * Insertion-ordered, so retries run in failure order; re-adding an equal request keeps its
     * place and takes the newer template.
     */
    private final Map<AlgoCalcRequest, CalcBizTemplate> failed = new LinkedHashMap<>();

    public static RuleRetryService getInstance() {
        return INSTANCE;
    }

    public synchronized void addErrorCalc(AlgoCalcRequest request, CalcBizTemplate template) {
        failed.put(request, template);
    }

    /** 重算体系下记下的失败计算，仍失败的留待下次 */
    public synchronized void retryErrorCalc(Long modelId, IModelCacheHelper modelCache) {
        Map<AlgoCalcRequest, CalcBizTemplate> retry = new LinkedHashMap<>();
        // Moves this model's entries into retry: put returns null for each new key, so the
        // predicate is true and the entry is removed.
        failed.entrySet().removeIf(e -> modelId.equals(e.getKey().getModelId()) && retry.put(e.getKey(), e.getValue()) == null);
        for (Map.Entry<AlgoCalcRequest, CalcBizTemplate> e : retry.entrySet()) {
            try {
                // The whole rerun holds the lock; a failing template re-adds itself, which the
                // reentrant lock allows, so that entry waits for the next call.
                e.getValue().doService(e.getKey());
            } catch (RuntimeException ex) {
                log.error(ex);// 计算时已再次记下
            }
        }
    }
}
