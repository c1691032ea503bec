package com.zalvodex.liblio_tech

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    @Test
    fun browseListsEveryBook() {
        FirebaseDatabase.getInstance().reference.child("Books/b1").setValue(
            BookItem("b1", "Germinal", "Mines du Nord", "u9", "Zola", "Roman", "", "file:///tmp/g.pdf")
        )
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val start = Class.forName(launch.component!!.className) as Class<MainActivity>
        val activity = Robolectric.buildActivity(start, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerbook_main)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.getChildAt(0)
        assertEquals("Germinal", row.findViewById<TextView>(R.id.txtNameBook_item).text.toString())
        assertEquals("Categorie: Roman", row.findViewById<TextView>(R.id.txtCategorie_itembook).text.toString())
        assertEquals("Connexion", activity.findViewById<Toolbar>(R.id.menu_main).menu.findItem(R.id.itemMenu_deco).title.toString())
    }
}
