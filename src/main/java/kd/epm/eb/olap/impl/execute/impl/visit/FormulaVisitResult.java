/*
 * Immutable holder for the formula text produced by FormulaVisit.
 */
package kd.epm.eb.olap.impl.execute.impl.visit;

/** 公式重写结果：公式文本 */
public class FormulaVisitResult {

    private final String formulaStr;

    public FormulaVisitResult(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public String getFormulaStr() {
        return formulaStr;
    }
}
