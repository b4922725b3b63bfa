/*
 * Reads and writes match records in table eb_analysiscanvasdataset. Each record holds a dataset,
 * canvas, box, analysis cube id and number, a sequence and an id. Every loader builds a QFilter
 * and goes through load, which queries the columns in COLS and maps each row to an
 * AnalysisCanvasDataset. Writes go straight to the epm database as batched SQL, and insert and
 * update both take their values from params, whose order must match COLS. One shared instance is
 * returned by getInstance.
 */
package kd.epm.eb.olap.analysiscanvas.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;

/** 匹配关系的存取（表 eb_analysiscanvasdataset） */
public class AnalysisCanvasDatasetService {
    private static final String ENTITY = "eb_analysiscanvasdataset";
    /**
     * This column order is shared by the select in load, the insert in add and the positional
     * values built by params. Because id is last, the update's where id=? also takes the seventh
     * value.
     */
    private static final String COLS = "dataset,canvasid,boxid,analysiscubeid,analysiscubenum,seq,id";
    private static final AnalysisCanvasDatasetService instance = new AnalysisCanvasDatasetService();

    public static AnalysisCanvasDatasetService getInstance() {
        return instance;
    }

    /**
     * Returns the first matching row, or null when the box has none for that dataset. If several
     * rows match, which one comes first depends on the query's row order.
     */
    public AnalysisCanvasDataset loadByBox(long boxId, long datasetId) {
        List<AnalysisCanvasDataset> list = load(new QFilter("boxid", "=", boxId).and("dataset", "=", datasetId));
        return list.isEmpty() ? null : list.get(0);
    }

    public List<AnalysisCanvasDataset> loadByBox(Long boxId) {
        return load(new QFilter("boxid", "=", boxId));
    }

    public List<AnalysisCanvasDataset> loadByCanvas(long canvasId) {
        return load(new QFilter("canvasid", "=", canvasId));
    }

    /** 数据集下序号最大的匹配关系，没有时为 null */
    public AnalysisCanvasDataset loadMaxSeqByDataset(long datasetId) {
        // A null seq counts as 0, so for seqs 3, null and 5 the row with 5 is returned. When every
        // row has a null seq, one of them is still returned; null comes back only when the dataset
        // has no rows.
        return load(new QFilter("dataset", "=", datasetId)).stream()
                .max(Comparator.comparingInt(d -> d.getSeq() == null ? 0 : d.getSeq())).orElse(null);
    }

    private List<AnalysisCanvasDataset> load(QFilter filter) {
        List<AnalysisCanvasDataset> list = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query(ENTITY, COLS, filter.toArray())) {
            AnalysisCanvasDataset d = new AnalysisCanvasDataset();
            d.setId(o.getLong("id"));
            d.setDataset(o.getLong("dataset"));
            d.setCanvasId(o.getLong("canvasid"));
            d.setBoxId(o.getLong("boxid"));
            d.setAnalysisCubeId(o.getLong("analysiscubeid"));
            d.setAnalysisCubeNum(o.getString("analysiscubenum"));
            // Reads seq only when the column is not null, so an unset sequence stays null in the
            // model instead of becoming a number.
            d.setSeq(o.get("seq") == null ? null : o.getInt("seq"));
            list.add(d);
        }
        return list;
    }

    /** 新增，无 id 的先分配 id */
    public void add(List<AnalysisCanvasDataset> list) {
        // Gives fresh ids to items whose id is null or 0. This changes the caller's objects, so
        // they carry the stored id afterwards.
        list.stream().filter(d -> d.getId() == null || d.getId() == 0L).forEach(d -> d.setId(ID.genLongId()));
        DB.executeBatch(BgBaseConstant.epm, "insert into " + ENTITY + " (" + COLS + ") values (?,?,?,?,?,?,?)",
                list.stream().map(AnalysisCanvasDatasetService::params).collect(Collectors.toList()));
    }

    public void update(AnalysisCanvasDataset d) {
        // Rewrites every column of the row with the same id; params puts the id last, where it
        // fills where id=?.
        DB.executeBatch(BgBaseConstant.epm, "update " + ENTITY + " set dataset=?,canvasid=?,boxid=?,analysiscubeid=?,analysiscubenum=?,seq=? where id=?",
                List.<Object[]>of(params(d)));
    }

    public void deleteById(List<Long> ids) {
        // Builds one batch entry per id.
        DB.executeBatch(BgBaseConstant.epm, "delete from " + ENTITY + " where id=?",
                ids.stream().map(id -> new Object[]{id}).collect(Collectors.toList()));
    }

    private static Object[] params(AnalysisCanvasDataset d) {
        return new Object[]{d.getDataset(), d.getCanvasId(), d.getBoxId(), d.getAnalysisCubeId(), d.getAnalysisCubeNum(), d.getSeq(), d.getId()};
    }
}
