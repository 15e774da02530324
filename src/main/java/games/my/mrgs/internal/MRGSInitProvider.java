/*
 * Uses a content provider's onCreate as an early startup hook, since Android creates providers
 * before Application.onCreate. onCreate records diagnostics, hands the application context to
 * MRGServiceImpl and, when that context is an Application, starts the shared lifecycle watcher
 * between two diagnostics marks. The data methods serve nothing: query, insert and getType return
 * null, and update and delete return 0.
 */
package games.my.mrgs.internal;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.diagnostics.DiagnosticsRecorder;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.lifecycle.LifecycleHolder;
import games.my.mrgs.internal.lifecycle.LifecycleWatcherImpl;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MRGSInitProvider extends ContentProvider {

    private static final String TAG = "MRGSInitProvider";

    /**
     * Android builds providers declared in the manifest through a public no-argument constructor,
     * so this constructor has to stay.
     */
    public MRGSInitProvider() {
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        final DiagnosticsRecorder diagnostics = SelfDiagnostics.recorder;
        diagnostics.onInitProviderCreate();
        Context appContext = getContext();
        // The context is stored before the type check, so MRGServiceImpl receives it even when the
        // watcher does not start.
        MRGServiceImpl.setAppContext(appContext);
        // getContext can return null, and a null context fails instanceof, so it falls to the
        // branch that only logs.
        if (appContext instanceof Application) {
            diagnostics.onLifecycleWatcherStart();
            Log.d(TAG, "Starting lifecycle watcher");
            ((LifecycleWatcherImpl) LifecycleHolder.get()).start((Application) appContext);
            diagnostics.onLifecycleWatcherStarted();
        } else {
            Log.d(TAG, "Starting lifecycle watcher was failed, cause applicationContest is null");
        }
        return false;
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
