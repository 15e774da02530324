package helpers;

import android.app.Activity;
import android.app.AlertDialog;

public final class AlertHelper {
    private AlertHelper() {
    }

    public static void show(Activity activity, String title, String text) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
