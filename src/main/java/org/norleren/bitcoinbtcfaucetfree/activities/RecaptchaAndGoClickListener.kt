/*
 * On click, starts a claim: it hides the screen, stops the wait timer if it runs, disables the
 * claim button and starts a 30 second timer.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.view.View
import android.widget.Button
import org.norleren.bitcoinbtcfaucetfree.R

internal class RecaptchaAndGoClickListener(internal val activity: ClaimSatoshiActivity) : View.OnClickListener {
  override fun onClick(v: View?) {
    activity.hideScreen()

    if (activity.cdtActived) activity.cdt.cancel()
    activity.findViewById<Button>(R.id.remainTimeTextView).isEnabled = false
    // With no signed-in user, this only shows the login error, and the timer below still starts.
    if (activity.auth.currentUser == null) activity.app.showLoginError(activity, activity.auth)
    activity.cdt2 = RecaptchaCountdownTimer(this, 30000L, 1000L)
    activity.cdt2.start()
  }
}
