/*
 * Progress callback with an empty body, so upload progress snapshots are ignored.
 */
package com.zalvodex.liblio_tech

import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.UploadTask

object UploadFileProgressListener : OnProgressListener<UploadTask.TaskSnapshot> {

    override fun onProgress(taskSnapshot: UploadTask.TaskSnapshot) {

    }
}
