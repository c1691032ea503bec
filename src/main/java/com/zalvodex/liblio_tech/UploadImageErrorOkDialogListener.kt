/*
 * Ok handler for UploadImageUrlFailureListener's error alert; does nothing else.
 */
package com.zalvodex.liblio_tech

import android.content.DialogInterface

object UploadImageErrorOkDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {

    }

}
