/*
 * Defines the base of a query over a cube and holds the log collector. When none is supplied, it
 * creates a collector with a fixed prefix. getViewIds gives subclasses the per-dimension views of
 * a request.
 */
package kd.epm.eb.olap.impl.query;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQueryView;

/** 体系数据查询 */
public abstract class AbstractKDData {
    private final LogStats stats;

    public AbstractKDData(LogStats stats) {
        this.stats = stats == null ? new LogStats("budget-olap-log : ") : stats;
    }

    public LogStats getStats() {
        return stats;
    }

    public abstract IKDQueryView doQuery(IKDCube cube, IKDOlapRequest request);

    /** 请求中各维度的视图（不含按查询标识分组的视图） */
    protected Map<String, Long> getViewIds(IKDOlapRequest request) {
        Map<String, Long> views = new HashMap<>();
        request.getOlapQuery().getViews().forEach((k, v) -> {
            // Keys containing an underscore are skipped, so "Entity" is kept while "q1_Entity" is
            // left out.
            if (k.indexOf('_') < 0) {
                views.put(k, v);
            }
        });
        return views;
    }
}
