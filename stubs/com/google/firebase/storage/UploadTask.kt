// Stand-in for Firebase Cloud Storage (see FirebaseStorage.kt): an upload of picked content. It
// reads the content through the app's ContentResolver, then copies it into the object's file in
// steps on the main thread, telling the progress listeners after each one. The object appears
// only once all of it is copied; a cancelled or failed upload leaves none.
package com.google.firebase.storage

import android.content.ContentResolver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream

class UploadTask internal constructor(
    private val resolver: ContentResolver,
    private val source: Uri,
    private val target: File
) : StorageTask<UploadTask.TaskSnapshot>() {
    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long)

    private val main = Handler(Looper.getMainLooper())
    private val part = File(target.path + ".part")
    private var content = ByteArray(0)

    internal fun start() {
        main.post {
            try {
                content = resolver.openInputStream(source)!!.use { it.readBytes() }
                target.parentFile!!.mkdirs()
                part.delete()
                main.post { copy(0) }
            } catch (e: Exception) {
                outcome.trySetException(e)
            }
        }
    }

    private fun copy(from: Int) {
        if (isCanceled) {
            part.delete()
            return
        }
        val to = minOf(from + STEP, content.size)
        try {
            FileOutputStream(part, true).use { it.write(content, from, to - from) }
        } catch (e: Exception) {
            part.delete()
            outcome.trySetException(e)
            return
        }
        val snapshot = TaskSnapshot(to.toLong(), content.size.toLong())
        progress(snapshot)
        if (to < content.size) {
            main.post { copy(to) }
        } else {
            part.renameTo(target)
            outcome.trySetResult(snapshot)
        }
    }

    private companion object {
        const val STEP = 16 * 1024
    }
}
