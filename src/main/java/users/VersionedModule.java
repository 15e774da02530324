package users;

/**
 * A module that follows the service's current user: the module loader tells it each user change.
 */
public interface VersionedModule {
    void onUserChanged(String userId);
}
