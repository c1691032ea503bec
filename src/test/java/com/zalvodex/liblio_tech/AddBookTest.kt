/*
 * Walks AddBookActivity's wizard one step at a time: name, category, PDF file, cover image,
 * description, then finish. Before each test, Emile is signed in, PickedContent is registered
 * under the authority picked, and the screen is opened from MainActivity's plus item; both
 * activities are kept in fields. Picker replies go back through receiveResult as content: URIs
 * served by PickedContent, so the app reads their bytes through that provider. Uploaded objects
 * land under firebase-storage in filesDir, which stored lists. The checks look at the step name,
 * field errors, toasts, dialogs, fileUrl and what is written under Books.
 */
package com.zalvodex.liblio_tech

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AddBookTest {
    private lateinit var main: MainActivity
    private lateinit var screen: AddBookActivity

    @Before
    fun openFromTheMenu() {
        Robolectric.setupContentProvider(PickedContent::class.java, "picked")
        signedInUser("Emile")
        main = start(MainActivity::class.java).get()
        main.clickMenu(R.id.itemMenu_plus)
        screen = start(AddBookActivity::class.java, shadowOf(main).nextStartedActivity).get()
    }

    private fun <T : View> find(id: Int): T = screen.findViewById(id)

    private fun next() {
        // idle(2000) runs step changes posted with a delay of up to 2000 ms before the next check.
        find<ImageView>(R.id.btnnextstep_addbook).performClick()
        idle(2000)
    }

    private fun nameAndCategory(name: String, categorie: String) {
        find<EditText>(R.id.ednamebook_addbook).setText(name)
        next()
        // Any categorie other than "Roman" checks the Science button.
        find<RadioButton>(when (categorie) { "Roman" -> R.id.rbRoman_addbook else -> R.id.rbScience_addbook }).isChecked = true
        next()
    }

    /** Taps the file panel, chooses PDF in the type dialog and lets the picker answer with uri. */
    private fun pickFile(uri: Uri) {
        find<ConstraintLayout>(R.id.constaddfile_addbook).performClick()
        // The dialog's PDF choice launches the picker for a result, which answerPicker then
        // answers.
        latestDialog().findViewById<TextView>(R.id.txtSelectPdf_diag).performClick()
        answerPicker(Intent.ACTION_GET_CONTENT, uri)
    }

    private fun answerPicker(action: String, uri: Uri) {
        // Takes the last request made for a result. Asserting its action catches the wrong picker:
        // ACTION_GET_CONTENT is used for files, ACTION_PICK for images.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        // The reply goes back with the request's own intent so the activity matches it to its
        // request. The result's data is the picked URI.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * listFiles returns null when the folder does not exist, and orEmpty turns that into an empty
     * list. So "no folder" and "empty folder" both mean nothing is stored.
     */
    private fun stored(folder: String) = File(screen.filesDir, "firebase-storage/$folder").listFiles().orEmpty().toList()

    private fun addBook(name: String, categorie: String, description: String) {
        nameAndCategory(name, categorie)
        pickFile(PickedContent.pick("$name.pdf", "application/pdf", ByteArray(40_000) { it.toByte() }))
        idle()
        // The file panel showing again means the file upload has finished.
        assertEquals(View.VISIBLE, find<ConstraintLayout>(R.id.constaddfile_addbook).visibility)
        next()
        find<ConstraintLayout>(R.id.consteaddimgbook_addbook).performClick()
        answerPicker(Intent.ACTION_PICK, PickedContent.pick("$name.png", "image/png", ByteArray(3_000)))
        idle()
        // The bar reaching 100 shows the image upload completed before the test moves on.
        assertEquals(100, find<ProgressBar>(R.id.progressUploading_addbook).progress)
        next()
        find<EditText>(R.id.eddescriptionbook_addbook).setText(description)
        find<ImageView>(R.id.btnfinish_addbook).performClick()
        idle()
    }

    @Test
    fun twoBooksGoThroughEveryStepIntoTheCatalogueAndTheShelf() {
        addBook("Germinal", "Roman", "Les mines")
        assertTrue(screen.isFinishing)
        assertEquals("New Book Added Thanks", ShadowToast.getTextOfLatestToast())
        // Started without an intent, unlike the first screen, which was opened from the menu.
        screen = start(AddBookActivity::class.java).get()
        addBook("Cosmos", "Science", "Les astres")
        idle()
        val books = read("Books")
        // Books are stored under generated keys the test cannot know, so Germinal is found by its
        // title.
        val germinal = (books.value as Map<*, *>).keys.map { books.child(it as String) }
            .first { it.child("title").value == "Germinal" }
        // Each book's id field repeats its own key.
        assertEquals(germinal.key, germinal.child("id").value)
        assertEquals("Les mines", germinal.child("description").value)
        assertEquals("Roman", germinal.child("categorie").value)
        assertEquals("Emile", germinal.child("authorName").value)
        val fileUrl = germinal.child("fileUrl").value as String
        // fileUrl is a file URI pointing at the stored copy. Its length matching the 40000 bytes
        // picked shows the whole file was copied.
        assertEquals(40_000L, File(Uri.parse(fileUrl).path!!).length())
        assertTrue(File(Uri.parse(germinal.child("imgUrl").value as String).path!!).isFile)
        // main, still alive from @Before, lists both new books in the order they were added.
        assertEquals(listOf("Germinal", "Cosmos"), main.titles())
        // listMyBook is static; it holds the signed-in user's books, 2 after two adds.
        assertEquals(2, MainActivity.listMyBook.size)
    }

    @Test
    fun emptyNameStopsAtTheNameStep() {
        // With the name left empty, next sets the field error and the step stays "name".
        next()
        assertEquals("Book Name is Empty", find<EditText>(R.id.ednamebook_addbook).error)
        assertEquals("name", screen.step)
    }

    @Test
    fun categoryStepNeedsAChoice() {
        find<EditText>(R.id.ednamebook_addbook).setText("Germinal")
        next()
        // The second next comes with no category checked, so the step stays "categorie" and a
        // toast asks for a choice.
        next()
        assertEquals("Choissez une categorie", ShadowToast.getTextOfLatestToast())
        assertEquals("categorie", screen.step)
    }

    @Test
    fun emptyDescriptionIsToldAndFinishStaysUsable() {
        // An empty description gets a field error, the finish button stays enabled and nothing is
        // written under Books.
        addBook("Germinal", "Roman", "")
        assertEquals("Book description is Empty", find<EditText>(R.id.eddescriptionbook_addbook).error)
        assertTrue(find<ImageView>(R.id.btnfinish_addbook).isEnabled)
        assertFalse(read("Books").exists())
    }

    @Test
    fun refusedSaveShowsTheErrorAndFinishCanBeTappedAgain() {
        // Refusing Books makes the final save fail, so the description panel stays up with finish
        // enabled.
        FirebaseDatabase.getInstance().refused += "Books"
        addBook("Germinal", "Roman", "Les mines")
        assertTrue(latestDialog().isShowing)
        assertEquals(View.VISIBLE, find<ConstraintLayout>(R.id.constedescription_addbook).visibility)
        assertTrue(find<ImageView>(R.id.btnfinish_addbook).isEnabled)
        assertFalse(read("Books").exists())
    }

    @Test
    fun backStepsFromCategoryToNameAndFromFileToCategory() {
        // The back button is hidden on the name step and shown from the category step on.
        val back = find<ImageView>(R.id.btnbackstep_addbook)
        find<EditText>(R.id.ednamebook_addbook).setText("Germinal")
        next()
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        idle(2000)
        assertEquals("name", screen.step)
        assertEquals(View.GONE, back.visibility)
        nameAndCategory("Germinal", "Roman")
        assertEquals("addfile", screen.step)
        back.performClick()
        idle(2000)
        assertEquals("categorie", screen.step)
        assertEquals(View.VISIBLE, find<View>(R.id.constCategorie_addbook).visibility)
        assertEquals(View.VISIBLE, back.visibility)
        assertTrue(back.isEnabled)
    }

    @Test
    fun cancelledUploadLeavesNoObjectAndNoFileUrl() {
        nameAndCategory("Germinal", "Roman")
        // No idle between picking and cancelling, so the upload is still running when cancel is
        // tapped.
        pickFile(PickedContent.pick("g.pdf", "application/pdf", ByteArray(40_000)))
        find<TextView>(R.id.txtCancelUpload).performClick()
        // Confirming the cancel dialog must leave an empty fileUrl and no stored object.
        confirmLatestDialog()
        idle()
        assertEquals("", screen.fileUrl)
        assertTrue(stored("BooksFile").isEmpty())
        assertEquals(View.VISIBLE, find<ConstraintLayout>(R.id.constaddfile_addbook).visibility)
        assertEquals(View.GONE, find<ConstraintLayout>(R.id.consteUploading).visibility)
    }

    @Test
    fun secondPickReplacesTheFirstFile() {
        nameAndCategory("Germinal", "Roman")
        pickFile(PickedContent.pick("a.pdf", "application/pdf", ByteArray(10)))
        idle()
        val first = screen.fileUrl
        pickFile(PickedContent.pick("b.pdf", "application/pdf", ByteArray(20)))
        idle()
        assertNotEquals(first, screen.fileUrl)
        // Exactly one object is left under BooksFile, and it is named after the second URL's path,
        // so the first upload was removed.
        assertEquals(listOf(File(Uri.parse(screen.fileUrl).path!!).name), stored("BooksFile").map { it.name })
    }

    @Test
    fun unreadablePickShowsTheErrorAndTheFilePanelAgain() {
        nameAndCategory("Germinal", "Roman")
        // Null bytes make PickedContent.openFile throw FileNotFoundException, which is how the app
        // sees a pick it cannot read.
        pickFile(PickedContent.pick("gone.pdf", "application/pdf", null))
        idle()
        assertTrue(latestDialog().isShowing)
        assertEquals(View.VISIBLE, find<ConstraintLayout>(R.id.constaddfile_addbook).visibility)
        assertEquals("", screen.fileUrl)
        assertTrue(stored("BooksFile").isEmpty())
    }
}
