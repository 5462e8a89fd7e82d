/*
 * Robolectric tests drive the extras screen and the jokenpo screens (wait, play and result)
 * against the in-process backend and check the intents they start, the dialogs they show and the
 * user's totals afterwards. Most tests first set counters and timestamps on the record returned by
 * user(), call loadUser(), and only then launch a screen. Screens answer asynchronously, so the
 * tests wait with until { ... } on a visible change, such as a view becoming visible or a new
 * dialog replacing the old one, before asserting. pick and play chain the play screen into the
 * result screen so that one call plays a full round.
 */
package org.norleren.bitcoinbtcfaucetfree

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.support.v7.widget.Toolbar
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.norleren.bitcoinbtcfaucetfree.activities.ExtrasActivity
import org.norleren.bitcoinbtcfaucetfree.activities.PlayJokenpoActivity
import org.norleren.bitcoinbtcfaucetfree.activities.PreJokenpoActivity
import org.norleren.bitcoinbtcfaucetfree.activities.ResultJokenpoActivity
import org.norleren.bitcoinbtcfaucetfree.activities.SplashScreenActivity
import org.norleren.bitcoinbtcfaucetfree.activities.WithdrawActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField
import java.util.Calendar
import android.support.v7.app.AlertDialog as SupportAlertDialog

/** Jobs 7 (extras side), 8, 9, 10 and 11. */
class JokenpoTest : AppTest() {
    /**
     * The index in this list is the move number: 0 rock, 1 scissor, 2 paper. The same order is
     * used for the "choice" extra, for the expected images and for Backend.nextComputerChoice.
     */
    private val moves = listOf(R.id.rock_button, R.id.scissor_button, R.id.paper_button)

    /**
     * Current time in whole seconds, the unit of the user's timestamp fields that the tests set.
     */
    private fun now() = Calendar.getInstance().timeInMillis / 1000
    private fun Activity.view(id: Int): View = findViewById(id)
    /**
     * Class name of the next intent that `a` started; the !! fails the test when that intent has
     * no component.
     */
    private fun name(a: Activity) = next(a).component!!.className
    /** Seconds left on the "mm:ss" countdown of the play button. */
    private fun secs(a: Activity) = (a.view(R.id.remainTimeTextView) as Button).text.split(":").let {
        // For example "29:58" gives 29 * 60 + 58 = 1798. Text without a colon throws here, so
        // callers first wait until the text contains one.
        it[0].toInt() * 60 + it[1].toInt()
    }

    /** Picks a move on PlayJokenpoActivity: the intent it starts. */
    private fun pick(choice: Int) = next(launch<PlayJokenpoActivity>().also { it.view(moves[choice]).performClick() })

    /** Plays `choice` and waits on the result screen for the next dialog. */
    private fun play(choice: Int): ResultJokenpoActivity {
        // The dialog showing before the play is kept so that the wait below ends only when a
        // different dialog object appears, not on a leftover one.
        val last = dialog()
        return launch<ResultJokenpoActivity>(pick(choice)).also { until { dialog() !== last } }
    }

    @Test
    fun extrasVideoEarnsNorleren() {
        loadUser()
        val e = launch<ExtrasActivity>()
        val watch = e.view(R.id.watch_videos_button)
        // The watch button is hidden until the screen has its data, so it is clicked only once it
        // is visible.
        until { watch.visibility == View.VISIBLE }
        watch.performClick()
        // The first dialog asks for confirmation. After ok() the test waits for a different
        // dialog, which carries the reward message.
        val ask = dialog()
        ok()
        until { dialog() !== ask }
        assertEquals("You get ${Backend.VIDEO_NORLEREN} norleren", message())
        assertEquals(Backend.VIDEO_NORLEREN, user().total_norleren)
        val bar = e.findViewById<Toolbar>(R.id.toolbar)
        // While the reward dialog is still open, the toolbar still shows the old count of 0
        // norleren.
        assertTrue(bar.title.endsWith("Norleren: 0"))
        ok()
        assertEquals("Satoshis: ${user().total_satoshi}  |  Norleren: ${user().total_norleren}", bar.title)
    }

