/*
 * Keeps one generated hash in the shared preferences under a fixed key.
 */
package games.my.mrgs.internal;

import android.content.SharedPreferences;

import games.my.mrgs.MRGSUtils;

import storage.PreferenceStorage;

import storage.StringUtils;

import users.FindResult;

public abstract class GdprHashStore {
    private static final String GDPR_HASH = "gdpr_hash_key";

    public static String getOrCreateGdprHash() {
        SharedPreferences preferences = PreferenceStorage.getPreferences("");
        String keyHash = preferences.getString(GDPR_HASH, null);
        // A missing or empty stored value is replaced by a new hash, written with apply; the write
        // happens asynchronously while the new value is returned at once.
        if (StringUtils.isEmpty(keyHash)) {
            keyHash = MRGSUtils.generateHash();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(GDPR_HASH, keyHash);
            editor.apply();
        }
        return keyHash;
    }

    /**
     * Reads without creating, so the result is empty when no hash has been generated yet.
     */
    public static FindResult<String> getGdprHashHolder() {
        final SharedPreferences preferences = PreferenceStorage.getPreferences("");
        return FindResult.ofNullable(preferences.getString(GDPR_HASH, null));
    }
}
