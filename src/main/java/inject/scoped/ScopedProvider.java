/*
 * Provider subtype adding no methods beyond Provider's own get.
 */
package inject.scoped;

import javax.inject.Provider;

public interface ScopedProvider<T> extends Provider<T> {

}
