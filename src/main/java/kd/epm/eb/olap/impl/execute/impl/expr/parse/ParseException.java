/*
 * Unchecked exception that reports errors found while parsing or validating a formula, carrying
 * only a message.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

/** 公式解析/校验错误 */
public class ParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ParseException(String msg) {
        super(msg);
    }
}
