/*
 * The application object keeps itself in a static field when it is created, so screens and
 * presenters reach it through getInstance() and call its shared helpers. It also initialises
 * Kotpref before any screen runs. The helpers are a connectivity check and one-button Anko dialogs
 * that differ only in their string resources. The login dialog also signs out and restarts at the
 * splash screen when OK is pressed, while the outdated case opens another screen instead of
 * showing a dialog.
 */
package org.norleren.bitcoinbtcfaucetfree

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.chibatching.kotpref.Kotpref
import com.google.firebase.auth.FirebaseAuth
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.norleren.bitcoinbtcfaucetfree.activities.OutdatedVersionActivity
import org.norleren.bitcoinbtcfaucetfree.activities.SplashScreenActivity

class BSFFApp : Application() {

    /**
     * This build's version, compared with the server's (stored as UserSP.version300).
     */
    val VERSION201 = 201

    override fun onCreate() {
        super.onCreate()
        // getInstance() reads a lateinit field and throws until this line has run; activities read
        // it in field initialisers, which run after Application.onCreate.
        instance = this
        // Done here so preference objects can be used by the first screen.
        Kotpref.init(this)
    }

    /**
     * True both when there is no active network (null) and when one exists but is not connected.
     */
    fun isOffline() =
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected != true

    /**
     * One-button dialog; skipped when the activity is finishing.
     */
    private fun show(activity: Activity, title: Int, message: Int, ok: () -> Unit = {}) {
        // A reply that arrives while the screen is closing then shows nothing, instead of trying
        // to attach a dialog to a window that is going away.
        if (!activity.isFinishing) {
            activity.alert(activity.getString(message), activity.getString(title)) {
                positiveButton("OK") { ok() }
            }.show()
        }
    }

    fun showConnectionError(activity: Activity) =
        show(activity, R.string.connection_error_title, R.string.connection_error_message)

    fun showUnknowError(activity: Activity) =
        show(activity, R.string.unknown_error_title, R.string.unknown_error_message)

    fun showCaptchaError(activity: Activity) =
        show(activity, R.string.captcha_error_title, R.string.captcha_error_message)

    fun showAuthError(activity: Activity) =
        show(activity, R.string.auth_error_title, R.string.auth_error_message)

    /**
     * Signs out and starts over from the splash screen, which then offers the login.
     */
    fun showLoginError(activity: Activity, auth: FirebaseAuth) =
        show(activity, R.string.auth_error_title, R.string.auth_error_message) {
            // Signs out only when someone is signed in; either way the splash screen is started
            // and this screen is finished.
            if (auth.currentUser != null) auth.signOut()
            activity.startActivity<SplashScreenActivity>()
            activity.finish()
        }

    /**
     * No dialog here: the outdated screen is started and the calling screen is left open.
     */
    fun showOutdatedError(activity: Activity) = activity.startActivity<OutdatedVersionActivity>()

    companion object {
        private lateinit var instance: BSFFApp

        fun getInstance() = instance
    }
}
