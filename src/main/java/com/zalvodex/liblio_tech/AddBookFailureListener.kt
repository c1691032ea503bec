/*
 * Handles a failed add-book task by showing an error dialog with the exception's text and then
 * undoing the loading state. It gets every view through the activity of the
 * AddBookCreateClickListener it was built with, so that listener must be created first.
 */
package com.zalvodex.liblio_tech

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.tasks.OnFailureListener

// Shows the error and returns the wizard to the description step.
internal class AddBookFailureListener(private val listener: AddBookCreateClickListener) : OnFailureListener {
    override fun onFailure(e: Exception) {
        // The Ok button's handler is empty, so pressing it only closes the dialog and leaves the
        // wizard on the restored form.
        AlertDialog.Builder(listener.activity)
            .setTitle("Error")
            .setIcon(R.drawable.iconserror)
            .setMessage(e.toString())
            .setPositiveButton("Ok", DialogInterface.OnClickListener { dialogInterface, i -> })
            .create().show()
        // Puts the wizard back on the description form with the back and finish buttons enabled.
        listener.activity.findViewById<ImageView>(R.id.btnbackstep_addbook).isEnabled = true
        listener.activity.findViewById<ImageView>(R.id.btnfinish_addbook).isEnabled = true
        listener.activity.findViewById<ConstraintLayout>(R.id.constedescription_addbook).isEnabled =
            true
        listener.activity.findViewById<ConstraintLayout>(R.id.constedescription_addbook).visibility =
            View.VISIBLE
        // Hiding the progress panel reverses the swap a step makes before it waits, so the user
        // can edit the description and try finish again.
        listener.activity.findViewById<ConstraintLayout>(R.id.constProgress_addbook).visibility =
            View.GONE
        listener.activity.findViewById<ConstraintLayout>(R.id.constProgress_addbook).isEnabled =
            false
    }

}
