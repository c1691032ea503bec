/*
 * Handles the wizard's back button by reading owner.step and undoing one step. It hides the
 * current step's panel, shows the progress panel, and after 2000 ms calls the owner's method for
 * the previous step: addfile goes to takeCategori, categorie to takeBookName, addimage to
 * takeFileUrl and description to takeBookImage. The delayed work runs through a Handler bound to
 * the looper of the clicking thread. There is no "name" branch, so a click on that step only plays
 * the button animation.
 */
package com.zalvodex.liblio_tech

import android.os.Handler
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView

// Moves the add-book wizard one step back.
internal class BackStepListener(private val owner: AddBookActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        owner.animateView(owner.findViewById(R.id.btnbackstep_addbook))
        // Each check reads owner.step, which the owner's take methods set only when they run after
        // the delay.
        if (owner.step == "addfile") {
            owner.findViewById<ConstraintLayout>(R.id.constaddfile_addbook).isEnabled = false
            owner.findViewById<ConstraintLayout>(R.id.constaddfile_addbook).visibility = View.GONE
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).visibility =
                View.VISIBLE
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).isEnabled = true
            // The back button stays shown: the category step can go back to the name step.
            Handler().postDelayed({ owner.takeCategori() }, 2000)
        }
        if (owner.step == "categorie") {
            owner.findViewById<NestedScrollView>(R.id.constCategorie_addbook).isEnabled = false
            owner.findViewById<NestedScrollView>(R.id.constCategorie_addbook).visibility =
                View.GONE
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).visibility =
                View.VISIBLE
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).isEnabled = true
            // Only this move hides the back button, because the name step has no branch to go back
            // from; NextStepListener shows the button again when leaving the name step.
            Handler().postDelayed({
                owner.findViewById<ImageView>(R.id.btnbackstep_addbook).isEnabled = false
                owner.findViewById<ImageView>(R.id.btnbackstep_addbook).visibility = View.GONE
                owner.takeBookName()
            }, 2000)
        }
        // Going back from the image step leads to the file step, and the back button stays visible
        // there.
        if (owner.step == "addimage") {
            owner.findViewById<ConstraintLayout>(R.id.consteaddimgbook_addbook).isEnabled = false
            owner.findViewById<ConstraintLayout>(R.id.consteaddimgbook_addbook).visibility =
                View.GONE
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).visibility =
                View.VISIBLE
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).isEnabled = true
            Handler().postDelayed({ owner.takeFileUrl() }, 2000)
        }
        // The description step is left for the image step, and the finish button is not touched
        // here.
        if (owner.step == "description") {
            owner.findViewById<ConstraintLayout>(R.id.constedescription_addbook).isEnabled = false
            owner.findViewById<ConstraintLayout>(R.id.constedescription_addbook).visibility =
                View.GONE
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).visibility =
                View.VISIBLE
            owner.findViewById<ConstraintLayout>(R.id.constProgress_addbook).isEnabled = true
            Handler().postDelayed({ owner.takeBookImage() }, 2000)
        }
    }

}
