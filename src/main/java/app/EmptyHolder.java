/*
 * Declares no members; launchNavigation in DirectionsLoader uses it as its return type.
 */
package app;

public class EmptyHolder {
}
