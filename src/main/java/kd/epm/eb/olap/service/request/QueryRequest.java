/*
 * Mutable, serializable query request holding the model and dataset ids, the member set per
 * dimension that bounds the query, an optional view map and options. It can be filled by the
 * three-argument constructor or through setters. AlgoCalcRequest extends it with rules, and
 * SaveBizTemplate builds one to read old values before it saves.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 数据查询请求：体系、数据集、各维度成员范围、视图与选项
 */
public class QueryRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Long datasetId;
    /**
     * Keys are dimension numbers and values are the member numbers to include. SaveBizTemplate
     * fills it with the union of members over the cells being saved.
     */
    private Map<String, Set<String>> memberInfo;
    private Map<String, Long> viewMap;
    private Options options;

    public QueryRequest() {
    }

    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    @Override
    public String toString() {
        // Options are not printed.
        return "QueryRequest{modelId=" + modelId + ", datasetId=" + datasetId + ", memberInfo=" + memberInfo + ", viewMap=" + viewMap + '}';
    }
}
