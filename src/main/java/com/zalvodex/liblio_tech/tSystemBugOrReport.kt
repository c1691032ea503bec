/*
 * Shows one dialog for sending a bug report or a contact message, and writes each submission as a
 * new child under the database reference the caller passes. The layout is inflated once and
 * wrapped in a single AlertDialog, so both entry methods reuse the same two text fields and send
 * button. Each call rewrites their hints, replaces the button's click listener and then shows the
 * dialog.
 */
package com.zalvodex.liblio_tech

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.google.firebase.database.DatabaseReference

import java.util.HashMap

class tSystemBugOrReport(var context: Context,layoutId : Int,var userId : String) {
    /**
     * Inflated without a parent so it can be handed to the dialog builder as its content view.
     */
    val v = LayoutInflater.from(context).inflate(layoutId, null)
    var title = ""
    /**
     * Built while title is still empty, and each entry method sets the real title afterwards; the
     * "Finir" button has an empty handler, so pressing it only dismisses the dialog.
     */
    val diag : AlertDialog = AlertDialog.Builder(context).setTitle(title).setView(v).setPositiveButton("Finir") { _, _ -> }.create()
    @SuppressLint("ShowToast")
    public fun createReport(mref: DatabaseReference){
        title= "Signaler un Bug"
        diag.setTitle(title)
        val edtitlediag = v.findViewById<EditText>(R.id.edtitle_diagtsys)
        edtitlediag.hint = "Titre du Bug"
        val edmsgdiag = v.findViewById<EditText>(R.id.edmessage_diagtsys)
        edmsgdiag.hint = "Description du Bug"
        val btnsend = v.findViewById<Button>(R.id.btnsend_diagtsys)
        // Setting a listener replaces any one set by an earlier call on this instance, so a send
        // always goes to the reference given to the most recent entry method.
        btnsend.setOnClickListener {
            var map = HashMap<String,Any>()
            map["title"] = edtitlediag.text.toString()
            map["description"] = edmsgdiag.text.toString()
            map["userId"] = userId
            // push() generates a new unique child key on each click, so every send creates a
            // separate entry rather than overwriting one; the fields are not checked, so empty
            // text is stored as empty strings.
            val key = mref.push().key.toString()
            mref.child(key).updateChildren(map).addOnSuccessListener {
                Toast.makeText(context,"Message envoyé",Toast.LENGTH_LONG).apply {
                    setGravity(Gravity.CENTER, 0, 0)
                }.show()
                // Fields are cleared only after a successful write, so after a failure the user
                // can press send again with the same text.
                edtitlediag.setText("")
                edmsgdiag.setText("")
            }.addOnFailureListener {
                Toast.makeText(context,"Erreur !",Toast.LENGTH_LONG).apply {
                    setGravity(Gravity.CENTER, 0, 0)
                }.show()
            }
        }
        diag.show()
    }

    @SuppressLint("ShowToast")
    public fun createContact(mref: DatabaseReference) {
        title = "Contactez nous"
        val edtitlediag = v.findViewById<EditText>(R.id.edtitle_diagtsys)
        edtitlediag.hint = "Titre du Message"
        val edmsgdiag = v.findViewById<EditText>(R.id.edmessage_diagtsys)
        edmsgdiag.hint = "Description du Message (il est conseillé de laissé sont contact en description)"
        val btnsend = v.findViewById<Button>(R.id.btnsend_diagtsys)
        // Same write as in createReport; only the hints and the dialog title differ between the
        // two methods.
        btnsend.setOnClickListener {
            var map = HashMap<String,Any>()
            map["title"] = edtitlediag.text.toString()
            map["description"] = edmsgdiag.text.toString()
            map["userId"] = userId
            val key = mref.push().key.toString()
            mref.child(key).updateChildren(map).addOnSuccessListener {
                Toast.makeText(context,"Message envoyé",Toast.LENGTH_LONG).apply {
                    setGravity(Gravity.CENTER, 0, 0)
                }.show()
                edtitlediag.setText("")
                edmsgdiag.setText("")
            }.addOnFailureListener {
                Toast.makeText(context,"Erreur !",Toast.LENGTH_LONG).apply {
                    setGravity(Gravity.CENTER, 0, 0)
                }.show()
            }
        }
        diag.setTitle(title)
        diag.show()
    }

}
