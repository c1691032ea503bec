/*
 * No-op button handler, so the dialog simply closes when pressed.
 */
package com.zalvodex.liblio_tech

import android.content.DialogInterface

object UploadFileDeleteErrorOkDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = Unit
}
