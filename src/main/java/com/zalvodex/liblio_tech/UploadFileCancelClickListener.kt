/*
 * Asks the user to confirm cancelling the running file upload; Yes passes to
 * UploadFileCancelConfirmListener, which reaches the activity through this listener, and No does
 * nothing.
 */
package com.zalvodex.liblio_tech

import android.view.View
import androidx.appcompat.app.AlertDialog

class UploadFileCancelClickListener(
    val activity: AddBookActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        AlertDialog.Builder(activity)
            .setTitle("Cancel Upload")
            .setIcon(R.drawable.iconsupload)
            .setMessage("Do you really want to cancel uploading of file ?")
            .setPositiveButton("Yes", UploadFileCancelConfirmListener(this))
            .setNegativeButton("No", UploadFileCancelDismissListener)
            .create()
            .show()

    }
}
