/*
 * Handles a failure to get an uploaded image's download URL: it deletes the stored object, shows
 * the exception in an alert and restores the image panel with the failed picture.
 */
package com.zalvodex.liblio_tech

import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.tasks.OnFailureListener

class UploadImageUrlFailureListener(
    private val listener: UploadImageTaskSuccessListener
): OnFailureListener {

    override fun onFailure(exception: Exception) {
        // delete() is started without listeners, so the alert and panel reset run at once, whether
        // or not deletion succeeds.
        listener.fileReference.delete()
        AlertDialog.Builder(listener.activity)
            .setTitle("Error")
            .setIcon(R.drawable.iconserror)
            .setMessage(exception.toString())
            .setPositiveButton("Ok", UploadImageErrorOkDialogListener)
            .create()
            .show()
        val constUploading = listener.activity.findViewById<ConstraintLayout>(R.id.consteUploading)
        constUploading.isEnabled = false
        constUploading.visibility = View.GONE
        val constAddImg = listener.activity.findViewById<ConstraintLayout>(R.id.consteaddimgbook_addbook)
        constAddImg.isEnabled = true
        constAddImg.visibility = View.VISIBLE
        // The failure picture goes on imgbookImg, the same view the success path fills with the
        // uploaded image.
        constAddImg.findViewById<ImageView>(R.id.imgbookImg)
            .setImageResource(R.drawable.btnselectimgfailedbook_fr)
    }

}
