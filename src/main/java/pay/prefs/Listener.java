/*
 * Declares no methods, so implementing it adds no obligations.
 */
package pay.prefs;

public interface Listener {
}
