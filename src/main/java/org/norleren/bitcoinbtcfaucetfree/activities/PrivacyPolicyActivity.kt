/*
 * Shows the privacy policy page in a web view under a toolbar with an up arrow. onCreate sets the
 * layout, attaches a client that toggles the progress view, then loads the page, and the up arrow
 * finishes the activity.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_privacy_policy.*
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.extensions.setupToolbar

class PrivacyPolicyActivity : AppCompatActivity() {

    private final val URL_POLICY = "https://www.iubenda.com/privacy-policy/00000000"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_privacy_policy)
        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(this)
        setupToolbar(R.id.toolbar).setDisplayHomeAsUpEnabled(true);

        // Set before loadUrl so the first page's start and finish events already reach the
        // progress view.
        setWebViewClient(webview)

        webview.loadUrl(URL_POLICY)
    }

    // The up arrow goes back to the claim screen, which opened this one and stays below it.
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun setWebViewClient(webview: WebView) {
        webview.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Shown whenever a page starts loading in this web view.
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                // INVISIBLE hides the spinner but keeps its layout space, so the page does not
                // shift.
                progress.visibility = View.INVISIBLE
            }
        }
    }

}
