/*
 * Immutable value that pairs a formula member's main-dimension member number with its
 * FormulaMembPojo entries for the other dimensions. The list is stored as passed, so the caller's
 * later changes show through.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

/** 规则编辑器中的公式成员（按 memberKey）：主维度成员编码与其他维度的取值 */
public class FormulaPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String numberString;
    private final List<FormulaMembPojo> notMainMemberList;

    public FormulaPojo(String numberString, List<FormulaMembPojo> notMainMemberList) {
        this.numberString = numberString;
        this.notMainMemberList = notMainMemberList;
    }

    public String getNumberString() { return numberString; }
    public List<FormulaMembPojo> getNotMainMemberList() { return notMainMemberList; }
}
