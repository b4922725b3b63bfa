/*
 * Describes a data-fetch request: model id, a single member per dimension, an optional set of
 * members per dimension, and whether to expand to leaf members.
 */
package kd.epm.eb.common.pojo;

import java.util.Map;
import java.util.Set;

/** 取数请求：体系、维度成员（单个或集合），是否展开为末级成员 */
public class OlapPojo {

    private final Long modelIdLong;
    private final Map<String, String> dimensionAndMemberNumberMap;
    /**
     * The only mutable field; it stays null until setDimensionAndMemberNumberSetMap is called.
     */
    private Map<String, Set<String>> dimensionAndMemberNumberSetMap;
    /**
     * A boxed Boolean, so it can be null, and callers that unbox it must handle that case.
     */
    private final Boolean leafMemberBoolean;

    public OlapPojo(Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap, Boolean leafMemberBoolean) {
        this.modelIdLong = modelIdLong;
        this.dimensionAndMemberNumberMap = dimensionAndMemberNumberMap;
        this.leafMemberBoolean = leafMemberBoolean;
    }

    public Long getModelIdLong() { return modelIdLong; }
    public Map<String, String> getDimensionAndMemberNumberMap() { return dimensionAndMemberNumberMap; }
    public Map<String, Set<String>> getDimensionAndMemberNumberSetMap() { return dimensionAndMemberNumberSetMap; }
    public void setDimensionAndMemberNumberSetMap(Map<String, Set<String>> map) { this.dimensionAndMemberNumberSetMap = map; }
    public Boolean getLeafMemberBoolean() { return leafMemberBoolean; }
}
