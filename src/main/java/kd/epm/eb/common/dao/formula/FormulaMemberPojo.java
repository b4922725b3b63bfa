/*
 * Serializable formula member key with the members it refers to in each dimension.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 公式成员：memberKey 与其引用的各维成员 */
public class FormulaMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String memberKey;
    /**
     * Starts as an empty list, so getRefDimMembers is never null unless a setter passes null.
     */
    private List<DimMemberPojo> refDimMembers = new ArrayList<>();

    public FormulaMemberPojo() {
    }

    public FormulaMemberPojo(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getMemberKey() { return memberKey; }
    public void setMemberKey(String memberKey) { this.memberKey = memberKey; }
    public List<DimMemberPojo> getRefDimMembers() { return refDimMembers; }
    /**
     * Replaces the list reference; it does not copy the given list.
     */
    public void setRefDimMembers(List<DimMemberPojo> refDimMembers) { this.refDimMembers = refDimMembers; }
}
