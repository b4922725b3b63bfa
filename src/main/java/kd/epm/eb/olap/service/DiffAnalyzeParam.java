/*
 * Immutable holder for a difference analysis: the period leads by key, the shifted target periods
 * by key, and the query requests to run. The constructor keeps the caller's maps and list as they
 * are, so later changes by the caller show through the getters.
 */
package kd.epm.eb.olap.service;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.period.PeriodLeadUtils.PeriodLead;
import kd.epm.eb.olap.service.request.QueryRequest;

/** 差异分析的查询参数：期间偏移、偏移后的期间、查询请求 */
public class DiffAnalyzeParam {
    private final Map<String, PeriodLead> leads;
    private final Map<String, String> targetPeriods;
    private final List<QueryRequest> requests;

    public DiffAnalyzeParam(Map<String, PeriodLead> leads, Map<String, String> targetPeriods, List<QueryRequest> requests) {
        this.leads = leads;
        this.targetPeriods = targetPeriods;
        this.requests = requests;
    }

    public Map<String, PeriodLead> getLeads() {
        return leads;
    }

    public Map<String, String> getTargetPeriods() {
        return targetPeriods;
    }

    public List<QueryRequest> getRequests() {
        return requests;
    }
}
