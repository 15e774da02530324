package toast;

import android.content.Context;
import android.widget.Toast;

/** Tells the user that the file from the support page is being downloaded. */
public final class DownloadToast {
    private DownloadToast() {
    }

    public static void show(Context context, String name) {
        Toast.makeText(context, name, Toast.LENGTH_SHORT).show();
    }
}
