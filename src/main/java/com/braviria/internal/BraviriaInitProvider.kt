/*
 * Hooks SDK startup into process creation by using a ContentProvider, which Android creates
 * automatically. onCreate passes the Application to register and returns its result. The data
 * methods are inert and return null or 0.
 */
package com.braviria.internal

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log

internal class BraviriaInitProvider : ContentProvider() {

    /**
     * The Boolean returned tells Android whether the provider loaded; it is register's result, or
     * false when no Application is available.
     */
    override fun onCreate(): Boolean {
        // The context is cast with as?, so a non-Application context falls through to the warning
        // branch instead of throwing.
        return (context as? Application)?.let { app ->
            register(app)
        } ?: run {
            Log.w("Braviria", "Starting lifecycle watcher was failed, cause application is null.")
            false
        }
    }

    /**
     * No data is served; query, insert and getType return null, while update and delete report
     * zero rows affected.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }
}
