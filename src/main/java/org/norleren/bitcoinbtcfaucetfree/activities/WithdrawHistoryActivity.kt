/*
 * Shows the signed-in user's withdrawal history as a table built from a server response. onCreate
 * opens a spinner dialog that a Handler closes after ten seconds, fills the toolbar with balances,
 * then calls loadTable. loadTable gets a fresh Firebase ID token, builds an authenticated
 * SatoshiApi and passes it to solve_wtd_history, which enqueues the history request. A 2xx
 * response goes to createTableContent, which adds three table rows per item. Every other outcome
 * shows an error dialog that restarts at the splash screen. The spinner dialogs are shared fields,
 * closed when the request completes and again in onDestroy.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.livinglifetechway.k4kotlin_retrofit.enqueue

import java.text.SimpleDateFormat
import java.util.Calendar

import org.jetbrains.anko.alert
import org.norleren.bitcoinbtcfaucetfree.BSFFApp
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.models.SatoshiApi
import org.norleren.bitcoinbtcfaucetfree.models.ServiceGenerator
import org.norleren.bitcoinbtcfaucetfree.models.WithdrawHistoryItem
import org.norleren.bitcoinbtcfaucetfree.models.WtdHistoryModel

class WithdrawHistoryActivity : AppCompatActivity() {
    lateinit var withdrawHistoryTable: TableLayout
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    lateinit var auth: FirebaseAuth

    private var progress: ProgressDialog? = null
    private var progressAds: ProgressDialog? = null

    private var handler: Handler? = null

    val app: BSFFApp = BSFFApp.getInstance()

    /**
     * The null and isShowing checks let the timeout, the request callback and onDestroy each call
     * this, in any order, without dismissing a dialog that is already gone.
     */
    internal fun dismissProgressAds() {
        if (progressAds != null) {
            if (progressAds!!.isShowing) {
                progressAds!!.dismiss()
            }
        }
    }

    internal fun dismissProgress() {
        if (progress != null) {
            if (progress!!.isShowing) {
                progress!!.dismiss()
            }
        }
    }

    /**
     * Back goes explicitly to ClaimSatoshiActivity and finishes this screen instead of popping the
     * back stack. The toolbar navigation icon does the same.
     */
    override fun onBackPressed() {
        val myIntent = Intent(this@WithdrawHistoryActivity, ClaimSatoshiActivity::class.java)
        startActivity(myIntent)
        finish()
    }

    /**
     * Closes any dialog still showing before the window is destroyed, so it does not stay attached
     * to a dead activity.
     */
    public override fun onDestroy() {
        dismissProgressAds()
        dismissProgress()
        super.onDestroy()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        auth = FirebaseAuth.getInstance()

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        setContentView(R.layout.activity_withdraw_history)

        progressAds = ProgressDialog(this)

        progressAds!!.setMessage(resources.getString(R.string.loading_ads))
        progressAds!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        // The user cannot dismiss this spinner. Only the timer, the request's completion, a
        // missing user or onDestroy closes it.
        progressAds!!.setCancelable(false)
        progressAds!!.isIndeterminate = true
        progressAds!!.show()

        handler = Handler()
        // After 10000 ms the spinner closes even if the request has not finished.
        handler!!.postDelayed({ dismissProgressAds() }, 10000)


        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.satoshis) + ": " + UserSP.total_satoshi + "  |  Norleren: " + UserSP.total_norleren

        // Converts satoshi to BTC at 1e-8 per unit with eight decimals, so 150000 satoshi shows
        // "BTC: 0.00150000". The decimal separator follows the default locale.
        toolbar.subtitle = String.format("BTC: %.8f", UserSP.total_satoshi * 0.00000001)

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha)
        toolbar.setNavigationOnClickListener {
            val myIntent = Intent(this@WithdrawHistoryActivity, ClaimSatoshiActivity::class.java)
            startActivity(myIntent)
            finish()
        }

        // The fetch is asynchronous, so the table is filled later from the network callback, not
        // during onCreate.
        loadTable()

    }

    internal fun showScreenError() {
        showUnknowError()
    }

    fun showUnknowError() {
        // Pressing OK restarts the app flow at SplashScreenActivity and closes this screen.
        val builder = alert(resources.getString(R.string.unknown_error_message), resources.getString(R.string.unknown_error_title)) {
            positiveButton("OK") {
                startActivity(Intent(this@WithdrawHistoryActivity, SplashScreenActivity::class.java))
                finish()
            }
        }
        // Skips showing the dialog while the activity is finishing, because Android rejects
        // windows for an activity that is closing.
        if (!isFinishing) {
            builder.show()
        }
    }

    fun solve_wtd_history(api : SatoshiApi) {
        // onCompleted closes both spinners whatever the outcome. The other handlers split results
        // by class: a 2xx body builds the table, while every other status, a failure or a
        // cancellation shows the same error dialog.
        api.wtdHistory().enqueue(this){
            onCompleted { _, _, _ ->
                dismissProgress()
                dismissProgressAds()
            }

            on2xxSuccess { call, response ->
                val wtdHistoryModel : WtdHistoryModel? = response!!.body()
                // The model's ws list holds the history items, one table entry per item.
                createTableContent(wtdHistoryModel!!.ws)
            }

            on3xxRedirection { call, response -> showScreenError()}

            on4xxClientError { call, response -> showScreenError() }

            on5xxServerError { call, response -> showScreenError() }

            onFailureCallback { call, throwable -> showScreenError() }

            onCancelled { call, throwable -> showScreenError() }
        }
    }

    private fun loadTable() {
        // With no signed-in user there is no token to send, so the spinners close and the app
        // shows its login error instead.
        if (auth.currentUser == null) {
            dismissProgress()
            dismissProgressAds()
            app.showLoginError(this, auth)
            return
        }

        // Passing true forces Firebase to refresh the ID token rather than reuse a cached one. The
        // token then authorizes every call made through the generated service.
        auth.currentUser!!.getIdToken(true).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val idToken = task.result.token

                val api =
                        ServiceGenerator.createServiceWithAuthAndCapcha(
                                SatoshiApi::class.java, idToken!!
                        )
                solve_wtd_history(api)

            } else {
                showScreenError()
            }
        }
    }

    /**
     * When the launching intent has "iswith" set, shows a withdrawal-success popup first. It then
     * appends three rows per item: bold status, then date and amount, then service and email. An
     * empty list adds no rows, but the popup still appears.
     */
    protected fun createTableContent(wtdHistoryItems: List<WithdrawHistoryItem>) {

        withdrawHistoryTable = findViewById(R.id.withdraw_history)

        if (intent.getBooleanExtra("iswith", false)) {
            val popDialog = AlertDialog.Builder(this)
            popDialog.setTitle(resources.getString(R.string.wtd_sucess))
            popDialog.setMessage(resources.getString(R.string.wtd_sucess_text))

            popDialog.setPositiveButton(resources.getString(R.string.positive_button_text)) { dialog, which -> dialog.dismiss() }
            popDialog.show()
        }

        var index = 0
        for (item in wtdHistoryItems) {
            val date_amount_row = TableRow(this)
            val service_email_row = TableRow(this)
            val status_row = TableRow(this)

            val params = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT)
            val last_row_params = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT)
            // Only the service and email row gets this 20-pixel bottom margin, which leaves a gap
            // after each entry.
            last_row_params.setMargins(0, 0, 0, 20);
            date_amount_row.layoutParams = params
            service_email_row.layoutParams = last_row_params
            status_row.layoutParams = params

            val status = item.status
            val amount = item.amount
            var service = ""
            // Service codes other than the two known ones leave the service cell blank.
            if (item.service == COINBASE_SERVICE) {
                service = "Coinbase"
            }
            if (item.service == XAPO_SERVICE) {
                service = "Xapo"
            }

            var status_text = ""

            // Status 3 shows the same "in analysis" text as status 2. Any unknown code leaves the
            // status text empty.
            if (status == STATUS_PAID)
                status_text = resources.getString(R.string.status_paid)
            else if(status == STATUS_IN_ANALISYS)
                status_text = resources.getString(R.string.status_in_analysis)
            else if(status == STATUS_ACCOUNT_SUSPEND)
                status_text = resources.getString(R.string.status_in_analysis)
            else if(status == STATUS_PENDENT)
                status_text = resources.getString(R.string.status_in_pendent)



            val amount_conv = amount.toString()
            // The date is formatted as MM/dd/yyyy in the device's default time zone.
            val sdf = SimpleDateFormat("MM/dd/yyyy")
            val calendar = Calendar.getInstance()
            // created_at is in seconds
            calendar.setTimeInMillis(item.created_at * 1000L)
            val date_time = sdf.format(calendar.getTime())

            val email = item.email

            val service_text = TextView(this)
            val status_view = TextView(this)

            status_view.gravity = Gravity.START
            status_view.setTypeface(null, Typeface.BOLD)

            val amount_text = TextView(this)
            amount_text.gravity = Gravity.END

            val email_text = TextView(this)
            email_text.gravity = Gravity.END

            val date_text = TextView(this)

            service_text.text = service

            status_view.text = status_text

            val amount_line = resources.getString(R.string.amount_string) + ": " + amount_conv + " " + resources.getString(R.string.satoshis)
            amount_text.text = amount_line

            email_text.text = email

            date_text.text = date_time

            // Entries with an even index (0, 2, 4 and so on) get a shaded background on all three
            // rows, so consecutive entries alternate.
            if (index % 2 == 0) {

                status_row.setBackgroundColor(-2236963)
                date_amount_row.setBackgroundColor(-2236963)
                service_email_row.setBackgroundColor(-2236963)
            }

            status_view.textSize = 20f
            status_row.addView(status_view)
            date_amount_row.addView(date_text)
            date_amount_row.addView(amount_text)
            service_email_row.addView(service_text)
            service_email_row.addView(email_text)

            // Rows are added in display order: status, then date and amount, then service and
            // email with the bottom margin.
            withdrawHistoryTable.addView(status_row, params)
            withdrawHistoryTable.addView(date_amount_row, params)
            withdrawHistoryTable.addView(service_email_row, last_row_params)
            // index counts entries, not rows, so the shading alternates per entry.
            index++
        }
    }

    /**
     * These are numeric codes for status and service, compared against the values in each history
     * item.
     */
    companion object {

        private val STATUS_PAID = 1
        private val STATUS_IN_ANALISYS = 2
        private val STATUS_ACCOUNT_SUSPEND = 3
        private val STATUS_PENDENT = 4

        private val COINBASE_SERVICE = 1
        private val XAPO_SERVICE = 2
    }
}
