/*
 * Stand-in for the host platform's id service (kd.bos.servicehelper): increasing longs from kd.bos.id.ID.
 */
package kd.bos.servicehelper;

import kd.bos.id.ID;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
