/*
 * Robolectric tests of the splash screen's routing. A signed-in user reaches the claim screen with
 * the loaded totals. An empty auth uid, a missing network and a server version above the app's
 * VERSION201 each lead to their own error or screen. The outdated-version button opens the store
 * page, or an https page when no store app can take the market URI.
 */
package org.norleren.bitcoinbtcfaucetfree

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.support.v7.widget.Toolbar
import android.view.View
import com.firebase.ui.auth.SignInActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.activities.ClaimSatoshiActivity
import org.norleren.bitcoinbtcfaucetfree.activities.OutdatedVersionActivity
import org.norleren.bitcoinbtcfaucetfree.activities.SplashScreenActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SplashTest : AppTest() {
    @Test
    fun signedInUserReachesClaimScreen() {
        user().total_satoshi = 123
        val splash = launch<SplashScreenActivity>()
        val next = next(splash, 500)
        assertEquals(ClaimSatoshiActivity::class.java.name, next.component!!.className)
        // UserSP holds the total loaded by the splash screen before the claim screen opens.
        assertEquals(123, UserSP.total_satoshi)
        val claim = launch<ClaimSatoshiActivity>(next)
        // Expected toolbar format: "Satoshis: n  |  Norleren: m".
        assertEquals("Satoshis: 123  |  Norleren: 0", claim.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun splashErrorPaths() {
        val app = BSFFApp.getInstance()
        // An empty ID token sends info/ without Authorization: the backend answers 401.
        app.getSharedPreferences("firebase_auth", 0).edit().putString("uid", "").commit()
        launch<SplashScreenActivity>()
        until { dialog() != null }
        assertEquals(app.getString(R.string.auth_error_message), message())
        ok()
        // Dismissing the auth error signs the user out.
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The destroyed screen's timer shows no second error to the next signed-in user.
        val shown = dialog()
        // Signs a user in again and then runs the clock past 31 s. The dialog must remain the same
        // object, so no new error is shown.
        Robolectric.buildActivity(SignInActivity::class.java).setup()
        idle(31_000)
        assertSame(shown, dialog())
        // Signs out again so that the next case starts without a signed-in user.
        FirebaseAuth.getInstance().signOut()

        // No active network gives the connection error.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        launch<SplashScreenActivity>()
        assertEquals(app.getString(R.string.connection_error_message), message())

        // The server reports a version one above the app's VERSION201, which routes the splash
        // screen to the outdated screen. The record is set back to VERSION201 afterwards.
        user().version201 = app.VERSION201 + 1
        loadUser()
        val splash = launch<SplashScreenActivity>()
        assertEquals(OutdatedVersionActivity::class.java.name, started(splash)!!.component!!.className)
        user().version201 = app.VERSION201
        loadUser()
    }

    @Test
    fun outdatedButtonOpensStorePage() {
        val a = launch<OutdatedVersionActivity>()
        val pkg = FirebaseRemoteConfig.getInstance().getString("new_version_package")
        assertTrue(pkg.isNotEmpty())
        val button = a.findViewById<View>(R.id.outdated_version_button)
        button.performClick()
        assertEquals("market://details?id=$pkg", started(a)!!.dataString)
        // No store app: only a browser takes the https page.
        shadowOf(a.application).checkActivities(true)
        val web = ComponentName("web", "web.Browser")
        shadowOf(a.packageManager).addActivityIfNotPresent(web)
        shadowOf(a.packageManager).addIntentFilterForActivity(web, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        button.performClick()
        val page = started(a)!!.data!!
        assertEquals("https", page.scheme)
        assertEquals(pkg, page.getQueryParameter("id"))
    }
}
