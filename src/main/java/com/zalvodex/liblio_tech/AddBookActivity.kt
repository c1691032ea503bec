/*
 * Runs a step-by-step form for adding a book, where each take* method records the current step in
 * step, hides the progress panel and shows one input panel. resetScreen has to run before any
 * panel is shown, because it hides every panel and disables the next, back and finish buttons.
 * Files and cover images come back from system pickers through onActivityResult. They are then
 * uploaded to Firebase Storage under a name built from the current time and the MIME-derived
 * extension. The shared uploading panel replaces the input panel during an upload, and the failure
 * and cancel listeners swap the input panel back with a "failed" image.
 */
package com.zalvodex.liblio_tech

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView

import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.StorageTask
import com.google.firebase.storage.UploadTask

class AddBookActivity : AppCompatActivity() {
    /**
     * Set from the picker result in onActivityResult and read by uploadFile; it stays null until a
     * PDF or Word pick returns with data.
     */
    var fileUri: Uri? = null
    var imgUri: Uri? = null
    var fileUploadTask: StorageTask<UploadTask.TaskSnapshot>? = null
    var auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Holds one of "name", "description", "addimage", "addfile" or "categorie", as written by the
     * matching take* method; it starts at "name", the step onCreate opens.
     */
    var step: String = "name"
    /**
     * Points at the "Books" child of the Realtime Database root.
     */
    val refBooks: DatabaseReference = FirebaseDatabase.getInstance().reference.child("Books")
    var bookName: String = ""
    /**
     * When non-empty, uploadFile deletes the stored object at this URL before uploading a
     * replacement; the empty default means there is nothing to delete.
     */
    var fileUrl: String = ""
    /**
     * Same role as fileUrl, but for the cover image: a non-empty value makes uploadImage delete
     * that stored image first.
     */
    var imgUrl: String = ""
    var bookDescription: String = ""
    var categorie: String = ""
    /**
     * Request codes let onActivityResult tell the pickers apart: 450 and 451 both lead to
     * uploadFile, and 452 leads to uploadImage.
     */
    private val RC_TAKE_PDF_FILE = 450
    private val RC_TAKE_WORD_FILE = 451
    private val RC_TAKE_BOOK_PIC = 452
    /**
     * Storage folder for uploaded book files; each upload is stored here as
     * "<millis>.<extension>".
     */
    val refBookStorage: StorageReference = FirebaseStorage.getInstance().reference.child("BooksFile")
    /**
     * Storage folder for cover images, named the same way as the files in refBookStorage.
     */
    val refBookImageStorage: StorageReference =
        FirebaseStorage.getInstance().reference.child("BooksImage")


    /**
     * resetScreen() must run first: it hides every panel and disables all three buttons, and only then
     * are the next button and the name panel turned back on. Back and finish stay disabled as
     * resetScreen() left them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_book)
        resetScreen()
        // The progress panel is made visible here, but takeBookName hides it again on the next
        // steps, so the name panel is what stays on screen.
        val constProgress = findViewById<ConstraintLayout>(R.id.constProgress_addbook)
        constProgress.visibility = View.VISIBLE
        val btnNext = findViewById<ImageView>(R.id.btnnextstep_addbook)
        btnNext.visibility = View.VISIBLE
        btnNext.isEnabled = true
        takeBookName()
        // Each listener gets this activity, so it can call the take* methods and read the
        // collected fields.
        btnNext.setOnClickListener(NextStepListener(this))
        val btnback = findViewById<ImageView>(R.id.btnbackstep_addbook)
        btnback.setOnClickListener(BackStepListener(this))
        val btnfinish = findViewById<ImageView>(R.id.btnfinish_addbook)
        btnfinish.setOnClickListener(AddBookCreateClickListener(this))

    }

    /**
     * Hides only the progress panel and leaves every other panel and button as it was.
     */
    fun takeDescription() {
        step = "description"
        val constProgress = findViewById<ConstraintLayout>(R.id.constProgress_addbook)
        constProgress.visibility = View.GONE
        constProgress.isEnabled = false
        val constaddDes = findViewById<ConstraintLayout>(R.id.constedescription_addbook)
        constaddDes.isEnabled = true
        constaddDes.visibility = View.VISIBLE
    }

