/*
 * Declares an empty interface, so implementing it requires no methods.
 */
package app.auth.core;

public interface BaseMarker {
}
