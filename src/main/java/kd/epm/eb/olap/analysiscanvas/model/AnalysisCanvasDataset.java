/*
 * Records which analysis cube a dataset used by a box on an analysis canvas is matched to, with
 * the cube's id and number and an ordering seq. It is a plain bean with boxed fields, so each
 * value stays null until its setter is called. Nothing here checks that the ids refer to existing
 * records.
 */
package kd.epm.eb.olap.analysiscanvas.model;

/** 分析画布容器所用数据集与其数据测算沙盘的匹配关系 */
public class AnalysisCanvasDataset {
    private Long id;
    private Long dataset;
    private Long canvasId;
    private Long boxId;
    private Long analysisCubeId;
    private String analysisCubeNum;
    /**
     * Integer rather than int, so an unset seq is null and callers that sort by it must allow for
     * that.
     */
    private Integer seq;

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public Long getDataset() { return dataset; }

    public void setDataset(Long dataset) { this.dataset = dataset; }

    public Long getCanvasId() { return canvasId; }

    public void setCanvasId(Long canvasId) { this.canvasId = canvasId; }

    public Long getBoxId() { return boxId; }

    public void setBoxId(Long boxId) { this.boxId = boxId; }

    public Long getAnalysisCubeId() { return analysisCubeId; }

    public void setAnalysisCubeId(Long analysisCubeId) { this.analysisCubeId = analysisCubeId; }

    public String getAnalysisCubeNum() { return analysisCubeNum; }

    public void setAnalysisCubeNum(String analysisCubeNum) { this.analysisCubeNum = analysisCubeNum; }

    public Integer getSeq() { return seq; }

    public void setSeq(Integer seq) { this.seq = seq; }
}
