package app;

/**
 * Has a single callback with no arguments, so implementers get no route data.
 */
public interface RouteListener {
    void onRouteLoading();
}
