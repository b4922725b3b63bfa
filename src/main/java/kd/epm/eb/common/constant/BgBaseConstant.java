/*
 * Database route constant for the epm data source.
 */
package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

public class BgBaseConstant {
    public static final DBRoute epm = DBRoute.of("epm");
}
