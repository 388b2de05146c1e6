/*
 * Makes cache files for camera captures and turns a picked uri into a local file path. When no
 * readable file lies behind the uri, the content is copied into the cache.
 */
package com.renrovel.anytimetelemedicine.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.renrovel.anytimetelemedicine.App
import java.io.File

/**
 * Files for the camera and local paths for picked content.
 */
object PathUtil {

    /**
     * A new empty file in the app's cache for a full-size camera capture.
     */
    fun getTemporaryCameraFile(): File =
        File.createTempFile("camera_", ".jpg", App.AppContext.cacheDir)

    /**
     * A file: uri gives its own path; a content: uri gives the file behind it when the provider
     * tells one, otherwise its content is copied into the cache under its display name.
     */
    fun getPath(context: Context, uri: Uri?): String {
        uri!!
        // A file: uri already names a local file.
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path!!
        val resolver = context.contentResolver
        var name: String? = null
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                // The DATA column is used only when the provider reports it and the file it names
                // can be read; otherwise the content is copied.
                if (data >= 0 && !cursor.isNull(data) && File(cursor.getString(data)).canRead()) {
                    return cursor.getString(data)
                }
                val display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (display >= 0) name = cursor.getString(display)
            }
        }
        // Only the last path part of the name is kept, so "a/b.pdf" becomes "b.pdf" in the cache.
        // An empty name, "." or ".." falls back to picked_file. An earlier copy with the same name
        // is overwritten.
        val file = File(context.cacheDir, File(name ?: uri.lastPathSegment ?: "picked_file").name.takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "picked_file")
        resolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file.path
    }
}
