/*
 * Loads a dimension relation scheme from the eb_dimrelation table by id. Each column holds
 * comma-separated codes: the row dimensions, the column dimensions, and the valid organisations.
 * Row and column codes go into sets that are never cleared, so repeated loads accumulate. The
 * organisation set is null when its column is null, and hasOrgRelation reports exactly that.
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IRelation;

/** 维度关系方案（eb_dimrelation：行维度、列维度简码与有效组织编码，逗号分隔） */
public class Relation implements IRelation {
    private static final long serialVersionUID = 1L;

    private final Set<String> rowDims = new LinkedHashSet<>(), colDims = new LinkedHashSet<>();
    /**
     * Null means there is no organisation restriction; an empty set means the column held only
     * blanks or commas.
     */
    private Set<String> orgs;

    @Override
    public void loadRelation(Long schemaId, LogStats stats) {
        SqlBuilder sql = new SqlBuilder().append("select rowdims, coldims, orgs from eb_dimrelation where id = ?", schemaId);
        // Try-with-resources closes the data set on both the normal and the exception path.
        try (DataSet ds = DB.queryDataSet("loadRelation", BgBaseConstant.epm, sql)) {
            if (!ds.hasNext()) {
                // A missing id is reported as a business exception carrying the scheme id, not as
                // an empty relation.
                throw new KDBizException(ResManager.loadResFormat("维度关系方案“%1”不存在。", "Relation_0", "epm-eb-olap", schemaId));
            }
            Row row = ds.next();
            rowDims.addAll(split(row.getString("rowdims")));
            colDims.addAll(split(row.getString("coldims")));
            orgs = row.getString("orgs") == null ? null : split(row.getString("orgs"));
        }
        stats.addInfo("relation " + schemaId + ": rows=" + rowDims + ", cols=" + colDims);
    }

    private static Set<String> split(String s) {
        Set<String> set = new LinkedHashSet<>();
        if (s != null) {
            // Trims parts and drops empty ones, and the linked set keeps first-seen order. For
            // example "A, B,,A" becomes [A, B].
            Arrays.stream(s.split(",")).map(String::trim).filter(x -> !x.isEmpty()).forEach(set::add);
        }
        return set;
    }

    @Override
    public boolean hasRelation() {
        // True when either the row or the column set has at least one code.
        return !rowDims.isEmpty() || !colDims.isEmpty();
    }

    @Override
    public Set<String> getRowDims() {
        return rowDims;
    }

    @Override
    public Set<String> getColDims() {
        return colDims;
    }

    @Override
    public boolean hasOrgRelation() {
        return orgs != null;
    }

    @Override
    public Set<String> getOrgRelation() {
        return orgs;
    }
}
