/*
 * Splits the text of a function call into its top-level arguments and parses each argument into an
 * expression tree with Parse2RPN. parse2Strings does the splitting and parse feeds each piece to a
 * fresh parser.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;

/** 取函数 @Name[..](a, b, ...) 的顶层参数（不拆括号、方括号、花括号、引号、反引号内的逗号） */
public class FunctionExprProxy {

    public static List<IExpress> parse(String funStr) {
        List<IExpress> list = new ArrayList<>();
        for (String s : parse2Strings(funStr)) {
            Parse2RPN p = new Parse2RPN(s);
            p.parse();
            list.add(p.getExpr());
        }
        return list;
    }

    public static List<String> parse2Strings(String funStr) {
        List<String> list = new ArrayList<>();
        // The argument text lies between the first '(' and the last ')'. For @F[k](a,(b,c)), start
        // points just after the first '(' and end points at the final ')'.
        int start = funStr.indexOf('(') + 1, end = funStr.lastIndexOf(')');
        // Returns an empty list when there is no '(' (start becomes 0) or when the last ')' comes
        // before the first '('.
        if (start <= 0 || end < start) {
            return list;
        }
        int depth = 0;
        char quote = 0;
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = funStr.charAt(i);
            // Inside quotes, every character is copied unchanged until the same quote character
            // closes them, so commas and brackets inside text are not counted.
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
            } else if ("([{".indexOf(c) >= 0) {
                depth++;
            } else if (")]}".indexOf(c) >= 0) {
                depth--;
            } else if (c == ',' && depth == 0) {
                // Only a comma at depth 0 ends an argument. For example, a,(b,c),'x,y' splits into
                // a, (b,c) and 'x,y'.
                list.add(sb.toString().trim());
                sb.setLength(0);
                continue;
            }
            sb.append(c);
        }
        // The last piece is added when it is non-blank or when earlier commas were seen. So f(a,)
        // yields [a, ""], while f() yields an empty list.
        if (sb.toString().trim().length() > 0 || !list.isEmpty()) {
            list.add(sb.toString().trim());
        }
        return list;
    }
}
