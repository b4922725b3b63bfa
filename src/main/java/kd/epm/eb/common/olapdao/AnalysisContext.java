/*
 * Carries the analysis cube, canvas and box ids plus a sequence number for the current
 * analysis-canvas request. It cannot change once built. OlapContext stores one per thread, so code
 * deeper in the same request reads it without passing it along.
 */
package kd.epm.eb.common.olapdao;

/** 分析画布上下文：分析立方体、画布、画布框、沙盘序号 */
public class AnalysisContext {
    private final Long analysisCubeId;
    private final Long analysisCanvasId;
    private final Long analysisBoxId;
    private final Integer seq;

    public AnalysisContext(Long analysisCubeId, Long analysisCanvasId, Long analysisBoxId, Integer seq) {
        this.analysisCubeId = analysisCubeId;
        this.analysisCanvasId = analysisCanvasId;
        this.analysisBoxId = analysisBoxId;
        this.seq = seq;
    }

    public Long getAnalysisCanvasId() {
        return analysisCanvasId;
    }

    public Long getAnalysisBoxId() {
        return analysisBoxId;
    }

    public Integer getSeq() {
        return seq;
    }
}
