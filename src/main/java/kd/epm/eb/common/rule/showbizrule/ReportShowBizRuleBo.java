/*
 * Plain bean describing the business rule behind a report cell. It holds id, name, number, formula
 * text, main dimension number, the custom functions the rule uses, its left-side member and the
 * right-side members. Every field starts null and is filled through setters, with lists stored as
 * passed.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.util.List;

import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/** 报表单元格背后的业务规则：规则信息、左侧成员及各右侧成员（含取到的值） */
public class ReportShowBizRuleBo {

    private Long id;
    private String name;
    private String number;
    private String formulaString;
    private String mainDimensionNum;
    private List<RuleFunction> function;
    private ReportShowBizRuleMemberBo leftMember;
    /**
     * The getter returns this same list, so changes a caller makes after setRightMembers show
     * through.
     */
    private List<ReportShowBizRuleMemberBo> rightMembers;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getFormulaString() { return formulaString; }
    public void setFormulaString(String formulaString) { this.formulaString = formulaString; }
    public String getMainDimensionNum() { return mainDimensionNum; }
    public void setMainDimensionNum(String mainDimensionNum) { this.mainDimensionNum = mainDimensionNum; }
    public List<RuleFunction> getFunction() { return function; }
    public void setFunction(List<RuleFunction> function) { this.function = function; }
    public ReportShowBizRuleMemberBo getLeftMember() { return leftMember; }
    public void setLeftMember(ReportShowBizRuleMemberBo leftMember) { this.leftMember = leftMember; }
    public List<ReportShowBizRuleMemberBo> getRightMembers() { return rightMembers; }
    public void setRightMembers(List<ReportShowBizRuleMemberBo> rightMembers) { this.rightMembers = rightMembers; }
}
