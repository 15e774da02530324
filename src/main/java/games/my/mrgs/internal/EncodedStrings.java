/*
 * Holds int arrays of character codes and turns one into a String with decodeString; other
 * classes, such as AppInfoImpl for its stored record, pass these arrays in.
 */
package games.my.mrgs.internal;

public abstract class EncodedStrings {
    public static final int[] encodedString1 = new int[0];
    public static final int[] encodedString2 = new int[0];
    public static final int[] encodedString3 = new int[0];
    public static final int[] encodedString4 = new int[0];
    public static final int[] encodedString5 = new int[0];
    public static final int[] encodedString6 = new int[0];
    public static final int[] encodedString7 = new int[0];
    public static final int[] myGamesUserKey = new int[0];
    public static final int[] tokenStoreKey = new int[0];
    public static final int[] pendingStoreKey = new int[0];
    public static final int[] encodedStorageKey = new int[0];
    public static final int[] storageKey = new int[0];
    public static final int[] hashSalt = new int[0];
    public static final int[] purchaseTrackerKey = new int[0];

    // Each character is XOR-ed with its index plus 39
    public static String decodeString(int[] encoded) {
        String result = "";
        for (int i = 0; i < encoded.length; i++) {
            // Because + binds tighter than ^, the mask is (i + 39): index 0 uses 39 and index 1
            // uses 40. Each result is narrowed to a 16-bit char.
            result = result + ((char)(encoded[i] ^ i + 39));
        }
        return result;
    }
}
