/*
 * Stand-in for the host platform's resource manager (kd.bos): returns the given default text,
 * with %1, %2... filled in from the arguments.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        return format(text, args);
    }

    private static String format(String text, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        for (int i = args.length; i >= 1; i--) {
            text = text.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return text;
    }
}
