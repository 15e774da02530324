package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the SDK: the SDK's preferences, clock readings, hashes, ids and the cipher of
 * its stored files.
 */
public final class MRGSUtils {
    private static final String PREFERENCES = "MRGService";

    private MRGSUtils() {
    }

    private static SharedPreferences preferences() {
        return MRGService.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    /**
     * The TCF consent string that the consent platform stored (IAB TCF v2: IABTCF_TCString in the
     * app's default preferences), or null.
     */
    public static String getTcfString(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("IABTCF_TCString", null);
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    /**
     * The legal status stored by the age gate, or null.
     */
    public static String getLegalStatus() {
        return getString("legalStatus", null);
    }

    /**
     * Keeps the legal status that the age gate determined (JSON), as getLegalStatus reads it.
     */
    public static void setLegalStatusJson(String json) {
        putString("legalStatus", json);
    }

    /**
     * The params as a form query ("a=1&b=2"), keys in order; nested maps and lists use PHP's
     * bracket names under the given prefix ("events[0][eventId]=1"). Values are URL-encoded.
     */
    public static String formatForHTTP(Map<?, ?> params, String prefix) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<?, ?> entry : new TreeMap<>(params).entrySet()) {
            appendParam(query, prefix == null ? String.valueOf(entry.getKey()) : prefix + "[" + entry.getKey() + "]", entry.getValue());
        }
        return query.toString();
    }

    private static void appendParam(StringBuilder query, String name, Object value) {
        if (value instanceof Map) {
            String nested = formatForHTTP((Map<?, ?>) value, name);
            query.append(query.length() > 0 && !nested.isEmpty() ? "&" : "").append(nested);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                appendParam(query, name + "[" + i + "]", list.get(i));
            }
        } else {
            try {
                query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(name, "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Wall-clock seconds since the epoch.
     */
    public static int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static int currentTime() {
        return currentTimeSeconds();
    }

    public static int getCurrentTime() {
        return currentTimeSeconds();
    }

    /**
     * Days since the epoch in the device's time zone; changes at local midnight.
     */
    public static int currentDay() {
        long now = System.currentTimeMillis();
        return (int) ((now + TimeZone.getDefault().getOffset(now)) / 86400000L);
    }

    /**
     * Seconds since boot; unaffected by wall-clock changes.
     */
    public static long getElapsedSeconds() {
        return SystemClock.elapsedRealtime() / 1000L;
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * A new random hash (32 hex digits) that identifies this install's GDPR consent.
     */
    public static String generateHash() {
        return md5(generateUniqueId());
    }

    public static String generateRequestId() {
        return UUID.randomUUID().toString();
    }

    public static String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    public static String md5(String value) {
        return hex(digest("MD5", value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The user id as Play's obfuscated account id: its SHA-256 hex, null for none.
     */
    public static String obfuscateUserId(String userId) {
        return storage.StringUtils.isEmpty(userId) ? null : hashString(userId);
    }

    /**
     * The md5 of a file's bytes in lower-case hex, or null when the file can't be read.
     */
    public static String getFileHash(String path) {
        byte[] data = storage.FileStorage.readBytes(path);
        return data != null ? hex(digest("MD5", data)) : null;
    }

    public static boolean isMd5(String value) {
        return value != null && value.matches("[0-9a-fA-F]{32}");
    }

    public static String hashString(String value) {
        return hex(digest("SHA-256", value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * AES under the MD5 digest of the key bytes, so a key of any length (empty too) gives the same
     * cipher on both sides. Returns null when the cipher fails.
     */
    public static byte[] encrypt(byte[] data, byte[] key) {
        return crypt(Cipher.ENCRYPT_MODE, data, key);
    }

    /**
     * Reverses encrypt; null for data that was not written with this key.
     */
    public static byte[] decrypt(byte[] data, byte[] key) {
        return crypt(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] crypt(int mode, byte[] data, byte[] key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(digest("MD5", key), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            MRGSLog.error("MRGSUtils cipher failed: " + e);
            return null;
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }
}
