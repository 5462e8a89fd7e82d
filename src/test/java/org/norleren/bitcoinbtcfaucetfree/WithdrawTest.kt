/*
 * Robolectric tests of the withdraw flow: the menu screen, the two address-entry screens and the
 * history table. The tests set the user's satoshi total around min_satoshi_wtd, then check which
 * buttons are enabled, which dialog appears and which withdrawal record the backend stores. The
 * history screen is checked row by row: each withdrawal fills three table rows (status; date and
 * amount; service and email), so withdrawal k starts at row 3k.
 */
package org.norleren.bitcoinbtcfaucetfree

import android.app.Activity
import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.activities.CoinbaseWithdrawActivity
import org.norleren.bitcoinbtcfaucetfree.activities.SplashScreenActivity
import org.norleren.bitcoinbtcfaucetfree.activities.WithdrawActivity
import org.norleren.bitcoinbtcfaucetfree.activities.WithdrawHistoryActivity
import org.norleren.bitcoinbtcfaucetfree.activities.XapoWithdrawActivity
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

class WithdrawTest : AppTest() {
    /**
     * Shorthand for finding a Button by id on any activity.
     */
    private fun Activity.button(id: Int) = findViewById<Button>(id)

    /** Types `email` on a withdraw screen and clicks its button. */
    private fun send(a: XapoWithdrawActivity, email: String) {
        // The Coinbase screen is passed here as well, so CoinbaseWithdrawActivity is a
        // XapoWithdrawActivity and uses the same xapoEmail and xapoButton views.
        a.findViewById<EditText>(R.id.xapoEmail).setText(email)
        a.button(R.id.xapoButton).performClick()
    }

