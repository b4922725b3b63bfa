/*
 * Reads HAS_ORG_DIMENSION from the manager; a null manager or any value other than "true" (case
 * ignored) gives false.
 */
package kd.epm.eb.olap.impl.query.kd.param;

/** 按参数管理中的 HAS_ORG_DIMENSION 判断 */
public class ParamCheck implements IParamCheck {
    private final ParamManager manager;

    public ParamCheck(ParamManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean hasOrgDim() {
        return manager != null && Boolean.parseBoolean(manager.getParamValue("HAS_ORG_DIMENSION"));
    }
}
