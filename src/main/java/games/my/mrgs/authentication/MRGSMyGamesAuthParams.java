/*
 * Holds MyGames login settings: a client id fixed at creation, plus an optional host and a
 * dev-environment flag that the setters change later. init checks the id before constructing, and
 * copy returns a new instance carrying all three values, so setter calls on one instance leave the
 * other unchanged.
 */
package games.my.mrgs.authentication;

import app.device.Preconditions;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModule;

final public class MRGSMyGamesAuthParams implements MRGSModule {

    private final String clientId;

    /**
     * Package-private, so code in this package can assign host directly without going through
     * setHost.
     */
    String host;

    private boolean devEnvironment;

    MRGSMyGamesAuthParams(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Creates {@link MRGSMyGamesAuthParams} object that stores login parameters.
     *
     * @param clientId application id used for login
     * @return object that stores login parameters
     */
    @NonNull
    public static MRGSMyGamesAuthParams init(@NonNull String clientId) {
        // Checks that the id is neither null nor empty before construction, which backs the
        // NonNull promise of getClientId.
        Preconditions.requireNotEmpty(clientId, "MyGames clientId cannot be null or empty.");
        return new MRGSMyGamesAuthParams(clientId);
    }

    @NonNull
    public String getClientId() {
        return clientId;
    }

    public String getHost() {
        return host;
    }

    public boolean isDevEnvironment() {
        return devEnvironment;
    }

    public void setDevEnvironment(boolean devEnvironment) {
        this.devEnvironment = devEnvironment;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    @NonNull
    public String toString() {
        return "MRGSMyGamesAuthParams{" + "clientId='" + clientId + '\'' + ", host=" + host + ", isDevEnvironment=" + devEnvironment + '}';
    }

    @NonNull
    @Override
    public MRGSMyGamesAuthParams copy() {
        return new MRGSMyGamesAuthParams(this);
    }

    /**
     * Copy constructor used by copy(); the fields are a String and a boolean, so assigning them
     * field by field gives an independent instance.
     */
    MRGSMyGamesAuthParams(MRGSMyGamesAuthParams parameters) {
        this.clientId = parameters.clientId;
        this.host = parameters.host;
        this.devEnvironment = parameters.devEnvironment;
    }
}
