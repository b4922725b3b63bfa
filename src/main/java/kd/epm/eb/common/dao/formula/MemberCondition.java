package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/** 成员范围条件：成员编码与范围（RangeEnum 的值） */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String range;

    public MemberCondition() {
    }

    public MemberCondition(String number, int range) {
        this.number = number;
        this.range = String.valueOf(range);
    }

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getRange() { return range; }
    public void setRange(String range) { this.range = range; }
}
