/*
 * Wraps a provider so that its get runs at most once, and every later call returns that same
 * object, as a Provider or as a Lazy. The first get locks, calls the wrapped provider, stores the
 * result and drops the provider.
 */
package inject.scoped;

import dagger.Lazy;
import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class DoubleCheck<T> implements Provider<T>, Lazy<T> {

  public static final Object UNINITIALIZED = new Object();

  public volatile Provider<T> factory;
  public volatile Object instance = UNINITIALIZED;

  public DoubleCheck(Provider<T> factory) {
    this.factory = factory;
  }

  @Override
  public T get() {
    Object result = instance;
    // In this double-checked lock, the unlocked read skips the lock once a value is stored. The
    // second read inside the lock keeps two threads from both calling the factory.
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          instance = result = checkSame(instance, factory.get());
          factory = null;
        }
      }
    }
    return (T) result;
  }

  public static <P extends Provider<T>, T> Provider<T> wrap(P delegate) {
    if (delegate == null) {
      throw new NullPointerException();
    }
    // A provider that already memoizes is returned as is, so it is never wrapped twice.
    if (delegate instanceof DoubleCheck) {
      return delegate;
    }
    return new DoubleCheck<T>(delegate);
  }

  public static Object checkSame(Object first, Object second) {
    if (first != UNINITIALIZED && first != second) {
      throw new IllegalStateException(
          "Scoped provider was invoked recursively returning different results: "
              + first
              + " & "
              + second
              + ". This is likely due to a circular dependency.");
    }
    return second;
  }
}
