/*
 * Persists one config as a file in the storage directory by encrypting its original JSON with a
 * key decoded from the embedded strings, and reads it back with the same key.
 */
package app.tornerio.config;

import android.util.Base64;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.internal.EncodedStrings;

import org.json.JSONObject;

final class ConfigStorage {

    // The config file holds the encrypted JSON, Base64-encoded.
    public MRGSConfig load() {
        // load and save lock the same instance, so a load and a save through this object never run
        // at the same time.
        synchronized (this) {
            byte[] data = storage.FileStorage.readBytes(storage.FileStorage.getDirectory() +
                    "mrgs.remote_config.ini");
            // When no bytes are read, or when decoding, decryption or parsing throws, the
            // exception is logged and null is returned.
            if (data != null) {
                try {
                    data = MRGSUtils.decrypt(Base64.decode(data, Base64.DEFAULT),
                            EncodedStrings.decodeString(EncodedStrings.encodedString4).getBytes());

                    return MRGSConfig.parse(new JSONObject(new String(data)));
                } catch (Exception e) {
                    MRGSLog.error("MRGSRemoveConfigStorage failed: " + e);
                }
            }
            return null;
        }
    }

    public void save(MRGSConfig config) {
        synchronized (this) {
            byte[] encrypted = MRGSUtils.encrypt(config.getOriginalJson().getBytes(),
                    EncodedStrings.decodeString(EncodedStrings.encodedString4).getBytes());

            storage.FileStorage.writeBytes(Base64.encodeToString(encrypted, Base64.DEFAULT).getBytes(),
                    storage.FileStorage.getDirectory() + "mrgs.remote_config.ini");
        }
    }
}
