/*
 * Provides string formatting with {} placeholders and full-width to half-width conversion.
 */
package kd.epm.eb.common.utils.base;

public class StrUtils {
    /** 依次用参数替换 {} */
    public static String format(String pattern, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0, i = 0, at;
        // Stops at the first missing argument or placeholder: format("{}-{}", 1) gives "1-{}",
        // extra arguments are ignored, and null args return the pattern unchanged.
        while (args != null && i < args.length && (at = pattern.indexOf("{}", from)) >= 0) {
            sb.append(pattern, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(pattern.substring(from)).toString();
    }

    /** 全角字符转半角 */
    public static String getDbcString(String s) {
        if (s == null) {
            return null;
        }
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\u3000') {
                c[i] = ' ';
            } else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
                c[i] = (char) (c[i] - 65248);
            }
        }
        return new String(c);
    }
}
