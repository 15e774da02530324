/*
 * Reads a stored user id from an encrypted file. loadUser reads the bytes from the storage
 * directory, decrypts them with a fixed key, and unmarshals the result into a MyGamesUser.
 * retrieveUserId exposes only the id and turns every failure into null.
 */
package games.my.mrgs.internal.mygames;

import games.my.mrgs.MRGSUtils;
import games.my.mrgs.internal.EncodedStrings;

import java.io.File;

import storage.FileStorage;
import storage.ParcelableUtils;

public class MyGamesUtils {

    public static final int NO_FLAGS = 0;
    /**
     * Decoded once when the class loads; its bytes serve as the decryption key.
     */
    private static final String fileKey = EncodedStrings.decodeString(EncodedStrings.myGamesUserKey);

    private static MyGamesUser loadUser() {
        // files
        File externalFilesDir = new File(FileStorage.getDirectory());
        byte[] data = FileStorage.readBytes(new File(externalFilesDir, "mygames.user.dat"));
        if (data == null) {
            return null;
        }

        // data and key
        data = MRGSUtils.decrypt(data, fileKey.getBytes());
        if (data == null) {
            return null;
        }

        // parcel
        try {
            // Any exception while rebuilding the user yields null instead of propagating.
            return (MyGamesUser) ParcelableUtils.unmarshall(data, MyGamesUser.CREATOR);
        } catch (Exception ignore) {
            return null;
        }
    }

    public static String retrieveUserId() {
        try {
            MyGamesUser user = loadUser();
            return user != null
                    ? user.userId
                    : null;
        } catch (Throwable ignore) {
            return null;
        }
    }
}
