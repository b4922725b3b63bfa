/*
 * Serializable pair of dimension number and member number.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/** 引用的维度成员：维度编码、成员编码 */
public class DimMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String number;

    /**
     * Together with the setters, lets a framework create the object first and fill the fields
     * afterwards.
     */
    public DimMemberPojo() {
    }

    public DimMemberPojo(String dimNumber, String number) {
        this.dimNumber = dimNumber;
        this.number = number;
    }

    public String getDimNumber() { return dimNumber; }
    public void setDimNumber(String dimNumber) { this.dimNumber = dimNumber; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
}
