/*
 * Text constant written with double quotes in MDX and single quotes in Shrek output, with a String
 * type.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/** 文本常量（'x' 或 "x"，不含引号）；toString 为原文 */
public class StringExpr extends LeafExpr {

    public StringExpr(String name) {
        super(name);
    }

    @Override
    public String toMdx(Environment env) {
        // For example, text ab gives "ab" here and 'ab' in the Shrek form.
        return '"' + name + '"';
    }

    @Override
    public String toShrekString(Environment env) {
        return "'" + name + "'";
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }
}
