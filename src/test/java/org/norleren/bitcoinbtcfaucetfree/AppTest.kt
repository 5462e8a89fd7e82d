package org.norleren.bitcoinbtcfaucetfree

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.Toolbar
import android.widget.ImageButton
import android.widget.TextView
import backend.Backend
import com.firebase.ui.auth.SignInActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.norleren.bitcoinbtcfaucetfree.Utils.updateUserSP
import org.norleren.bitcoinbtcfaucetfree.models.SatoshiApi
import org.norleren.bitcoinbtcfaucetfree.models.ServiceGenerator
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import android.support.v7.app.AlertDialog as SupportAlertDialog

/** Signs a new user in through the sign-in stand-in, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var token: String

    @Before
    fun signIn() {
        Backend.start()
        Robolectric.buildActivity(SignInActivity::class.java).setup()
        token = FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** The backend's record of the signed-in user. */
    fun user() = Backend.user(token)

    /** Stores the backend's user in UserSP through the app's own info/ call. */
    fun loadUser() {
        val api = ServiceGenerator.createServiceWithAuthAndCapcha(SatoshiApi::class.java, token)
        updateUserSP(api.infoData().execute().body()!!)
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper, its clock moving `step` ms a round, until `cond` holds. */
    fun until(step: Long = 0, cond: () -> Boolean) {
        for (i in 0 until 500) {
            if (cond()) return
            Thread.sleep(10)
            idle(step)
        }
        assertTrue("timed out", cond())
    }

    inline fun <reified T : Activity> launch(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** The newest dialog shown, and its message (android.app or support AlertDialog). */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun message(): String = (dialog() as? AlertDialog)?.let { shadowOf(it).message.toString() }
        ?: dialog()!!.findViewById<TextView>(android.R.id.message).text.toString()

    fun started(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    /** Waits for the next screen `a` starts. */
    fun next(a: Activity, step: Long = 0): Intent {
        var i: Intent? = null
        until(step) { started(a)?.also { i = it } != null }
        return i!!
    }

    /** Taps the toolbar's navigation (up) arrow of `a`. */
    fun navUp(a: Activity) = a.findViewById<Toolbar>(R.id.toolbar).let { t ->
        (0 until t.childCount).map(t::getChildAt).first { it is ImageButton }.performClick()
    }

    /** Clicks OK on the newest dialog (either kind); the click runs when the looper idles. */
    fun ok() {
        ((dialog() as? AlertDialog)?.getButton(BUTTON_POSITIVE)
            ?: (dialog() as SupportAlertDialog).getButton(BUTTON_POSITIVE)).performClick()
        idle()
    }
}
