/*
 * Empty Ok handler; the dialog just closes when it is pressed.
 */
package com.zalvodex.liblio_tech

import android.content.DialogInterface

object UploadImageCancelOkDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = Unit
}
