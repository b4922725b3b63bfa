package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/** 执行失败的规则计算：记下后在下次报表查询时重算（参数 retryerrorcalc） */
public class RuleRetryService {
    private static final Log log = LogFactory.getLog(RuleRetryService.class);
    private static final RuleRetryService INSTANCE = new RuleRetryService();

    private final List<AlgoCalcRequest> failed = new ArrayList<>();

    public static RuleRetryService getInstance() {
        return INSTANCE;
    }

    public synchronized void addErrorCalc(AlgoCalcRequest request) {
        failed.add(request);
    }

    /** 重算体系下记下的失败计算，仍失败的留待下次 */
    public synchronized void retryErrorCalc(Long modelId, IModelCacheHelper modelCache) {
        List<AlgoCalcRequest> retry = new ArrayList<>();
        failed.removeIf(r -> modelId.equals(r.getModelId()) && retry.add(r));
        for (AlgoCalcRequest request : retry) {
            try {
                kd.epm.eb.olap.service.biztemplate.CalcBizTemplate.newInstance().doService(request);
            } catch (RuntimeException e) {
                log.error(e);// 计算时已再次记下
            }
        }
    }
}
