/*
 * These Robolectric tests drive the claim screen against the in-process backend. They cover its
 * toolbar totals and countdown, its links, a claim through to the result screen with its reminder
 * alarm and notification, an early claim refused, the FAB's boost, video and wait branches, and
 * the rewarded-video payout. Each test edits the signed-in user's backend record, copies it into
 * UserSP with loadUser, and launches the screen through claim(). It then drives the main looper
 * with until and idle, whose step moves the looper clock so countdowns and timed waits pass
 * without real waiting.
 */
package org.norleren.bitcoinbtcfaucetfree

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.activities.ClaimSatoshiActivity
import org.norleren.bitcoinbtcfaucetfree.activities.ExtrasActivity
import org.norleren.bitcoinbtcfaucetfree.activities.PrivacyPolicyActivity
import org.norleren.bitcoinbtcfaucetfree.activities.RedeemBonusActivity
import org.norleren.bitcoinbtcfaucetfree.activities.ResultScreenActivity
import org.norleren.bitcoinbtcfaucetfree.activities.SpecialBonusActivity
import org.norleren.bitcoinbtcfaucetfree.activities.SplashScreenActivity
import org.norleren.bitcoinbtcfaucetfree.activities.WithdrawActivity
import org.norleren.bitcoinbtcfaucetfree.activities.WithdrawHistoryActivity
import org.robolectric.Shadows.shadowOf

class ClaimTest : AppTest() {
    /**
     * A getter, so each use reads the instance of the running test.
     */
    val app get() = BSFFApp.getInstance()
    fun s(id: Int) = app.getString(id)
    fun now() = System.currentTimeMillis() / 1000
    /**
     * Idles once so work posted during creation has run before the test looks at the screen.
     */
    fun claim() = launch<ClaimSatoshiActivity>().also { idle() }
    fun Activity.button() = findViewById<Button>(R.id.remainTimeTextView)
    fun Activity.title() = findViewById<Toolbar>(R.id.toolbar).title.toString()
    /**
     * Built from the backend record, so it matches the toolbar only after UserSP holds the same
     * totals.
     */
    fun totals() = "${s(R.string.satoshis)}: ${user().total_satoshi}  |  Norleren: ${user().total_norleren}"
    /** Seconds shown by the countdown (mm:ss). */
    fun Activity.shown() = button().text.split(":").let { it[0].toInt() * 60 + it[1].toInt() }
    /**
     * The cast works only for an android.app dialog; a support dialog would fail it.
     */
    fun positive() = (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
    fun screen(a: Activity) = started(a)!!.component!!.className

    /** Claim button -> 30 s interstitial wait -> reCAPTCHA -> ID token: the result screen's intent. */
    fun claimIntent(a: Activity): Intent {
        a.button().performClick()
        var next: Intent? = null
        // Each round moves the looper clock 1 s, so the 30 s wait passes in about 30 of the 500
        // rounds allowed.
        until(1000) { started(a)?.also { next = it } != null }
        assertEquals(ResultScreenActivity::class.java.name, next!!.component!!.className)
        return next!!
    }

    @Test
    fun claimScreenShowsTotalsCountdownAndLinks() {
        // claim_time_to_wait is in minutes; a claim made now with a wait of 1 starts a 60 s
        // countdown.
        user().apply { total_satoshi = 1234; total_norleren = 7; claim_time_to_wait = 1; timestamp_claim = now() }
        loadUser()
        val a = claim()
        assertEquals(totals(), a.title())
        // The bottom navigation's checked item reads on the light background.
        val tint = a.findViewById<BottomNavigationView>(R.id.navigation).itemIconTintList!!
        assertTrue(Color.luminance(tint.getColorForState(intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked), 0)) < 0.2f)
        assertEquals(String.format("BTC: %.8f", user().total_satoshi * 0.00000001),
            a.findViewById<Toolbar>(R.id.toolbar).subtitle)
        val wait = user().claim_time_to_wait * 60
        assertFalse(a.button().isEnabled)
        // Up to 10 s may already have passed, so a 60 s wait must show between 50 and 60 seconds.
        assertTrue(a.shown() in wait - 10..wait)
        // Moving the clock 60 s a round ends the countdown within a round or two; the button is
        // then enabled and reads get_satoshis.
        until(60_000) { a.button().isEnabled }
        assertEquals(s(R.string.get_satoshis), a.button().text)

        a.findViewById<View>(R.id.navigation_extras).performClick()
        assertEquals(ExtrasActivity::class.java.name, screen(a))
        // A fresh screen is launched for each link, since each started intent is read from the
        // activity that started it.
        val w = claim()
        w.findViewById<View>(R.id.navigation_withdraw).performClick()
        assertEquals(WithdrawActivity::class.java.name, screen(w))
        for ((item, to) in listOf(R.id.action_redeem_bonus to RedeemBonusActivity::class.java,
                R.id.action_withdraw_history to WithdrawHistoryActivity::class.java,
                R.id.action_privacy_policy to PrivacyPolicyActivity::class.java)) {
            val c = claim()
            // performIdentifierAction returns true only when the item exists and was handled.
            assertTrue(c.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0))
            assertEquals(to.name, screen(c))
        }

