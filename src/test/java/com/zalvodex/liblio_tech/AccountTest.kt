/*
 * Drives account sign-up, sign-in and sign-out under Robolectric, starting from MainActivity's
 * menu. Each test opens AuthActivity through authScreen, which also keeps the MainActivity in main
 * so later checks can read its menu title. The type, signUp and signIn helpers fill the form
 * fields and press the buttons, then idle the main looper so the auth and database callbacks run
 * before anything is asserted. Results are read back from FirebaseAuth's current user, from the
 * profile data fetched with read, from the next activity started and from the latest dialog.
 */
package com.zalvodex.liblio_tech

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, so each access calls getInstance again instead of keeping one instance captured
     * when the test object is built.
     */
    private val auth get() = FirebaseAuth.getInstance()
    /**
     * Set only by authScreen. A test that reads it without calling authScreen first gets
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity

    /** AuthActivity as the signed-out menu opens it from MainActivity. */
    private fun authScreen(): AuthActivity {
        main = start(MainActivity::class.java).get()
        main.clickMenu(R.id.itemMenu_deco)
        // nextStartedActivity takes the intent main started last, so AuthActivity is built with
        // exactly what the app passed to it.
        return start(AuthActivity::class.java, shadowOf(main).nextStartedActivity).get()
    }

    /**
     * Only sets the text. Nothing is submitted until a button is clicked.
     */
    private fun AuthActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun AuthActivity.signUp(name: String, email: String, password: String) {
        type(R.id.edname_authIn, name)
        type(R.id.edemail_authIn, email)
        type(R.id.edpassword_authIn, password)
        // idle() with no delay runs only work that is already due, which lets the sign-up
        // callbacks finish before the caller asserts.
        findViewById<ImageView>(R.id.btnInscription_authIn).performClick()
        idle()
    }

    private fun AuthActivity.signIn(email: String, password: String) {
        // Switches to the sign-in panel. idle(3000) also runs work posted with a delay of up to
        // 3000 ms, so the sign-in fields are in place before they are typed into.
        findViewById<TextView>(R.id.txtgoConnexion).performClick()
        idle(3000)
        type(R.id.edemail_authCo, email)
        type(R.id.edpassword_authCo, password)
        findViewById<ImageView>(R.id.btnconfirm_authCo).performClick()
        idle()
    }

    /**
     * Null when nothing was started. Each call takes the intent, so a second call returns the next
     * one or null.
     */
    private fun AuthActivity.opened() = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun signUpMakesTheAccountAndOpensAddBook() {
        val screen = authScreen()
        screen.signUp("Emile", "emile@mail.com", "secret1")
        // The !! fails the test at once if sign-up left no user signed in.
        val uid = auth.currentUser!!.uid
        val data = read("Users/$uid/userData")
        // The profile is stored under the uid and also carries it in its id field; both must
        // match.
        assertEquals(uid, data.child("id").value)
        assertEquals("Emile", data.child("name").value)
        assertEquals("emile@mail.com", data.child("email").value)
        assertEquals(AddBookActivity::class.java.name, screen.opened())
        // The title turning to Deconnexion shows that main saw the sign-in without being
        // restarted.
        assertEquals("Deconnexion", main.menuItem(R.id.itemMenu_deco).title.toString())
    }

    @Test
    fun shortNameIsToldOnTheNameFieldAndTheFormCanBeSentAgain() {
        val screen = authScreen()
        screen.signUp("Em", "emile@mail.com", "secret1")
        // "Em" has 2 characters, fewer than the 3 the message asks for. Only the name field gets
        // the error; the email field stays null.
        assertEquals("Name must have at least 3 charactere", screen.findViewById<EditText>(R.id.edname_authIn).error)
        assertNull(screen.findViewById<EditText>(R.id.edemail_authIn).error)
        assertNull(auth.currentUser)
        // The button must stay enabled, or the second signUp below with the valid name "Emile"
        // could not be sent.
        assertTrue(screen.findViewById<ImageView>(R.id.btnInscription_authIn).isEnabled)
        screen.signUp("Emile", "emile@mail.com", "secret1")
        assertEquals(AddBookActivity::class.java.name, screen.opened())
    }

    @Test
    fun shortPasswordComesBackAsAnErrorDialog() {
        val screen = authScreen()
        // "12345" has 5 characters. This rule is checked on the auth side, not the form, so it
        // reaches the user as a dialog whose message mentions 6 characters rather than as a field
        // error.
        screen.signUp("Emile", "emile@mail.com", "12345")
        val dialog = latestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("6 characters"))
        assertNull(auth.currentUser)
        assertTrue(screen.findViewById<ImageView>(R.id.btnInscription_authIn).isEnabled)
    }

    @Test
    fun refusedProfileWriteShowsTheErrorAndTheSignUpFormAgain() {
        val screen = authScreen()
        // Adds Users to the database's refused set before sign-up, so the test can see how the
        // screen reacts when the profile write under Users fails.
        FirebaseDatabase.getInstance().refused += "Users"
        screen.signUp("Emile", "emile@mail.com", "secret1")
        assertTrue(latestDialog().isShowing)
        // After that failure the progress panel is hidden, the sign-up panel is back and no
        // activity has been opened.
        assertEquals(View.GONE, screen.findViewById<ConstraintLayout>(R.id.consteProgress_auth).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<ConstraintLayout>(R.id.consteInscription).visibility)
        assertTrue(screen.findViewById<ImageView>(R.id.btnInscription_authIn).isEnabled)
        assertNull(screen.opened())
    }

    @Test
    fun signInOpensAddBookAndReadsTheUser() {
        // Creates Victor with the password "secret1" and his profile, then signs out so that the
        // sign-in form does the actual sign-in.
        signedInUser("Victor", "victor@mail.com")
        auth.signOut()
        val screen = authScreen()
        screen.signIn("victor@mail.com", "secret1")
        assertEquals(AddBookActivity::class.java.name, screen.opened())
        // currentUserData is static on MainActivity and is filled from the user's profile once
        // sign-in succeeds.
        assertEquals("Victor", MainActivity.currentUserData!!.name)
        assertEquals("Deconnexion", main.menuItem(R.id.itemMenu_deco).title.toString())
    }

    @Test
    fun wrongPasswordShowsTheErrorDialog() {
        signedInUser("Victor", "victor@mail.com")
        auth.signOut()
        val screen = authScreen()
        // "wrong-one" differs from "secret1", the only password signedInUser ever sets.
        screen.signIn("victor@mail.com", "wrong-one")
        assertTrue(latestDialog().isShowing)
        assertNull(auth.currentUser)
        assertNull(screen.opened())
    }

    @Test
    fun signOutRestartsMainWithConnexion() {
        val uid = signedInUser("Victor")
        db.child("Users/$uid/userData/isAdmin").setValue(true)
        // A book by another author (u8). While signed in, its delete button can show only because
        // of admin rights.
        putBook("b3", "Nana", "Roman", "u8")
        val firstController = start(MainActivity::class.java)
        val first = firstController.get()
        assertTrue(MainActivity.isAdmin)
        assertEquals("Deconnexion", first.menuItem(R.id.itemMenu_deco).title.toString())
        // While signed in, the same item signs out and finishes this activity.
        first.clickMenu(R.id.itemMenu_deco)
        assertNull(auth.currentUser)
        assertTrue(first.isFinishing)
        // built directly, as start() would itself put isAdmin back
        val restarted = Robolectric.buildActivity(MainActivity::class.java, shadowOf(first).nextStartedActivity).setup().get()
        idle()
        assertEquals("Connexion", restarted.menuItem(R.id.itemMenu_deco).title.toString())
        // The delete button on u8's book is hidden, which shows the admin flag did not survive
        // sign-out.
        assertEquals(View.GONE, restarted.rows(R.id.recyclerbook_main)[0].findViewById<ImageView>(R.id.btndelete_itembook).visibility)
        assertNull(MainActivity.currentUserData)
        // a change to the signed-out user's node after the first screen is gone
        firstController.pause().stop().destroy()
        db.child("Users/$uid/userData/name").setValue("Victor Hugo")
        idle()
        assertNull(MainActivity.currentUserData)
    }
}
