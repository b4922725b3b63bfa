/*
 * Member constant written in backquotes. The plain MDX form keeps just the quoted number, while
 * the two-argument form resolves the member's full path in a given dimension through SetFun.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/** 关系函数中以 `编码` 写出的成员 */
public class SingleMemberExpr extends LeafExpr {

    public SingleMemberExpr(String number) {
        super(number);
    }

    @Override
    public String toMdx(Environment env) {
        return '`' + name + '`';
    }

    /** 维度 dim 中该成员的 MDX 路径 */
    public String toMdx(IModelCacheHelper modelCache, String dim) {
        // Delegates to SetFun.memberMdx with the trimmed number.
        return SetFun.memberMdx(modelCache, dim, name);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Member;
    }

    @Override
    public String toString() {
        // Matches the MDX form, so the panel built by LeafExpr shows the backquotes.
        return '`' + name + '`';
    }
}
