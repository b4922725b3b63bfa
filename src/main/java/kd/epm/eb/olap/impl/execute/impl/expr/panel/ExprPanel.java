/*
 * Holds one segment of a rule's display. A segment is identified by a key, typed as text or
 * member, and flagged as a member or not. It collects pairs of display text and value in insertion
 * order; addShowStringAndValue appends to the same list that getShowStringAndValues returns.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.ArrayList;
import java.util.List;

/** 规则展示的一段：文本或成员（显示名与取数值） */
public class ExprPanel {

    private final String key;
    private final ExprPanelType type;
    private final boolean memberFlag;
    /**
     * Each entry is a two-element array, display string first and value second; the list is sized
     * for the usual single pair but grows for more.
     */
    private final List<String[]> showStringAndValues = new ArrayList<>(1);

    public ExprPanel(String key, ExprPanelType type, boolean memberFlag) {
        this.key = key;
        this.type = type;
        this.memberFlag = memberFlag;
    }

    /**
     * Appends rather than replaces, so calling it twice leaves two pairs on the panel.
     */
    public void addShowStringAndValue(String show, String val) {
        showStringAndValues.add(new String[]{show, val});
    }

    public String getKey() { return key; }
    public ExprPanelType getType() { return type; }
    public boolean isMemberFlag() { return memberFlag; }
    /** [显示串, 值] */
    public List<String[]> getShowStringAndValues() { return showStringAndValues; }
}
