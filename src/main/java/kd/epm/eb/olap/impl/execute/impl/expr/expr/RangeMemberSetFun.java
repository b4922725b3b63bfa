/*
 * Renders every editor-chosen member of the dimension as an MDX set and reports a member-set
 * return type.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/** 编辑器选定的成员范围：{m1,m2,...}；未选定为当前成员 */
public class RangeMemberSetFun extends SimpleMemberSetFun {

    public RangeMemberSetFun(String funKey) {
        super(funKey);
    }

    @Override
    public String toMdx(Environment env) {
        // With no chosen members it falls back to the parent's current-member form. For example,
        // member paths A and B give {A,B}.
        return members(env).isEmpty() ? super.toMdx(env) : "{" + String.join(",", members(env)) + "}";
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.MemberSet;
    }
}
