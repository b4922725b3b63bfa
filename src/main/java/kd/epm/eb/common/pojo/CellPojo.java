/*
 * Plain holder for one cell: a map from dimension number to member number and the value as text.
 * Neither field is checked, and both stay null until set.
 */
package kd.epm.eb.common.pojo;

import java.util.Map;

/** 单元格：维度编码→成员编码，值的文本 */
public class CellPojo {

    private Map<String, String> dimensionAndMemberStringMap;
    private String valueString;

    public Map<String, String> getDimensionAndMemberStringMap() { return dimensionAndMemberStringMap; }
    public void setDimensionAndMemberStringMap(Map<String, String> map) { this.dimensionAndMemberStringMap = map; }
    public String getValueString() { return valueString; }
    public void setValueString(String valueString) { this.valueString = valueString; }
}
