package com.zalvodex.liblio_tech

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

/**
 * The upload has finished at this point, but the file's download URL still has to be fetched in a
 * second request.
 */
class UploadFileTaskSuccessListener(
    val activity: AddBookActivity,
    val fileReference: StorageReference
) : OnSuccessListener<UploadTask.TaskSnapshot> {

    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
        fileReference.downloadUrl.addOnSuccessListener(UploadFileUrlSuccessListener(this))
    }
}
