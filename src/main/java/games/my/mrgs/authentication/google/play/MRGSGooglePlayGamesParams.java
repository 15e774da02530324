/*
 * Holds the client id that configures the Google Play Games module; public callers get it through
 * init, which checks the id, and copy yields a second instance with the same id.
 */
package games.my.mrgs.authentication.google.play;

import app.device.Preconditions;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModule;

public class MRGSGooglePlayGamesParams implements MRGSModule {

    private final String clientId;

    MRGSGooglePlayGamesParams(String clientId) {
        this.clientId = clientId;
    }

    MRGSGooglePlayGamesParams(@NonNull MRGSGooglePlayGamesParams params) {
        this.clientId = params.clientId;
    }

    @NonNull
    public static MRGSGooglePlayGamesParams init(@NonNull String clientId) {
        // The emptiness check lives only in init; the package-private constructors accept any
        // value as given.
        Preconditions.requireNotEmpty(clientId, "GooglePlayGames clientId cannot be null or empty");
        return new MRGSGooglePlayGamesParams(clientId);
    }

    @NonNull
    public String getClientId() {
        return clientId;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSGooglePlayGamesParams{" +
                "clientId='" + clientId + '\'' +
                '}';
    }

    @Override
    @NonNull
    public MRGSGooglePlayGamesParams copy() {
        // The copy refers to the same immutable String, so the two instances always report the
        // same id.
        return new MRGSGooglePlayGamesParams(this);
    }
}
