/*
 * Static helpers for the rule parser: raising formatted parse errors, classifying characters,
 * building MDX member paths and requiring numeric arguments.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.bos.dataentity.resource.ResManager;

public class ParseUtils {

    public static void expected(String s) {
        // This method always throws, so callers can use it as the end of a failed parse branch.
        throw new ParseException(ResManager.loadResFormat("公式解析错误：%1", "ParseUtils_0", "epm-eb-olap", s));
    }

    public static boolean isOperation(char c) {
        return "+-*/%=><&|,".indexOf(c) >= 0 && c != '\0';
    }

    public static boolean isWhite(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    /** `短编码`.`长编码各段`... */
    public static String genLongNumberMdx(String dimShortNumber, String longNumber) {
        StringBuilder sb = new StringBuilder("`").append(dimShortNumber).append('`');
        // The long number is split on '!', and each segment becomes one back-quoted step. Example:
        // ("A", "X!Y") gives `A`.`X`.`Y`.
        for (String s : longNumber.split("!")) {
            sb.append(".`").append(s).append('`');
        }
        return sb.toString();
    }

    public static void checkReturnIsNumber(IExpress expr, CheckEnvironment env) {
        // The return type is resolved against env, and any type other than Numeric is rejected.
        if (expr.getReturnType(env) != FunReturnType.Numeric) {
            throw new ParseException(ResManager.loadKDString("函数参数必须是数值。", "ParseUtils_1", "epm-eb-olap"));
        }
    }
}
