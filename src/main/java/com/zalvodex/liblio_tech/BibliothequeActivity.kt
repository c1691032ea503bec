/*
 * Shows the user's books from MainActivity.listMyBook in a vertical list and handles each row's
 * download, open and delete actions. Download asks for confirmation, then passes the file URL to
 * another app through a view intent. Open stores the URL in MainActivity.currentBookUrl for
 * PDFActivity to read. Delete removes the book's node from the Realtime Database and, only after
 * that succeeds, drops it from the three lists held in MainActivity.
 */
package com.zalvodex.liblio_tech

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class BibliothequeActivity : AppCompatActivity() {
    /**
     * Built when the activity object is constructed, before onCreate, so MainActivity.listMyBook
     * must already exist at that point.
     */
    var adapterMyBook= AdapterBook(MainActivity.listMyBook,this)
    /**
     * Each book is stored under this node with its id as the child key, which onClickDelete uses
     * to find it.
     */
    val refBooks: DatabaseReference =FirebaseDatabase.getInstance().reference.child("Books")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bibliotheque)
        setSupportActionBar(findViewById<Toolbar>(R.id.menu_mainBbliotheque))
        setTitle("")

        // The listener is set here, before the adapter is attached to the list further down.
        adapterMyBook.listener = object : AdapterBook.OnClickBook{
            override fun onClickDownload(itemBook: BookItem) {
                AlertDialog.Builder(this@BibliothequeActivity)
                    .setTitle("Telecharger cet livre")
                    .setIcon(R.drawable.iconsupload)
                    .setMessage("Voulez vou vraiment télécharger le livre :\n"+itemBook.title+" \nCategorie: "+itemBook.categorie)
                    .setPositiveButton("Telecharger",{d,i->
                        val intent= Intent(Intent.ACTION_VIEW)
                        // The URL's scheme decides which installed app can handle the view intent.
                        intent.data = Uri.parse(itemBook.fileUrl)
                        startActivity(intent)
                    })
                    .setNegativeButton("Annuler",{d,i->

                    })
                    .create().show()
            }

            override fun onClickOpen(itemBook: BookItem) {
                // PDFActivity reads this shared field in its onCreate, so it has to be set before
                // startActivity.
                MainActivity.currentBookUrl = itemBook.fileUrl
                startActivity(Intent(this@BibliothequeActivity, PDFActivity::class.java))
            }

            override fun onClickDelete(itemBook: BookItem) {
                AlertDialog.Builder(this@BibliothequeActivity)
                    .setTitle("Supprimer")
                    .setIcon(R.drawable.iconsdelete)
                    .setMessage("Voulez vous vraiment supprimer cet livre ?")
                    .setPositiveButton("Supprimer",{d,i->
                        // Drop the book from every local list once the database removal succeeds
                        refBooks.child(itemBook.id).removeValue().addOnSuccessListener {
                            // BookItem is a data class, so remove matches the first element whose
                            // every property equals itemBook, not just the one with the same id.
                            MainActivity.listMyBook.remove(itemBook)
                            MainActivity.listBook.remove(itemBook)
                            MainActivity.listFilteredBook.remove(itemBook)
                            // The whole list is refreshed because the removed row's position is
                            // not tracked.
                            adapterMyBook.notifyDataSetChanged()
                        }
                    })
                    .setNegativeButton("Annuler",{d,i->

                    })
                    .create().show()
            }

        }
        findViewById<RecyclerView>(R.id.recyclerbook_bibliootehque).adapter=adapterMyBook
        findViewById<RecyclerView>(R.id.recyclerbook_bibliootehque).layoutManager=
            LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
    }
}
