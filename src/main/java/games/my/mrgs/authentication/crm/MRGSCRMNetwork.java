/*
 * Lists CRM subscription networks, each carrying a fixed lowercase type string in its public type
 * field.
 */
package games.my.mrgs.authentication.crm;

import androidx.annotation.NonNull;

public enum MRGSCRMNetwork {

    MY_GAMES_EMAIL("email"), TELEGRAM("telegram");

    @NonNull public final String type;

    MRGSCRMNetwork(@NonNull String type) {
        this.type = type;
    }
}
