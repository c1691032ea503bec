/*
 * Shared test helpers: idling the main looper, reading and writing the database, creating a
 * signed-in user, starting activities, and reaching menu items, RecyclerView rows and dialogs.
 * Most helpers that trigger app work end with idle(), so callbacks posted to the main looper have
 * already run when they return.
 */
package com.zalvodex.liblio_tech

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Runs what is due on the main thread, and what falls due within the given milliseconds. */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * A getter, so each use gets a fresh root reference from the current instance.
 */
val db get() = FirebaseDatabase.getInstance().reference

/** The data at path, read through a value listener as the app reads it. */
fun read(path: String): DataSnapshot {
    var snapshot: DataSnapshot? = null
    // A value listener delivers the data present when it is attached. idle runs that callback.
    db.child(path).addValueEventListener(object : ValueEventListener {
        override fun onDataChange(snapshot0: DataSnapshot) { snapshot = snapshot0 }
        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    // The !! fails if no data arrived, for example when onCancelled ran instead.
    return snapshot!!
}

fun putBook(id: String, title: String, categorie: String, authorId: String) {
    db.child("Books").child(id).setValue(
        BookItem(id, title, "About $title", authorId, "Author", categorie, "", "file:///books/$id.pdf")
    )
}

/** An account made through the auth stand-in, with its Users/<uid>/userData, left signed in. */
fun signedInUser(name: String, email: String = "$name@mail.com".lowercase()): String {
    val auth = FirebaseAuth.getInstance()
    auth.createUserWithEmailAndPassword(email, "secret1")
    // The !! fails at once if creating the account left no current user.
    val uid = auth.currentUser!!.uid
    db.child("Users").child(uid).child("userData").setValue(UsersData(uid, name, email, ""))
    return uid
}

fun <T : Activity> start(type: Class<T>, intent: android.content.Intent? = null): ActivityController<T> {
    // isAdmin is static and would otherwise carry over from earlier tests or screens. AccountTest
    // builds one activity directly because of this reset.
    MainActivity.isAdmin = false
    // setup takes the activity through create, start, resume and making it visible.
    val controller = Robolectric.buildActivity(type, intent).setup()
    idle()
    return controller
}

fun Activity.menuItem(id: Int) = findViewById<Toolbar>(R.id.menu_main).menu.findItem(id)

fun Activity.clickMenu(id: Int) {
    shadowOf(this).clickMenuItem(id)
    idle()
}

/** The rows a RecyclerView shows, laid out on a tall screen. */
fun Activity.rows(recyclerId: Int): List<View> {
    val list = findViewById<RecyclerView>(recyclerId)
    // Measures the list at exactly 1000 by 5000 px and lays it out, because only rows created by
    // layout become children; the tall height leaves room for every row these tests add.
    list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1000, 5000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/**
 * Reads the title text of each laid-out row, in list order.
 */
fun Activity.titles(recyclerId: Int = R.id.recyclerbook_main) =
    rows(recyclerId).map { it.findViewById<TextView>(R.id.txtNameBook_item).text.toString() }

/**
 * The dialog of any kind shown most recently.
 */
fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun confirmLatestDialog() {
    (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Runs what the positive button posted before the caller goes on checking.
    idle()
}
