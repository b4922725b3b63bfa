/*
 * Collects QFilter conditions in order through chained add calls and returns them as an array.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** 过滤条件收集器 */
public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    /**
     * Gives the same array as toArray.
     */
    public QFilter[] toArrays() {
        return toArray();
    }
}
