// Stand-in for Firebase Cloud Storage: objects are real files under the app's files folder
// (firebase-storage/<path>), and an object's download URL is a file: URI of its stored copy, so
// anything that opens a URI can read it back. Results come back as play-services Tasks.
package com.google.firebase.storage

import android.app.Application
import android.net.Uri
import com.google.firebase.currentApplication
import java.io.File

class FirebaseStorage private constructor(internal val app: Application) {
    internal val root: File
        get() = File(app.filesDir, "firebase-storage")

    val reference: StorageReference
        get() = StorageReference(this, "")

    /** The object behind a download URL; throws IllegalArgumentException for any other URL. */
    fun getReferenceFromUrl(url: String): StorageReference {
        val path = Uri.parse(url).path?.let { File(it).canonicalPath }
        val prefix = root.canonicalPath + File.separator
        require(path != null && path.startsWith(prefix)) { "$url is not a download URL of this storage" }
        return StorageReference(this, path.removePrefix(prefix))
    }

    companion object {
        private var instance: FirebaseStorage? = null

        @JvmStatic
        fun getInstance(): FirebaseStorage {
            val app = currentApplication()
            return instance?.takeIf { it.app === app } ?: FirebaseStorage(app).also { instance = it }
        }
    }
}
