/*
 * Completes a successful file upload: stores the download URL on the activity and swaps the
 * uploading panel back to the file panel with the success image.
 */
package com.zalvodex.liblio_tech

import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.tasks.OnSuccessListener

class UploadFileUrlSuccessListener(
    private val listener: UploadFileTaskSuccessListener
) : OnSuccessListener<Uri> {

    override fun onSuccess(uri: Uri) {
        // AddBookCreateClickListener later copies this fileUrl into the saved BookItem.
        listener.activity.fileUrl = uri.toString()
        val constUploading = listener.activity.findViewById<ConstraintLayout>(R.id.consteUploading)
        constUploading.isEnabled = false
        constUploading.visibility = View.GONE
        val constAddFile = listener.activity.findViewById<ConstraintLayout>(R.id.constaddfile_addbook)
        constAddFile.isEnabled = true
        constAddFile.visibility = View.VISIBLE
        constAddFile.findViewById<ImageView>(R.id.Imgfile_addbook).setImageResource(R.drawable.btnselectfilesucess)
    }
}
