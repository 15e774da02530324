package helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;

/**
 * The developer payload of a push travels Base64-encoded; the payload of a local push is plain
 * JSON.
 */
public final class PayloadHelper {
    private PayloadHelper() {
    }

    /**
     * The decoded text; plain JSON, and text that isn't Base64, is given back as it is.
     */
    public static String decode(String payload) {
        if (payload == null || payload.trim().startsWith("{")) {
            return payload;
        }
        try {
            return new String(Base64.decode(payload, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return payload;
        }
    }

    /**
     * From Android 13 the app needs POST_NOTIFICATIONS; before it, the user's switch for the app.
     */
    public static boolean isNotificationPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
