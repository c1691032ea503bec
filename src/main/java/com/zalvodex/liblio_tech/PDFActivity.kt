/*
 * Displays the book at MainActivity.currentBookUrl inside a WebView through the Google Docs
 * viewer, with the raw URL appended to the viewer's embed address. When the page finishes loading,
 * the client scrolls the view, runs a script that removes the viewer's toolbar and hides the
 * progress bar.
 */
package com.zalvodex.liblio_tech

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class PDFActivity : AppCompatActivity() {
    /**
     * Set in onPageFinished from the loaded view's content height and width.
     */
    var height=0
    var width=0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)
        Toast.makeText(this, MainActivity.currentBookUrl, Toast.LENGTH_LONG).show()
        findViewById<WebView>(R.id.WV).settings.javaScriptEnabled=true
        findViewById<WebView>(R.id.WV).settings.builtInZoomControls=true
        findViewById<WebView>(R.id.WV).settings.displayZoomControls=true
        findViewById<WebView>(R.id.WV).webViewClient=webviewclient
        findViewById<WebView>(R.id.WV).loadUrl("https://docs.google.com/gview?embedded=true&url="+MainActivity.currentBookUrl)
    }

    /**
     * Property initializers run when the activity is constructed, so this client already exists
     * when onCreate assigns it.
     */
    val webviewclient=object:WebViewClient(){
        override fun onPageFinished(view: WebView?, url: String?) {
            // The view parameter is forced non-null here.
            height=view!!.contentHeight
            width=view.width
            findViewById<WebView>(R.id.WV).scrollTo(width,0)
            // Hide the viewer's toolbar
            findViewById<WebView>(R.id.WV).loadUrl("javascript:(function(){ document.querySelector('[role=\"toolbar\"]').remove();})()")

            findViewById<ProgressBar>(R.id.pg_pdfv).visibility=View.GONE
            super.onPageFinished(view, url)
        }
    }
}
