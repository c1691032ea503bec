package com.zalvodex.liblio_tech

import android.content.DialogInterface

class UploadFileCancelConfirmListener(
    private val listener: UploadFileCancelClickListener
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // If fileUploadTask is null, the safe call means nothing is cancelled.
        listener.activity.fileUploadTask?.cancel()
    }
}
