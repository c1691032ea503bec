/*
 * Does nothing on click; choosing No just lets the dialog close.
 */
package com.zalvodex.liblio_tech

import android.content.DialogInterface

object UploadFileCancelDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = Unit
}
