/*
 * Shows the shared book catalogue from the Firebase Realtime Database "Books" node and lets the
 * user narrow it by title search or by one category, with actions to read, download, delete and
 * send feedback. onCreate clears the shared lists and attaches a child listener. For each book,
 * that listener adds it to listBook, to listFilteredBook when it passes the current category, and
 * to listMyBook when the signed-in user wrote it; appliquerFiltre later rebuilds listFilteredBook
 * from listBook. A value listener on the user's own node fills isAdmin and currentUserData, which
 * sit in the companion object with the lists and currentBookUrl. Both listeners are kept in fields
 * and detached in onDestroy.
 */
package com.zalvodex.liblio_tech

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.HashMap
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Companion state lives as long as the process, not one activity, so a new MainActivity sees
     * the previous contents until onCreate clears them.
     */
    companion object{
        var menuItemDeco : MenuItem? = null
        /**
         * Holds only books whose authorId equals the signed-in uid; the "ma bibliothèque" menu
         * item rebuilds it from listBook just before opening BibliothequeActivity.
         */
        val listMyBook = mutableListOf<BookItem>()
        /**
         * Unfiltered set of every book the child listener has delivered since onCreate;
         * appliquerFiltre always filters from this list.
         */
        var listBook = mutableListOf<BookItem>()
        /**
         * The list the RecyclerView shows. It is cleared and refilled in place, never reassigned
         * here, so the object handed to AdapterBook at construction stays the one being changed.
         */
        var listFilteredBook = mutableListOf<BookItem>()

        /**
         * Set to the tapped book's fileUrl just before PDFActivity starts; the file location
         * travels through this shared field, not through Intent extras.
         */
        var currentBookUrl = ""

        /**
         * Stays as it is unless the user's userData has an isAdmin child; signing out resets it
         * and currentUserData.
         */
        var isAdmin = false
        var currentUserData : UsersData? = null
    }

    val auth = FirebaseAuth.getInstance()
    /**
     * Users are keyed by auth uid, books by their id; ref is the root, used for the contactUs and
     * reportBug nodes.
     */
    val refUser = FirebaseDatabase.getInstance().reference.child("Users")
    val refBooks = FirebaseDatabase.getInstance().reference.child("Books")

    val ref = FirebaseDatabase.getInstance().reference

    /**
     * Built with the shared listFilteredBook; its click listener is attached in onCreate.
     */
    var adapterBook = AdapterBook(listFilteredBook,this)

    /**
     * Empty means no category filter; otherwise it holds the exact category text picked in the
     * filter dialog, compared with == against each book's categorie.
     */
    var currentFiltre = ""

    // Kept so that onDestroy takes them off the database again
    var refCurrentUser : DatabaseReference? = null
    var userListener : ValueEventListener? = null
    var booksListener : ChildEventListener? = null




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The lists outlive this activity: start from empty ones, as the listener below adds every book again
        listBook.clear()
        listFilteredBook.clear()
        listMyBook.clear()

        title = ""

        val infoServer = tSystemInfoServer(this)

        infoServer.checkInfoServer()

        // Submitting a query filters by title, and clearing the box restores the category-only
        // view.
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object :SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {

                if (query == null){
                    appliquerFiltre("")
                }else appliquerFiltre(query.toString())

                // Returning false leaves the SearchView's own submit handling in place.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null){
                    // Only empty or null text refilters, so typing "ab" changes nothing until
                    // submit, while deleting back to "" resets the list at once.
                    if (newText.isEmpty()) appliquerFiltre("")
                }else appliquerFiltre("")
                return false
            }

        })




        adapterBook.listener = object : AdapterBook.OnClickBook{
            override fun onClickOpen(itemBook: BookItem) {

                currentBookUrl = itemBook.fileUrl

                // PDFActivity gets no extras; the URL is already in currentBookUrl from the line
                // above.
                val intent = Intent(this@MainActivity, PDFActivity::class.java)
                startActivity(intent)
            }

            override fun onClickDownload(itemBook: BookItem) {

                val diag = AlertDialog.Builder(this@MainActivity)
                    .setTitle("Telecharger cet livre")
                    .setIcon(R.drawable.iconsupload)
                    .setMessage("Voulez vous vraiment télécharger le livre :\n${itemBook.title} \nCategorie: ${itemBook.categorie}")
                    .setPositiveButton("Telecharger",DialogInterface.OnClickListener { dialog, which ->

                        val myWebLink = Intent(Intent.ACTION_VIEW)
                        // Downloading means handing fileUrl to an ACTION_VIEW intent for another
                        // app to handle; this activity stores no file.
                        myWebLink.data = Uri.parse(itemBook.fileUrl)
                        startActivity(myWebLink)

                    })
                    .setNegativeButton("Annuler"){ dialog, which ->  }
                    .create()

                diag.show()
            }

            override fun onClickDelete(itemBook: BookItem) {

                val diag = AlertDialog.Builder(this@MainActivity)
                    .setTitle("Supprimer")
                    .setIcon(R.drawable.iconsdelete)
                    .setMessage("Voulez vous vraiment supprimer ce livre ?")
                    .setPositiveButton("Supprimer",DialogInterface.OnClickListener { dialog, which ->

                        refBooks.child(itemBook.id)
                            .removeValue()
                            .addOnSuccessListener {
                                //delete book from this list
                                listMyBook.remove(itemBook)
                                listBook.remove(itemBook)
                                listFilteredBook.remove(itemBook)

                                adapterBook.notifyDataSetChanged()
                            }

                    })
                    .setNegativeButton("Annuler"){ dialog, which ->  }
                    .create()

                diag.show()

            }
        }






        // The category dialog: the confirm icon reads the checked radio button's text into
        // currentFiltre, and "Aucune" means no filter.
        findViewById<TextView>(R.id.txtAjouterFiltre).setOnClickListener {

            val view = LayoutInflater.from(this@MainActivity).inflate(R.layout.diag_filtrecategorie,null)
            val RbGroupe = view.findViewById<RadioGroup>(R.id.RbgroupeFiltre_diag)


            view.findViewById<ImageView>(R.id.btnConfirmFiltre_diag).setOnClickListener {

                val RbChecked = view.findViewById<RadioButton>(RbGroupe.checkedRadioButtonId)
                currentFiltre = RbChecked.text.toString()

                if (currentFiltre == "Aucune"){
                    currentFiltre = ""
                    findViewById<TextView>(R.id.txtAjouterFiltre).text = "Ajouter un filtre de categorie"
                }else{
                    findViewById<TextView>(R.id.txtAjouterFiltre).text = "Filtré avec la categorie : ${currentFiltre}"
                }

                // Empty input rebuilds by category alone, so any title search result on screen is
                // replaced.
                appliquerFiltre("")



            }



            val diag = AlertDialog.Builder(this@MainActivity)
                .setTitle("Ajouter votre filtre")
                .setView(view)
                .setPositiveButton("Finir") { dialog, which -> }
                .create()

            diag.show()


        }








        findViewById<RecyclerView>(R.id.recyclerbook_main).layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)

        findViewById<RecyclerView>(R.id.recyclerbook_main).adapter = adapterBook

        //get Info User
        if (auth.currentUser != null){
            val currentUser = auth.currentUser!!
            refCurrentUser = refUser.child(currentUser.uid)
            // A value listener fires with the current data and again on every change under this
            // user's node; it is kept so onDestroy can detach it.
            userListener = refCurrentUser!!
                .addValueEventListener(object : ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {

                        if (snapshot.exists()){
                            // Fields come from the nested userData child; a missing child becomes
                            // the text "null" through the string template.
                            val id = "${snapshot.child("userData").child("id").value}"
                            val name = "${snapshot.child("userData").child("name").value}"
                            val email = "${snapshot.child("userData").child("email").value}"
                            val password = "${snapshot.child("userData").child("password").value}"

                            if (snapshot.child("userData").child("isAdmin").exists()){
                                // toBoolean is true only for "true" in any letter case: a stored
                                // boolean true gives "true" and so true, while "yes" gives false.
                                isAdmin = "${snapshot.child("userData").child("isAdmin").value}".toBoolean()
                            }
                            currentUserData = UsersData(id, name, email, password)

                            // Refreshes the list once user data and isAdmin are known.
                            adapterBook.notifyDataSetChanged()


                        }



                    }

                    // On cancellation isAdmin and currentUserData keep their last values.
                    override fun onCancelled(error: DatabaseError) {

                    }

                })
        }




        // The menu_main toolbar becomes the action bar, which is where onCreateOptionsMenu
        // inflates main_menu.
        setSupportActionBar(findViewById(R.id.menu_main))



        // Called once for each existing book when attached and then for each book added later;
        // changes, removals and moves are ignored, so only deletions done through onClickDelete
        // leave the lists.
        booksListener = refBooks.addChildEventListener(object : ChildEventListener{
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {

                if (snapshot.exists()){

                    val id = "${snapshot.child("id").value}"
                    val title = "${snapshot.child("title").value}"
                    val description = "${snapshot.child("description").value}"
                    val authorId = "${snapshot.child("authorId").value}"
                    val authorName = "${snapshot.child("authorName").value}"
                    val imgUrl = "${snapshot.child("imgUrl").value}"
                    val fileUrl = "${snapshot.child("fileUrl").value}"
                    val categorie = "${snapshot.child("categorie").value}"

                    val Item = BookItem(id, title, description, authorId, authorName, categorie, imgUrl, fileUrl, true)

                    listBook.add(Item)

                    // Only the category is checked here, not a running title search. With
                    // currentFiltre "Roman", a "Roman" book appears at once, while a "Poésie" book
                    // stays only in listBook.
                    if (currentFiltre.isEmpty() || Item.categorie == currentFiltre){
                        listFilteredBook.add(Item)
                    }

                    // The uid goes through a string template, so while signed out it is compared
                    // as the text "null".
                    if (Item.authorId == "${auth.currentUser?.uid}"){
                        listMyBook.add(Item)
                    }

                    // The adapter is notified per book, so the first load refreshes once for every
                    // existing book.
                    adapterBook.notifyDataSetChanged()

                }

            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(error: DatabaseError) {
            }

        })


    }

    override fun onDestroy() {
        super.onDestroy()
        // Each detach runs only if that listener was attached; refCurrentUser stays null when
        // nobody was signed in.
        booksListener?.let { refBooks.removeEventListener(it) }
        userListener?.let { refCurrentUser?.removeEventListener(it) }
    }

    /**
     * Rebuilds listFilteredBook from listBook: empty input keeps books of the current category (or
     * all of them), and non-empty input keeps titles containing it, ignoring case.
     */
    fun appliquerFiltre(input:String){

        // Clearing first means a rebuild never leaves duplicates from an earlier filter.
        listFilteredBook.clear()

        if (input.isEmpty()){
            //on regarde juste les filtre de categorie
            for (bookItem in listBook){
                if (bookItem.categorie == currentFiltre || currentFiltre.isEmpty()){
                    listFilteredBook.add(bookItem)
                }
            }
        }else{
            listBook.forEach {bookItem ->

                if (bookItem.title.lowercase(Locale.getDefault()).contains(input.lowercase(Locale.getDefault()))){
                    listFilteredBook.add(bookItem)
                }
            }
        }

        adapterBook.notifyDataSetChanged()

    }



    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)

        // The sign-out item is kept in the companion; when nobody is signed in its label becomes
        // "Connexion", otherwise it keeps the label from the menu resource.
        menuItemDeco = menu?.findItem(R.id.itemMenu_deco)

        if (auth.currentUser == null){
            menuItemDeco?.title = "Connexion"
        }

        return true
    }

    /**
     * Always returns true, so every item counts as handled, ids not listed here included.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {


        when(item?.itemId){
            R.id.itemMenu_deco ->{
                if (auth.currentUser != null){
                    // Shared user state is reset before restarting, so the fresh MainActivity
                    // loads without the old user's admin flag or data.
                    auth.signOut()
                    isAdmin = false
                    currentUserData = null

                    startActivity(Intent(this,MainActivity::class.java))
                    // finish drops this instance; the new one runs onCreate, which clears and
                    // refills the shared lists.
                    finish()
                }else{
                    startActivity(Intent(this,AuthActivity::class.java))
                }
            }

            R.id.itemMenu_plus -> {
                // Adding a book needs an account, so signed-out users are sent to AuthActivity
                // first.
                if (auth.currentUser == null){
                    startActivity(Intent(this,AuthActivity::class.java))
                }else{
                    startActivity(Intent(this,AddBookActivity::class.java))
                }
            }

            R.id.itemMenu_maBibliothèque -> {
                listMyBook.clear()
                // Rebuilt from the full listBook against the current uid, so it matches the
                // account signed in at this moment.
                listMyBook.addAll(listBook.filter { it.authorId == "${auth.currentUser?.uid}" })
                startActivity(Intent(this,BibliothequeActivity::class.java))
            }

            R.id.itemMenu_contactus -> {

                // Contact and bug report share the diag_contact_report layout; only the hints and
                // the target node differ.
                val diagView = LayoutInflater.from(this).inflate(R.layout.diag_contact_report, null)

                val edTitle = diagView.findViewById<EditText>(R.id.edTitle_diagSend)
                    .apply {
                        hint = "Your message titlte"
                    }
                val edDescription = diagView.findViewById<EditText>(R.id.edDescription_diagSend)
                    .apply {
                        hint = "Your Message Description"
                    }

                diagView.findViewById<ImageView>(R.id.btnSend_daigsend).setOnClickListener {

                    animateView(it)

                    val map = HashMap<String, Any>()

                    map["Title"] = edTitle.text.toString()
                    map["Description"] = edDescription.text.toString()
                    // With no user data loaded, name and id are stored as the text "null".
                    map["userName"] = "${currentUserData?.name}"
                    map["userId"] = "${currentUserData?.id}"

                    val refcontactUs = ref.child("contactUs")
                    // push() makes a new unique key on the client, and refMessage is that same
                    // location, so each tap of send writes a separate message.
                    val refkey = ref.child("contactUs").push()
                    val refMessage = refcontactUs.child("${refkey.key}")

                    // Writes the four fields under the new key; the toasts report the server's
                    // answer.
                    refMessage.updateChildren(map)

                        .addOnSuccessListener {
                            Toast.makeText(this, "Message Sended", Toast.LENGTH_LONG).show()
                        }
                        .addOnFailureListener {
                            Toast.makeText(this, "Message not Sended", Toast.LENGTH_LONG).show()
                        }

                }

                // "Finish" only closes the dialog; the send icon leaves it open, so several
                // messages can be sent from one dialog.
                val diag = AlertDialog.Builder(this)
                    .setTitle("Contact Us")
                    .setView(diagView)
                    .setPositiveButton("Finish") { dialog, which -> }
                    .create()

                diag.show()



            }

            // Same flow as the contact dialog, but messages go under "reportBug".
            R.id.itemMenu_reportBug -> {

                val diagView = LayoutInflater.from(this).inflate(R.layout.diag_contact_report, null)

                val edTitle = diagView.findViewById<EditText>(R.id.edTitle_diagSend)
                    .apply {
                        hint = "Your Bug titlte"
                    }
                val edDescription = diagView.findViewById<EditText>(R.id.edDescription_diagSend)
                    .apply {
                        hint = "Your Bug Description"
                    }

                diagView.findViewById<ImageView>(R.id.btnSend_daigsend).setOnClickListener {

                    animateView(it)

                    val map = HashMap<String, Any>()

                    map["Title"] = edTitle.text.toString()
                    map["Description"] = edDescription.text.toString()
                    map["userName"] = "${currentUserData?.name}"
                    map["userId"] = "${currentUserData?.id}"


                    val refReportBug = ref.child("reportBug")
                    val refkey = ref.child("reportBug").push()
                    val refMessage = refReportBug.child("${refkey.key}")

                    refMessage.updateChildren(map)

                        .addOnSuccessListener {
                            Toast.makeText(this, "Message Sended", Toast.LENGTH_LONG).show()
                        }
                        .addOnFailureListener {
                            Toast.makeText(this, "Message not Sended", Toast.LENGTH_LONG).show()
                        }

                }

                val diag = AlertDialog.Builder(this)
                    .setTitle("Report Bug")
                    .setView(diagView)
                    .setPositiveButton("Finish") { dialog, which -> }
                    .create()

                diag.show()


            }

            R.id.itemMenu_privacypolitique -> {

                // The privacy text comes entirely from the diag_pp layout; nothing is read or
                // written.
                val diagView = LayoutInflater.from(this).inflate(R.layout.diag_pp, null)

                val diag = AlertDialog.Builder(this)
                    .setTitle("Privacy Politique")
                    .setView(diagView)
                    .setPositiveButton("Finish") { dialog, which -> }
                    .create()

                diag.show()

            }

        }

        return true
    }


    /**
     * Tap feedback: shrinks the view to 70% over 100 ms, then scales it back to full size with the
     * animator's default duration.
     */
    fun animateView(view: View){

        view.animate()
            .scaleX(0.7f)
            .scaleY(0.7f)
            .setDuration(100)
            .withEndAction {
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
            }

    }


}
