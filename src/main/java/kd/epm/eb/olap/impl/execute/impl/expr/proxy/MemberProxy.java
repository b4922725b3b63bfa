/*
 * Recognises member operands written MBR:[key] and turns them into MdxMemberExpr nodes holding the
 * bare key; bracketed custom-function references of the form F`letters`digits are rejected.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;

/** 成员操作数 MBR:[key]（key 为 eb_bizrulesetacc.memberkey）；自定义函数 MBR:[F`名称`n] 不是成员 */
public class MemberProxy {

    /**
     * Requires the literal prefix MBR:[ and a closing ] with no brackets in between. A negative
     * lookahead rejects a body consisting exactly of F, a backtick, letters, a backtick and
     * digits, so MBR:[F`Sum`2] fails while MBR:[abc] passes.
     */
    private static final String MEMBER_TAG = "^MBR:\\[(?!F`[a-zA-Z]*`[0-9]*\\])[^\\[\\]]+\\]$";

    public static boolean isMember(String str) {
        return str != null && str.trim().matches(MEMBER_TAG);
    }

    public static MdxMemberExpr parse(String str) {
        if (!isMember(str)) {
            return null;
        }
        String s = str.trim();
        // After trimming, removes the five-character prefix "MBR:[" and the trailing "]", so
        // "MBR:[ abc ]" yields the key "abc".
        return new MdxMemberExpr(s.substring(5, s.length() - 1).trim());
    }
}
