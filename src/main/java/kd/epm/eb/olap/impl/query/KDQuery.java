/*
 * Holds one query condition: an id, dimensions with their members, floating rows, and floating
 * columns. The lists are final and exposed directly, and the add methods append to them.
 */
package kd.epm.eb.olap.impl.query;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.olap.api.query.IKDQuery;

/** 一个查询条件 */
public class KDQuery implements IKDQuery {
    private static final long serialVersionUID = 1L;

    private String id;
    private final List<Dimension> dimension = new ArrayList<>();
    private final List<Dimension[]> floatRows = new ArrayList<>();
    private final List<Dimension> floatCols = new ArrayList<>();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public List<Dimension> getDimension() {
        return dimension;
    }

    @Override
    public void addDimension(Dimension dim) {
        dimension.add(dim);
    }

    @Override
    public Set<String> getMemberNums(String dimNumber) {
        // Member numbers are gathered from every dimension entry with the requested number,
        // de-duplicated in first-seen order. The result is an empty set when none match.
        Set<String> nums = new LinkedHashSet<>();
        for (Dimension dim : dimension) {
            if (dim.getNumber().equals(dimNumber)) {
                for (Member member : dim.getMembers()) {
                    nums.add(member.getNumber());
                }
            }
        }
        return nums;
    }

    @Override
    public List<Dimension[]> getFloatRows() {
        return floatRows;
    }

    @Override
    public List<Dimension> getFloatCols() {
        return floatCols;
    }

    @Override
    public void addFloatRow(Dimension[] row) {
        floatRows.add(row);
    }

    @Override
    public void addFloatCols(List<Dimension> cols) {
        // A null list is ignored rather than clearing or failing.
        if (cols != null) {
            floatCols.addAll(cols);
        }
    }
}
