/*
 * Reads a configuration node named InfoServer from the Firebase database to decide whether this
 * build must be updated or the app is disabled, and blocks the user with a dialog in either case.
 * checkInfoServer registers a listener that fires on every change of that node, updates the public
 * flags and phone fields, and opens the matching dialog. putInfoServer writes default values into
 * the same node. Neither dialog can be cancelled, and each reopens itself from its button.
 */
package com.zalvodex.liblio_tech

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.HashMap

class tSystemInfoServer(var context : Context){
    val mref: DatabaseReference = FirebaseDatabase.getInstance().reference.child("InfoServer")
    /**
     * Version of this build, compared against the server's minVersion: with minVersion 2, 2 > 1
     * and the update dialog appears; with 1 it does not.
     */
    val currentVersion : Int = 1
    /**
     * Stays true until the first snapshot arrives, so callers that read it earlier see the app as
     * available.
     */
    public var appIsAvailable : Boolean = true
    var appNeedUpdate : Boolean = false
    var premuimPhone : String = ""
    var adminPhone : String = ""

    public fun putInfoServer(){
        val map = HashMap<String,Any>()
        map["minVersion"] = 1
        map["isAvailable"] = true
        map["adminPhone"] = "+000000000000"
        map["premuimPhone"] = "+229 000 000 0"
        // updateChildren merges these keys into the node and leaves any other children untouched.
        mref.updateChildren(map)
    }
    public fun checkInfoServer(){
        // The listener stays registered, so onDataChange runs once with the current data and again
        // on every later change, and each run can open another dialog.
        mref.addValueEventListener(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                if(snapshot.exists()){
                    premuimPhone = snapshot.child("premuimPhone").value.toString()
                    // A minVersion that is missing or is not an integer makes toInt() throw
                    // NumberFormatException inside the callback.
                    if(snapshot.child("minVersion").value.toString().toInt()> currentVersion){
                        appNeedUpdate = true
                        UpdateNeeded()
                    }else{
                        appNeedUpdate = false
                    }
                    // toBoolean() is true only for the text "true" (ignoring case), so a missing
                    // isAvailable, read as "null", counts as disabled.
                    if(!snapshot.child("isAvailable").value.toString().toBoolean()){
                        appIsAvailable = false
                        adminPhone  = snapshot.child("adminPhone").value.toString()
                        appIsNotAvaible(adminPhone)
                    }else{
                        appIsAvailable = true
                    }
                }
            }
            // Errors are ignored, leaving the flags and phone fields at their last values.
            override fun onCancelled(error: DatabaseError) {

            }
        })
    }

    private fun UpdateNeeded(){
        if(appNeedUpdate){
            val diag = AlertDialog.Builder(context).setTitle("Mise a jour requise")
            diag.setMessage("Cet Application a besoin d'être mise a jours")
            // Pressing the button dismisses this dialog, so the handler calls UpdateNeeded again
            // after opening the store to build a fresh dialog.
            diag.setPositiveButton("Mettre a jour",{d,p ->
                try {
                    // Tries the store app's market: link first; if no activity can handle it, the
                    // catch opens the web page for the same package instead.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
                } catch (e: ActivityNotFoundException) {
                    context.startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=${context.packageName}")
                    ))
                }
                // Show the dialog again so the update prompt stays on screen
                UpdateNeeded()
            })
            diag.setCancelable(false)
            diag.create().show()
        }
    }
    private fun appIsNotAvaible(adminPhone : String){
        if(!appIsAvailable){
            val diag = AlertDialog.Builder(context).setTitle("Desactivé")
            diag.setMessage("Cet Application a été desactivé \nVeuillez contacté l'administrateur: \nWhatsapp: $adminPhone")
            // The dialog reappears only while appIsAvailable is false; once a snapshot sets it
            // back to true, this call shows nothing.
            diag.setPositiveButton("Ok",{d,p ->
              // Show the dialog again while the app stays disabled
              appIsNotAvaible(adminPhone)
            })
            diag.setCancelable(false)
            diag.create().show()
        }
    }
}
