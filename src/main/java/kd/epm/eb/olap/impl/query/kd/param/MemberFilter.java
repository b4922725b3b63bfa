/*
 * Decides per member whether a query task keeps it: on the entity dimension only members whose
 * number is in the task's org batch pass, and on every other dimension all members pass. The
 * request passed to setOlapRequest is ignored.
 */
package kd.epm.eb.olap.impl.query.kd.param;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.query.IMemberFilter;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

/** 组织维度只取本批次的组织，其余维度取全部成员 */
public class MemberFilter implements IMemberFilter {
    /**
     * Null until setQueryParameter is called; while null, isValid accepts every member.
     */
    private QueryParameter parameter;

    @Override
    public void setQueryParameter(QueryParameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public void setOlapRequest(IKDOlapRequest request) {
    }

    @Override
    public boolean isValid(Dimension dimension, Member member) {
        // A missing parameter or a null batch disables the filter. Example: with batch {A01, A02},
        // entity member A03 is rejected.
        if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()) && parameter != null && parameter.getRefOrgUnits() != null) {
            return parameter.getRefOrgUnits().contains(member.getNumber());
        }
        return true;
    }
}
