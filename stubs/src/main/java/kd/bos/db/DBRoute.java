package kd.bos.db;

/**
 * Stand-in for the platform: a database route; the stand-in has one database, so it names nothing.
 */
public class DBRoute {

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