        user().has_special_bonus = true
        loadUser()
        // With the special bonus in UserSP, creating the claim screen starts SpecialBonusActivity
        // at once.
        assertEquals(SpecialBonusActivity::class.java.name, screen(claim()))
    }

    @Test
    fun claimPaysAndItsReminderNotifies() {
        loadUser()
        val next = claimIntent(claim())
        // The idToken extra equals the token AppTest stores, which is the signed-in user's uid.
        assertEquals(token, next.getStringExtra("idToken"))
        assertTrue(next.getStringExtra("captchaToken")!!.isNotEmpty())
        val before = user().total_satoshi
        val r = launch<ResultScreenActivity>(next)
        until { dialog() != null }
        // A claim message has no Norleren part, unlike the bonus message.
        assertEquals("${s(R.string.you_get)} ${Backend.CLAIM} ${s(R.string.satoshis)}", message())
        assertEquals(before + Backend.CLAIM, user().total_satoshi)
        assertEquals(totals(), r.title())
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The reminder is due no earlier than the full wait after now, in minutes times 60,000 ms
        // on the elapsed-realtime clock.
        assertTrue(alarm.triggerAtTime - SystemClock.elapsedRealtime() >= user().claim_time_to_wait * 60_000L)

        // The alarm goes off: its broadcast reaches the receiver it names.
        val fired = shadowOf(alarm.operation).savedIntent
        (Class.forName(fired.component!!.className).newInstance() as BroadcastReceiver).onReceive(app, fired)
        // Notification id 1 opens the splash screen.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)!!
        assertEquals(SplashScreenActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun claimBeforeWaitIsOverShowsError() {
        loadUser()
        val next = claimIntent(claim())
        // The claim is made to look just done after the intent was built, so the backend refuses
        // it when the result screen sends it.
        user().timestamp_claim = now()
        val before = user().total_satoshi
        val r = launch<ResultScreenActivity>(next)
        until { dialog() != null }
        assertEquals(s(R.string.unknown_error_message), message())
        assertEquals(before, user().total_satoshi)
        // A refused claim schedules no reminder.
        assertNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
        ok()
        assertEquals(SplashScreenActivity::class.java.name, screen(r))
    }

    @Test
    fun fabBoostsOrOffersVideoOrWait() {
        // A 45-minute wait from now keeps the countdown running, so the FAB shows, and a balance
        // one Norleren short of the cost makes the FAB offer a video.
        user().apply { claim_time_to_wait = 45; timestamp_claim = now(); total_norleren = n_norleren_10_minutes - 1 }
        loadUser()
        val a = claim()
        val fab = a.findViewById<View>(R.id.floatingActionButton)
        assertEquals(View.VISIBLE, fab.visibility)
        fab.performClick()
        assertEquals(s(R.string.watch_video_get_more), positive().text)

        // With the video quota used up just now, the offer turns into a wait.
        user().apply { n_video_watched_since_last_timestamp = n_videos_to_watch_per_time; timestamp_video_watched = now() }
        loadUser()
        fab.performClick()
        assertEquals(s(R.string.need_to_wait), positive().text)

        // A balance exactly equal to the cost is enough to boost.
        user().total_norleren = user().n_norleren_10_minutes
        loadUser()
        val ts = user().timestamp_claim
        fab.performClick()
        // Confirming the boost starts the animation on progressBoost.
        ok()
        val bar = a.findViewById<View>(R.id.progressBoost)
        until { bar.visibility == View.VISIBLE }
        // The 5 s animation burns at most ten minutes off the wait.
        val left = user().claim_time_to_wait * 60 - 600
        // At 4.8 s the bar is still running; by 5 s it is gone, and the count stays near the same
        // value.
        idle(4800)
        assertTrue(a.shown() in left - 10..left)
        idle(200)
        assertEquals(View.GONE, bar.visibility)
        assertTrue(a.shown() in left - 10..left)
        // The whole cost is spent, and the backend moved the claim timestamp 600 s earlier, which
        // UserSP mirrors.
        assertEquals(0, user().total_norleren)
        assertEquals(ts - 600, user().timestamp_claim)
        assertEquals(user().timestamp_claim, UserSP.timestamp_claim)
        assertEquals(totals(), a.title())
    }

    @Test
    fun rewardedVideoGivesNorleren() {
        // A claim made just now keeps the FAB visible, and with no Norleren it offers a video.
        user().timestamp_claim = now()
        loadUser()
        val a = claim()
        a.findViewById<View>(R.id.floatingActionButton).performClick()
        val offer = dialog()
        ok()
        // OK on the offer plays the video; the test waits for a different dialog, the reward
        // message.
        until { dialog() !== offer }
        assertEquals("${s(R.string.you_get)} ${Backend.VIDEO_NORLEREN} norleren", message())
        assertEquals(Backend.VIDEO_NORLEREN, user().total_norleren)
        // Once the message is dismissed, the toolbar shows the credited total.
        ok()
        assertEquals(totals(), a.title())
    }
}
