package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/** 规则编辑器中公式成员在某维度上的取值：维度、成员编码、成员 id */
public class FormulaMembPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String numberString;
    private String memberIdString;

    public FormulaMembPojo() {
    }

    public FormulaMembPojo(String dimNumber, String numberString, String memberIdString) {
        this.dimNumber = dimNumber;
        this.numberString = numberString;
        this.memberIdString = memberIdString;
    }

    public String getDimNumber() { return dimNumber; }
    public void setDimNumber(String dimNumber) { this.dimNumber = dimNumber; }
    public String getNumberString() { return numberString; }
    public void setNumberString(String numberString) { this.numberString = numberString; }
    public String getMemberIdString() { return memberIdString; }
    public void setMemberIdString(String memberIdString) { this.memberIdString = memberIdString; }
}
