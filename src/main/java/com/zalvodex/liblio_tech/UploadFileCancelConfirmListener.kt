package com.zalvodex.liblio_tech

import android.content.DialogInterface

class UploadFileCancelConfirmListener(
    private val listener: UploadFileCancelClickListener
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // If progressListener is null, the safe call means nothing is cancelled.
        listener.activity.progressListener?.cancel()
    }
}
