/*
 * After an image upload succeeds, fetches its download URL and routes the result to
 * UploadImageUrlSuccessListener or UploadImageUrlFailureListener, both of which read activity and
 * fileReference from this listener.
 */
package com.zalvodex.liblio_tech

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

class UploadImageTaskSuccessListener(
    val activity: AddBookActivity,
    val fileReference: StorageReference
) : OnSuccessListener<UploadTask.TaskSnapshot> {

    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
        fileReference.downloadUrl
            .addOnSuccessListener(UploadImageUrlSuccessListener(this))
            .addOnFailureListener(UploadImageUrlFailureListener(this))
    }

}
