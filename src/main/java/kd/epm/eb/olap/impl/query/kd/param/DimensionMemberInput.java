/*
 * Turns a dimension's members into an in-memory table with six columns: member id, parent id,
 * number, aggregation operation, a no-aggregation flag, and an always-null last column. The rows
 * are built once when of is called, and each open of the returned Input wraps that same row list
 * in a new DataSet with the fixed row meta.
 */
package kd.epm.eb.olap.impl.query.kd.param;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IMemberFilter;

/** OLAP 维度表：fid, fparent, fnumber, fweight（汇总方式）, faggregate（不汇总）, fbptype */
public class DimensionMemberInput {
    private static final RowMeta META = new RowMeta(new Field[] {new Field("fid", DataType.LongType), new Field("fparent", DataType.LongType),
            new Field("fnumber", null), new Field("fweight", null), new Field("faggregate", null), new Field("fbptype", null)});

    public Input of(IKDOlapRequest request, IKDCube cube, Dimension dimension, IMemberFilter filter, Map<String, Long> views) {
        List<Object[]> rows = new ArrayList<>();
        for (Member member : dimension.getMembers()) {
            // A null filter keeps every member; otherwise only members the filter accepts become
            // rows.
            if (filter == null || filter.isValid(dimension, member)) {
                // Root members get a null parent id. An aggregation operation of "~" is written as
                // "0", and the no-aggregation column is the negation of hasAgg.
                rows.add(new Object[] {member.getId(), member.getParent() == null ? null : member.getParent().getId(), member.getNumber(),
                        "~".equals(member.getAggOperation()) ? "0" : member.getAggOperation(), !member.hasAgg(), null});
            }
        }
        return new Input() {
            @Override
            public RowMeta getRowMeta() {
                return META;
            }

            @Override
            public DataSet open() {
                return new DataSet(META, rows);
            }
        };
    }
}
