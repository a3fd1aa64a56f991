/*
 * Serves the camera captures of MainActivity's file chooser from a folder in the app's own cache.
 * uriFor names a file there by a content URI under this provider's authority; the camera app writes
 * the photo through that URI under the grant flags of the capture intent, and the WebView reads it
 * back. The provider is not exported, so only granted URIs reach it.
 */
package club.valvito.fulaoye

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

class CaptureProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri) = "image/jpeg"

    // Answers the display name and size of the file, as a file provider does, for the columns
    // asked; others are null.
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val file = fileFor(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply {
            addRow(
                columns.map {
                    when (it) {
                        OpenableColumns.DISPLAY_NAME -> file.name
                        OpenableColumns.SIZE -> file.length()
                        else -> null
                    }
                },
            )
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?,
    ) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    private fun fileFor(uri: Uri) = File(dir(context!!), uri.lastPathSegment!!)

    companion object {
        // Made on demand, so callers can create files in it at once.
        fun dir(context: Context) = File(context.cacheDir, "captures").apply { mkdirs() }

        // Deletes the captures left from earlier starts.
        fun clear(context: Context) {
            dir(context).listFiles()?.forEach { it.delete() }
        }

        fun uriFor(context: Context, file: File): Uri = Uri.Builder()
            .scheme("content")
            .authority("${context.packageName}.captures")
            .appendPath(file.name)
            .build()
    }
}
