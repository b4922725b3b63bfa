/*
 * Immutable value for one non-main dimension of a formula member in the rule editor: dimension
 * number, member number and member id, with the id kept as a string. FormulaPojo holds a list of
 * these.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/** 规则编辑器中公式成员在某维度上的取值：维度、成员编码、成员 id */
public class FormulaMembPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimNumber;
    private final String numberString;
    private final String memberIdString;

    public FormulaMembPojo(String dimNumber, String numberString, String memberIdString) {
        this.dimNumber = dimNumber;
        this.numberString = numberString;
        this.memberIdString = memberIdString;
    }

    public String getDimNumber() { return dimNumber; }
    public String getNumberString() { return numberString; }
    public String getMemberIdString() { return memberIdString; }
}