    @Test
    fun watchButtonsFollowVideoWindowAndQuota() {
        val u = user()
        val n = u.n_videos_to_watch_per_time
        // The video window in seconds, so that it can be used as an "ago" value below.
        val window = u.n_minutes_to_wait_to_watch_more_videos * 60L
        // (videos watched, seconds since the window opened, watch button shown)
        for ((watched, ago, shown) in listOf(Triple(n, 60L, false), Triple(n - 1, 60L, true), Triple(n, window, true))) {
            u.n_video_watched_since_last_timestamp = watched
            u.timestamp_video_watched = now() - ago
            // Case 1: quota used 60 s into the window, so the button is hidden. Case 2: one video
            // left, so it is shown. Case 3: exactly one window length has passed, so the quota no
            // longer applies and it is shown.
            loadUser()
            val e = launch<ExtrasActivity>()
            // The play button becoming visible marks the end of loading; the watch button is
            // checked only after that.
            until(1000) { e.view(R.id.play_jokenpo_button).visibility == View.VISIBLE }
            // The "$watched/$ago" message tells which case failed.
            assertEquals("$watched/$ago", shown, e.view(R.id.watch_videos_button).visibility == View.VISIBLE)
        }
    }

    @Test
    fun extrasOpensJokenpoStorePageAndNavigation() {
        loadUser()
        val e = launch<ExtrasActivity>()
        until { e.view(R.id.play_jokenpo_button).visibility == View.VISIBLE }
        e.view(R.id.play_jokenpo_button).performClick()
        assertEquals(PreJokenpoActivity::class.java.name, name(e))
        e.view(R.id.get_eth_button).performClick()
        val store = next(e)
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The get_eth button opens a store page through an ACTION_VIEW market URI.
        assertEquals("market://details?id=org.norleren.litecoinlitoshifaucetfree", store.dataString)
        e.view(R.id.navigation_home).performClick()
        assertEquals(SplashScreenActivity::class.java.name, name(e))
        e.view(R.id.navigation_withdraw).performClick()
        assertEquals(WithdrawActivity::class.java.name, name(e))
        navUp(e)
        assertEquals(SplashScreenActivity::class.java.name, name(e))
    }

    @Test
    fun preJokenpoCountsDownThenPlays() {
        val u = user()
        // The window opens now with every try used, and the user has one norleren too few for a
        // boost. This makes the countdown run and keeps the boost button gone.
        u.jkp_last_timestamp = now()
        u.jkp_n_tries_since_last_timestamp = u.jkp_n_tries_per_time
        u.total_norleren = u.n_norleren_10_minutes - 1
        loadUser()
        var pre = launch<PreJokenpoActivity>()
        val wait = pre.view(R.id.remainTimeTextView)
        until { (wait as Button).text.contains(":") }
        assertFalse(wait.isEnabled)
        // Allows two seconds for the time spent loading; for example, a 30-minute wait accepts
        // 1798 to 1800.
        assertTrue(secs(pre) in u.jpk_time_to_wait * 60 - 2..u.jpk_time_to_wait * 60)
        assertEquals(View.GONE, pre.view(R.id.floatingActionButton).visibility)
        until(60_000) { wait.isEnabled }
        // a last play long ago: enabled at once
        u.jkp_last_timestamp = now() - u.jpk_time_to_wait * 60
        loadUser()
        pre = launch()
        assertTrue(pre.view(R.id.remainTimeTextView).isEnabled)
        pre.view(R.id.remainTimeTextView).performClick()
        assertEquals(PlayJokenpoActivity::class.java.name, name(pre))
    }

    @Test
    fun boostTakesTenMinutesOffJokenpoWait() {
        val u = user()
        val t0 = now()
        u.jkp_last_timestamp = t0
        u.jkp_n_tries_since_last_timestamp = u.jkp_n_tries_per_time
        // Exactly enough norleren for one boost, so the balance must drop to 0.
        u.total_norleren = u.n_norleren_10_minutes
        loadUser()
        // OK tapped before the ID token has arrived: the auth error, not a crash
        val early = Robolectric.buildActivity(PreJokenpoActivity::class.java).create().get()
        early.view(R.id.floatingActionButton).performClick()
        val ask = dialog() as AlertDialog
        // The positive button's Message is read from the dialog's internal mAlert by reflection,
        // and its listener is called directly, as a tap on OK would.
        val tap = getField<Message>(getField(ask, "mAlert"), "mButtonPositiveMessage")
        (tap.obj as DialogInterface.OnClickListener).onClick(ask, BUTTON_POSITIVE)
        assertEquals(early.getString(R.string.auth_error_message), message())
        val pre = launch<PreJokenpoActivity>()
        pre.view(R.id.floatingActionButton).performClick()
        ok()
        // The boost progress bar appears and then disappears; its disappearance marks the boost
        // request as finished.
        until { pre.view(R.id.progressBoost).visibility == View.VISIBLE }
        until(200) { pre.view(R.id.progressBoost).visibility == View.GONE }
        idle()
        assertEquals(0, user().total_norleren)
        // The boost moves the last play ten minutes (600 s) into the past.
        assertEquals(t0 - 600, user().jkp_last_timestamp)
        // For example, a 30-minute wait leaves 1800 - 600 = 1200 s; up to three seconds of drift
        // are allowed.
        val left = u.jpk_time_to_wait * 60 - 600
        assertTrue(secs(pre) in left - 3..left)
        assertFalse(pre.view(R.id.remainTimeTextView).isEnabled)
        assertTrue(pre.findViewById<Toolbar>(R.id.toolbar).title.endsWith("Norleren: 0"))
    }

