/*
 * This presenter makes no request itself. Once the shared chain yields both tokens, go_action
 * passes them to ResultScreenActivity along with the typed code and flags marking a code
 * redemption, and closes the redeem screen. A captcha or auth failure only shows the app's dialog
 * and leaves the screen as it is.
 */
package org.norleren.bitcoinbtcfaucetfree.presenters

import org.jetbrains.anko.intentFor
import org.norleren.bitcoinbtcfaucetfree.activities.RedeemBonusActivity
import org.norleren.bitcoinbtcfaucetfree.activities.ResultScreenActivity

class RedeemBonusPresenter(val redeem_bonus_activity: RedeemBonusActivity) : BSFFPresenters(redeem_bonus_activity) {
    override fun go_action(idToken: String, captchaToken: String, s: String) {
        // The result screen sends the code to redeem_bonus/ with both tokens.
        redeem_bonus_activity.startActivity(redeem_bonus_activity.intentFor<ResultScreenActivity>(
            "idToken" to idToken, "captchaToken" to captchaToken,
            "specialBonus" to false, "redeemBonus" to true,
            "redeemCode" to redeem_bonus_activity.redeem_code
        ))
        // Finished so the form is not left under the result screen.
        redeem_bonus_activity.finish()
    }

    override fun show_captcha_error() {
        redeem_bonus_activity.app.showCaptchaError(redeem_bonus_activity)
    }

    override fun show_auth_error() {
        redeem_bonus_activity.app.showAuthError(redeem_bonus_activity)
    }
}
