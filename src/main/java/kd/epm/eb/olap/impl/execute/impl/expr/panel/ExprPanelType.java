/*
 * Kinds of display panel pieces: plain text or a member.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

/** 展示面板类型：文本、成员 */
public enum ExprPanelType {
    String, Member
}
