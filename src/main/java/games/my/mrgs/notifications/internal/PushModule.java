package games.my.mrgs.notifications.internal;

/**
 * The notifications module's report, as the token sender sees it.
 */
interface PushModule {
    /**
     * Throws IllegalStateException while the module is not initialized.
     */
    void ensureReady();
}
