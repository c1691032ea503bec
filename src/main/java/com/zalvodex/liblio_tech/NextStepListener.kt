/*
 * Handles the wizard's next button. It checks the current step's input, stores it on the owner
 * (categorie or bookName), hides that step's panel, shows the progress panel and, after 2000 ms,
 * calls the owner's method for the following step: name goes to takeCategori, categorie to
 * takeFileUrl, addfile to takeBookImage and addimage to takeDescription. The file and image steps
 * move on only when owner.fileUrl or owner.imgUrl is non-empty, and these are not set in this
 * listener. Failed checks return early, so the current panel stays shown.
 */
package com.zalvodex.liblio_tech

import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView

// Moves the add-book wizard one step forward after validating the current step.
internal class NextStepListener(private val owner: AddBookActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        owner.animateView(owner.findViewById(R.id.btnnextstep_addbook))
        if (owner.step == "categorie") {
            val categorie: RadioGroup = owner.findViewById(R.id.Rbgroupe_addbook)
            // With no option chosen, checkedRadioButtonId is -1 (View.NO_ID), findViewById returns
            // null for it, and categorie becomes "", which the next check rejects.
            val btn: RadioButton? =
                owner.findViewById(categorie.checkedRadioButtonId)
            owner.categorie = btn?.text?.toString() ?: ""
            if (owner.categorie.length == 0) {
                Toast.makeText(owner, "Choissez une categorie", Toast.LENGTH_LONG).show()
                return
            }
            owner.findViewById<NestedScrollView>(R.id.constCategorie_addbook).visibility =
                View.GONE
            owner.findViewById<NestedScrollView>(R.id.constCategorie_addbook).isEnabled = false
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).visibility =
                View.VISIBLE
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).isEnabled = true
            // The back button appears once the file step is reached, because BackStepListener can
            // return from there to the category step.
            Handler().postDelayed({
                owner.findViewById<ImageView>(R.id.btnbackstep_addbook).isEnabled = true
                owner.findViewById<ImageView>(R.id.btnbackstep_addbook).visibility = View.VISIBLE
                owner.takeFileUrl()
            }, 2000)
        }
        if (owner.step == "name") {
            // Only an empty name is rejected: a name of two spaces has length 2 and is accepted.
            if (owner.findViewById<EditText>(R.id.ednamebook_addbook).text.toString().length == 0) {
                owner.findViewById<EditText>(R.id.ednamebook_addbook).error = "Book Name is Empty"
                return
            }
            // The name is stored only after it passes the check, so owner.bookName never receives
            // an empty value from this step.
            owner.bookName = owner.findViewById<EditText>(R.id.ednamebook_addbook).text.toString()
            owner.findViewById<ConstraintLayout>(R.id.constnamebook_addbook).visibility = View.GONE
            owner.findViewById<ConstraintLayout>(R.id.constnamebook_addbook).isEnabled = false
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).visibility =
                View.VISIBLE
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).isEnabled = true
            Handler().postDelayed({
                owner.findViewById<ImageView>(R.id.btnbackstep_addbook).isEnabled = true
                owner.findViewById<ImageView>(R.id.btnbackstep_addbook).visibility = View.VISIBLE
                owner.takeCategori()
            }, 2000)
        }
        if (owner.step == "addfile") {
            // Without a file URL the click returns silently, with no toast or error on a field.
            if (owner.fileUrl.length == 0) return
            owner.findViewById<ConstraintLayout>(R.id.constaddfile_addbook).visibility = View.GONE
            owner.findViewById<ConstraintLayout>(R.id.constaddfile_addbook).isEnabled = false
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).visibility =
                View.VISIBLE
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).isEnabled = true
            Handler().postDelayed({ owner.takeBookImage() }, 2000)
        }
        if (owner.step == "addimage") {
            // Without an image URL the click also returns silently, leaving the image step shown.
            if (owner.imgUrl.length == 0) return
            owner.findViewById<ConstraintLayout>(R.id.consteaddimgbook_addbook).visibility =
                View.GONE
            owner.findViewById<ConstraintLayout>(R.id.consteaddimgbook_addbook).isEnabled = false
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).visibility =
                View.VISIBLE
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).isEnabled = true
            // From the description step onward, the finish button takes the place of the next
            // button; AddBookFailureListener enables finish again after a failed save.
            Handler().postDelayed({
                owner.findViewById<ImageView>(R.id.btnnextstep_addbook).visibility = View.GONE
                owner.findViewById<ImageView>(R.id.btnnextstep_addbook).isEnabled = false
                owner.findViewById<ImageView>(R.id.btnfinish_addbook).isEnabled = true
                owner.findViewById<ImageView>(R.id.btnfinish_addbook).visibility = View.VISIBLE
                owner.takeDescription()
            }, 2000)
        }
    }

}
