/*
 * Base for numeric-data query tasks; it adds nothing to AbstractQueryBase and passes the
 * parameter, cube and request straight to it.
 */
package kd.epm.eb.olap.impl.query.queryData;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

/** 数值数据的查询任务 */
public abstract class AbstractDataQueryBase extends AbstractQueryBase {
    public AbstractDataQueryBase(QueryParameter parameter, IKDCube cube, IKDOlapRequest request) {
        super(parameter, cube, request);
    }
}
