/*
 * Completes a successful image upload: saves the download URL on the activity, restores the image
 * panel and shows the uploaded picture in it.
 */
package com.zalvodex.liblio_tech

import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnSuccessListener

class UploadImageUrlSuccessListener(
    private val listener: UploadImageTaskSuccessListener
) : OnSuccessListener<Uri> {

    override fun onSuccess(uri: Uri) {
        listener.activity.imgUrl = uri.toString()
        val constUploading = listener.activity.findViewById<ConstraintLayout>(R.id.consteUploading)
        constUploading.isEnabled = false
        constUploading.visibility = View.GONE
        val constAddImg = listener.activity.findViewById<ConstraintLayout>(R.id.consteaddimgbook_addbook)
        constAddImg.isEnabled = true
        constAddImg.visibility = View.VISIBLE
        // The success marker goes on ImgTakePic_addbook, while imgbookImg receives the actual
        // picture below.
        constAddImg.findViewById<ImageView>(R.id.ImgTakePic_addbook)
            .setImageResource(R.drawable.btnselectimgsucessbook_fr)
        val uploadedBookImg = constAddImg.findViewById<ImageView>(R.id.imgbookImg)
        // Clearing first cancels any earlier Glide load into this view, such as one from a
        // previous upload, before the new URL is loaded.
        Glide.clear(uploadedBookImg)
        Glide.with(listener.activity).load(listener.activity.imgUrl).into(uploadedBookImg)
    }

}
