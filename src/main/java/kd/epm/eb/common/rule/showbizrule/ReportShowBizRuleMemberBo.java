package kd.epm.eb.common.rule.showbizrule;

import java.util.ArrayList;
import java.util.List;

/** 规则展示中的一个成员：显示名与取到的值 */
public class ReportShowBizRuleMemberBo {

    private String name;
    private final List<String> values = new ArrayList<>(1);

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void addValue(String value) { values.add(value); }
    /** 取到的值，多个以逗号连接，无值为 null */
    public Object getValue() { return values.isEmpty() ? null : String.join(",", values); }
}
