/*
 * Member of a rule on one dimension: the dimension number and short number, the member number and
 * long number, and a period-variable flag. The no-argument constructor and the setters let JSON
 * reading fill it.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;

/** 规则成员在一个维度上的取值（eb_bizrulesetacc.dimenstionjsonfix 的一项，fastjson 读取） */
public class FormulaMemberDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String number;
    private String dimShortNumber;
    private String longNumber;
    private Boolean variable = false;

    public FormulaMemberDto() {
    }

    /**
     * The argument order is dimension number, dimension short number, member number, long number,
     * which differs from the field order.
     */
    public FormulaMemberDto(String dimNumber, String dimShortNumber, String number, String longNumber) {
        this.dimNumber = dimNumber;
        this.dimShortNumber = dimShortNumber;
        this.number = number;
        this.longNumber = longNumber;
    }

    public String getDimNumber() { return dimNumber; }
    public void setDimNumber(String dimNumber) { this.dimNumber = dimNumber; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getDimShortNumber() { return dimShortNumber; }
    public void setDimShortNumber(String dimShortNumber) { this.dimShortNumber = dimShortNumber; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    /** 是否期间变量 */
    public Boolean getVariable() { return variable; }
    /**
     * Null becomes false; together with the field's initial false, getVariable never returns null.
     */
    public void setVariable(Boolean variable) { this.variable = variable != null && variable; }

    @Override
    public String toString() {
        // Gives dimension@member, for example Account@A01.
        return dimNumber + "@" + number;
    }
}
