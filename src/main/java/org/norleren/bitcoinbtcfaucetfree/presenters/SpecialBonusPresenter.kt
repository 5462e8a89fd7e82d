/*
 * Routes the special-bonus screen's outcomes: go_action opens the result screen marked as a
 * special bonus rather than a redeem, and captcha and auth errors go to the app's shared error
 * displays.
 */
package org.norleren.bitcoinbtcfaucetfree.presenters

import org.jetbrains.anko.intentFor
import org.norleren.bitcoinbtcfaucetfree.activities.ResultScreenActivity
import org.norleren.bitcoinbtcfaucetfree.activities.SpecialBonusActivity

class SpecialBonusPresenter(val special_bonus_activity: SpecialBonusActivity): BSFFPresenters(special_bonus_activity) {
    override fun go_action(idToken: String, captchaToken: String, s: String) {
        // Argument s is not passed on; the result screen receives only the two tokens and the two
        // flags.
        special_bonus_activity.startActivity(special_bonus_activity.intentFor<ResultScreenActivity>(
            "idToken" to idToken, "captchaToken" to captchaToken,
            "specialBonus" to true, "redeemBonus" to false
        ))
        // Finishing removes the bonus screen from the back stack, so going back from the result
        // screen does not return here.
        special_bonus_activity.finish()
    }

    override fun show_captcha_error() {
        special_bonus_activity.app.showCaptchaError(special_bonus_activity)
    }

    override fun show_auth_error() {
        special_bonus_activity.app.showAuthError(special_bonus_activity)
    }
}
