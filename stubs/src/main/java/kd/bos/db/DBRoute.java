/*
 * Stand-in for the host platform's database route (kd.bos.db): every route leads to the one H2 database.
 */
package kd.bos.db;

public final class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
