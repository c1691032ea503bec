// Stand-in for Firebase Cloud Storage (see FirebaseStorage.kt): the place of one object.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

/**
 * A missing object fails downloadUrl and delete with FileNotFoundException, unlike Firebase, which
 * gives StorageException.
 */
class StorageReference internal constructor(val storage: FirebaseStorage, private val path: String) {
    private val file: File
        get() = File(storage.root, path)

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(missing())

    fun child(name: String) = StorageReference(storage, if (path.isEmpty()) name else "$path/$name")

    fun putFile(uri: Uri) = UploadTask(storage.app.contentResolver, uri, file).apply { start() }

    fun delete(): Task<Void> = if (file.isFile && file.delete()) Tasks.forResult(null) else Tasks.forException(missing())

    private fun missing() = FileNotFoundException("Object does not exist at location: $path")
}
