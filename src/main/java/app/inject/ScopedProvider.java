package app.inject;

/**
 * Adds no members to Provider; it only defines a separate subtype.
 */
public interface ScopedProvider extends Provider {
}
