/*
 * Covers the menu dialogs that send messages, the privacy dialog, the server-info checks
 * MainActivity makes when it starts, and the tSystemBugOrReport helper. records reads a node and
 * returns its children, whose generated keys the test does not know. The server-info tests seed
 * InfoServer before starting MainActivity and then look at the alert it shows, if any.
 */
package com.zalvodex.liblio_tech

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private fun records(node: String): List<DataSnapshot> {
        val all = read(node)
        // as? with orEmpty gives an empty list when the node is missing or is not a map.
        return (all.value as? Map<*, *>).orEmpty().keys.map { all.child(it as String) }
    }

    @Test
    fun contactUsAndReportBugEachWriteARecordPerSend() {
        val uid = signedInUser("Emile")
        val main = start(MainActivity::class.java).get()
        // The same steps run for both items; each writes under its own node.
        for ((item, node) in listOf(R.id.itemMenu_contactus to "contactUs", R.id.itemMenu_reportBug to "reportBug")) {
            main.clickMenu(item)
            val dialog = latestDialog()
            dialog.findViewById<EditText>(R.id.edTitle_diagSend).setText("Titre $node")
            dialog.findViewById<EditText>(R.id.edDescription_diagSend).setText("Texte")
            dialog.findViewById<ImageView>(R.id.btnSend_daigsend).performClick()
            idle()
            // single fails when there is no record or more than one, so exactly one send has been
            // written.
            val record = records(node).single()
            assertEquals("Titre $node", record.child("Title").value)
            assertEquals("Texte", record.child("Description").value)
            assertEquals("Emile", record.child("userName").value)
            assertEquals(uid, record.child("userId").value)
            assertEquals("Message Sended", ShadowToast.getTextOfLatestToast())
            // Sending again from the same open dialog adds a second record instead of overwriting
            // the first.
            dialog.findViewById<ImageView>(R.id.btnSend_daigsend).performClick()
            idle()
            assertEquals(2, records(node).size)
        }
    }

    @Test
    fun privacyPolicyOpensItsDialog() {
        val main = start(MainActivity::class.java).get()
        main.clickMenu(R.id.itemMenu_privacypolitique)
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Privacy Politique", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
    }

    @Test
    fun publishedServerInfoLetsTheAppStartWithoutDialog() {
        // putInfoServer writes InfoServer with minVersion 1, isAvailable true and both phone
        // fields, which the checks below read back.
        tSystemInfoServer(org.robolectric.RuntimeEnvironment.getApplication()).putInfoServer()
        start(MainActivity::class.java)
        val info = read("InfoServer")
        assertEquals("1", info.child("minVersion").value.toString())
        assertEquals("true", info.child("isAvailable").value.toString())
        assertTrue(info.child("adminPhone").exists() && info.child("premuimPhone").exists())
        // Null means no alert dialog was shown at all while MainActivity started.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun newerMinVersionAsksForTheStorePage() {
        // A minVersion of 2, unlike the 1 that putInfoServer writes, makes the start show the
        // update-required dialog.
        db.child("InfoServer").updateChildren(mapOf("minVersion" to 2, "isAvailable" to true))
        val main = start(MainActivity::class.java).get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Mise a jour requise", shadowOf(dialog).title.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button opens the store page for this package through a market: URI.
        assertEquals("market://details?id=com.zalvodex.liblio_tech", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun disabledAppShowsTheAdminPhone() {
        // isAvailable false brings up the Desactivé dialog, whose message includes the adminPhone
        // value.
        db.child("InfoServer").updateChildren(mapOf("minVersion" to 1, "isAvailable" to false, "adminPhone" to "+229 11"))
        start(MainActivity::class.java)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Desactivé", dialog.title.toString())
        assertTrue(dialog.message.toString().contains("+229 11"))
    }

    @Test
    fun helperDialogsWriteTheirRecordAndClearTheFields() {
        val main = start(MainActivity::class.java).get()
        // The helper is built with the dialog layout and user id u7. The id is copied into every
        // record it writes.
        val helper = tSystemBugOrReport(main, R.layout.diag_tsystem, "u7")
        // Both creation methods take the database node to write to, so each runs against its own
        // node here.
        for ((node, open) in listOf<Pair<String, (com.google.firebase.database.DatabaseReference) -> Unit>>(
            "bugs" to helper::createReport, "contacts" to helper::createContact)) {
            open(db.child(node))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            val title = dialog.findViewById<EditText>(R.id.edtitle_diagtsys).apply { setText("Titre") }
            val message = dialog.findViewById<EditText>(R.id.edmessage_diagtsys).apply { setText("Texte") }
            dialog.findViewById<Button>(R.id.btnsend_diagtsys).performClick()
            idle()
            val record = records(node).single()
            assertEquals("Titre", record.child("title").value)
            assertEquals("Texte", record.child("description").value)
            assertEquals("u7", record.child("userId").value)
            // Both fields must be empty after sending, so their joined text is "".
            assertEquals("", title.text.toString() + message.text.toString())
        }
    }
}
