/*
 * Bundles two flags for a data write: whether non-detail cells may be saved and whether write
 * permission is checked. Both default to false.
 */
package kd.epm.eb.common.olapdao;

/** 写数选项：是否写入非明细单元格、是否校验写权限 */
public class OlapWriteOption {
    private boolean saveUnAggData;
    private boolean validPerm;

    public boolean isSaveUnAggData() {
        return saveUnAggData;
    }

    public void setSaveUnAggData(boolean saveUnAggData) {
        this.saveUnAggData = saveUnAggData;
    }

    public boolean isValidPerm() {
        return validPerm;
    }

    public void setValidPerm(boolean validPerm) {
        this.validPerm = validPerm;
    }
}
