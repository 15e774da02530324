/*
 * Wraps a Provider so its delegate is called once and that value is returned by every later get;
 * the delegate reference is dropped after use.
 */
package app.inject;

public final class DoubleCheckProvider implements Provider {

    private static final Object UNINITIALIZED = new Object();

    private volatile Provider delegate;
    /**
     * The sentinel lets a null result be cached: after the first successful call, instance is
     * never UNINITIALIZED again.
     */
    private volatile Object instance = UNINITIALIZED;

    /**
     * Re-reads instance under the lock so threads that lost the race return the stored value. The
     * lock is reentrant, so a circular delegate.get that calls back into get on the same thread
     * runs initialize again; checkSameResult then requires both results to be the same object.
     */
    private synchronized Object initialize() {
        Object result = this.instance;
        if (result == UNINITIALIZED) {
            result = delegate.get();
            this.instance = checkSameResult(this.instance, result);

            // Null out the reference to the provider. We are never going to need it again, so we
            // can make it eligible for GC.
            this.delegate = null;
        }
        return result;
    }

    /**
     * A null argument throws NullPointerException; an existing DoubleCheckProvider is returned
     * unchanged rather than wrapped a second time.
     */
    public static Provider of(Provider provider) {
        Preconditions.requireNonNullInstance(provider);
        return (provider instanceof DoubleCheckProvider) ? provider : new DoubleCheckProvider(provider);
    }

    private DoubleCheckProvider(Provider delegate) {
        this.delegate = delegate;
    }

    private static Object checkSameResult(Object currentSingleton, Object newInstance) {
        if (currentSingleton != UNINITIALIZED) {
            if (currentSingleton != newInstance) {
                throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentSingleton + " & " + newInstance + ". This is likely due to a circular dependency.");
            }
        }
        return newInstance;
    }

    @Override
    public Object get() {
        Object result = instance;
        if (result == UNINITIALIZED) {
            result = initialize();
        }
        return result;
    }
}
