/*
 * Wraps a provider so that its first result is computed once and then returned on every later
 * call. Double-checked locking on the volatile instance field ensures that concurrent first calls
 * share a single delegate call. After that, the delegate reference is dropped.
 */
package di;

import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * A {@link Provider} implementation that memoizes the result of another {@link Provider}.
 */
public final class CachingProvider implements Provider {
    /**
     * A private sentinel distinct from any real result, so a null returned by the delegate is
     * cached like any other value.
     */
    public static final Object UNINITIALIZED = new Object();
    public volatile Provider delegate;
    public volatile Object instance = UNINITIALIZED;

    public CachingProvider(Provider delegate) {
        this.delegate = delegate;
    }

    public static Provider wrap(Provider delegate) {
        Preconditions.checkNotNull(delegate);
        // A provider that already caches is returned unchanged rather than wrapped in a second
        // cache layer.
        if (delegate instanceof CachingProvider) {
            return delegate;
        } else {
            return new CachingProvider(delegate);
        }
    }

    /**
     * If delegate.get() re-enters this provider's get on the same thread (the monitor is
     * reentrant), the inner call stores its value first; the outer call then throws unless it
     * produced the very same object.
     */
    public static Object checkResult(Object oldResult, Object newResult) {
        if (oldResult != UNINITIALIZED && oldResult != newResult) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + oldResult + " & " + newResult + ". This is likely due to a circular dependency.");
        } else {
            return newResult;
        }
    }

    @Override
    public Object get() {
        Object result = this.instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = this.instance;
                if (result == UNINITIALIZED) {
                    result = this.delegate.get();
                    this.instance = checkResult(this.instance, result);
                    // No later call reaches the delegate, because instance is no longer the
                    // sentinel; if delegate.get() throws, this line is skipped and the next call
                    // tries again.
                    this.delegate = null;
                }
            }
        }
        return result;
    }
}
