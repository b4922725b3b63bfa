/*
 * Translates a query condition into MDX text, with an overload that also takes a dimension
 * relation.
 */
package kd.epm.eb.olap.impl.query.kd.mdx;

import kd.epm.eb.olap.api.metadata.IRelation;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

/** 查询条件转为 MDX */
public interface IMdxStrategy {
    String transMdx(QueryParameter parameter, IKDQuery query);

    String transMdx(QueryParameter parameter, IKDQuery query, IRelation relation);
}
