/*
 * Content provider whose only work is in onCreate, which the platform runs at process start before
 * Application.onCreate. It registers the activity lifecycle tracker on the Application, so
 * lifecycle state is tracked from the first activity. Its data methods all return null or 0.
 */
package games.my.support.internal;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

@SuppressWarnings({"unused"})
public class MGSupportInitProvider extends ContentProvider {

    @Override
    public final boolean onCreate() {
        final Context context = getContext();

        // The instanceof check also rejects null; in that case no callbacks are registered and the
        // tracker keeps its initial state.
        if (context instanceof Application) {
            Log.d("MGSupportInitProvider", "Starting lifecycle watcher");
            ((ActivityLifecycleTracker) ActivityTrackerHolder.getInstance()).registerCallbacks((Application) context);
        } else {
            Log.d("MGSupportInitProvider", "Starting lifecycle watcher was failed, cause applicationContest is null");
        }
        return false;
    }

    @Override
    public final Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        return null;
    }

    @Override
    public final String getType(final Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public final int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }
}
