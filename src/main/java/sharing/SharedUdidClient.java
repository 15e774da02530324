package sharing;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the UDID that another MRGS app on the device shares through its "games.my.mrgs.udid"
 * content provider (first column of the first row).
 */
public final class SharedUdidClient {
    private static final String AUTHORITY = "games.my.mrgs.udid";
    private final Context context;

    private SharedUdidClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SharedUdidClient getInstance(Context context) {
        return new SharedUdidClient(context);
    }

    public boolean isAvailable() {
        return context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
    }

    public String getUdid() {
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/udid"), null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
