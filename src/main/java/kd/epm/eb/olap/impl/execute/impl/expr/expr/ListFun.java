/*
 * Passes the inner set through unchanged as its MDX, with no member function appended.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.Environment;

/** @List[k](维度,集合)：集合本身 */
public class ListFun extends SetFun {

    @Override
    public String toMdx(Environment env) {
        return set.toMdx(env);
    }
}
