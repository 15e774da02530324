package app.provider;

/**
 * Hands out an instance; app.inject's providers extend it.
 */
public interface InstanceProvider {
    Object get();
}
