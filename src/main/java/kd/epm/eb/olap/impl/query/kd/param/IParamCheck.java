package kd.epm.eb.olap.impl.query.kd.param;

/** 查询参数的判断 */
public interface IParamCheck {
    /** 查询是否含组织维度 */
    boolean hasOrgDim();
}
