/*
 * Shows a list of books in a RecyclerView, filling each row with title, category, description and
 * a cover image loaded by Glide. Taps on the download and open icons play a short shrink animation
 * and pass the row's book to the listener, and the delete icon does so only on rows the signed-in
 * user may delete. The adapter itself deletes, opens and downloads nothing; all of that is left to
 * whoever sets the listener.
 */
package com.zalvodex.liblio_tech

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth

class AdapterBook(var listrec: List<BookItem>, var context: Context): RecyclerView.Adapter<AdapterBook.ViewHolder>() {
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Stays null until a caller sets it; while it is null, taps on any row's buttons do nothing
     * beyond the animation.
     */
    var listener: OnClickBook? = null

    /**
     * Looks up the row's views once when the row is created, so binding a recycled row only sets
     * values.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtTitle: TextView = itemView.findViewById(R.id.txtNameBook_item)
        val txtCategorie: TextView = itemView.findViewById(R.id.txtCategorie_itembook)
        val txtDescription: TextView = itemView.findViewById(R.id.txtDescription_itembook)
        val imgBook: ImageView = itemView.findViewById(R.id.imgBook_item)
        val btnBookDownload: ImageView = itemView.findViewById(R.id.btndownload_itembook)
        val btnBookOpen: ImageView = itemView.findViewById(R.id.btnopen_itembook)
        val btnDelete: ImageView = itemView.findViewById(R.id.btndelete_itembook)
    }

    interface OnClickBook{
        fun onClickDelete(itemBook: BookItem)
        fun onClickOpen(itemBook: BookItem)
        fun onClickDownload(itemBook: BookItem)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row to its parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.itembook,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
      return listrec.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.txtTitle.text = listrec[position].title
        holder.txtCategorie.text = "Categorie: " +listrec[position].categorie
        holder.txtDescription.text = "Description: " +listrec[position].description
        // Cancels any image load still running for a recycled row, so an older book's cover cannot
        // land on this book.
        Glide.clear(holder.imgBook)
        Glide.with(context).load(listrec[position].imgUrl).into(holder.imgBook)
        holder.btnBookDownload.setOnClickListener {
            // Effectuer l'action de téléchargement
            animateView(holder.btnBookDownload)
            listener?.onClickDownload(listrec[position])
        }
        holder.btnBookOpen.setOnClickListener {
            animateView(holder.btnBookOpen)
            listener?.onClickOpen(listrec[position])
        }
        val currentUser = auth.currentUser
        // Only the book's author or an admin may delete it
        if (currentUser?.uid.toString().equals(listrec[position].authorId)|| MainActivity.isAdmin){
            holder.btnDelete.setEnabled(true)
            holder.btnDelete.setVisibility(View.VISIBLE)
            holder.btnDelete.setOnClickListener {
                listener?.onClickDelete(listrec[position])
            }
        }else{
            // A recycled row may have shown the button for an earlier book
            holder.btnDelete.setEnabled(false)
            holder.btnDelete.setVisibility(View.GONE)
        }

    }
    /**
     * Shrinks the view to 70% over 100 ms, then scales it back to full size in a second animation
     * started when the first ends.
     */
    private fun animateView(view: View) {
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
