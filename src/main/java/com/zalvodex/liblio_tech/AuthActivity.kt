/*
 * Runs a sign-up form and a sign-in form on one screen, each in its own ConstraintLayout, with a
 * shared progress layout shown while work is in flight. Sign-up validates the fields, creates a
 * Firebase Auth account, writes a UsersData record under Users/<uid>/userData, then sets
 * MainActivity.currentUserData and the menu title, opens AddBookActivity and finishes. Sign-in
 * validates, signs in, starts a one-time read of the user's record and navigates the same way. Two
 * text links swap between the forms after a fixed delay. The end of onCreate sets the starting
 * state, with sign-up visible and sign-in hidden.
 */
package com.zalvodex.liblio_tech

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class AuthActivity : AppCompatActivity() {

    val auth = FirebaseAuth.getInstance()
    /**
     * Root of the per-user records; sign-up writes Users/<uid>/userData with id, name and email,
     * and sign-in reads those same three children back.
     */
    val refUser = FirebaseDatabase.getInstance().reference.child("Users")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        //page inscription
        findViewById<ImageView>(R.id.btnInscription_authIn).setOnClickListener {
            // The press animation starts first and runs while the rest of this handler hides the
            // form.
            animateViewBtn( findViewById<ImageView>(R.id.btnInscription_authIn) )
            // Disabled so a pending sign-up cannot be submitted twice; the failure listeners and a
            // failed validation below turn it back on.
            findViewById<ImageView>(R.id.btnInscription_authIn).isEnabled = false
            // The form is hidden and the progress layout shown before validation, so every branch
            // below must restore the form itself.
            findViewById<ConstraintLayout>(R.id.consteInscription).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.consteInscription).isEnabled = false
            findViewById<ConstraintLayout>(R.id.consteProgress_auth).visibility = View.VISIBLE
           val name = findViewById<EditText>(R.id.edname_authIn).text.toString()
            val email = findViewById<EditText>(R.id.edemail_authIn).text.toString()
            val password = findViewById<EditText>(R.id.edpassword_authIn).text.toString()

            // Length rules for email and password are not part of this condition; they only run in
            // the else branch to choose messages. A name of "Al" fails here because it has 2
            // characters.
            if (email.isNotEmpty() && password.isNotEmpty() && email.contains("@") && email.contains(".") && name.isNotEmpty() && name.length>= 3){
                // On failure the exception text is shown as is, and the button, progress and form
                // are put back as they were before the click.
                auth.createUserWithEmailAndPassword(email,password).addOnFailureListener { e->
                    AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setIcon(R.drawable.iconserror)
                        .setMessage(e.toString())
                        .setPositiveButton("Ok"){dialog,unit ->

                        }.create().show()
                    findViewById<ImageView>(R.id.btnInscription_authIn).isEnabled = true
                    findViewById<ConstraintLayout>(R.id.consteProgress_auth).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.consteInscription).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.consteInscription).isEnabled = true
                }.addOnSuccessListener {authResult->
                    refUser.child(auth.currentUser!!.uid).child("userData").setValue(UsersData(auth.currentUser!!.uid,name,email,"")).addOnSuccessListener {
                        // Navigation waits for the database write to succeed, so the next screen
                        // only opens once the record exists.
                        MainActivity.currentUserData = UsersData(auth.currentUser!!.uid,name,email,password)
                        val intent = Intent(this,AddBookActivity::class.java)
                        // menuItemDeco is nullable; if it is null the title change is skipped
                        // without error.
                        MainActivity.menuItemDeco?.setTitle("Deconnexion")
                        startActivity(intent)
                        // finish() removes this screen, so Back from AddBookActivity does not
                        // return to the form.
                        finish()
                    }.addOnFailureListener {e->
                        AlertDialog.Builder(this)
                            .setTitle("Error ...")
                            .setMessage(e.toString())
                            .setIcon(R.drawable.iconserror)
                            .setPositiveButton("Ok"){dir,but->

                            }.create().show()
                        findViewById<ImageView>(R.id.btnInscription_authIn).isEnabled = true
                        findViewById<ConstraintLayout>(R.id.consteProgress_auth).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.consteInscription).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.consteInscription).isEnabled = true
                    }
                }
            }else{
                // Each check runs on its own, so a later setError on the same field replaces an
                // earlier one. For an empty email, "Email is Empty" is set, then "Email is
                // Incorrect", and finally the length check leaves "Email and Password must have at
                // least 6 charactere".
                if(email.isEmpty()){
                        findViewById<EditText>(R.id.edemail_authIn).setError("Email is Empty")
                    }
                if(password.isEmpty()){
                    findViewById<EditText>(R.id.edpassword_authIn).setError(" Password is Empty")
                }
                if(!email.contains("@") || !email.contains(".")){
                    findViewById<EditText>(R.id.edemail_authIn).setError("Email is Incorrect")
                }
                if(email.length < 6){
                    findViewById<EditText>(R.id.edemail_authIn).setError("Email and Password must have at least 6 charactere")
                }
                if(password.length <6){
                    findViewById<EditText>(R.id.edpassword_authIn).setError("Password must have at least 6 charactere")
                }
                if(name.isEmpty()){
                    findViewById<EditText>(R.id.edname_authIn).setError("Name is Empty")
                }
                if(name.length <3){
                    findViewById<EditText>(R.id.edname_authIn).setError("Name must have at least 3 charactere")
                }
                // Validation failed without a network call, so the UI is restored here right away.
                findViewById<ConstraintLayout>(R.id.consteProgress_auth).visibility = View.GONE
                findViewById<ImageView>(R.id.btnInscription_authIn).isEnabled = true
                findViewById<ConstraintLayout>(R.id.consteInscription).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.consteInscription).isEnabled = true
            }
        }

        //page connexion
        findViewById<ImageView>(R.id.btnconfirm_authCo).setOnClickListener {
            // Same flow as sign-up, but it has no name field and loads existing user data instead
            // of writing it.
            animateViewBtn( findViewById<ImageView>(R.id.btnconfirm_authCo) )
            findViewById<ConstraintLayout>(R.id.consteConnexion_auth).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.consteConnexion_auth).isEnabled = false
            findViewById<ConstraintLayout>(R.id.consteProgress_auth).visibility = View.VISIBLE

            val email = findViewById<EditText>(R.id.edemail_authCo).text.toString()
            val password = findViewById<EditText>(R.id.edpassword_authCo).text.toString()

            // Only emptiness and the presence of "@" and "." are checked before the request is
            // sent.
            if (email.isNotEmpty() && password.isNotEmpty() && email.contains("@") && email.contains(".")){
                auth.signInWithEmailAndPassword(email,password).addOnFailureListener { e->
                    AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setIcon(R.drawable.iconserror)
                        .setMessage(e.toString())
                        .setPositiveButton("Ok"){dialog,unit ->

                        }.create().show()
                    // Shows the error and brings back the sign-in form in place of the progress
                    // layout.
                    findViewById<ImageView>(R.id.btnInscription_authIn).isEnabled = true
                    findViewById<ConstraintLayout>(R.id.consteProgress_auth).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.consteConnexion_auth).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.consteConnexion_auth).isEnabled = true
                }.addOnSuccessListener {result->
                    if(auth.currentUser!= null){
                        // Read once, as this screen finishes below. The navigation does not wait
                        // for it, so the user data may be set after AddBookActivity has started.
                        refUser.child(auth.currentUser!!.uid).addListenerForSingleValueEvent(object :ValueEventListener{
                            override fun onDataChange(snapshot: DataSnapshot) {
                                // If the user has no record, currentUserData stays as it was. A
                                // child that is missing inside an existing record produces the
                                // text "null", because toString on a null value returns that.
                                if(snapshot.exists()){
                                    val id = snapshot.child("userData").child("id").value.toString()
                                    val name = snapshot.child("userData").child("name").value.toString()
                                    val email = snapshot.child("userData").child("email").value.toString()
                                    // The password comes from the form, not from the database.
                                    MainActivity.currentUserData = UsersData(id,name,email,password)

                                }
                            }
                            // A cancelled read is ignored, which also leaves currentUserData
                            // unchanged.
                            override fun onCancelled(error: DatabaseError) {

                            }
                        })
                    }
                    // Runs right after sign-in whether or not the read above has finished, and
                    // even when currentUser is null.
                    MainActivity.menuItemDeco?.setTitle("Deconnexion")
                    val intent =Intent(this,AddBookActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }else{
                // Same overwrite order as the sign-up checks: for a password of "abc" the last
                // message is "Password must have at least 6 charactere".
                if(email.isEmpty()){
                    findViewById<EditText>(R.id.edemail_authCo).setError("Email is Empty")
                }
                if(password.isEmpty()){
                    findViewById<EditText>(R.id.edpassword_authCo).setError(" Password is Empty")
                }
                if(!email.contains("@") || !email.contains(".")){
                    findViewById<EditText>(R.id.edemail_authCo).setError("Email is Incorrect")
                }
                if(email.length < 6){
                    findViewById<EditText>(R.id.edemail_authCo).setError("Email and Password must have at least 6 charactere")
                }
                if(password.length <6){
                    findViewById<EditText>(R.id.edpassword_authCo).setError("Password must have at least 6 charactere")
                }
                // Puts the sign-in form back after a failed validation, without any network call.
                findViewById<ConstraintLayout>(R.id.consteProgress_auth).visibility = View.GONE
                findViewById<EditText>(R.id.edemail_authCo).isEnabled = true
                findViewById<ConstraintLayout>(R.id.consteConnexion_auth).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.consteConnexion_auth).isEnabled = true
            }
        }

        // Switches to sign-in; the progress layout stays up for 3000 ms before the sign-in form
        // appears.
        findViewById<TextView>(R.id.txtgoConnexion).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.consteInscription).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.consteInscription).isEnabled = false
            findViewById<ConstraintLayout>(R.id.consteProgress_auth).visibility = View.VISIBLE
            // Handler() with no argument posts to the looper of the current thread, which here is
            // the main thread running onCreate.
            Handler().postDelayed({
                findViewById<ConstraintLayout>(R.id.consteProgress_auth).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.consteConnexion_auth).isEnabled = true
                findViewById<ConstraintLayout>(R.id.consteConnexion_auth).visibility = View.VISIBLE
            },3000)

        }

        // Switches back to sign-up with a shorter 2000 ms delay.
        findViewById<TextView>(R.id.txtgoIncription).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.consteConnexion_auth).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.consteConnexion_auth).isEnabled = false
            findViewById<ConstraintLayout>(R.id.consteProgress_auth).visibility = View.VISIBLE
            Handler().postDelayed({
                findViewById<ConstraintLayout>(R.id.consteProgress_auth).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.consteInscription).isEnabled = true
                findViewById<ConstraintLayout>(R.id.consteInscription).visibility = View.VISIBLE
            },2000)
        }

        // Starting state: only the sign-up form is shown. It is set after the listeners are
        // attached, and the listeners do not depend on it.
        findViewById<ConstraintLayout>(R.id.consteProgress_auth).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.consteInscription).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.consteConnexion_auth).visibility =View.GONE
        findViewById<ConstraintLayout>(R.id.consteConnexion_auth).isEnabled = false
    }

    /**
     * Shrinks the view to 70% over 100 ms, then withEndAction starts the return to full size over
     * 50 ms, so one press takes about 150 ms.
     */
    fun  animateViewBtn(v: View){
        v.animate().scaleX(0.7f).scaleY(0.7f).setDuration(100).withEndAction {
            v.animate().scaleX(1f).scaleY(1f).setDuration(50).start()
        }.start()
    }
}
