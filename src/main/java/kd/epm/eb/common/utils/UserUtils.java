/*
 * Returns the id of the user in the current request context.
 */
package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;

public class UserUtils {
    /** 当前用户id */
    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
