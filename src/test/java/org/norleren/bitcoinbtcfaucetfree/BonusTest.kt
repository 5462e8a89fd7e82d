/*
 * These Robolectric tests cover bonuses and supporting pieces against the in-process backend: the
 * special bonus and bonus codes redeemed through the result screen, refused codes, the
 * privacy-policy web view, UserSP and ConfSP loading, notifications, and the service's auth and
 * captcha headers. Each test starts from AppTest's signed-in user, edits that user's backend
 * record directly, and uses loadUser to copy it into UserSP before launching a screen. redeem()
 * builds on result(): it types a code, clicks, follows the started intent and waits until the
 * result screen shows play_again.
 */
package org.norleren.bitcoinbtcfaucetfree

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.support.v7.app.ActionBar
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.norleren.bitcoinbtcfaucetfree.Utils.ConfSP
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.Utils.updateConfSP
import org.norleren.bitcoinbtcfaucetfree.activities.PrivacyPolicyActivity
import org.norleren.bitcoinbtcfaucetfree.activities.RedeemBonusActivity
import org.norleren.bitcoinbtcfaucetfree.activities.ResultScreenActivity
import org.norleren.bitcoinbtcfaucetfree.activities.SpecialBonusActivity
import org.norleren.bitcoinbtcfaucetfree.activities.SplashScreenActivity
import org.norleren.bitcoinbtcfaucetfree.models.SatoshiApi
import org.norleren.bitcoinbtcfaucetfree.models.ServiceGenerator
import org.norleren.bitcoinbtcfaucetfree.util.NotificationUtil
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class BonusTest : AppTest() {
    /** Launches the ResultScreenActivity `i` and waits for its answer. */
    private fun result(i: Intent): ResultScreenActivity {
        // Fails early when the started screen is not the result screen.
        assertEquals(ResultScreenActivity::class.java.name, i.component!!.className)
        val r = launch<ResultScreenActivity>(i)
        // play_again becoming visible is taken as the sign that the result screen has its answer.
        until { r.findViewById<View>(R.id.play_again).visibility == View.VISIBLE }
        return r
    }

    /**
     * The exact text of the bonus dialog: you_get, satoshis, the satoshis word, "and", Norleren,
     * then "norleren." with a final period.
     */
    private fun youGet(a: Activity, sat: Int, nor: Int) =
        "${a.getString(R.string.you_get)} $sat ${a.getString(R.string.satoshis)} ${a.getString(R.string.and)} $nor norleren."

    /** Types `code` on the redeem screen, clicks redeem and returns the result screen. */
    private fun redeem(code: String): ResultScreenActivity {
        val a = launch<RedeemBonusActivity>()
        // The redeem screen uses the xapoEmail field id for the code.
        a.findViewById<EditText>(R.id.xapoEmail).setText(code)
        a.findViewById<View>(R.id.redeem_button).performClick()
        return result(next(a))
    }

    @Test
    fun specialBonusIsRedeemedAndClosed() {
        // The backend record is edited directly, and loadUser then copies it into UserSP.
        with(user()) {
            has_special_bonus = true
            special_bonus_satoshis = Backend.BONUS_SATOSHIS
            special_bonus_norleren = Backend.BONUS_NORLEREN
        }
        loadUser()
        // The count is 67 only while the first screen is created, and that screen must show
        // gift_icon; it is reset to 0 before the second launch.
        UserSP.special_bonus_count = 67
        val s = launch<SpecialBonusActivity>()
        UserSP.special_bonus_count = 0
        assertEquals(s.resources.getDrawable(R.drawable.gift_icon).constantState,
            s.findViewById<ImageView>(R.id.imageView2).drawable.constantState)
        s.findViewById<View>(R.id.close_button).performClick()
        // Closing without redeeming leads back to the splash screen.
        assertEquals(SplashScreenActivity::class.java.name, next(s).component!!.className)

        val b = launch<SpecialBonusActivity>()
        b.findViewById<View>(R.id.redeem_button).performClick()
        val i = next(b)
        // The intent from the redeem button is marked as a special bonus.
        assertTrue(i.getBooleanExtra("specialBonus", false))
        val r = result(i)
        assertEquals(youGet(r, Backend.BONUS_SATOSHIS, Backend.BONUS_NORLEREN), message())
        // The backend clears the flag, and UserSP's total equals the bonus because the new user
        // started with no satoshis.
        assertFalse(user().has_special_bonus)
        assertEquals(Backend.BONUS_SATOSHIS, UserSP.total_satoshi)
    }

    @Test
    fun bonusCodeIsRedeemed() {
        // The expected amounts come from the backend's own code table, so the test follows any
        // change there.
        val (sat, nor) = Backend.BONUS_CODES.getValue("NORLEREN")
        val r = redeem("NORLEREN")
        assertTrue(r.intent.getBooleanExtra("redeemBonus", false))
        assertEquals(youGet(r, sat, nor), message())
        // Both UserSP totals equal the code's values, since the user started from zero.
        assertEquals(listOf(sat, nor), listOf(UserSP.total_satoshi, UserSP.total_norleren))
    }

    @Test
    fun refusedBonusesShowUnknownError() {
        // WELCOME is marked as already used and NOPE is unknown; both must end in the
        // unknown-error message.
        user().used_codes.add("WELCOME")
        val error = RuntimeEnvironment.getApplication().getString(R.string.unknown_error_message)
        for (c in listOf("NOPE", "WELCOME")) {
            redeem(c)
            assertEquals(c, error, message())
        }
        // Neither refusal credited anything.
        assertEquals(0, user().total_satoshi)
        // This user has no special bonus, so redeeming it also fails, and OK on that error leads
        // to the splash screen.
        val s = launch<SpecialBonusActivity>()
        s.findViewById<View>(R.id.redeem_button).performClick()
        val r = result(next(s))
        assertEquals(error, message())
        ok()
        assertEquals(SplashScreenActivity::class.java.name, next(r).component!!.className)
    }

    @Test
    fun privacyPolicyLoadsWithProgress() {
        val a = launch<PrivacyPolicyActivity>()
        // The action bar shows the up arrow.
        assertTrue(a.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        val web = a.findViewById<WebView>(R.id.webview)
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith("https://") && "privacy-policy" in url)
        val progress = a.findViewById<View>(R.id.progress)
        // The web view client's callbacks are called by hand: the progress view shows on start and
        // is INVISIBLE, not GONE, at finish.
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(web).webViewClient.onPageFinished(web, url)
        assertEquals(View.INVISIBLE, progress.visibility)
        navUp(a)
        assertTrue(a.isFinishing)
    }

    @Test
    fun preferencesAndNotification() {
        with(user()) {
            // Each field gets a distinct value so a swapped mapping fails; version201 feeds
            // version300, n_norleren_10_minutes feeds n_norleren_10_minuts, and 12345678901 is too
            // large for an Int, so the timestamp must be kept as a Long.
            version201 = 250; n_norleren_10_minutes = 17; total_satoshi = 31; total_norleren = 41
            has_special_bonus = true; special_bonus_satoshis = 59; timestamp_claim = 12345678901L
        }
        loadUser()
        assertEquals(listOf(250, 17, 31, 41, true, 59, 12345678901L, user().code), with(UserSP) {
            listOf(version300, n_norleren_10_minuts, total_satoshi, total_norleren, has_special_bonus,
                special_bonus_satoshis, timestamp_claim, code)
        })
        // Both flags are set to true first, so it can be seen that updateConfSP clears them.
        ConfSP.show_eth_dialog = true
        ConfSP.show_ltc_dialog = true
        updateConfSP()
        assertFalse(ConfSP.show_eth_dialog || ConfSP.show_ltc_dialog)

        val ctx = RuntimeEnvironment.getApplication()
        // Id 7 is read back from the notification manager's shadow, and the title and text must
        // come through as given.
        NotificationUtil.create(ctx, 7, Intent(ctx, SplashScreenActivity::class.java), R.mipmap.ic_launcher, "T", "X")
        val n = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(7)
        assertEquals(listOf("T", "X"), listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { n.extras.getCharSequence(it).toString() })
    }

    @Test
    fun serviceHeadersFollowTheGivenTokens() {
        val api = { auth: String, captcha: String -> ServiceGenerator.createServiceWithAuthAndCapcha(SatoshiApi::class.java, auth, captcha) }
        // The user's token with a non-empty captcha pays one claim.
        assertEquals(200, api(token, "c").claimData().execute().code())
        assertEquals(Backend.CLAIM, user().total_satoshi)
        // The wait is cleared, so only the empty captcha can cause the 400.
        user().timestamp_claim = 0
        assertEquals(400, api(token, "").claimData().execute().code())
        // An empty auth token gets 401 even on info/.
        assertEquals(401, api("", "").infoData().execute().code())
        // Neither refused call changed the balance.
        assertEquals(Backend.CLAIM, user().total_satoshi)
    }
}
