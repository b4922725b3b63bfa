/*
 * Holds one right-hand item of a rule. The member key, aggregation type, period-shift flag and
 * formula member list are fixed at construction. The filter reference map, dataset id, period
 * offset, referenced function key, loop flag and both dimension lists are filled in later through
 * setters. Until then they stay null, and loop stays false.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.RealDataType;

/** 规则右侧条目（eb_bizrulesetacc 一行）：memberKey 即公式中 MBR:[key] 的 key */
public class RuleRightItemDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String memberKey;
    private final int aggType;
    private final boolean periodShift;
    /**
     * Kept as passed; the constructor does not copy the list.
     */
    private final List<FormulaMemberDto> formulaMemberList;
    /**
     * Set in the constructor and replaceable later. The setters for both reference maps swap the
     * whole map rather than merging into it.
     */
    private Map<String, Set<String>> refMemberMap;
    private Map<String, Set<String>> filterRefMemberMap;
    private Long dataSetId;
    /**
     * An Integer, so an unset offset is null rather than 0.
     */
    private Integer periodOffset;
    private String refFunctionKey;
    private boolean loop;
    private List<String> functionRefDimList;
    private List<String> skipDimList;

    public RuleRightItemDto(String memberKey, int aggType, boolean periodShift, List<FormulaMemberDto> formulaMemberList,
            Map<String, Set<String>> refMemberMap) {
        this.memberKey = memberKey;
        this.aggType = aggType;
        this.periodShift = periodShift;
        this.formulaMemberList = formulaMemberList;
        this.refMemberMap = refMemberMap;
    }

    public String getMemberKey() { return memberKey; }
    public int getAggType() { return aggType; }
    public List<FormulaMemberDto> getFormulaMemberList() { return formulaMemberList; }
    public Map<String, Set<String>> getRefMemberMap() { return refMemberMap; }
    public void setRefMemberMap(Map<String, Set<String>> refMemberMap) { this.refMemberMap = refMemberMap; }
    public Map<String, Set<String>> getFilterRefMemberMap() { return filterRefMemberMap; }
    public void setFilterRefMemberMap(Map<String, Set<String>> m) { this.filterRefMemberMap = m; }
    public Long getDataSetId() { return dataSetId; }
    public void setDataSetId(Long dataSetId) { this.dataSetId = dataSetId; }
    public Integer getPeriodOffset() { return periodOffset; }
    public void setPeriodOffset(Integer periodOffset) { this.periodOffset = periodOffset; }
    public String getRefFunctionKey() { return refFunctionKey; }
    public void setRefFunctionKey(String refFunctionKey) { this.refFunctionKey = refFunctionKey; }
    public boolean isLoop() { return loop; }
    public void setLoop(boolean loop) { this.loop = loop; }
    public void setFunctionRefDimList(List<String> list) { this.functionRefDimList = list; }
    public List<String> getSkipDimList() { return skipDimList; }
    public void setSkipDimList(List<String> skipDimList) { this.skipDimList = skipDimList; }
    /** 右项取数为数值 */
    public RealDataType getDataType() { return RealDataType.BigDecimal; }
}
