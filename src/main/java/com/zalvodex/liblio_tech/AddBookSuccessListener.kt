/*
 * Handles a successful add-book task by showing a long confirmation toast and then finishing the
 * activity held by the given click listener, which ends the wizard.
 */
package com.zalvodex.liblio_tech

import android.widget.Toast

import com.google.android.gms.tasks.OnSuccessListener

internal class AddBookSuccessListener(private val listener: AddBookCreateClickListener) :
    OnSuccessListener<Void?> {
    override fun onSuccess(unused: Void?) {
        Toast.makeText(listener.activity, "New Book Added Thanks", Toast.LENGTH_LONG).show()
        listener.activity.finish()
    }

}
