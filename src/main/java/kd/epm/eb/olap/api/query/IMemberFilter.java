/*
 * Decides, member by member, which members enter an OLAP dimension table. isValid answers for each
 * dimension member, using the query parameter and request given through the two setters.
 */
package kd.epm.eb.olap.api.query;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

/** OLAP 维度表的成员过滤 */
public interface IMemberFilter {
    void setQueryParameter(QueryParameter parameter);

    void setOlapRequest(IKDOlapRequest request);

    /** 成员是否进入维度表 */
    boolean isValid(Dimension dimension, Member member);
}
