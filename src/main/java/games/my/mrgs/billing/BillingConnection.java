package games.my.mrgs.billing;

/**
 * A billing that connects to its store when the module starts it.
 */
interface BillingConnection {
    void startConnection();
}
