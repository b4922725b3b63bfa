/*
 * Serializable bean pairing a dimension number with its member conditions. The list starts as an
 * empty ArrayList, so a new instance can be appended to at once; setMemberList replaces the list
 * object itself.
 */
package kd.epm.eb.common.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 规则适用范围（eb_bizruleset.usescope）中一个维度的成员条件 */
public class FormulaCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimensionNumber;
    private List<MemberCondition> memberList = new ArrayList<>();

    public String getDimensionNumber() { return dimensionNumber; }
    public void setDimensionNumber(String dimensionNumber) { this.dimensionNumber = dimensionNumber; }
    public List<MemberCondition> getMemberList() { return memberList; }
    public void setMemberList(List<MemberCondition> memberList) { this.memberList = memberList; }
}
