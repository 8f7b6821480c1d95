/*
 * Marker interface extending BaseMarker with no members of its own.
 */
package auth.tokens;

import app.auth.core.BaseMarker;

public interface TokenMarker extends BaseMarker {
}
