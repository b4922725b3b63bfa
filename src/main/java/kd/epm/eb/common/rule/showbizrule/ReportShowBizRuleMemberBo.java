/*
 * Holds one member shown in a rule display as a mutable bean that callers fill through setters.
 * Values gather in a list through addValue, and getValue joins them on read. The other fields
 * carry the member's dataset, dimension numbers, member maps, aggregation and data type alongside
 * the values.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.RealDataType;

/** 规则展示中的一个成员：显示名与取到的值 */
public class ReportShowBizRuleMemberBo {

    private String name;
    /**
     * Values keep insertion order and duplicates; capacity 1 fits the usual single value, and the
     * list grows for more.
     */
    private final List<String> values = new ArrayList<>(1);
    private Long dataSetId;
    private String[] dimensionNums;
    private String accountName;
    /**
     * Starts true, so a member stays traceable unless a caller clears it.
     */
    private boolean canTraceBack = true;
    private Map<String, String> dimNumberToMemberNumber;
    private Map<String, Set<String>> dimToMemMap;
    private String memberKey;
    private AggType aggType;
    private RealDataType dataType;
    /**
     * Starts false until setLeft is called.
     */
    private boolean left;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /**
     * No null or duplicate check: addValue("1") then addValue("2") makes getValue return "1,2",
     * and a null value would be joined as the text "null".
     */
    public void addValue(String value) { values.add(value); }
    /** 取到的值，多个以逗号连接，无值为 null */
    public Object getValue() { return values.isEmpty() ? null : String.join(",", values); }

    public Long getDataSetId() { return dataSetId; }
    public void setDataSetId(Long dataSetId) { this.dataSetId = dataSetId; }
    public String[] getDimensionNums() { return dimensionNums; }
    public void setDimensionNums(String[] dimensionNums) { this.dimensionNums = dimensionNums; }
    public String getAccountName() { return accountName; }
    public void setAccountName(String accountName) { this.accountName = accountName; }
    public boolean isCanTraceBack() { return canTraceBack; }
    /** 成员组合每维只有一个成员时可追溯 */
    public void setCanTraceBack(boolean canTraceBack) { this.canTraceBack = canTraceBack; }
    public Map<String, String> getDimNumberToMemberNumber() { return dimNumberToMemberNumber; }
    public void setDimNumberToMemberNumber(Map<String, String> map) { this.dimNumberToMemberNumber = map; }
    public Map<String, Set<String>> getDimToMemMap() { return dimToMemMap; }
    public void setDimToMemMap(Map<String, Set<String>> dimToMemMap) { this.dimToMemMap = dimToMemMap; }
    public String getMemberKey() { return memberKey; }
    public void setMemberKey(String memberKey) { this.memberKey = memberKey; }
    public AggType getAggType() { return aggType; }
    public void setAggType(AggType aggType) { this.aggType = aggType; }
    public RealDataType getDataType() { return dataType; }
    public void setDataType(RealDataType dataType) { this.dataType = dataType; }
    public boolean isLeft() { return left; }
    public void setLeft(boolean left) { this.left = left; }
}
