package com.zalvodex.liblio_tech

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SearchView
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    private fun books() {
        putBook("b1", "Germinal", "Roman", "u9")
        putBook("b2", "Cosmos", "Science", "u9")
        putBook("b3", "Nana", "Roman", "u8")
    }

    @Test
    fun browseListsEveryBookFromTheLauncher() {
        books()
        val app = RuntimeEnvironment.getApplication()
        // Starting from the launch intent checks that MainActivity is the activity the package
        // launches. Its class is loaded from the intent's component name.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = start(Class.forName(launch.component!!.className) as Class<MainActivity>, launch).get()
        assertEquals(listOf("Germinal", "Cosmos", "Nana"), activity.titles())
        // Index 1 is Cosmos, the second book written by books().
        val row = activity.rows(R.id.recyclerbook_main)[1]
        assertEquals("Categorie: Science", row.findViewById<TextView>(R.id.txtCategorie_itembook).text.toString())
        // putBook always sets the description to "About <title>".
        assertEquals("Description: About Cosmos", row.findViewById<TextView>(R.id.txtDescription_itembook).text.toString())
        assertEquals("Connexion", activity.menuItem(R.id.itemMenu_deco).title.toString())
    }

    @Test
    fun searchKeepsMatchingTitlesAndClearingListsAll() {
        books()
        val activity = start(MainActivity::class.java).get()
        val search = activity.findViewById<SearchView>(R.id.searchView)
        // "GERM" still matching "Germinal" shows the search ignores case.
        search.setQuery("GERM", true)
        assertEquals(listOf("Germinal"), activity.titles())
        // Clearing the query lists all 3 books again.
        search.setQuery("", false)
        assertEquals(3, activity.titles().size)
    }

    @Test
    fun categoryFilterKeepsOneCategoryAndAucuneClearsIt() {
        books()
        val activity = start(MainActivity::class.java).get()
        val label = activity.findViewById<TextView>(R.id.txtAjouterFiltre)
        // Opens the filter dialog, checks the radio button whose text equals categorie and
        // confirms. first throws if no button has that text.
        fun filter(categorie: String) {
            label.performClick()
            val dialog = latestDialog()
            val group = dialog.findViewById<RadioGroup>(R.id.RbgroupeFiltre_diag)
            (0 until group.childCount).map { group.getChildAt(it) as RadioButton }
                .first { it.text == categorie }.isChecked = true
            dialog.findViewById<ImageView>(R.id.btnConfirmFiltre_diag).performClick()
        }
        filter("Roman")
        assertEquals(listOf("Germinal", "Nana"), activity.titles())
        assertEquals("Filtré avec la categorie : Roman", label.text.toString())
        // "Aucune" removes the filter and puts the label back to its default text.
        filter("Aucune")
        assertEquals(3, activity.titles().size)
        assertEquals("Ajouter un filtre de categorie", label.text.toString())
    }

    @Test
    fun openShowsTheBookInTheReader() {
        books()
        val activity = start(MainActivity::class.java).get()
        activity.rows(R.id.recyclerbook_main)[0].findViewById<ImageView>(R.id.btnopen_itembook).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PDFActivity::class.java.name, intent.component!!.className)
        val reader = start(PDFActivity::class.java, intent).get()
        val url = shadowOf(reader.findViewById<WebView>(R.id.WV)).lastLoadedUrl
        // The URL is also passed as the failure message. The reader loads a page whose url=
        // parameter carries b1's fileUrl.
        assertTrue(url, url.contains("url=file:///books/b1.pdf"))
    }

    @Test
    fun downloadAsksThenViewsTheFile() {
        books()
        val activity = start(MainActivity::class.java).get()
        activity.rows(R.id.recyclerbook_main)[1].findViewById<ImageView>(R.id.btndownload_itembook).performClick()
        // Download first asks for confirmation. Only after the positive button is ACTION_VIEW
        // started on the file URL.
        confirmLatestDialog()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("file:///books/b2.pdf", intent.dataString)
    }

    @Test
    fun authorDeletesOwnBook() {
        // Emile is the author of b1 only. b3 belongs to u8.
        val uid = signedInUser("Emile")
        putBook("b1", "Germinal", "Roman", uid)
        putBook("b3", "Nana", "Roman", "u8")
        val activity = start(MainActivity::class.java).get()
        val rows = activity.rows(R.id.recyclerbook_main)
        // Rows follow the write order b1, b3. b3's row has no delete button because Emile is not
        // its author.
        assertEquals(View.GONE, rows[1].findViewById<ImageView>(R.id.btndelete_itembook).visibility)
        val delete = rows[0].findViewById<ImageView>(R.id.btndelete_itembook)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        confirmLatestDialog()
        assertFalse(read("Books/b1").exists())
        assertEquals(listOf("Nana"), activity.titles())
        // the row that showed the deleted book now shows another author's
        assertEquals(View.GONE, activity.rows(R.id.recyclerbook_main)[0].findViewById<ImageView>(R.id.btndelete_itembook).visibility)
    }

    @Test
    fun deleteShowsForAnAdminOnly() {
        putBook("b3", "Nana", "Roman", "u8")
        val uid = signedInUser("Alice")
        val activity = start(MainActivity::class.java).get()
        // A lambda, so each call lays the list out again and returns the row as bound after the
        // admin change.
        val button = { activity.rows(R.id.recyclerbook_main)[0].findViewById<ImageView>(R.id.btndelete_itembook) }
        assertEquals(View.GONE, button().visibility)
        // Alice becomes admin while the screen is open. After idle the row is rebound and shows an
        // enabled delete button.
        db.child("Users/$uid/userData/isAdmin").setValue(true)
        idle()
        assertEquals(View.VISIBLE, button().visibility)
        assertTrue(button().isEnabled)
    }

    @Test
    fun shelfListsOnlyTheSignedInUsersBooks() {
        val uid = signedInUser("Emile")
        FirebaseAuth.getInstance().signOut()
        putBook("b1", "Germinal", "Roman", uid)
        putBook("b3", "Nana", "Roman", "u8")
        val main = start(MainActivity::class.java).get()
        FirebaseAuth.getInstance().signInWithEmailAndPassword("emile@mail.com", "secret1")
        main.clickMenu(R.id.itemMenu_maBibliothèque)
        val shelf = start(BibliothequeActivity::class.java, shadowOf(main).nextStartedActivity).get()
        // The shelf lists only b1, Emile's book, and not u8's Nana.
        assertEquals(listOf("Germinal"), shelf.titles(R.id.recyclerbook_bibliootehque))
        shelf.rows(R.id.recyclerbook_bibliootehque)[0].findViewById<ImageView>(R.id.btnopen_itembook).performClick()
        assertEquals(PDFActivity::class.java.name, shadowOf(shelf).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachBookIsListedOnceAfterSignOutRestart() {
        // Emile is signed in, so the deco item signs out and starts a new MainActivity.
        signedInUser("Emile")
        books()
        val first = start(MainActivity::class.java)
        first.get().clickMenu(R.id.itemMenu_deco)
        val second = start(MainActivity::class.java, shadowOf(first.get()).nextStartedActivity)
        // The first screen is destroyed before Candide is added, so only the second one is
        // listening. Each book must appear once, and the static listBook must hold 4 entries, not
        // duplicates.
        first.pause().stop().destroy()
        putBook("b4", "Candide", "Roman", "u8")
        idle()
        assertEquals(listOf("Germinal", "Cosmos", "Nana", "Candide"), second.get().titles())
        assertEquals(4, MainActivity.listBook.size)
    }
}
