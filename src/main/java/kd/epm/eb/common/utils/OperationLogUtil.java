/*
 * Writes an operation record to the application log at info level, tagged with the current user
 * id.
 */
package kd.epm.eb.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** 操作日志 */
public class OperationLogUtil {
    private static final Log log = LogFactory.getLog(OperationLogUtil.class);

    public static void log(String appId, String entity, String opName, String description) {
        log.info("operation-log: " + appId + "/" + entity + " user=" + UserUtils.getUserId() + " " + opName + ": " + description);
    }
}
