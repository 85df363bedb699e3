/*
 * Stand-in for Android's MediaStore "media" provider, for tests: rows with DISPLAY_NAME and RELATIVE_PATH
 * that a test adds, and that the app queries and deletes by uri, as on a device.
 */
package com.melmetia.akpatcher

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri

class MediaStub : ContentProvider() {
    private val rows = sortedMapOf<Long, ContentValues>()

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = (rows.keys.maxOrNull() ?: 0) + 1
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection!!).apply { rows[ContentUris.parseId(uri)]?.let { row -> addRow(projection.map { row.get(it) }) } }
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (rows.remove(ContentUris.parseId(uri)) == null) 0 else 1
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = throw UnsupportedOperationException()
    override fun getType(uri: Uri): String? = null
}
