/*
 * Serializable set of boolean query switches carried by QueryRequest and AlgoCalcRequest. Each
 * flag starts false until set, and a request whose options are null has no switches at all.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;

/**
 * 查询选项
 */
public class Options implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean analysisView;
    private boolean reportExport;
    private boolean needFilterRule;
    private boolean onlyCalc;
    private boolean useAlgoAgg;
    private boolean useAnalysis;

    public void setAnalysisView(boolean analysisView) {
        this.analysisView = analysisView;
    }

    /**
     * Follows the getX naming rather than isX for a boolean, as does getUseAnalysis.
     */
    public boolean getReportExport() {
        return reportExport;
    }

    public void setReportExport(boolean reportExport) {
        this.reportExport = reportExport;
    }

    public void setNeedFilterRule(boolean needFilterRule) {
        this.needFilterRule = needFilterRule;
    }

    public void setOnlyCalc(boolean onlyCalc) {
        this.onlyCalc = onlyCalc;
    }

    public void setUseAlgoAgg(boolean useAlgoAgg) {
        this.useAlgoAgg = useAlgoAgg;
    }

    public boolean getUseAnalysis() {
        return useAnalysis;
    }

    public void setUseAnalysis(boolean useAnalysis) {
        this.useAnalysis = useAnalysis;
    }
}
