/*
 * Bare word constant that writes null as NULL in MDX and as null in Shrek output, passes any other
 * word through, and has a Word type.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/** 词（如 null） */
public class WordExpr extends LeafExpr {

    public WordExpr(String name) {
        super(name);
    }

    @Override
    public String toMdx(Environment env) {
        // The match ignores case, so Null becomes NULL; other words keep their trimmed text.
        return "null".equalsIgnoreCase(name) ? "NULL" : name;
    }

    @Override
    public String toShrekString(Environment env) {
        return "null".equalsIgnoreCase(name) ? "null" : name;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Word;
    }
}
