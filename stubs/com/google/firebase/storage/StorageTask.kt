// Stand-in for Firebase Cloud Storage (see FirebaseStorage.kt): a transfer that can be watched and
// cancelled. Its outcome is a play-services Task; a cancelled transfer calls the canceled
// listeners and neither the success nor the failure ones.
package com.google.firebase.storage

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskCompletionSource

abstract class StorageTask<TResult> internal constructor() {
    private val cancellation = CancellationTokenSource()
    private val progressListeners = mutableListOf<OnProgressListener<in TResult>>()
    internal val outcome = TaskCompletionSource<TResult>(cancellation.token)

    internal val isCanceled: Boolean
        get() = outcome.task.isCanceled

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>) = apply { outcome.task.addOnSuccessListener(listener) }

    fun addOnFailureListener(listener: OnFailureListener) = apply { outcome.task.addOnFailureListener(listener) }

    fun addOnCanceledListener(listener: OnCanceledListener) = apply { outcome.task.addOnCanceledListener(listener) }

    fun addOnProgressListener(listener: OnProgressListener<in TResult>) = apply { progressListeners += listener }

    /** Stops the transfer unless it has already ended; true when it was stopped. */
    fun cancel(): Boolean {
        if (outcome.task.isComplete) return false
        cancellation.cancel()
        return true
    }

    internal fun progress(snapshot: TResult) = progressListeners.forEach { it.onProgress(snapshot) }
}

fun interface OnProgressListener<TProgress> {
    fun onProgress(snapshot: TProgress)
}
