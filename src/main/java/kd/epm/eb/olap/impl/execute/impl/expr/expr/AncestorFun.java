/*
 * Builds MDX Ancestor(member, level) from the inherited member and dimension number. The formula
 * arguments inherited from SetFun get the level appended as text. doCheck rejects any level
 * outside 1 to 30 before the inherited checks run. The result type is Member.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.Environment;
import java.util.List;

import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/** @Ancestor[k](维度,`m`,n)：m 向上第 n 层（1-30）的祖先 */
public class AncestorFun extends SetFun {

    /**
     * Defaults to 0, so a function whose level was never set fails doCheck.
     */
    private int level;

    public void setLevel(int level) { this.level = level; }

    @Override
    public String toMdx(Environment env) {
        // Example: a level of 2 gives Ancestor(<member MDX>,2), where the member is written by the
        // inherited member using the model cache and dimNumber.
        return "Ancestor(" + member.toMdx(env.getModelCache(), dimNumber) + "," + level + ")";
    }

    @Override
    protected List<Object> formulaArgs() {
        List<Object> a = super.formulaArgs();
        a.add(String.valueOf(level));
        return a;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        if (level < 1 || level > 30) {
            throw new ParseException(ParseExceptionCatcher.loadAncestorParam3Error());
        }
        super.doCheck(env);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Member;
    }
}
