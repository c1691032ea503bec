/*
 * Final step of adding a book: it checks that a description was entered, then swaps the
 * description panel for a progress panel. It builds a BookItem from fields the activity gathered
 * earlier and writes it under a fresh key in refBooks, passing the outcome to the success and
 * failure listeners.
 */
package com.zalvodex.liblio_tech

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout

class AddBookCreateClickListener(val activity: AddBookActivity): View.OnClickListener {

    override fun onClick(v: View?) {
        activity.animateView(activity.findViewById(R.id.btnfinish_addbook))
        val btnBackStep = activity.findViewById<ImageView>(R.id.btnbackstep_addbook)
        val btnFinish = activity.findViewById<ImageView>(R.id.btnfinish_addbook)
        // Both buttons are disabled before validation so neither can be pressed again mid-save;
        // only the empty-description branch turns them back on here.
        btnBackStep.isEnabled = false
        btnFinish.isEnabled = false
        val edbookDescription = activity.findViewById<EditText>(R.id.eddescriptionbook_addbook)
        if (edbookDescription.text.isEmpty()) {
            edbookDescription.error = "Book description is Empty"
            btnBackStep.isEnabled = true
            btnFinish.isEnabled = true
            return
        }
        val constEdBookDescription = activity.findViewById<ConstraintLayout>(R.id.constedescription_addbook)
        constEdBookDescription.visibility = View.GONE
        constEdBookDescription.isEnabled = false
        val constProgress = activity.findViewById<ConstraintLayout>(R.id.constProgress_addbook)
        constProgress.visibility = View.VISIBLE
        constProgress.isEnabled = true
        activity.bookDescription = edbookDescription.text.toString()
        val userId: String
        val userName: String
        // Without a signed-in user, the book is stored with empty id and name strings.
        if (MainActivity.currentUserData == null) {
            userId = ""
            userName = ""
        } else {
            userId = MainActivity.currentUserData!!.id
            userName = MainActivity.currentUserData!!.name
        }
        // push() creates a new child key on the client, so one key serves both as the BookItem id
        // and as the path written below.
        val bookId = activity.refBooks.push().key.toString()
        val book = BookItem(
            bookId,
            activity.bookName, activity.bookDescription, userId,
            userName, activity.categorie, activity.imgUrl, activity.fileUrl, false
        )
        activity.refBooks
            .child(bookId)
            .setValue(book)
            .addOnSuccessListener(AddBookSuccessListener(this))
            .addOnFailureListener(AddBookFailureListener(this))
    }
}
