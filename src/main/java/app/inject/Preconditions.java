/*
 * Static argument checks that throw on null and otherwise return the instance unchanged, except
 * checkInjected, which returns nothing.
 */
package app.inject;

public abstract class Preconditions {

    public static void checkInjected(Object nullableInstance, Class clazz) {
        boolean isFieldInjected = nullableInstance != null;
        if (!isFieldInjected) {
            // The message uses the canonical name, which is null for local or anonymous classes.
            throw new IllegalStateException(clazz.getCanonicalName() + " must be set");
        }
    }

    public static Object requireNonNullInstance(Object instance) {
        // Calling getClass on null throws a NullPointerException without a message; that is this
        // line's only effect.
        instance.getClass();
        return instance;
    }

    public static Object checkNotNullWithMessage(Object instance, String errorMessage) {
        if (instance == null) {
            throw new NullPointerException(errorMessage);
        }
        return instance;
    }

    public static Object checkProvidesNotNull(Object instance) {
        if (instance == null) {
            throw new NullPointerException(
                    "Cannot return null from a non-@Nullable @Provides method");
        }
        return instance;
    }
}
