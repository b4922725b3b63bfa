/*
 * Represents one data point of a cube: a map from dimension number to member number plus a decimal
 * value. It prints as cubeId:{members}=value.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/** 一个数据点：维度编码 -> 成员编码，及其值 */
public class BgData implements Serializable {
    private final Long cubeId;
    private final Map<String, String> members = new HashMap<>();
    private BigDecimal value;

    public BgData(Long cubeId) {
        this.cubeId = cubeId;
    }

    public void setMember(String dimNumber, String memberNumber) {
        // Setting the same dimension again replaces its member, so each dimension holds at most
        // one member.
        members.put(dimNumber, memberNumber);
    }

    public String getMemberNumber(String dimNumber) {
        // Returns null for a dimension that was never set.
        return members.get(dimNumber);
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return cubeId + ":" + members + "=" + value;
    }
}
