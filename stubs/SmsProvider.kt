package io.obdazo.obdazo.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri

/**
 * Stand-in for the phone's SMS provider (authority "sms"), which Robolectric does not have. It keeps
 * the rows inserted into it and answers a query with them, in the projection's columns; `_id` is the
 * row's place in the order of insertion.
 */
class SmsProvider : ContentProvider() {
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += ContentValues(values)
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): MatrixCursor {
        val cursor = MatrixCursor(projection)
        rows.forEachIndexed { index, row ->
            cursor.addRow(projection!!.map { if (it == "_id") index + 1 else row.get(it) })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