    /**
     * The panel itself acts as the button: tapping it opens the image picker, whose result returns
     * as RC_TAKE_BOOK_PIC and goes to uploadImage.
     */
    fun takeBookImage() {
        step = "addimage"
        val constProgress = findViewById<ConstraintLayout>(R.id.constProgress_addbook)
        constProgress.visibility = View.GONE
        constProgress.isEnabled = false
        val constaddimg = findViewById<ConstraintLayout>(R.id.consteaddimgbook_addbook)
        constaddimg.isEnabled = true
        constaddimg.visibility = View.VISIBLE
        // The click listener is set again on every call, replacing the earlier one, so repeated
        // calls do not stack listeners.
        constaddimg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(Intent.ACTION_PICK)
                intent.setType("image/*")
                startActivityForResult(intent, RC_TAKE_BOOK_PIC)
            }
        })
    }

    /**
     * Tapping the file panel opens the type dialog in beginUploadFile rather than a picker
     * directly.
     */
    fun takeFileUrl() {
        step = "addfile"
        val constProgress = findViewById<ConstraintLayout>(R.id.constProgress_addbook)
        constProgress.visibility = View.GONE
        constProgress.isEnabled = false
        val constfile = findViewById<ConstraintLayout>(R.id.constaddfile_addbook)
        constfile.visibility = View.VISIBLE
        constfile.isEnabled = true
        constfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                beginUploadFile()
            }
        })

    }

    /**
     * Unlike the other panels, the category panel is a NestedScrollView, so it is looked up with
     * that type here and in resetScreen.
     */
    fun takeCategori() {
        step = "categorie"
        val constProgress = findViewById<ConstraintLayout>(R.id.constProgress_addbook)
        constProgress.visibility = View.GONE
        constProgress.isEnabled = false
        val constCategorie = findViewById<NestedScrollView>(R.id.constCategorie_addbook)
        constCategorie.visibility = View.VISIBLE
        constCategorie.isEnabled = true
    }

    fun takeBookName() {
        step = "name"
        val constProgress = findViewById<ConstraintLayout>(R.id.constProgress_addbook)
        constProgress.visibility = View.GONE
        constProgress.isEnabled = false
        val constnamebook = findViewById<ConstraintLayout>(R.id.constnamebook_addbook)
        constnamebook.visibility = View.VISIBLE
        constnamebook.isEnabled = true
    }

    /**
     * Hides and disables all seven panels, including the progress and uploading panels. It only
     * disables the three buttons and leaves their visibility unchanged.
     */
    private fun resetScreen() {
        val constProgress = findViewById<ConstraintLayout>(R.id.constProgress_addbook)
        constProgress.visibility = View.GONE
        constProgress.isEnabled = false
        val constnamebook = findViewById<ConstraintLayout>(R.id.constnamebook_addbook)
        constnamebook.visibility = View.GONE
        constnamebook.isEnabled = false
        val constfile = findViewById<ConstraintLayout>(R.id.constaddfile_addbook)
        constfile.visibility = View.GONE
        constfile.isEnabled = false
        val constimg = findViewById<ConstraintLayout>(R.id.consteaddimgbook_addbook)
        constimg.visibility = View.GONE
        constimg.isEnabled = false
        val constaddDes = findViewById<ConstraintLayout>(R.id.constedescription_addbook)
        constaddDes.visibility = View.GONE
        constaddDes.isEnabled = false
        val constUp = findViewById<ConstraintLayout>(R.id.consteUploading)
        constUp.visibility = View.GONE
        constUp.isEnabled = false
        val constCategorie = findViewById<NestedScrollView>(R.id.constCategorie_addbook)
        constCategorie.visibility = View.GONE
        constCategorie.isEnabled = false
        val btnNext = findViewById<ImageView>(R.id.btnnextstep_addbook)
        btnNext.isEnabled = false
        val btnback = findViewById<ImageView>(R.id.btnbackstep_addbook)
        btnback.isEnabled = false
        val btnfin = findViewById<ImageView>(R.id.btnfinish_addbook)
        btnfin.isEnabled = false
    }

    /**
     * Lets the user choose between a PDF and a Word file; both choices dismiss the dialog and open
     * ACTION_GET_CONTENT filtered to that MIME type.
     */
    private fun beginUploadFile() {
        // Declared before the listeners so they can capture it; it is assigned before show(), so
        // by the time an option can be tapped it is no longer null.
        var diag: AlertDialog? = null
        val diagView =
            LayoutInflater.from(this).inflate(R.layout.diag_selectuploadtype, null)
        diagView.findViewById<TextView>(R.id.txtSelectPdf_diag)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    diag?.dismiss()
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.setType("application/pdf")
                    startActivityForResult(intent, RC_TAKE_PDF_FILE)
                }
            })
        diagView.findViewById<TextView>(R.id.txtSelectWord_diag)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    diag?.dismiss()
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    // "application/msword" matches the older Word format only; the picker filters
                    // by this exact type.
                    intent.setType("application/msword")
                    startActivityForResult(intent, RC_TAKE_WORD_FILE)
                }
            })
        diag = AlertDialog.Builder(this)
            .setIcon(R.drawable.iconsupload)
            .setTitle("Select Type File to upload")
            .setView(diagView)
            .create()
        diag.show()
    }

    /**
     * PDF and Word results are handled the same way. A picker that is closed without OK returns
     * early, so fileUri and the panels stay as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_TAKE_PDF_FILE || requestCode == RC_TAKE_WORD_FILE) {
            if (resultCode != RESULT_OK) {
                return
            }
            // data or its URI can be null, and uploadFile starts no upload when fileUri is null.
            fileUri = data?.data
            uploadFile()
        }
        // A non-OK image result falls through with no change, leaving the image panel visible.
        if (requestCode == RC_TAKE_BOOK_PIC && resultCode == RESULT_OK) {
            imgUri = data?.data
            uploadImage()
        }
    }

    /**
     * Swaps the image panel for the uploading panel before any network work, so the user cannot
     * pick again mid-upload.
     */
    private fun uploadImage() {
        val constimg = findViewById<ConstraintLayout>(R.id.consteaddimgbook_addbook)
        constimg.isEnabled = false
        constimg.visibility = View.GONE
        val constUp = findViewById<ConstraintLayout>(R.id.consteUploading)
        constUp.visibility = View.VISIBLE
        constUp.isEnabled = true
        // The delete of the previous image is not awaited: the new upload below starts at once,
        // and a failed delete only shows an error dialog.
        if (imgUrl.length > 0) {
            refBookImageStorage.storage.getReferenceFromUrl(imgUrl).delete()
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(exception: Exception) {
                        AlertDialog.Builder(this@AddBookActivity)
                            .setTitle("Error")
                            .setIcon(R.drawable.iconserror)
                            .setPositiveButton("Ok", UploadImageDeleteErrorOkDialogListener)
                            .create()
                            .show()
                    }
                })
        }
        if (imgUri != null) {
            // The name is the current time in milliseconds, a dot and the extension; for example,
            // a JPEG picked at 1234 ms becomes "1234.jpg".
            val reference = refBookImageStorage.child(
                System.currentTimeMillis().toString() + "."
                        + getFileExtension(imgUri!!)
            )
            // On success, the reference is passed with this activity to
            // UploadImageTaskSuccessListener.
            reference.putFile(imgUri!!)
                .addOnSuccessListener(UploadImageTaskSuccessListener(this, reference))
                .addOnFailureListener(object : OnFailureListener {
                    // Shows the exception text, then restores the image panel with the "failed"
                    // picture so the user can pick again.
                    override fun onFailure(exception: Exception) {
                        AlertDialog.Builder(this@AddBookActivity)
                            .setTitle("Error")
                            .setIcon(R.drawable.iconserror)
                            .setMessage(exception.toString())
                            .setPositiveButton("Ok", UploadImageFailureOkDialogListener)
                            .create()
                            .show()
                        val container = findViewById<ConstraintLayout>(R.id.consteUploading)
                        container.visibility = View.GONE
                        container.isEnabled = false
                        val imgcontainer = findViewById<ConstraintLayout>(R.id.consteaddimgbook_addbook)
                        imgcontainer.isEnabled = true
                        imgcontainer.visibility = View.VISIBLE
                        imgcontainer.findViewById<ImageView>(R.id.imgbookImg).setImageResource(R.drawable.btnselectimgfailedbook_fr)
                    }
                }).addOnProgressListener(object : OnProgressListener<UploadTask.TaskSnapshot> {
                    override fun onProgress(it: UploadTask.TaskSnapshot) {
                        // Multiplying before dividing keeps the Long math from truncating to 0;
                        // for example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                        val progress = (it.bytesTransferred * 100) / it.totalByteCount
                        val progressUp = findViewById<ProgressBar>(R.id.progressUploading_addbook)
                        progressUp.progress = progress.toInt()
                    }
                }).addOnCanceledListener(object : OnCanceledListener {
                    // Cancellation restores the image panel with the same "failed" picture as a
                    // failure, but the dialog shows no message.
                    override fun onCanceled() {
                        AlertDialog.Builder(this@AddBookActivity)
                            .setTitle("Cancel Of Upload")
                            .setIcon(R.drawable.iconserror)
                            .setPositiveButton("Ok", UploadImageCancelOkDialogListener)
                            .create()
                            .show()
                        val constUp = findViewById<ConstraintLayout>(R.id.consteUploading)
                        constUp.visibility = View.GONE
                        constUp.isEnabled = false
                        val constimg = findViewById<ConstraintLayout>(R.id.consteaddimgbook_addbook)
                        constimg.isEnabled = true
                        constimg.visibility = View.VISIBLE
                        constimg.findViewById<ImageView>(R.id.imgbookImg).setImageResource(R.drawable.btnselectimgfailedbook_fr)
                    }
                })
        }
    }

    /**
     * Mirrors uploadImage for the book file: it hides the file panel, shows the uploading panel,
     * deletes any earlier file at fileUrl without waiting, then uploads.
     */
    private fun uploadFile() {
        val constfile = findViewById<ConstraintLayout>(R.id.constaddfile_addbook)
        constfile.visibility = View.GONE
        constfile.isEnabled = false
        val constUp = findViewById<ConstraintLayout>(R.id.consteUploading)
        constUp.visibility = View.VISIBLE
        constUp.isEnabled = true
        // As with images, a failed delete of the old file only raises a dialog and does not stop
        // the new upload.
        if (fileUrl.length > 0) {
            refBookStorage.storage.getReferenceFromUrl(fileUrl).delete()
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(exception: Exception) {
                        AlertDialog.Builder(this@AddBookActivity)
                            .setTitle("Errror")
                            .setIcon(R.drawable.iconserror)
                            .setPositiveButton("Ok", UploadFileDeleteErrorOkDialogListener)
                            .create()
                            .show()
                    }
                })
        }
        if (fileUri != null) {
            // The name is built the same way as for images; for example, a PDF at 1234 ms becomes
            // "1234.pdf".
            val reference = refBookStorage.child(
                System.currentTimeMillis().toString() + "."
                        + getFileExtension(fileUri!!)
            )
            // Only the file upload task is kept in fileUploadTask, so it stays reachable after
            // this method returns; the image upload task is not kept.
            fileUploadTask = reference.putFile(fileUri!!)
                .addOnSuccessListener(UploadFileTaskSuccessListener(this, reference))
                .addOnFailureListener(object : OnFailureListener {
                    // Shows the exception text, then puts the file panel back with the "failed"
                    // file picture.
                    override fun onFailure(exception: Exception) {
                        AlertDialog.Builder(this@AddBookActivity)
                            .setTitle("Error")
                            .setIcon(R.drawable.iconserror)
                            .setMessage(exception.toString())
                            .setPositiveButton("Ok", UploadFileFailureOkDialogListener)
                            .create()
                            .show()
                        val container = findViewById<ConstraintLayout>(R.id.consteUploading)
                        container.visibility = View.GONE
                        container.isEnabled = false
                        val filecontainer = findViewById<ConstraintLayout>(R.id.constaddfile_addbook)
                        filecontainer.visibility = View.VISIBLE
                        filecontainer.isEnabled = true
                        filecontainer.findViewById<ImageView>(R.id.Imgfile_addbook)
                            .setImageResource(R.drawable.btnselectfilefailed)
                    }
                })
                .addOnProgressListener(UploadFileProgressListener)
                .addOnCanceledListener(object : OnCanceledListener {
                    // Cancellation ends the same way as a failure, but the dialog has no message
                    // text.
                    override fun onCanceled() {
                        AlertDialog.Builder(this@AddBookActivity)
                            .setTitle("Cancel Of Upload")
                            .setIcon(R.drawable.iconserror)
                            .setPositiveButton("Ok", UploadFileCancelOkDialogListener)
                            .create()
                            .show()
                        val constUp = findViewById<ConstraintLayout>(R.id.consteUploading)
                        constUp.visibility = View.GONE
                        constUp.isEnabled = false
                        val constfile = findViewById<ConstraintLayout>(R.id.constaddfile_addbook)
                        constfile.visibility = View.VISIBLE
                        constfile.isEnabled = true
                        constfile.findViewById<ImageView>(R.id.Imgfile_addbook)
                            .setImageResource(R.drawable.btnselectfilefailed)
                    }
                })
            // The cancel text on the shared uploading panel is bound only here, each time a file
            // upload starts, and gets this activity as its context.
            val container = findViewById<ConstraintLayout>(R.id.consteUploading)
            val btnCancel = container.findViewById<TextView>(R.id.txtCancelUpload)
            btnCancel.setOnClickListener(UploadFileCancelClickListener(this))
        }
    }

    /**
     * Asks the ContentResolver for the URI's MIME type, then maps it to an extension, for example
     * "application/pdf" to "pdf". Because of !!, it throws NullPointerException when the type is
     * unknown or has no mapped extension.
     */
    private fun getFileExtension(uri: Uri): String {
        val cr: ContentResolver = contentResolver
        val map: MimeTypeMap = MimeTypeMap.getSingleton()
        return map.getExtensionFromMimeType(cr.getType(uri))!!
    }

    /**
     * Shrinks the view to 70% over 100 ms; then ScaleUpRunnable brings it back.
     */
    fun animateView(view: View) {
        view.animate().scaleX(0.7f).scaleY(0.7f).setDuration(100).withEndAction(ScaleUpRunnable(view))
    }
}
