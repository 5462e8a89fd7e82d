/*
 * Drives the claim screen of ClaimSatoshiActivity. go_action turns a command string into one of
 * three things: a jump to the result screen, or one of two SatoshiApi requests authenticated with
 * the idToken. Each request hides the screen and restores it on completion. A 2xx reply hands over
 * a UserModel, and every other outcome shows a generic error. The claim button's text, enabled
 * state and colour are driven by a CountDownTimer kept on the activity as cdt, with cdtActived
 * marking whether one is running. The wait comes from UserSP.timestamp_claim and
 * UserSP.claim_time_to_wait.
 */
package org.norleren.bitcoinbtcfaucetfree.presenters

import android.os.CountDownTimer
import android.support.design.widget.FloatingActionButton
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import com.livinglifetechway.k4kotlin_retrofit.RetrofitCallback
import com.livinglifetechway.k4kotlin_retrofit.enqueue
import org.jetbrains.anko.intentFor
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.Utils.updateUserSP
import org.norleren.bitcoinbtcfaucetfree.activities.ClaimSatoshiActivity
import org.norleren.bitcoinbtcfaucetfree.activities.ResultScreenActivity
import org.norleren.bitcoinbtcfaucetfree.models.SatoshiApi
import org.norleren.bitcoinbtcfaucetfree.models.ServiceGenerator
import org.norleren.bitcoinbtcfaucetfree.models.UserModel
import java.util.Calendar

class ClaimSatoshiPresenter(activity: ClaimSatoshiActivity) : BSFFPresenters(activity) {

    val claim_satoshi_activity: ClaimSatoshiActivity = activity

    /**
     * s selects the action, and an unmatched value does nothing. Only the two request branches
     * build an API from idToken, while go_claim passes both tokens and two false bonus flags to
     * ResultScreenActivity.
     */
    override fun go_action(idToken: String, captchaToken: String, s: String) {
        if (s == "go_claim") {
            // Disabled before leaving so the claim button cannot be pressed again while the
            // activity is finishing.
            claim_satoshi_activity.findViewById<Button>(R.id.remainTimeTextView).isEnabled = false
            claim_satoshi_activity.startActivity(
                    claim_satoshi_activity.intentFor<ResultScreenActivity>("captchaToken" to captchaToken,
                            "idToken" to idToken, "specialBonus" to false, "redeemBonus" to false))
            // Finishing removes this screen from the back stack, so returning from the result
            // screen does not land here.
            claim_satoshi_activity.finish()
        } else if (s == "go_reward_norleren_videos") {
            solve_reward_norleren(ServiceGenerator.createServiceWithAuthAndCapcha(SatoshiApi::class.java, idToken))
        } else if (s == "boost_time" ) {
            solve_boost_time(ServiceGenerator.createServiceWithAuthAndCapcha(SatoshiApi::class.java, idToken))
        }
    }

    private fun solve_reward_norleren(api: SatoshiApi) {
        claim_satoshi_activity.hideScreen()
        // The request carries UserSP.code. onCompleted shows the screen hidden above, and a 2xx
        // body is saved through updateUserSP before the alert displays it.
        enqueue(api.getNorlerenFromVideo(UserSP.code), claim_satoshi_activity, RetrofitCallback {
            onCompleted { call, response, throwable -> claim_satoshi_activity.showScreen() }

            on2xxSuccess { call, response ->
                val userModel = response!!.body()
                updateUserSP(userModel)
                claim_satoshi_activity.alert_get_norleren(userModel)
            }

            // Redirects, client and server errors, transport failures and cancellation all end in
            // the same unknown-error dialog.
            on3xxRedirection { call, response -> claim_satoshi_activity.app.showUnknowError(claim_satoshi_activity) }

            on4xxClientError { call, response -> claim_satoshi_activity.app.showUnknowError(claim_satoshi_activity) }

            on5xxServerError { call, response -> claim_satoshi_activity.app.showUnknowError(claim_satoshi_activity) }

            onFailureCallback { call, t -> claim_satoshi_activity.app.showUnknowError(claim_satoshi_activity) }

            onCancelled { call, disconnectionReason -> claim_satoshi_activity.app.showUnknowError(claim_satoshi_activity) }

        })
    }

