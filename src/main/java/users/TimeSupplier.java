package users;

/**
 * The current time in seconds.
 */
public interface TimeSupplier {
    Integer get();
}