    @Test
    fun eachMoveOpensResultWithItsChoice() {
        val p = launch<PlayJokenpoActivity>()
        // The button labels must follow the order of `moves`.
        assertEquals(listOf(R.string.rock, R.string.scissors, R.string.paper).map(p::getString),
            moves.map { p.findViewById<Button>(it).text.toString() })
        for (c in 0..2) {
            val i = pick(c)
            assertEquals(ResultJokenpoActivity::class.java.name, i.component!!.className)
            // -1 as the default makes a missing "choice" extra fail the test.
            assertEquals(c, i.getIntExtra("choice", -1))
            assertEquals(token, i.getStringExtra("idToken"))
            // Each pick must carry a non-empty captcha token.
            assertFalse(i.getStringExtra("captchaToken").isNullOrEmpty())
        }
    }

    @Test
    fun resultShowsWinTieOrLoseAndPaysOnlyAWin() {
        // Drawables in move order, so images[comp] is the computer's expected image.
        val images = listOf(R.drawable.pedra, R.drawable.tesoura, R.drawable.papel)
        // rock against scissor wins, against rock ties, against paper loses
        for ((comp, title) in listOf(1 to R.string.jokenpo_win_title, 0 to R.string.jokenpo_tie_title, 2 to R.string.jokenpo_lose_title)) {
            val before = user().total_satoshi
            // Only the win case (computer plays scissor, index 1) pays out; a tie or a loss pays 0
            // Satoshis.
            val prize = if (comp == 1) Backend.JKP_PRIZE else 0
            // Fixes the computer's move for the next play only. The player always plays rock (0)
            // below.
            Backend.nextComputerChoice = comp
            val r = play(0)
            val d = dialog() as SupportAlertDialog
            assertEquals(r.getString(title), d.findViewById<TextView>(R.id.jkpResult)!!.text.toString())
            assertEquals("You get $prize Satoshis", d.findViewById<TextView>(R.id.jkpYouGet)!!.text.toString())
            assertEquals(before + prize, user().total_satoshi)
            // createdFromResId tells which drawable resource the ImageView was given.
            assertEquals(images[0], shadowOf(d.findViewById<ImageView>(R.id.jkpYourChoice)!!.drawable).createdFromResId)
            assertEquals(images[comp], shadowOf(d.findViewById<ImageView>(R.id.jkpComputerChoice)!!.drawable).createdFromResId)
        }
    }

    @Test
    fun jokenpoTriesLimitAndPlayAgainRouting() {
        val u = user()
        u.jkp_last_timestamp = now()
        // The window is open with two tries left. The first play leaves one, and play again
        // returns to the game. The second play uses the last try, and play again leads to the wait
        // screen.
        u.jkp_n_tries_since_last_timestamp = u.jkp_n_tries_per_time - 2
        // a try left after this play -> the game; none left -> the wait screen
        for (to in listOf(PlayJokenpoActivity::class, PreJokenpoActivity::class)) {
            val r = play(0)
            // Dismisses the result dialog before play again is clicked.
            ok()
            r.view(R.id.play_again).performClick()
            assertEquals(to.java.name, name(r))
        }
        // one try beyond the quota inside the window: the backend refuses it
        val r = play(0)
        assertEquals(r.getString(R.string.unknown_error_message), message())
        // A refused play leaves the try counter at the quota.
        assertEquals(u.jkp_n_tries_per_time, u.jkp_n_tries_since_last_timestamp)
        // once the window has passed, going back leads to the game again
        u.jkp_last_timestamp = now() - u.jpk_time_to_wait * 60
        loadUser()
        navUp(r)
        assertEquals(PlayJokenpoActivity::class.java.name, name(r))
    }
}
