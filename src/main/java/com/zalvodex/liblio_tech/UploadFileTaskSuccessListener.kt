/*
 * Runs once a file upload finishes: asks Firebase Storage for the uploaded object's download URL.
 * Success goes to UploadFileUrlSuccessListener, which reads activity through this listener, and
 * failure is handled inline.
 */
package com.zalvodex.liblio_tech

import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

class UploadFileTaskSuccessListener(
    val activity: AddBookActivity,
    val fileReference: StorageReference
) : OnSuccessListener<UploadTask.TaskSnapshot> {

    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
        fileReference.downloadUrl.addOnSuccessListener(UploadFileUrlSuccessListener(this))
            .addOnFailureListener { exception ->
                // Without a URL the file panel comes back with the failed picture, as on an upload failure.
                AlertDialog.Builder(activity).setTitle("Error").setIcon(R.drawable.iconserror)
                    .setMessage(exception.toString()).setPositiveButton("Ok", UploadFileFailureOkDialogListener).create().show()
                // fileUrl is left untouched here, so AddBookCreateClickListener would save
                // whatever value it held before.
                activity.findViewById<ConstraintLayout>(R.id.consteUploading).visibility = View.GONE
                val constAddFile = activity.findViewById<ConstraintLayout>(R.id.constaddfile_addbook)
                constAddFile.isEnabled = true
                constAddFile.visibility = View.VISIBLE
                // The failed picture marks the file slot, which is enabled again so another file
                // can be chosen.
                constAddFile.findViewById<ImageView>(R.id.Imgfile_addbook).setImageResource(R.drawable.btnselectfilefailed)
            }
    }
}