    private fun solve_boost_time(api: SatoshiApi) {
        claim_satoshi_activity.hideScreen()
        enqueue(api.boostTime(UserSP.code), claim_satoshi_activity, RetrofitCallback {

            onCompleted { call, response, throwable -> claim_satoshi_activity.showScreen() }

            on2xxSuccess { call, response ->
                val userModel = response!!.body()
                // Unlike the video reward, the model is not saved here; boost_time holds it until
                // its animation finishes.
                boost_time(userModel)
            }

            on3xxRedirection { call, response -> claim_satoshi_activity.app.showUnknowError(claim_satoshi_activity) }

            on4xxClientError { call, response -> claim_satoshi_activity.app.showUnknowError(claim_satoshi_activity) }

            on5xxServerError { call, response -> claim_satoshi_activity.app.showUnknowError(claim_satoshi_activity) }

            onFailureCallback { call, t -> claim_satoshi_activity.app.showUnknowError(claim_satoshi_activity) }

            onCancelled { call, disconnectionReason -> claim_satoshi_activity.app.showUnknowError(claim_satoshi_activity) }

        })
    }

    override fun show_captcha_error() {
        // Shows the screen again before the dialog, undoing the hideScreen done by the requests.
        claim_satoshi_activity.showScreen()
        claim_satoshi_activity.app.showCaptchaError(claim_satoshi_activity)
    }

    override fun show_auth_error() {
        claim_satoshi_activity.showScreen()
        claim_satoshi_activity.app.showAuthError(claim_satoshi_activity)
    }

    fun boost_time(userModel: UserModel) {
        // Cancels any running countdown so two timers never write to the same button.
        if (claim_satoshi_activity.cdtActived) {
            claim_satoshi_activity.cdt.cancel()
        }
        val mDate = Calendar.getInstance()
        val timeToClaim = UserSP.claim_time_to_wait * 60 * 1000
        val endTimeMillis = UserSP.timestamp_claim * 1000L

        // The milliseconds still to wait are the configured wait minus the time since the last
        // claim. Example: a 15-minute wait (900000 ms) with a claim 300 s ago gives 600000 ms.
        var difference = timeToClaim - (mDate.timeInMillis - endTimeMillis)
        if (difference > 0) {
            // Caps the wait when the claim timestamp is ahead of the device clock, which would
            // make the elapsed time negative and the difference larger than the full wait.
            if (difference > timeToClaim)
                difference = timeToClaim.toLong()
            claim_satoshi_activity.findViewById<Button>(R.id.remainTimeTextView).setBackgroundColor(
                    claim_satoshi_activity.resources.getColor(R.color.background)
            )
            claim_satoshi_activity.cdtActived = true
            var seconds = difference / 1000
            val timeToRemove = 10 * 60
            // timeToWaste ends as the smaller of the remaining seconds and 600; the empty branch
            // simply keeps seconds.
            var timeToWaste = seconds

            if (seconds - timeToRemove < 0) {

            } else {
                timeToWaste = timeToRemove.toLong()
            }

            // Burns up to ten minutes off the remaining wait over 25 ticks, then reloads the countdown
            var burnSeconds = timeToWaste / 25
            // burnSeconds uses integer division. With 900 s left, timeToWaste is 600 and the burn
            // is 24 per tick, so 25 ticks end at 05:00. With 310 s left, the burn is 12 per tick
            // and the label ends near 00:10, because the division drops the remainder.
            claim_satoshi_activity.findViewById<ProgressBar>(R.id.progressBoost).visibility = View.VISIBLE
            claim_satoshi_activity.findViewById<ProgressBar>(R.id.progressBoost).progress = 0
            // Five seconds at 200 ms intervals gives about 25 ticks, so adding 4 per tick moves
            // the bar toward 100.
            claim_satoshi_activity.cdt = object : CountDownTimer(5000, 200) {
                override fun onTick(millisUntilFinished: Long) {
                    seconds -= burnSeconds
                    claim_satoshi_activity.findViewById<ProgressBar>(R.id.progressBoost).progress += 4
                    val timeToShow = String.format("%02d:%02d", seconds / 60, seconds % 60)

                    claim_satoshi_activity.findViewById<Button>(R.id.remainTimeTextView).text = timeToShow
                    claim_satoshi_activity.findViewById<Button>(R.id.remainTimeTextView).isEnabled = false
                }

                override fun onFinish() {
                    claim_satoshi_activity.findViewById<ProgressBar>(R.id.progressBoost).progress = 100
                    claim_satoshi_activity.findViewById<ProgressBar>(R.id.progressBoost).visibility = View.GONE
                    // The burned seconds are only shown on screen. The real remaining wait is
                    // recomputed by resolve_countdown from UserSP once the server's model is
                    // stored.
                    update_user_and_go(userModel)
                }

            }
            claim_satoshi_activity.cdt.start()
        } else {
            // No wait remains, so there is nothing to animate and the button becomes claimable at
            // once.
            set_countdown_to_zero()
        }
    }

