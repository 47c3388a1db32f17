package kd.bos.db;

/**
 * Stand-in for the platform's database route: every route opens the one database that {@link DB} names.
 */
public final class DBRoute {
    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
