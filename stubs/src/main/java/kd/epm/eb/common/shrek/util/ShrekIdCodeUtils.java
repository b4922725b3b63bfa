/*
 * Stand-in for the Shrek engine client's trace ids (kd.epm.eb.common.shrek): the trace info saved along with the cells.
 */
package kd.epm.eb.common.shrek.util;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.utils.LogStats;

public class ShrekIdCodeUtils {

    public static Map<String, String> getDefaultIdCodes(Object id, LogStats stats) {
        Map<String, String> codes = new HashMap<>();
        codes.put("traceId", String.valueOf(id));
        return codes;
    }
}
