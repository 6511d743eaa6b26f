package app;

/**
 * Called back by AppUtils.initServerConfig once the server options have set up the check-in API.
 */
public interface RouteListener {
    void onServerConfigLoaded();
}
