package com.zalvodex.liblio_tech

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/** What a document or image picker hands back: content: URIs with a type, and their bytes (none when unreadable). */
class PickedContent : ContentProvider() {
    companion object {
        /**
         * Picking the same name again replaces the earlier entry. Nothing ever clears the map.
         */
        private val picked = HashMap<String, Pair<String, ByteArray?>>()

        fun pick(name: String, type: String, bytes: ByteArray?): Uri {
            picked[name] = type to bytes
            // The name becomes the URI's last path segment, which is the key the lookups use, so
            // it must not contain a slash.
            return Uri.parse("content://picked/$name")
        }
    }

    /**
     * Unknown names give a null type.
     */
    override fun getType(uri: Uri) = picked[uri.lastPathSegment]?.first

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Both null bytes and unknown names throw FileNotFoundException, which the reader sees as
        // a file it cannot open.
        val bytes = picked[uri.lastPathSegment]?.second ?: throw FileNotFoundException("$uri can't be read")
        // Each open writes the bytes to a new temp file and opens it read-only.
        val file = File.createTempFile("picked", null).apply { writeBytes(bytes) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}