    /** The texts of row `row` of the history table. */
    private fun row(h: Activity, row: Int): List<String> {
        val r = h.findViewById<TableLayout>(R.id.withdraw_history).getChildAt(row) as TableRow
        return (0 until r.childCount).map { (r.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun menuEnablesBothServicesFromTheMinimum() {
        val min = user().min_satoshi_wtd
        // One satoshi below the minimum disables both service buttons and shows the "need to have
        // min to withdraw" text.
        user().total_satoshi = min - 1
        loadUser()
        var w = launch<WithdrawActivity>()
        assertEquals(w.getString(R.string.need_to_have) + " $min " + w.getString(R.string.to_withdraw),
            w.findViewById<TextView>(R.id.need_to_have_id).text.toString())
        assertFalse(w.button(R.id.xapoButton).isEnabled || w.button(R.id.coinbaseButton).isEnabled)

        // Exactly the minimum is enough to enable both buttons.
        user().total_satoshi = min
        loadUser()
        w = launch()
        assertTrue(w.button(R.id.xapoButton).isEnabled && w.button(R.id.coinbaseButton).isEnabled)
        w.button(R.id.xapoButton).performClick()
        assertEquals(XapoWithdrawActivity::class.java.name, next(w).component!!.className)
        w.button(R.id.coinbaseButton).performClick()
        assertEquals(CoinbaseWithdrawActivity::class.java.name, next(w).component!!.className)
    }

    @Test
    fun xapoWithdrawChecksEmailThenShowsHistory() {
        // The total is 7 above the minimum, so the stored amount can be told apart from the
        // minimum.
        user().total_satoshi = user().min_satoshi_wtd + 7
        val amount = user().total_satoshi
        loadUser()
        val x = launch<XapoWithdrawActivity>()
        x.findViewById<EditText>(R.id.xapoEmail).setText("me@example.com")
        // A valid address is typed first and then replaced by one without an @. The error dialog
        // therefore shows that the field's value at click time is what gets checked.
        send(x, "me.example.com")
        idle()
        assertEquals(x.getString(R.string.invalid_email), shadowOf(dialog() as AlertDialog).title)
        assertEquals(x.getString(R.string.to_wtd_insert_xapo), message())
        // The invalid address must not create a withdrawal.
        assertTrue(user().ws.isEmpty())

        send(x, "me@example.com")
        val h = next(x)
        assertEquals(WithdrawHistoryActivity::class.java.name, h.component!!.className)
        // The history screen is opened with the "iswith" flag set after a withdrawal.
        assertTrue(h.getBooleanExtra("iswith", false))
        // The local total must equal the server's total after the withdrawal.
        assertEquals(user().total_satoshi, UserSP.total_satoshi)
        val w = user().ws.single()
        // This screen sends service 2; the Coinbase screen sends 1.
        assertEquals(listOf(amount, "me@example.com", 2), listOf(w["amount"], w["email"], w["service"]))

        val hist = launch<WithdrawHistoryActivity>(h)
        // One withdrawal fills three rows of the table.
        until { hist.findViewById<TableLayout>(R.id.withdraw_history).childCount == 3 }
        assertEquals(hist.getString(R.string.wtd_sucess_text), message())
        assertEquals(listOf(hist.getString(R.string.status_in_pendent)), row(hist, 0))
        // created_at is in seconds, so it is multiplied by 1000 to get the milliseconds Date
        // expects, then formatted as MM/dd/yyyy in the default time zone.
        val date = SimpleDateFormat("MM/dd/yyyy").format(Date(w["created_at"] as Long * 1000))
        val amountText = "${hist.getString(R.string.amount_string)}: $amount ${hist.getString(R.string.satoshis)}"
        assertEquals(listOf(date, amountText), row(hist, 1))
        assertEquals(listOf("Xapo", "me@example.com"), row(hist, 2))
    }

    @Test
    fun coinbaseWithdrawSendsService1() {
        user().total_satoshi = user().min_satoshi_wtd
        loadUser()
        val c = launch<CoinbaseWithdrawActivity>()
        // An address with no dot after the @ is refused with the Coinbase prompt.
        send(c, "pedro.alves@example")
        idle()
        assertEquals(c.getString(R.string.to_wtd_insert_coinbase), message())
        send(c, "me@example.com")
        next(c)
        assertEquals(1, user().ws.single()["service"])
    }

    @Test
    fun refusedWithdrawShowsUnknownError() {
        // One satoshi below the minimum, so the backend refuses the withdrawal and the screen
        // shows the unknown error.
        user().total_satoshi = user().min_satoshi_wtd - 1
        loadUser()
        val x = launch<XapoWithdrawActivity>()
        send(x, "me@example.com")
        until { (dialog() as? AlertDialog)?.isShowing == true }
        assertEquals(x.getString(R.string.unknown_error_message), message())
        assertEquals(user().total_satoshi, UserSP.total_satoshi)
        ok()
        // Dismissing the error leads back to the splash screen.
        assertEquals(SplashScreenActivity::class.java.name, next(x).component!!.className)
    }

    @Test
    fun historyNamesServicesAndStatuses() {
        // Statuses 1 to 4 are added, and service 2 - st % 2 gives 1, 2, 1, 2. Status 1 is expected
        // to show as paid, 2 and 3 as in analysis, and 4 as pending; service 1 shows as Coinbase
        // and service 2 as Xapo.
        for (st in 1..4) user().ws.add(mapOf("amount" to 500 + st, "created_at" to 0L,
            "email" to "u$st@example.com", "service" to 2 - st % 2, "status" to st))
        val h = launch<WithdrawHistoryActivity>()
        // Four withdrawals times three rows gives 12 rows.
        until { h.findViewById<TableLayout>(R.id.withdraw_history).childCount == 12 }
        val paid = h.getString(R.string.status_paid)
        val analysis = h.getString(R.string.status_in_analysis)
        assertEquals(listOf(paid, analysis, analysis, h.getString(R.string.status_in_pendent)),
            (0..3).map { row(h, it * 3)[0] })
        assertEquals(listOf("Coinbase", "Xapo", "Coinbase", "Xapo"), (0..3).map { row(h, it * 3 + 2)[0] })
        // Only opening the history shows no support-library dialog.
        assertFalse(dialog() is android.support.v7.app.AlertDialog)
    }
}
