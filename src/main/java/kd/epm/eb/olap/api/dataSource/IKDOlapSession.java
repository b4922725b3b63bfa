/*
 * Session on one cube that queries for several requests at once, gets a view for one request, and
 * executes a request into a CubeDataResult.
 */
package kd.epm.eb.olap.api.dataSource;

import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.data.CubeDataResult;

/** 体系上的会话：查询、取数、保存 */
public interface IKDOlapSession {
    IKDQueryView query(IKDOlapRequest[] requests);

    IKDQueryView get(IKDOlapRequest request);

    CubeDataResult execute(IKDOlapRequest request);
}
