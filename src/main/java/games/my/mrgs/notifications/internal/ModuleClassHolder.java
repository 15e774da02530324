package games.my.mrgs.notifications.internal;

/**
 * The integration report class of the running notifications module.
 */
final class ModuleClassHolder {
    private static volatile Class<?> moduleClass;

    private ModuleClassHolder() {
    }

    static void setModuleClass(Class<?> cls) {
        moduleClass = cls;
    }
}
