/*
 * The extras screen's presenter waits for the shared chain to supply an ID token. go_action then
 * asks the backend to credit the video reward for UserSP.code, stores the returned user with
 * updateUserSP, and shows the amount. Every non-2xx answer, transport failure or cancellation
 * shows the unknown-error dialog, and captcha or auth failures show their own dialogs. Each of
 * these also calls the activity's showScreen.
 */
package org.norleren.bitcoinbtcfaucetfree.presenters

import com.livinglifetechway.k4kotlin_retrofit.enqueue
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.Utils.updateUserSP
import org.norleren.bitcoinbtcfaucetfree.activities.ExtrasActivity
import org.norleren.bitcoinbtcfaucetfree.models.SatoshiApi
import org.norleren.bitcoinbtcfaucetfree.models.ServiceGenerator

/**
 * Credits the Norleren of a watched rewarded video ("go_reward_norleren_videos").
 */
class ExtrasPresenter(val activity: ExtrasActivity) : BSFFPresenters(activity) {

    override fun go_action(idToken: String, captchaToken: String, s: String) {
        // Only the ID token is handed to the service; the captcha token is not used here.
        val api = ServiceGenerator.createServiceWithAuthAndCapcha(SatoshiApi::class.java, idToken)
        api.getNorlerenFromVideo(UserSP.code).enqueue(activity) {
            on2xxSuccess { _, response ->
                val userModel = response!!.body()!!
                // UserSP is updated before the dialog, so totals read afterwards are current.
                updateUserSP(userModel)
                activity.alert_get_norleren(userModel)
            }
            on3xxRedirection { _, _ -> show_unknown_error() }
            on4xxClientError { _, _ -> show_unknown_error() }
            on5xxServerError { _, _ -> show_unknown_error() }
            onFailureCallback { _, _ -> show_unknown_error() }
            onCancelled { _, _ -> show_unknown_error() }
        }
    }

    private fun show_unknown_error() {
        activity.app.showUnknowError(activity)
        activity.showScreen()
    }

    override fun show_captcha_error() {
        activity.app.showCaptchaError(activity)
        activity.showScreen()
    }

    override fun show_auth_error() {
        activity.app.showAuthError(activity)
        activity.showScreen()
    }
}
