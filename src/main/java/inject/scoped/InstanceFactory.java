/*
 * Provider and Lazy that returns the one object given to its constructor on every get, null
 * included.
 */
package inject.scoped;

import dagger.Lazy;

public final class InstanceFactory<T> implements ScopedProvider<T>, Lazy<T> {
  public final T instance;

  static {
    new InstanceFactory<>(null);
  }

  public InstanceFactory(T instance) {
    this.instance = instance;
  }

  @Override
  public T get() {
    return instance;
  }

}
