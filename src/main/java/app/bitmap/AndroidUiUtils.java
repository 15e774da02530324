/*
 * Static helpers for Android windows and views: hiding the system bars with the insets controller
 * on newer releases or legacy visibility flags on older ones, drawing a drawable resource into a
 * bitmap of a fixed size, reading a color, and showing or hiding several views at once. The
 * methods share no state and can be called in any order.
 */
package app.bitmap;


import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public abstract class AndroidUiUtils {

    /**
     * Hides the system bars in immersive mode.
     * @param window the window to change
     */
    public static void setImmersiveMode(Window window) {
        // A null window is ignored, so callers need not check it first.
        if (window == null) return;
        // VERSION_CODES.R is API 30; from there the insets controller is used, and the legacy flag
        // set from immersiveFlags is applied only below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Below VANILLA_ICE_CREAM the content is told not to fit system windows so it lays out
            // behind the bars; on that release and later this call is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                WindowCompat.setDecorFitsSystemWindows(window, false);
            }
            final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                    window,
                    window.getDecorView()
            );
            controller.hide (WindowInsetsCompat.Type.systemBars());
            // Hidden bars come back briefly on an edge swipe and then hide again, matching what
            // the sticky immersive flag does on older releases.
            controller.setSystemBarsBehavior (
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
        } else {
            window.getDecorView().setSystemUiVisibility(immersiveFlags());
        }
    }

    /**
     * Combines the legacy flags: hide navigation and status bars, lay out as if both were hidden
     * with a stable layout, and stay immersive after a swipe.
     */
    private static int immersiveFlags() {
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        return uiOptions;
    }

    public static Bitmap drawableToBitmap(Resources res,
                                          int resource,
                                          int defaultWidth,
                                          int defaultHeight) {
        Bitmap bitmap;
        Drawable drawable = androidx.core.content.res.ResourcesCompat.getDrawable(res, resource, null);
        // Returns null when no drawable is obtained, so callers must handle a null bitmap.
        if (drawable == null) return null;
        // The drawable is stretched to the given size whatever its intrinsic size; e.g. 48 and 32
        // give a 48x32 ARGB_8888 bitmap of 48*32*4 = 6144 bytes. Both sizes must be positive for
        // Bitmap.createBitmap.
        drawable.setBounds(0, 0, defaultWidth, defaultHeight);
        bitmap = Bitmap.createBitmap(defaultWidth, defaultHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    public static int getColor(Resources resources, int id) {
        return resources.getColor(id, null);
    }

    /**
     * unset true sets each non-null view to GONE, which also frees its layout space; false sets
     * VISIBLE. Null entries are skipped.
     */
    public static void setViewsVisible(boolean unset, View ... views) {
        for (View vv : views) {
            if (vv != null)
                vv.setVisibility(unset ? View.GONE : View.VISIBLE);
        }
    }
}