    internal fun update_user_and_go(userModel: UserModel) {
        // Order matters: the model must be stored before the toolbar and the countdown read from
        // UserSP.
        updateUserSP(userModel)
        claim_satoshi_activity.update_toolbar()
        resolve_countdown()
    }

    /**
     * Recomputes the wait from UserSP with the same difference and cap as boost_time. It then
     * either runs a one-second countdown over that wait or unlocks the button if none remains.
     */
    fun resolve_countdown() {
        if (claim_satoshi_activity.cdtActived) {
            claim_satoshi_activity.cdt.cancel()
        }
        val mDate = Calendar.getInstance()
        val currentTimeMillis = mDate.timeInMillis
        val timeToClaim = UserSP.claim_time_to_wait * 60 * 1000
        val endTimeMillis = UserSP.timestamp_claim * 1000

        var difference = timeToClaim - (currentTimeMillis - endTimeMillis)
        if (difference > 0) {
            if (difference > timeToClaim)
                difference = timeToClaim.toLong()
            claim_satoshi_activity.findViewById<Button>(R.id.remainTimeTextView).setBackgroundColor(
                    claim_satoshi_activity.resources.getColor(R.color.background)
            )
            claim_satoshi_activity.cdtActived = true
            // The timer length is the capped difference, so millisUntilFinished counts down the
            // real remaining wait.
            claim_satoshi_activity.cdt = object : CountDownTimer(difference, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val seconds = millisUntilFinished / 1000
                    // Minutes are not wrapped at 60, so a 90-minute wait shows 90:00.
                    val timeToShow = String.format("%02d:%02d", seconds / 60, seconds % 60)

                    claim_satoshi_activity.findViewById<Button>(R.id.remainTimeTextView).text = timeToShow
                    claim_satoshi_activity.findViewById<Button>(R.id.remainTimeTextView).isEnabled = false
                }

                override fun onFinish() {
                    // When the timer runs out, the button returns to its claimable state without a
                    // new request.
                    set_countdown_to_zero()
                }

            }
            claim_satoshi_activity.cdt.start()
        } else {
            set_countdown_to_zero()
        }
    }

    /**
     * Restores the claim button's label, enabled state, colour and 36sp text size, and disables
     * and hides the floating action button.
     */
    internal fun set_countdown_to_zero() {
        claim_satoshi_activity.findViewById<Button>(R.id.remainTimeTextView).text =
                claim_satoshi_activity.resources.getString(R.string.get_satoshis)
        claim_satoshi_activity.findViewById<Button>(R.id.remainTimeTextView).isEnabled = true
        claim_satoshi_activity.findViewById<Button>(R.id.remainTimeTextView).setBackgroundColor(
                claim_satoshi_activity.resources.getColor(R.color.get_satoshi_button))
        claim_satoshi_activity.findViewById<Button>(R.id.remainTimeTextView).textSize = 36f
        // Clearing cdtActived keeps later calls from cancelling a timer that has already ended.
        claim_satoshi_activity.cdtActived = false
        claim_satoshi_activity.findViewById<FloatingActionButton>(R.id.floatingActionButton).isEnabled = false
        claim_satoshi_activity.findViewById<FloatingActionButton>(R.id.floatingActionButton).visibility = View.GONE
    }
}
